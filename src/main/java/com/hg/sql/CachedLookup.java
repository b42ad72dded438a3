/*
 * Maps a key to a display value from a named data source. It either queries the source on every
 * call or uses a copy that is loaded once and kept in memory. A one-column source is a 1-based
 * value list in which the key is a position; with two or more columns, column 0 is the key and
 * column 1 is the value. load builds the cached copy, insertSorted sorts it by key, and
 * lookupCached searches it by halving. setCacheMode(false) drops the copy, so the next cached use
 * reloads it. A key with no match is returned unchanged.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.sql.Types;

/**
 * 选择栏数据的查找缓存。
 */
public class CachedLookup {

	public String sourceName; // 数据源名称
	/**
	 * Holds only the first two source columns, as KEY and VALUE; it stays null when the source has
	 * a single column.
	 */
	public RowSet lookupTable; // key-value的表，按key排序。
	/**
	 * Filled instead of lookupTable when the source has exactly one column; key i maps to entry
	 * i-1.
	 */
	public TypedStorage valueList;
	public boolean useCache = true;

	private boolean singleColumn = false;
	private boolean loaded = false;

	public CachedLookup(String sourceName, boolean useCache) {
		this.sourceName = sourceName;
		this.useCache = useCache;
	}

	public Object lookup(Session conn, Object key) throws HgException {
		if (useCache) { // 使用缓存
			return lookupCached(conn, key);
		} else {
			return lookupUncached(conn, key);
		}
	}

	public RowSet toRowSet(Session conn) throws HgException {
		if (useCache) { // 使用缓存
			if (!loaded) load(conn);

			if (!singleColumn) {
				return FieldCopier.filter(conn, lookupTable, "", null);
			} else {
				ArrayList fl = new ArrayList();
				fl.add(new Field("KEY", Types.BIGINT));
				fl.add(new Field("VALUE", valueList.getType()));
				RowSet rs = new RowSet(fl);

				for (int i = 0; i < valueList.size(); i++) {
					Row row = rs.add();
					// Keys are generated as positions 1..n, the same numbers lookup accepts for a
					// value list.
					row.set("KEY", new Long(i + 1));
					row.set("VALUE", valueList.getObj(i));
				}
				return rs;
			}
		} else { // 直接从数据源取数据。

			return conn.queryRowSet(sourceName);
		}
	}

	private Object lookupUncached(Session conn, Object key) throws HgException {
		Object ret = key;

		// 直接从数据源取数据。
		RowSet rs = conn.queryRowSet(sourceName);

		if (rs.fieldSize() == 1) { // 只有一列，认为是值列表。
			// Example: with 5 rows, key 3 returns the value at row index 2, while a key converting
			// to 0 or to 6 is returned as is.
			int index = ValueConverter.toIntOrZero(key);
			if (index > 0 && index <= rs.size()) {
				ret = rs.getCellValue(index - 1, 0);
			} else {
				return key;
			}

		} else if (rs.fieldSize() > 1) {
			// Linear scan that compares against column 0's declared type, so the uncached path
			// needs no sorting.
			for (int i = 0; i < rs.size(); i++) {
				Object k = rs.getCellValue(i, 0);
				if (ValueOps.compareValues(k, key, rs.fieldAt(0).type) == 0) {
					return rs.getCellValue(i, 1);
				}
			}

			return key;
		}

		return ret;
	}

	/**
	 * 折半查找
	 */
	private Object lookupCached(Session conn, Object key) throws HgException {
		if (!loaded)
			load(conn);

		Object ret = null;

		if (singleColumn) {
			int index = ValueConverter.toIntOrZero(key);
			if (index > 0 && index <= valueList.size()) {
				ret = valueList.getObj(index - 1);
			} else {
				return key;
			}
		} else {
			// start and end always remain candidate positions; the loop narrows them until one or
			// two rows are left. Example: for keys 10,20,30,40 and key 30, mid 1 gives start=1,
			// then mid 2 matches.
			int start = 0;
			int end = lookupTable.size() - 1;
			int ret_find = -1;
			if (end < start) // 没有查询的数据
				return key;

			int t = 0;
			while (true) {
				int mid;
				if (end - start > 1) { // 有三个及以上的记录需要检索
					mid = (end + start) / 2; // 取中间位置开始检索

					Object k = lookupTable.getCellValue(mid, 0);
					int s = ValueOps.typeOf(k);
					// Compares using the stored key's own type, whereas insertSorted uses the
					// column's declared type.
					t = ValueOps.compareValues(k, key, s);
					if (t == 0) { // 找到了记录，返回。
						ret_find = mid;
						break;
					} else if (t > 0) { // 要找的记录排在目前找到的记录的前面，过滤掉后半部分。
						end = mid;
					} else { // 要找的记录排在目前找到的记录的后面，过滤掉前半部分。
						start = mid;
					}

				} else if (end - start == 1) {
					Object k = lookupTable.getCellValue(start, 0);
					int s = ValueOps.typeOf(k);
					t = ValueOps.compareValues(k, key, s);
					if (t == 0) {
						ret_find = start;
						break;
					} else {
						// If start did not match, end is compared, and the value left in t decides
						// below whether it matched.
						k = lookupTable.getCellValue(end, 0);
						s = ValueOps.typeOf(k);
						t = ValueOps.compareValues(k, key, s);
						ret_find = end;
						break;
					}

				} else if (end - start == 0) {
					Object k = lookupTable.getCellValue(start, 0);
					int s = ValueOps.typeOf(k);
					t = ValueOps.compareValues(k, key, s);
					ret_find = start;
					break;
				}
			}

			// t holds the last comparison made, so a 0 here means ret_find is the matching row.
			if (t == 0) {
				ret = lookupTable.getCellValue(ret_find, 1);
			} else {
				return key;
			}

		}

		return ret;
	}

