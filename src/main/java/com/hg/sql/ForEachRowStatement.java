/*
 * Runs a query once, then executes the block's statements for each result row. Before each pass it
 * binds the current Row to varName in the block's variables. The $SYS_SQL_EXIT$ signal ends the
 * loop early; any other HgException propagates.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 对查询结果的每一行执行循环体。
 */
public class ForEachRowStatement extends ParseContext {
	public String varName;
	public Query source;

	public ForEachRowStatement(ParseContext parent, String varName, String querySql) {
		super(parent);
		this.varName = varName;

		source = new Query(parent, querySql);
	}

	public void execute(Session session) throws HgException {
		if (!prepared)
			prepare();

		source.execute(session); // 查询得到源数据集
		RowSet rs = (RowSet) source.value;

		for (int rowNum = 0; rowNum < rs.size(); rowNum++) {
			variables.put(varName, rs.get(rowNum));

			try {
				super.execute(session);
			} catch (HgException e) {
				if (e.getMessage().equals("$SYS_SQL_EXIT$")) { // 收到退出信号，立即退出。
					return;
				} else
					throw e;
			}
		
		}
	}

	public void prepare() throws HgException {
		source.prepare();
		prepared = true;
	}

	public ArrayList getChildren(Session session) throws HgException {
		ArrayList al = new ArrayList(); // ArrayList(Statement)类型
		if (!prepared)
			prepare();

		// The child list puts the query first, followed by the body statements.
		al.add(source);
		al.addAll(statements);

		return al;
	}

}
