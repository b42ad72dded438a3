/*
 * Parses and runs a transaction command word, optionally followed by a SCHEMA or TABLE target,
 * against one table, one schema or the whole session. prepare splits the text at its first space
 * into the command and its target, and sets kind, schemaName and tableName. execute then picks the
 * session, schema or table call from those fields. An unrecognised command word leaves kind at
 * KIND_NONE, so execute does nothing.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 事务控制。支持以下形式：<br>
 * <br>
 * call commit;<br>
 * call commit table tablename;<br>
 * call commit schema schema_id;<br>
 * call rollback;<br>
 * call rollback table tablename;<br>
 * call rollback schema schema_id;<br>
 * call post;<br>
 * call post table tablename;<br>
 * call post schema schema_id;<br>
 * call unpost;<br>
 * call unpost table tablename;<br>
 * call unpost schema schema_id;<br>
 */
public class CallStatement extends Statement2 { // 事务语句
	private static final int KIND_NONE = 0; // 空操作。
	private static final int KIND_COMMIT = 1;
	private static final int KIND_ROLLBACK = 2;
	private static final int KIND_POST = 3;
	private static final int KIND_UNPOST = 4;

	private int kind = KIND_NONE;
	public String schemaName; // 模式名
	public String tableName;

	public CallStatement(ParseContext parent, String obj) {
		super(parent, obj);
	}

	// 解析事务命令及其作用对象。
	public void prepare() throws HgException {
		String sql = this.sql.trim();

		// Example: "COMMIT TABLE S.T" gives type "TABLE S.T" and sql "COMMIT"; schemaName then
		// comes from the owner part and tableName from the name part.
		if (sql.indexOf(' ') > 0) {
			String type = sql.substring(sql.indexOf(' ')).trim();
			sql = sql.substring(0, sql.indexOf(' ')).trim();

			if (type.startsWith("SCHEMA ")) {
				schemaName = type.substring(7).trim();

			} else if (type.startsWith("TABLE ")) {
				String table = type.substring(6).trim();

				schemaName = ExprUtil.ownerPart(table);
				tableName = ExprUtil.namePart(table);

			} else {
				throw new HgException("无效的事务对象:" + type);
			}
		}

		if (sql.equals("COMMIT")) {
			kind = KIND_COMMIT;

		} else if (sql.equals("POST")) {
			kind = KIND_POST;

		} else if (sql.equals("ROLLBACK")) {
			kind = KIND_ROLLBACK;

		} else if (sql.equals("UNPOST")) {
			kind = KIND_UNPOST;
		}

		prepared = true;
	}

	public void execute(Session session) throws HgException {
		super.execute(session);

		if (kind == KIND_COMMIT) {
			// The table is checked first because a TABLE target also sets schemaName, while a
			// SCHEMA target leaves tableName null.
			if (tableName != null) {
				session.getSchema(schemaName).commitTable(session, tableName);

			} else if (schemaName != null) {
				session.getSchema(schemaName).commit(session);

			} else {
				session.commitTransaction();
			}

		} else if (kind == KIND_POST) {
			// POST becomes commit on a single table, but begin on a schema or the session; UNPOST
			// likewise becomes table rollback, schema end or session rollbackTransaction.
			if (tableName != null) {
				session.getSchema(schemaName).getTable(tableName).commit(session);

			} else if (schemaName != null) {
				session.getSchema(schemaName).begin(session);

			} else {
				session.beginTransaction();
			}

		} else if (kind == KIND_ROLLBACK) {
			if (tableName != null) {
				session.getSchema(schemaName).rollbackTable(session, tableName);

			} else if (schemaName != null) {
				session.getSchema(schemaName).rollback(session);

			} else {
				session.rollbackAll();
			}

		} else if (kind == KIND_UNPOST) {
			if (tableName != null) {
				session.getSchema(schemaName).getTable(tableName).rollback(session);

			} else if (schemaName != null) {
				session.getSchema(schemaName).end(session);

			} else {
				session.rollbackTransaction();
			}
		}
	}

	/**
	 * 判断是否为SQL事务命令。
	 * 
	 * @param command sql命令
	 * @return 如果是事务命令返回true，否则返回false
	 */
	public static boolean isTransactionCommand(String command) {
		// The comparison is case-sensitive and does not skip leading spaces; only the bare word or
		// the word followed by a space matches.
		if (command.equals("COMMIT") || command.equals("POST") || command.equals("ROLLBACK")
				|| command.equals("UNPOST") || command.startsWith("COMMIT ")
				|| command.startsWith("POST ") || command.startsWith("ROLLBACK ")
				|| command.startsWith("UNPOST ")) {
			return true;
		}

		return false;
	}

}
