/*
 * Runs SQL text through a SocketConnection and turns its replies into JDBC results. Query results
 * arrive as ValueSaver objects pointed back at this statement, while execute sorts each reply by
 * its result-type code into either a result set or an update count.
 */
package com.hg.jdbc;

import com.hg.util.NamedValue;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 Statement对象类, 通过SocketConnection执行SQL语句.
*/
public class HgStatement extends BaseStatement {

    public HgStatement () {
        super ();
    }

    public HgStatement (BaseConnection con) {
        super (con);
    }

    public ResultSet executeQuery (String sql) throws SQLException {
        ValueSaver rs = (ValueSaver)((SocketConnection)connection).executeQuery (sql);
        rs.statement = this;
        return rs;
    }

    public int executeUpdate (String sql) throws SQLException {
        return connection.executeUpdate (sql);
    }
    
    public boolean execute (String sql) throws SQLException {
        NamedValue result = ((SocketConnection)connection).execute (sql);
        // Code 9001 is what SocketConnection.execute reports when it built a ValueSaver. -5
        // carries the affected-row count as text, and any other code leaves no count (-1).
        if (result.length == 9001) {
            resultSet = (ValueSaver)result.value;
            ((ValueSaver)resultSet).statement = this;
            currentIndex = 0;
            updateCount = 1;
        } else {
            if (result.length == -5) {
                resultSet = null;
                updateCount = Integer.parseInt (result.value.toString ());
            } else {
                resultSet = null;
                updateCount = -1;
            }
        }        
        return resultSet != null;
    }
}
