/*
 * Presents a view whose rows come from running a parsed script; reads can be served from a cache
 * that a timer clears, and writes only fire the table's triggers. The constructor parses the
 * script into a root ParseContext and sets the refresh interval, and selectAll runs the script and
 * turns its value into a RowSet. With a zero interval, select recomputes through selectRows;
 * otherwise it reads getRows and may hand the query to an access table. insert, insertAll, update
 * and delete check privileges, then pass each row to the triggers without storing it.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时刷新数据缓存的视图。数据修改通过触发器完成。
 */
public class RefreshingView extends Table {
	/**
	 * In seconds: a positive value turns on the cache and the timer, and 0 turns both off.
	 */
	private long intervalSeconds = 0; // 刷新间隔
	private ParseContext source; // 编译源。
	private Timer timer; // 如果该表设置了Timer来定时清除缓存，则该对象不为null.

	protected RefreshingView() {
	}

	/**
	 * 构造方法。
	 * 
	 * @param tableName 数据表名
	 * @param database 数据库
	 * @param sql 编译的源
	 * @param columns 列定义
	 * @param refreshSpec 刷新间隔
	 */
	public RefreshingView( String tableName, DataSource database, String sql, ArrayList columns, String refreshSpec ) throws HgException {
		this.name = tableName;
		this.database = database;
		
		source = new ParseContext( null );
		source.title = "视图:" + this.getQualifiedName();
		source.statements = ExprUtil.parseStatements( this.source, sql );

		this.columns = columns;

		temporary = true;

		setRefreshInterval( Base64Codec.parseDurationSeconds( refreshSpec ) );
	}

	/**
	 * 设置刷新时间间隔
	 * 
	 * @param newSeconds 数据刷新间隔时间
	 */
	public void setRefreshInterval( long newSeconds ) {
		this.intervalSeconds = newSeconds;

		// Any earlier timer is cancelled first, so this method keeps one clearing task per view.
		// Example: 60 gives a 60000 ms period, with the first run after no delay.
		if( this.intervalSeconds > 0 ) {
			if( timer != null ) timer.cancel();
			timer = new Timer();

			timer.schedule( new TimerTask() {
				public void run() {
					clearAllCaches();
				}
			}, 0, this.intervalSeconds * 1000 );

		} else if( this.intervalSeconds == 0 ) {
			// Clears once at once, because select stops using the cache when the interval is 0.
			clearAllCaches();

			if( this.timer != null ) {
				timer.cancel();
				timer = null;
			}
		}
	}

	protected void finalize() {
		// java.util.Timer runs on its own thread, which keeps going until it is cancelled.
		if( timer != null ) this.timer.cancel();
	}

	/**
	 * 根据查询语句检索数据。如果设置了刷新间隔将采用缓存。
	 */
	public RowSet select(Session session, ArrayList fields, String orderBy,
			Condition condition) throws HgException {
		// An interval of 0 means no cache, so rows are recomputed on every call.
		if( intervalSeconds == 0 ) {
			return selectRows( session, fields, orderBy, condition );
		}
				
		RowSet rs = this.getRows( session ); // 返回全部记录。

		// 检查是否有访问权限表
		if (views.size() > 0 && condition != null) {
			ArrayList accessCols = new ArrayList();
			condition.collectColumns(accessCols);

			if (accessCols.size() > 0) {
				for( int i = 0; i < views.size(); i++ ) {
					AccessTable aSch = (AccessTable) views.get( i );

					if( aSch.matchesRules( accessCols ) ) { // 权限检查。
						// 重新创建查询。
						RowSet retData = aSch.getRowSet( session,
								Session.getConnId( session, getSchemaName() ),
								fields, orderBy, condition, accessCols );

						return retData; // 直接返回。不需要再排序和过滤了。
					}
				}
			}
		}

		return FieldCopier.select( session, rs, fields, orderBy, condition ); // 返回检索结果
	}

	/**
	 * Checks the SELECT privilege, recomputes all rows and removes the rows this session may not
	 * see. Only then, and only when an interval is set, does it cache the result, so the cache
	 * holds rows already filtered for the session that filled it.
	 */
	public RowSet selectRows( Session session, ArrayList fields,
			String orderBy, Condition condition ) throws HgException {
		// 检查表访问权限
		Privileges.checkTable( session, "SELECT", this );

		// 查询全部记录。
		RowSet rs = selectAll( session );
		
		// 过滤记录
		Privileges.filterTableRows(session, "SELECT@", this, rs);
		
		// 放入缓存。
		if (intervalSeconds != 0)
			putCache( session, rs );
		
		return FieldCopier.select( session, rs, fields, orderBy, condition ); // 返回检索结果
	}

