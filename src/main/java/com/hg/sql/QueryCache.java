/*
 * Keeps ScheduledTask jobs under generated ids and starts each one when its start time arrives.
 * The constructor starts a Timer that calls startDueTasks at once and then every intervalMillis,
 * which is 1000 ms. add, remove and startDueTasks are synchronized on this instance, so none of
 * them overlaps another while entries is being changed.
 */
package com.hg.sql;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class QueryCache {
  public HashMap entries = new HashMap();
  private long intervalMillis = 1000;
  public int counter = 0;
  private Session session;

  public QueryCache(Session session) {
    this.session = session;

    Timer sysTimer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        startDueTasks();
      }
    };
    sysTimer.schedule(task, 0, this.intervalMillis);
  }

  public synchronized int remove(String taskId) {
    int result = 0;
    ScheduledTask job = (ScheduledTask) this.entries.get(taskId);
    if (job != null) {
      this.entries.remove(taskId);
      // Removing a running job also stops it; the result is 0 for a removed id and -1 for an
      // unknown one.
      if (job.isRunning()) {
        job.stop();
      }
      result = 0;
    } else {
      result = -1;
    }
    return (result);
  }

  public synchronized String add(String funcExp, Date startDate, long updateInterval) {
    ScheduledTask job = new ScheduledTask(session, funcExp, startDate, updateInterval);
    // Ids come from an incrementing counter, so the first job gets "0", the next "1", and so on.
    job.taskId = String.valueOf( this.counter++ );
    this.entries.put(String.valueOf(job.taskId), job);
    return (job.taskId);
  }

  // Starts every task that is not running and whose start time has been reached
  protected synchronized void startDueTasks() {
    Calendar cal = Calendar.getInstance();
    ScheduledTask job = null;
    Iterator keys = this.entries.keySet().iterator();
    while (keys.hasNext()) {
      job = (ScheduledTask) this.entries.get(keys.next());
      // A job starts only when it is not running and the current time is at or after its
      // startTime.
      if (!job.isRunning() && cal.getTime().compareTo(job.startTime) >= 0) {
        job.start();
      }
    }
  }
}
