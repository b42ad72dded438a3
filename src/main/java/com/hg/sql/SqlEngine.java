/*
 * Runs a parsed script on its own thread while a caller steps through it, sets breakpoints by
 * statement path and inspects values. load parses the script into a root context and creates the
 * thread. The first step starts the thread; later steps clear the pause flag on the statement held
 * in pending. Each step then waits until ready becomes true or the thread ends, and returns the
 * path of pending, or an empty string.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQL引擎是运行器，它能够获得语句的脚本，并逐条执行语句。
 * 调用者可以通过引擎来设置断点，单步或者运行等。
 */
public class SqlEngine {
	private Session runtime; // 语句安全会话
	private ParseContext rootScope; // 根运行区。
	private ExecThread runner; //执行线程 
	public boolean ready = false;
	public Statement2 pending = null;


	/**
	 * 构造方法
	 * @param runtime 安全会话
	 */
	public SqlEngine( Session runtime ) throws HgException {	
		this.runtime = runtime;
	}

	/**
	 * 载入指定的脚本代码。
	 * @param sql 代码
	 * @throws HgException 
	 */
	public void load( String sql ) throws HgException {
		
		// 创建根区域及其所有子语句。 
		this.rootScope = new ParseContext( null );
		rootScope.statements = ExprUtil.parseStatements( rootScope, sql );
		
		this.runner = new ExecThread( this, runtime, rootScope );
	}

	/**
	 * 根据指定的语句地址，查找到对应的语句。
	 * @param path 语句地址，为空时返回根区域
	 * @return 语句对像
	 * @throws HgException 
	 */
	public Statement2 findStatement( String path ) throws HgException {
		// load must have been called first; otherwise checkStarted throws.
		checkStarted();
		if( path.length() == 0 ) return this.rootScope;
		
		return rootScope.findByPath( runtime, path );
	}

	/**
	 * 检查是否存在运行态对象。
	 * @throws HgException
	 */
	private void checkStarted() throws HgException {
		if( this.runner == null ) 
			throw new HgException( ResourceUtil.getString("debug.1") );
	}

	/**
	 * 将所有的子语句列出来
	 * @param path 语句地址
	 */
	public ArrayList listChildren( String path ) throws HgException {
		return (findStatement( path )).getChildren( this.runtime );
	}

	/**
	 * 请求设置断点
	 * @param path 语句地址
	 * @throws HgException
	 */
	public void setBreakpoint( String path ) throws HgException {
		Statement2 st = findStatement( path );
		// A breakpoint is only the paused flag on the statement.
		st.paused = true;
	}

	/**
	 * 请求清除断点
	 * @param path 语句地址
	 * @throws HgException
	 */
	public void clearBreakpoint( String path ) throws HgException {
		Statement2 st = findStatement( path );
		st.paused = false;
	}

	/**
	 * 请求执行单步。是一个同步调用。
	 * @throws HgException
	 * @return 停止位置。
	 */
	public String step() throws HgException {
		checkStarted();
		
		// A thread that was started and has finished cannot run again, so stepping after the
		// script ends is an error.
		if( runner.isStarted() && !runner.isAlive() ) {
			throw new HgException( ResourceUtil.getString("debug.2") );
		}

		// Cleared before resuming, so the wait below ends only on a new stop or when the thread
		// ends.
		this.ready = false;	
		
		if( !runner.isStarted()) {
			runner.start(); // 线程启动

		} else if( this.pending != null ) {
			// 设置运行状态。
			Statement2 st = pending;
			pending = null;
			// Only the statement in pending is resumed; pending is cleared first, so the returned
			// path shows the next stop or is empty.
			st.paused = false;
		}

		// Polls every 100 ms; an interrupt during the sleep is ignored and polling continues.
		while( !ready ) {
			if( !runner.isAlive() ) break;

			try {
				Thread.sleep( 100 );
			} catch(InterruptedException e) {}

		}

		return this.pending != null ? rootScope.findPath( runtime, pending ) : "";
	}

	/**
	 * 计算指定位置上的表达式，并返回结果对象。
	 */
	public Object evaluate( String path, String expr ) throws HgException {
		Statement2 st = findStatement( path );
		String[] ret = ExprUtil.splitStatements( expr );

		// Only the first statement of expr is evaluated, in the scope of the statement found at
		// path.
		SqlExpression se = new SqlExpression( st.scope, ret[ 0 ]);
		se.dataType = 9001;

		se.execute( runtime );

		return se.value;
	}

	/**
	 * 返回指定的代码位置上的变量。
	 * @param path 语句地址
	 * @return 变量表
	 * @throws HgException
	 */
	public HashMap getVariables( String path ) throws HgException {
		Statement2 st = findStatement( path );
		ParseContext parent = st.scope;
		HashMap vars = new HashMap();

		if( parent != null ) {
			// HashMap.clone is shallow: adding RESULT or editing the returned map leaves the
			// scope's own table unchanged.
			vars = (HashMap)(parent.variables.clone());
			vars.put( "RESULT", parent.value );
		}

		return vars;
	}

	/**
	 * 关闭当前的执行线程。如果调用时，当前的线程不存在会抛出HgException异常。
	 * @throws HgException
	 */
	public void close() throws HgException {
		checkStarted();

		// interrupt only signals the thread; close does not wait for it to finish.
		runner.interrupt();

		// 清除对象。
		runner = null;
		rootScope = null;
		pending = null;
	}
	
	static class ExecThread extends Thread {
		private Statement2 statement;
		private Session runtime; // 运行时引擎。
		private boolean started;
		
		final SqlEngine engine;

		/**
		 * 构造方法。
		 * @param engine 操作引擎
		 * @param runtime 运行时引擎
		 * @param statement 语句
		 */
		public ExecThread( SqlEngine engine, Session runtime, Statement2 statement ) {
			this.engine = engine;
			this.started = false;	
			this.runtime = runtime;
			this.statement = statement;				
		}

		public boolean isStarted() { return this.started; }

		/**
		 * started is set after super.start, so isStarted stays false if start throws.
		 */
		public void start() {
			super.start();
			this.started = true;
		}

		/**
		 * 运行指定的内容。
		 */
		public void run() {
			try {
				// Any exception that reaches here is logged and ends the thread, after which step
				// stops waiting.
				this.statement.execute( this.runtime ); // 在引擎中执行。

			} catch(Exception e) {
				Log.error( HgException.getStackTraceMsg( e ) );
			}
		}
	}
}