	protected RowSet selectAll( Session session ) throws HgException {

		source.execute( session ); // 执行编译源。

		RowSet rs;
		// A RowSet result is used as it is, except that each field name is replaced in place by
		// its short name.
		if( this.source.value instanceof RowSet ) {
			rs = (RowSet) source.value;
			for( int i = 0; i < rs.fieldSize(); i++ ) { //缩短名称
				Field f = rs.fieldAt( i );
				f.name = f.getShortName();
			}

		} else { // 转换为数据集
			rs = ValueConverter.toRowSet( this.source.value );
		}

		this.source.value = null; // 释放内存

		return rs;
	}

	protected RowSet buildRowSet( Session session, String orderBy,
			Condition condition ) throws HgException { // 创建查询
		return selectRows( session, null, orderBy, condition );
	}

	/**
	 * 插入数据行，只执行触发器。
	 */
	public synchronized int insert( Session session, HashMap row )
			throws HgException {
		// 检查是否能执行。
		Privileges.checkTable( session, "INSERT", this );

		Row r = new Row( columns );

		r.setData( row );

		// The row-level check runs after setData, so it sees the supplied values.
		Privileges.checkTableRow(session, "INSERT@", this, r);
		
		runInsertTriggers( session, r );
			
		return 1; 
	}

	/**
	 * 插入多个数据行，只执行触发器。
	 */
	public synchronized void insertAll( Session session, RowSet rs )
			throws HgException {
		// 检查是否能执行。
		Privileges.checkTable( session, "INSERT", this );

		// 检查是否能插入数据行。
		Privileges.checkTableRows(session, "INSERT@", this, rs);
		
		// One Row object is reused for every pass; a trigger that keeps the reference will see
		// later rows' data.
		Row r = rs.createRow();

		// 执行插入操作。
		for( int i = 0; i < rs.size(); i++ ) {
			r.data = rs.getData( i );
			r.rowno = i + 1;
			runInsertTriggers( session, r );
		}
	}

	private void runInsertTriggers( Session session, Row row ) throws HgException {
		// 执行触发器。

		for( int i = 0; i < triggers.size(); i++ ) {
			Trigger trigger = (Trigger) triggers.get( i );
			try {
				// Each trigger runs beforeInsert and then afterInsert before the next trigger
				// starts, each call with a new DbConn; any failure is wrapped with the trigger's
				// name.
				trigger.beforeInsert( new DbConn( session ), row );
			} catch( Exception e ) {
				throw new HgException("触发器" +trigger.name +"过程beforeInsert执行失败", e );
			}
			
			try {
				trigger.afterInsert( new DbConn( session ), row );
			} catch( Exception e ) {
				throw new HgException("触发器"+trigger.name+"过程afterAfter执行失败", e );
			}

		}
	}

	/**
	 * 更改数据行，只执行触发器。返回符合条件的记录数。
	 */
	public synchronized int update( Session session, HashMap newColumns, Condition condition )
			throws HgException {
		try {
			// 检查是否能执行。
			Privileges.checkTable( session, "UPDATE", this );

			// 创建临时的数据缓存副本。所有的操作都在副本上进行。
			RowSet aSet = query( session, "", condition );

			// 检查数据权限.
			Privileges.checkTableRows( session, "UPDATE@", this, aSet );
			
			Row oldRow = aSet.createRow();
			Row newRow = aSet.createRow();

			for( int i = 0; i < aSet.size(); i++ ) {
				oldRow.rowno = i + 1;
				newRow.rowno = i + 1;
				oldRow.data = aSet.getData( i );
				// newRow starts as a copy of the old data array, so setting newColumns on it
				// leaves oldRow intact for the triggers.
				newRow.data = oldRow.data.clone();
				
				FieldCopier.copyValues( session, newRow, newColumns );

				fireUpdateTriggers( session, oldRow, newRow );

			}

			// The count is the number of matched rows, whatever the triggers did.
			return aSet.size();
		} catch ( Throwable t) {
			// Rethrows any Throwable, checked or not, as is instead of wrapping it.
			throw sneakyThrow(t);
		}
	}


	/**
	 * 删除数据行，只执行触发器。返回符合条件的记录数。
	 */
	public synchronized int delete( Session session, Condition filter ) throws HgException {

		// 检查是否能执行。
		Privileges.checkTable( session, "DELETE", this );

		// 创建临时的数据缓存副本。所有的操作都在副本上进行。
		RowSet aSet = query( session, "", filter );

		// 检查数据的权限
		Privileges.checkTableRows( session, "DELETE@", this, aSet );
		

		Row row = aSet.createRow();

		for( int i = 0; i < aSet.size(); i++ ) {
			row.data = aSet.getData( i );
			row.rowno = i+1;
			
			fireDeleteTriggers( session, row );
		}

		return aSet.size();
	}

	/**
	 * The cast to T is unchecked, so any Throwable leaves unchanged; the RuntimeException return
	 * type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
