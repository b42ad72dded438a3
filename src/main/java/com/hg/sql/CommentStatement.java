/*
 * Parses a COMMENT ON statement into an object type, an object name and a comment expression. At
 * run time it evaluates that expression and hands the text to the database's DbInfo. prepare must
 * run before execute, because execute uses the expression that prepare builds.
 */
package com.hg.sql;

import java.sql.Types;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;
import com.hg.util.ValueConverter;

/**
 * 注释语句: COMMENT ON 对象类型 对象名 IS '注释'
 */
public class CommentStatement extends Statement2 {
	public String objectType;
	public String objectName;
	public SqlExpression comment; // 注释文本表达式

	public CommentStatement(ParseContext scope, String sql) {
		super(scope, sql);
	}

	public void prepare() throws HgException {
		// substring(8) skips "COMMENT ".
		String s = sql.trim().substring(8).trim();
		if (!s.startsWith("ON "))
			throw new HgException(ResourceUtil.getString("parser.1", new String[] { "ON" }));
		s = s.substring(3).trim();

		// The type is the word before the first space, and the name runs up to the IS found by
		// ExprUtil.indexOf. A missing space, or an IS before the name, raises parser.1. For TABLE
		// S.T IS 'x', the type is TABLE and the name is S.T.
		int p = s.indexOf(' ');
		int q = ExprUtil.indexOf(s, " IS ");
		if (p <= 0 || q < p)
			throw new HgException(ResourceUtil.getString("parser.1", new String[] { "IS" }));
		objectType = s.substring(0, p);
		objectName = s.substring(p, q).trim();
		comment = new SqlExpression(scope, s.substring(q + 4).trim());
		comment.prepare();
		prepared = true;
	}

	/**
	 * 通过数据库的注释管理保存注释, 注释为空时删除。类型与权限由DbInfo.setComment检查。
	 */
	public void execute(Session session) throws HgException {
		super.execute(session);

		// Evaluated in the session, so the comment can be any expression and not only a literal.
		comment.execute(session);
		session.database.dbInfo.setComment(session, objectType, objectName, ValueConverter.toText(comment.value));
		// Reports zero as a BIGINT string value.
		value = "0";
		dataType = Types.BIGINT;
	}
}
