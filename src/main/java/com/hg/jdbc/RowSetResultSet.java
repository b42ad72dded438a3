/*
 * A closable ResultSet over a local RowSet: close clears the rows once and turns any clearing
 * failure into a RemoteException.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RemoteException;

import java.sql.SQLException;

public class RowSetResultSet extends BaseResultSet {

    public RowSetResultSet (RowSet rs) {
        super ();
        rowSet = rs;
    }
    
    public void close () throws SQLException {
        if (closed == false) {
            try {
                rowSet.clear ();
            } catch (Exception e) {
                throw new RemoteException (e.getMessage (), HgException.getStackTraceMsg (e));
            }
            // The closed flag makes repeated close calls do nothing.
            rowSet = null;
            closed = true;
        }
    }
}
