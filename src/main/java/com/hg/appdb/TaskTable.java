/*
 * Temporary virtual table listing the scheduled tasks of every session on one APP database. Each
 * task gets one row with its session id, task id, function expression, formatted start time and
 * period. selectAll walks the sessions map and, for each session that has a scheduler, that
 * scheduler's entries map.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FieldCopier;
import com.hg.sql.ScheduledTask;
import com.hg.sql.Session;
import com.hg.sql.VirtualTable;
import com.hg.util.DateUtil;
import com.hg.util.HgException;

import java.util.HashMap;
import java.util.Iterator;
import java.sql.Types;

/**
 * 任务视图
 */
public class TaskTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public TaskTable(AppDatabase dbConfig) {
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("CONN_ID", Types.VARCHAR));
    columns.add(new Field("TASK_ID", Types.VARCHAR));
    columns.add(new Field("FUNC_EXP", Types.VARCHAR));
    columns.add(new Field("START_TIME", Types.VARCHAR));
    columns.add(new Field("PERIOD", Types.BIGINT));
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));
    
    Iterator iter = dbConfig.sessions.keySet().iterator();
    while (iter.hasNext()) {
      String connId = (String) iter.next();
      Session conn = (Session) dbConfig.sessions.get(connId);
      
      // Sessions without a scheduler contribute no rows.
      if (conn.scheduler != null) {
        HashMap tasks = conn.scheduler.entries;

        Iterator iter1 = tasks.keySet().iterator();
        while (iter1.hasNext()) {
          Object taskId = iter1.next();
          ScheduledTask task = (ScheduledTask) tasks.get(taskId);
          Row row = dst.add();
          row.set(dst.fieldAt(0).name, conn.connId);
          row.set(dst.fieldAt(1).name, task.taskId);
          row.set(dst.fieldAt(2).name, task.funcExp);
          // The start time is formatted through DateUtil, so START_TIME holds text.
          row.set(dst.fieldAt(3).name, DateUtil.formatDateTime(task.startTime));
          // The period is passed as its decimal string even though PERIOD is declared BIGINT.
          row.set(dst.fieldAt(4).name, String.valueOf(task.period));
        }
      }
    }
    return dst;
  }
  
}
