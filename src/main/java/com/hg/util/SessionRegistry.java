/*
 * Runs ClientConnectionListener tasks on a lazily created singleton pool of PooledThread workers.
 * execute hands a task to an idle thread, or to a new one while the total stays under maxThreads
 * (no limit when negative), and otherwise queues it in pending. release gives a finished thread
 * the next pending task or returns it to idle. minThreads and maxThreads come from the threadPool
 * properties at class load.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SessionRegistry{
	static int minThreads = 5;
	private static int maxThreads=-1;
	List idle = Collections.synchronizedList(new LinkedList());
	private List busy = Collections.synchronizedList(new ArrayList());
	private List pending = Collections.synchronizedList(new LinkedList());
	private static SessionRegistry instance;
	private SessionRegistry() {
		for (int x=0; x<minThreads; ++x)
			idle.add(new PooledThread(this));
		int closeidletime = 30*60*1000;
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask(){
			public void run() {
			}
		}, 0, closeidletime);
	}
	public static SessionRegistry getInstance(){
		if(instance==null) instance = new SessionRegistry();
		return instance;
	}
	final int totalSize() {
		return idle.size()+ busy.size();
	}
	public void execute(ClientConnectionListener ccl){
		// Holding the pending lock around acquire and the queue add keeps release, which takes the
		// same lock, from missing a task that is being queued.
		synchronized(pending){
			PooledThread pt = this.acquire();
			if(pt!=null) pt.assign(ccl);
			else pending.add(ccl);
		}
	}
	private PooledThread acquire(){
		PooledThread pt = null;
		synchronized(idle){
			if(idle.size()>0){
				pt = (PooledThread)idle.remove(0);
				busy.add(pt);
			}
			synchronized(busy){
				if(pt!=null) return pt;
				if(totalSize()<maxThreads || maxThreads<0){
					pt = new PooledThread(this);
					busy.add(pt);
				}
			}
		}
		return pt;
	}
	public void release(PooledThread pt){
		synchronized(pending){
			if(pending.size()>0){
				pt.assign((ClientConnectionListener)pending.remove(0));
			}else{
				busy.remove(pt);
				idle.add(pt);
			}
		}
	}
	static {
		loadConfig();
	}
	public static void loadConfig(){
		int minThreads1 = ValueConverter.toInt(SysManager.getProperty(
				"threadPool.minThreads",String.valueOf(SessionRegistry.minThreads)), 0);
		if(minThreads1>0) minThreads = minThreads1;
		else Log.warn(new StringBuffer("最小线程数不能小于1,使用缺省值").append(minThreads).toString());
		int maxThreads1= ValueConverter.toInt(SysManager.getProperty(
				"threadPool.maxThreads",String.valueOf(SessionRegistry.maxThreads)),0);
		// A zero maxThreads would stop acquire from ever creating threads, so it is rejected; a
		// negative value means no limit.
		if(maxThreads1!=0) maxThreads = maxThreads1;
		else Log.warn(new StringBuffer("最大线程数不能为0,使用缺省值").append(maxThreads).toString());
	}
	public interface ClientConnectionListener{
		public void call() throws Exception;
	}
	class PooledThread extends Thread{
		private SessionRegistry pool;
		private boolean stopped;
		private ClientConnectionListener task;

		public PooledThread(SessionRegistry pool) {
			this.stopped = false;
			this.pool = pool;
			start();
		}
		
		public void shutdown(){
			stopped = true;
			this.interrupt();
		}
		public void assign(ClientConnectionListener r){
			task = r;
			interrupt();
		}
		public void run(){
			while(!stopped){
				try{
					// The hour-long sleep only waits; assign interrupts it so the task runs, and
					// shutdown interrupts it with stopped set so the loop ends.
					sleep(3600000);
				}catch(InterruptedException e){
					if(task!=null) {
						try{
							task.call();
						}catch(Exception e1){
							Log.error(HgException.getStackTraceMsg(e1));
						}
						task = null;
						pool.release(this);
					}
				}
			}
		}
	}
}
