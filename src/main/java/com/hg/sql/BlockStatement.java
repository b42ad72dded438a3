/*
 * Evaluates an optional RETURN expression and stores its value, type and style as the enclosing
 * scope's result. It then throws the $SYS_SQL_RETURN$ signal, which ends the surrounding block.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * RETURN 语句
 */
public class BlockStatement extends Statement2 {
	public SqlExpression body; // return body;

	public BlockStatement(ParseContext parent, String source) {
		super(parent, "");

		if (source.length() > 0) {
			body = new SqlExpression(parent, source); // 装入表达式。
			body.dataType = 9001;
		}
	}

	public void execute(Session session) throws HgException {
		super.execute(session);

		if (body != null) {
			body.execute(session);
			if (scope != null) {
				scope.setResult(body.value, body.dataType, body.style);
			}
		}

		// Thrown on every execution, with or without a body, so RETURN always leaves the block by
		// exception.
		throw new HgException("$SYS_SQL_RETURN$"); // 退出程序块
	}

	public void prepare() throws HgException {
		if (body != null)
			body.prepare();
		prepared = true;
	}

	public ArrayList getChildren(Session session) throws HgException {
		ArrayList list = new ArrayList();
		if (!prepared)
			prepare();

		// For a bare RETURN, body is null and the list holds a single null entry.
		list.add(body);
		return list;
	}

	public String getSql() {
		return body == null ? "RETURN" : "RETURN " + body.getSql();
	}
}
