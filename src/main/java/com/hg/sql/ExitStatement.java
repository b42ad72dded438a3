package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * EXIT [WHEN 条件] 语句, 结束所在的循环
 */
public class ExitStatement extends Statement2 {
	public Condition condition; // 为空时无条件退出

	public ExitStatement(ParseContext parent, String source) {
		super(parent, source);

		if (source.trim().length() > 0)
			condition = new Condition(parent, source);
	}

	/**
	 * 条件成立(或没有条件)时抛出"$SYS_SQL_EXIT$", 由所在的循环语句捕获后结束循环。
	 */
	public void execute(Session session) throws HgException {
		super.execute(session);

		if (condition == null || condition.isTrue(session))
			throw new HgException("$SYS_SQL_EXIT$"); // 退出循环
	}

	public void prepare() throws HgException {
		if (condition != null)
			condition.prepare();
		prepared = true;
	}

	public ArrayList getChildren(Session session) throws HgException {
		ArrayList list = new ArrayList();
		if (!prepared)
			prepare();

		if (condition != null)
			list.add(condition);
		return list;
	}

	public String getSql() {
		return condition == null ? "EXIT" : "EXIT WHEN " + condition.getSql();
	}
}
