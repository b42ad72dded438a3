/*
 * Runs a command expression on a session through a java.util.Timer, either once or repeatedly, and
 * records every run in sys.task_log. start schedules runTask with no initial delay, and stop
 * cancels the timer. runTask executes the expression and turns a value result, or the first cell
 * of a row-set result, into text. If an exception occurs, the stack trace text is stored as the
 * result with success false.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ValueConverter;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledTask
{
	Session connection;
	Timer timer;
	boolean running=false;
	public String funcExp="";
	public Date startTime;
	/**
	 * Repeat interval in seconds: start multiplies it by 1000 for the timer, so 60 gives a run
	 * every 60000 ms.
	 */
	public long period;

	/**
	 * Written into each log row; the constructor does not set it.
	 */
	public String taskId;
	public ScheduledTask(Session connection, String funcExp, Date startTime, long period) {
		this.connection=connection;
		this.funcExp=funcExp;
		this.startTime=startTime;
		this.period=period;
	}
	public boolean isRunning() {
		return this.running;
	}
	public void start(){
		this.timer=new Timer();
		TimerTask task=new TimerTask() {
						public void run() {
							ScheduledTask.this.runTask();
						}
					};
		// 周期为0或负数时只执行一次
		if(this.period>0) timer.schedule(task, 0L, this.period*1000L);
		else timer.schedule(task, 0L);
		this.running=true;
	}
	public void stop(){
		if(this.timer!=null) {
			this.timer.cancel();
			this.timer=null;
			this.running=false;
		}
	}
	final void runTask() {
		boolean success=true;
		String result;
		try {
			this.connection.execute(this.funcExp);
			// The result codes follow the session's convention: -5 for a plain value and 9001 for
			// a row set; any other code logs an empty result.
			if(this.connection.resultCode==-5) {
				result=ValueConverter.toText(this.connection.result);
			}
			else if(this.connection.resultCode==9001){
				result=ValueConverter.toText(((RowSet)this.connection.result).getCellValue(0, 0));
			}
			else result="";
		}
		catch(Exception e) {
			success=false;
			result=HgException.getStackTraceMsg(e);
		}
		StringBuffer buf=new StringBuffer("insert into sys.task_log (conn_id, task_id, datetime, success, result) values (");
		buf.append(ExprUtil.quote(this.connection.connId));
		buf.append(", ").append(ExprUtil.quote(this.taskId));
		buf.append(", '").append(DateUtil.nowDateTime()).append("'");
		buf.append(", '").append(success).append("'");
		buf.append(", ").append(ExprUtil.quote(result));
		buf.append(")");
		// A failure of the log insert is reported through Log.error rather than thrown out of the
		// timer task.
		try {
			this.connection.execute(buf.toString());
		} catch (HgException e) {
			Log.error(
				new StringBuffer("任务").append(this.taskId).append("执行错误\n")
				.append(HgException.getStackTraceMsg(e))
				.toString()
			);
		}
	}
}
