/*
 * Result set that holds at most one page of rows at a time and maps the absolute cursor to a row
 * within that page. With a server handle, moving onto a row fetches the fetchSize-aligned page
 * that contains it through SocketConnection.fetchRows, and close releases the handle. With a
 * RowSet that is already complete, no fetch happens and pageStart stays zero. count, not the size
 * of the local RowSet, bounds the cursor.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RemoteException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 TCP连接的结果集. 记录保存在服务器端, 按fetchSize分页取回当前行所在的一页;
 关闭时通知服务器释放结果集. 也可直接包装一个已全部取回的记录集(HTTP连接).
*/
public class ValueSaver extends BaseResultSet {

	// 服务器端结果集的句柄, 已全部取回时为null
	private String resId;
	// 结果集的总行数
	private int count;
	// 当前页第一行的行号(从0开始)
	private int pageStart = 0;
	/**
	 * False until the first page is fetched, which keeps the in-page check from trusting the empty
	 * starting RowSet.
	 */
	private boolean pageLoaded;

	public ValueSaver(SocketConnection conn, String resId, ArrayList fields, int count) {
		super(conn);
		this.resId = resId;
		this.count = count;
		this.rowSet = new RowSet(fields);
		this.pageLoaded = false;
	}

	public ValueSaver(SocketConnection conn, RowSet rs) {
		super(conn);
		this.rowSet = rs;
		this.count = rs.size();
		this.pageLoaded = true;
	}

	public int getRowCount() {
		return count;
	}

	/**
	 与BaseResultSet相同的游标规则, 按总行数判断; 移到实际的行时取回该行所在的页.
	*/
	public boolean absolute(int row) throws SQLException {
		if (closed) {
			throw new SQLException("结果集已关闭");
		}
		// The cursor moves only for rows 0 through count+1, that is, from before-first to
		// after-last. With count 10, absolute(11) sets the cursor to 10 and returns false, while
		// absolute(12) or a negative row leaves the cursor unchanged.
		if ((row >= 0) && (row <= count + 1))
			cursor = row - 1;
		// Only rows 1 to count lead to a page load.
		if ((row > 0) && (row < count + 1)) {
			loadPage(row - 1);
			return true;
		}
		return false;
	}

	private void loadPage(int index) throws SQLException {
		if (resId == null) {
			return;
		}
		// No fetch is needed when the row lies in the current page; at the end of the data that
		// page may be shorter than fetchSize.
		if (pageLoaded && index >= pageStart && index < pageStart + rowSet.size()) {
			return;
		}
		// Aligns to a page boundary: with fetchSize 50, index 123 gives pageStart 100, so rows 100
		// to 149 are requested.
		pageStart = index - index % fetchSize;
		rowSet = ((SocketConnection)connection).fetchRows(resId, pageStart, fetchSize);
		pageLoaded = true;
	}

	public Object getObject(int columnIndex) throws SQLException {
		try {
			// cursor is absolute, so pageStart is subtracted to index into the page. Columns are
			// 1-based in JDBC and 0-based in the RowSet.
			return rowSet.getCellValue(cursor - pageStart, columnIndex - 1);
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	public Object getObject(String columnLabel) throws SQLException {
		try {
			return rowSet.get(cursor - pageStart).get(columnLabel);
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	/**
	 关闭结果集, 释放服务器端的记录.
	*/
	public void close() throws SQLException {
		// The closed flag turns a second close into a no-op, so closeResult is called at most
		// once.
		if (!closed) {
			closed = true;
			if (resId != null) {
				((SocketConnection)connection).closeResult(resId);
			}
		}
	}
}
