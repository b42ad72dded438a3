/*
 * Read-only table whose rows a subclass produces on demand through selectAll. Each write entry
 * point (insert, insertAll, updateRows and delete) is overridden to throw the same error naming
 * the view, so no write reaches the inherited Table code.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 虚拟表（系统视图）的基类。记录由子类的selectAll即时生成，不能修改。
 */
public abstract class VirtualTable extends Table {

	public VirtualTable() {
		super();
	}

	protected abstract RowSet selectAll(Session session) throws HgException;

	/**
	 * Builds the exception instead of throwing it, so each write method can throw it directly
	 * whatever its declared return type.
	 */
	private HgException readOnlyError() {
		return new HgException(new StringBuffer("视图'").append(getQualifiedName()).append("'是只读的").toString());
	}

	public synchronized int insert(Session session, HashMap row) throws HgException {
		throw readOnlyError();
	}

	public synchronized void insertAll(Session session, RowSet rs) throws HgException {
		throw readOnlyError();
	}

	public synchronized int updateRows(Session session, HashMap set, Condition xpr, boolean skipUniqueChecks) throws HgException {
		throw readOnlyError();
	}

	public synchronized int delete(Session session, Condition xpr) throws HgException {
		throw readOnlyError();
	}
}