	/**
	 * 装入需要用到的数据值
	 * 
	 * @param session 运行时引擎
	 * @throws HgException
	 */
	public void load(Session session) throws HgException {

		if (!useCache)
			return;

		// Both caches are dropped first, so reloading after the source changes between one and
		// several columns leaves nothing stale.
		lookupTable = null;
		valueList = null;

		RowSet rs = session.queryRowSet(sourceName);

		// 将检查的列表装入
		singleColumn = (rs.fieldSize() == 1);
		if (rs.fieldSize() == 1) { // 只有一列，认为是值列表。
			valueList = new TypedStorage(rs.fieldAt(0).type);

			for (int i = 0; i < rs.size(); i++) {
				valueList.addObj(rs.getCellValue(i, 0));
			}

		} else if (rs.fieldSize() > 1) {
			ArrayList fl = new ArrayList();
			fl.add(new Field("KEY", rs.fieldAt(0).type));
			fl.add(new Field("VALUE", rs.fieldAt(1).type));
			lookupTable = new RowSet(fl);

			for (int i = 0; i < rs.size(); i++) {
				Row row = lookupTable.add();
				row.set("KEY", rs.getCellValue(i, 0));
				row.set("VALUE", rs.getCellValue(i, 1));
			}

			// lookupCached halves over the keys, so the rows must be sorted first; a single row is
			// already in order.
			if (lookupTable.size() > 1)
				sortRows();
		}

		loaded = true;
	}

	/**
	 * Insertion sort: each row from index 1 onward is moved into the already sorted prefix before
	 * it.
	 */
	private void sortRows() throws HgException {
		int t = lookupTable.fieldAt(0).type;

		for (int i = 1; i < lookupTable.size(); i++) {
			insertSorted(i, t);
		}

	}

	// 将lookupTable的第num个记录插入到合适位置。
	private void insertSorted(int num, int keyType) throws HgException {
		int start = 0;
		int end = num - 1;

		Object key = lookupTable.getCellValue(num, 0);

		while (true) {
			int mid;
			if (end - start > 1) { // 有三个及以上的记录需要检索
				mid = (end + start) / 2; // 取中间位置开始检索
				int r = ValueOps.compareValues(lookupTable.getCellValue(mid, 0), key, keyType);
				if (r == 0) { // 找到了相同的key，插入到该位置。
					// An equal key at the last sorted position means the row is already in place,
					// so nothing moves.
					if (mid < num - 1) {
						lookupTable.add(mid, lookupTable.get(num));
						lookupTable.remove(num + 1);
					}
					break;

				} else if (r > 0) { // 要找的记录排在目前找到的记录的前面，过滤掉后半部分。

					end = mid;

				} else { // 要找的记录排在目前找到的记录的后面，过滤掉前半部分。
					start = mid;
				}

			} else if (end - start == 1) {
				// Using >= 0 places the new row before an equal key, which keeps duplicates
				// together.
				if (ValueOps.compareValues(lookupTable.getCellValue(start, 0), key, keyType) >= 0) { // 在前面
					// Inserting at an earlier position shifts the original row from num to num+1,
					// which is where it is then removed.
					lookupTable.add(start, lookupTable.get(num));
					lookupTable.remove(num + 1);
					break;

				} else if (ValueOps.compareValues(lookupTable.getCellValue(end, 0), key, keyType) >= 0) { // 在中间
					lookupTable.add(end, lookupTable.get(num));
					lookupTable.remove(num + 1);
					break;

				} else {
					// The key is larger than both candidates, so the row goes after end; if end is
					// the last sorted row, it stays where it is.
					if( end < num - 1 ) {
						lookupTable.add(end + 1, lookupTable.get(num));
						lookupTable.remove(num + 1);	
					}

					break;
				}

			} else if (end - start == 0) {
				if (ValueOps.compareValues(lookupTable.getCellValue(start, 0), key, keyType) >= 0) {
					lookupTable.add(start, lookupTable.get(num));
					lookupTable.remove(num + 1);
					break;
				} else {
					if( start < num - 1 ) {
						lookupTable.add(start + 1, lookupTable.get(num));
						lookupTable.remove(num);
					}
					
					break;
				}
			}
		}
	}

	/**
	 * 设置使用缓存模式。如果设置为false，则数据缓冲将被清除。
	 * 
	 * @param useCache
	 */
	public void setCacheMode(boolean useCache) {

		this.useCache = useCache;

		// Re-enabling the cache does not load at once; the next lookup or toRowSet reloads because
		// loaded is false.
		if (!useCache) {
			lookupTable = null;
			valueList = null;
			loaded = false;
		}

	}
}
