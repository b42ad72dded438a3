/*
 * Temporary virtual table listing the sessions open on one APP database. Each entry in its
 * sessions map becomes one row with id, user, client host, start time, database name and
 * auto-commit state.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.sql.VirtualTable;
import com.hg.util.HgException;

import java.util.Iterator;
import java.sql.Types;

/**
 * 连接视图
 */
public class ConnectionTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public ConnectionTable(AppDatabase dbConfig) {
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("CONN_ID", Types.VARCHAR));
    columns.add(new Field("CONN_USER", Types.VARCHAR));
    columns.add(new Field("CONN_IP", Types.VARCHAR));
    columns.add(new Field("CONN_TIME", Types.VARCHAR));
    columns.add(new Field("DATABASE", Types.VARCHAR));
    columns.add(new Field("AUTOCOMMIT", Types.BOOLEAN));
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));
    
    // Rows follow the sessions map's iteration order. The map key is only used to fetch the
    // session; CONN_ID is read from the session itself.
    Iterator iter = dbConfig.sessions.keySet().iterator();
    while (iter.hasNext()) {
      String connId = (String) iter.next();
      Session conn = (Session) dbConfig.sessions.get(connId);
      Row row = dst.add();
      row.set(dst.fieldAt(0).name, conn.connId);
      row.set(dst.fieldAt(1).name, conn.user.name);
      row.set(dst.fieldAt(2).name, conn.host);
      row.set(dst.fieldAt(3).name, conn.startTime);
      row.set(dst.fieldAt(4).name, conn.database.name);
      // AUTOCOMMIT is the only BOOLEAN column, so it is stored as a Boolean rather than as text.
      row.set(dst.fieldAt(5).name, Boolean.valueOf(conn.isAutoCommit()));
    }
    
    return dst;
  }
}
