package com.hg.sql;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds ScheduledTask entries keyed by ids "0", "1", ... from a per-instance counter.
 */
public class QueryCache {
  public HashMap entries = new HashMap();
  private long intervalMillis = 1000;
  public int counter = 0;
  private Session bk;

  public QueryCache(Session bk) {
    this.bk = bk;

    // Each instance starts its own non-daemon Timer, which polls every 1000 ms from the start and
    // keeps the JVM alive.
    Timer sysTimer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        expireEntries();
      }
    };
    sysTimer.schedule(task, 0, this.intervalMillis);
  }

  /**
   * Returns 0 when the id was found and removed, and -1 for an unknown id.
   */
  public synchronized int remove(String queryId) {
    int result = 0;
    ScheduledTask job = (ScheduledTask) this.entries.get(queryId);
    if (job != null) {
      this.entries.remove(queryId);
      if (job.isRunning()) {
        job.stop();
      }
      result = 0;
    } else {
      result = -1;
    }
    return (result);
  }

  public synchronized String add(String query, Date startDate, long updateInterval) {
    ScheduledTask job = new ScheduledTask(bk, query, startDate, updateInterval);
    job.taskId = String.valueOf( this.counter++ );
    this.entries.put(String.valueOf(job.taskId), job);
    return (job.taskId);
  }

  // Starts every task that is not running and whose start time has been reached
  protected synchronized void expireEntries() {
    Calendar cal = Calendar.getInstance();
    ScheduledTask job = null;
    Iterator keys = this.entries.keySet().iterator();
    while (keys.hasNext()) {
      job = (ScheduledTask) this.entries.get(keys.next());
      // A task is started once the current time has reached its startTime and it is not already
      // running.
      if (!job.isRunning() && cal.getTime().compareTo(job.startTime) >= 0) {
        job.start();
      }
    }
  }
}
