/*
 * Reads or assigns an element of a block variable: a RowSet, a Row or a TypedStorage, looked up in
 * blkExp under the function's own name. Positional arguments P1 and P2 choose a row and column, or
 * a single element, using 1-based numbers. calculate receives evaluated parameters in a map and
 * returns a row, a cell or a stored element. setVar evaluates its parameter expressions itself
 * against the session and writes into a RowSet or Row only.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncBlkVar extends Function {
	/**
	 * The function name doubles as the key of the block variable, so each variable gets its own
	 * instance named after it.
	 */
	public FuncBlkVar(String fname) {
		super();
		name = fname;
		minParam = 1;
		maxParam = 2;
		defParams.add(new FuncParam("P1", Types.VARCHAR));
		defParams.add(new FuncParam("P2", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		int ind;
		// The variable is looked up on every call, so it must already exist in blkExp by the time
		// the function runs.
		Object var = blkExp.getVar(name);
		Object pcol, prow;

		if (var == null)
			throw new HgException(ResourceUtil.getString("blkvar.5", new String[] { name }));

		// For a RowSet, P1 is required and selects a row; P2, if present, narrows the result to
		// one cell of that row.
		if (var instanceof RowSet) {
			prow = params.get("P1");
			pcol = params.get("P2");
			if (prow != null) {
				// P1 is 1-based, so P1 = 3 reads index 2. A value that does not convert to a
				// number becomes 0, which gives index -1.
				ind = ValueConverter.toIntOrZero(prow) - 1;
				var = ((RowSet) var).get(ind);
				// A Long in P2 is a 1-based column position (2 gives index 1); any other type is
				// turned into text and used as a column name.
				if (pcol != null) {
					// With a column parameter, the single cell
					// is returned.
					if (pcol instanceof Long) {
						// index
						return ((Row) var).get(((Long) pcol).intValue() - 1);
					} else {
						// A non-Long column key, for example the string "NAME", looks the cell up
						// by name.
						return ((Row) var).get(ValueConverter.toText(pcol));
					}
				} else {
					return var;
				}
			} else {
				throw new HgException(ResourceUtil.getString("blkvar.1"));
			}
		} else if (var instanceof Row) {
			// A single Row accepts exactly one argument, the column, given as a Long position or
			// as a name.
			if (params.size() == 1) {
				prow = params.get("P1");
				if (prow != null) {
					if (prow instanceof Long) {
						// index
						return ((Row) var).get(((Long) prow).intValue() - 1);
					} else {
						return ((Row) var).get(ValueConverter.toText(prow));
					}
				} else {
					throw new HgException(ResourceUtil.getString("blkvar.1"));
				}
			} else {
				throw new HgException(ResourceUtil.getString("blkvar.2", new String[] { name }));
			}
		} else if (var instanceof TypedStorage) {
			if (params.size() == 1) {
				prow = params.get("P1");
				if (prow != null) {
					// Only a Long index no greater than size() returns an element. For size 5, P1
					// = 6 or a non-Long P1 returns "" instead of failing.
					if ((prow instanceof Long) && (((Long) prow).intValue() <= ((TypedStorage) var).size()))
						return ((TypedStorage) var).getObj(((Long) prow).intValue() - 1);
					else
						return "";
				} else {
					throw new HgException(ResourceUtil.getString("blkvar.1"));
				}
			} else {
				throw new HgException(ResourceUtil.getString("blkvar.3", new String[] { name }));
			}
		} else {
			throw new HgException(ResourceUtil.getString("blkvar.4", new String[] { name }));
		}
	}

	/**
	 * Assigns the value to a cell or a row of the block variable.
	 * 
	 * @throws HgException
	 */

	public void setVar(Session conn, Object val) throws HgException {
		// setVar cannot reuse calculate's map, so it evaluates each parameter expression against
		// conn and stores the result under P1, P2, in the same way calculate's parameters are
		// keyed.
		int ind;
		Object var = blkExp.getVar(name);
		Object pcol, prow;
		Row row;
		int i;
		HashMap params;
		SqlExpression def;

		if (var == null) {
			throw new HgException(ResourceUtil.getString("blkvar.5", new String[] { name }));
		}

		params = new HashMap();
		for (i = 0; i < this.params.size(); i++) {
			def = (SqlExpression) this.params.get(i);
			def.execute(conn);
			params.put("P" + (i + 1), def.value);
		}

		// The RowSet rules match calculate: P1 picks a 1-based row, and P2 picks a cell to set.
		if (var instanceof RowSet) {
			prow = params.get("P1");
			pcol = params.get("P2");
			if (prow == null) {
				throw new HgException(ResourceUtil.getString("blkvar.1"));
			}

			ind = ValueConverter.toIntOrZero(prow) - 1;
			row = ((RowSet) var).get(ind);
			if (pcol != null) {
				// With a column parameter, the single cell is
				// set.
				if (pcol instanceof Long) {
					// index
					row.set(((Long) pcol).intValue() - 1, val);
				} else {
					row.set(ValueConverter.toText(pcol), val);
				}
			} else {
				// Without a column, the whole row is replaced, which is only allowed when the new
				// value is itself a Row.
				if (val instanceof Row)
					((RowSet) var).set(ValueConverter.toIntOrZero(prow) - 1, (Row) val);
				else
					throw new HgException(ResourceUtil.getString("blkvar.6"));
			}
		} else if (var instanceof Row) {
			if (params.size() == 1) {
				prow = params.get("P1");
				if (prow != null) {
					if (prow instanceof Long) {
						// index
						((Row) var).set(((Long) prow).intValue() - 1, val);
					} else {
						((Row) var).set(ValueConverter.toText(prow), val);
					}
				} else {
					throw new HgException(ResourceUtil.getString("blkvar.1"));
				}
			} else {
				throw new HgException(ResourceUtil.getString("blkvar.2", new String[] { name }));
			}
		} else {
			// Any other kind of variable, TypedStorage included, cannot be assigned and ends here.
			throw new HgException(ResourceUtil.getString("blkvar.7", new String[] { name }));
		}
	}

}
