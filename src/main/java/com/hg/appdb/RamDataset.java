/*
 * Table whose committed rows live only in the rows field. selectAll returns a new RowSet holding
 * copies of those rows, and saveRows replaces them with copies of the given set. Edits to a
 * returned set therefore take effect only when passed to saveRows, and before the first save the
 * table reads as empty.
 */
package com.hg.appdb;

import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.Session;
import com.hg.sql.Table;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 内存数据集，数据只保存在内存中，数据库关闭后丢失
 */
public class RamDataset extends Table {
	// 已提交的记录
	private RowSet rows;

	public RamDataset(String name, Schema db, ArrayList fields) {
		super(name, db, fields);
	}

	protected RowSet selectAll(Session session) throws HgException {
		RowSet dst = new RowSet(copyColumns());
		if (rows != null)
			dst.addAll(rows);
		return dst;
	}

	protected void saveRows(Session session, RowSet rs) throws HgException {
		RowSet dst = new RowSet(copyColumns());
		dst.addAll(rs);
		// The copy is taken before replacing, so later changes to the caller's RowSet do not reach
		// the stored rows.
		rows = dst;
	}
}
