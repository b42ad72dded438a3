/*
 * Classifies one SQL text by its leading keyword, builds the matching statement object in
 * statement and prepares it. execute then runs it and leaves the result in value and dataType.
 * INSERT, DELETE and UPDATE are routed by table name to directory entries, in-memory row sets or
 * session tables. A SELECT result is moved into this object, and the other kinds delegate to the
 * inner statement. Text starting with # is not parsed but evaluated as an expression in execute.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.sql.Types;

public class SqlStatement extends Statement2
{
	public Statement2 statement; // 处理之后的实际语句
	/**
	 * Holds one of the KIND_ constants, set by prepare. It stays KIND_NONE for empty text and for
	 * # statements.
	 */
	public int kind = 0; // 语句类型

	public static final int KIND_NONE = 0; // 注释(尚未解析)
	public static final int KIND_EXEC = 1; // EXEC
	public static final int KIND_SELECT = 2; // SELECT
	public static final int KIND_DELETE = 3; // DELETE
	public static final int KIND_INSERT = 4; // INSERT
	public static final int KIND_UPDATE = 5; // UPDATE
	public static final int KIND_CREATE = 6; // CREATE
	public static final int KIND_DROP = 7; // DROP
	public static final int KIND_ALTER = 8; // ALTER
	public static final int KIND_CALL = 9; // CALL
	public static final int KIND_OTHER = 11; // 其它
	public static final int KIND_GRANT = 12; // GRANT
	public static final int KIND_REVOKE = 13; // REVOKE

	public static final int KIND_COMMENT = 14; // COMMENT

	/*
	 * 是否为以#开头的语句
	 */
	private boolean commented = false;

	public String sqlText;

	/**
	 * Only prepare reads this, so it must be set before prepare runs. When true, text matching no
	 * other form is run as a SELECT by prefixing "SELECT " instead of becoming a plain expression.
	 */
	public boolean implicitSelect = false;

	public SqlStatement(ParseContext context, String sql_)
	{
		super(context, sql_);
	}

	public void prepare() throws HgException
	{
		// The length test uses the untrimmed text. An empty string leaves statement null and kind
		// KIND_NONE, while whitespace-only text goes on into the keyword tests as an empty string.
		if (sql.length() > 0)
		{
			boolean foundFlag = false;
			int sta = 0;
			int dep = 0;
			int i = 0;

			String sql_ = sql.trim();

			if (sql_.startsWith("#"))
			{
				commented = true;
				// The text after # is kept in sortValue and is evaluated by execute instead of
				// being built into a statement.
				sortValue = sql_.substring("#".length());
			}
			// 否则按语句类型解析
			else if (CallStatement.isTransactionCommand(sql_))
			{
				statement = new CallStatement(scope, sql_);
				kind = KIND_CALL;
			}
			else if (sql_.length() > 7 && sql_.substring(0, 7).equals("DELETE "))
			{
				kind = KIND_DELETE;
				statement = new DeleteStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 7 && sql_.substring(0, 7).equals("INSERT "))
			{
				kind = KIND_INSERT;
				statement = new InsertStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 7 && sql_.substring(0, 7).equals("UPDATE "))
			{
				kind = KIND_UPDATE;
				statement = new UpdateStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 7 && sql_.substring(0, 7).equals("CREATE "))
			{
				kind = KIND_CREATE;
				statement = new DdlStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 5 && sql_.substring(0, 5).equals("DROP "))
			{
				kind = KIND_DROP;
				statement = new DropStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 6 && sql_.substring(0, 6).equals("ALTER "))
			{
				kind = KIND_ALTER;
				statement = new AlterStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 8 && sql_.substring(0, 8).equals("COMMENT "))
			{
				kind = KIND_COMMENT;
				statement = new CommentStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 6 && sql_.substring(0, 6).equals("GRANT "))
			{
				kind = KIND_GRANT;
				statement = new GrantStatement(scope, sql_);
				statement.prepare();
			}
			else if (sql_.length() > 7 && sql_.substring(0, 7).equals("REVOKE "))
			{
				kind = KIND_REVOKE;
				statement = new RevokeStatement(scope, sql_);
				statement.prepare();
			}
			else
			{
				// 考虑到集合SQL(UNION、MINUS、INTERSECT等)
				for (i = 0; i < sql_.length(); i++)
				{
					char ch = sql_.charAt(i);

					// 字符串里含有 union、intersect、minus
					// 之类的字样时不予处理
					if (ch != '\'' && sta == 2)
					{
						// sta=0无特殊状态
						// sta=1字符串内
						// sta=2字符串结束
						sta = 0;
					}

					if (ch == '\'')
					{
						if (sta == 0)
							sta = 1;
						else if (sta == 1)
							sta = 2;
						else
							sta = 1;
					}

					else if (sta == 0 && ch == '(')
						dep++; // SQL括号判断计数(括号深度)

					else if (sta == 0 && ch == ')')
						dep--;

					// 寻找集合运算符
					else if ((sta == 0 && dep == 0) &&
							((i + 11) < sql_.length()) &&
							((sql_.substring(i, i + 7).equals(" UNION ")) ||
									(sql_.substring(i, i + 7).equals(" MINUS ")) ||
									(sql_.substring(i, i + 11).equals(" INTERSECT "))))
					{
						// An operator found at depth 0 outside quotes sends the whole text,
						// unchanged, to SelectStatement. In "SELECT A FROM T UNION SELECT B FROM
						// U", " UNION " matches at index 15, while a UNION inside a parenthesised
						// subquery or a quoted string does not match. A "FROM " text containing
						// such an operator therefore gets no "SELECT * " prefix.
						kind = KIND_SELECT;
						statement = new SelectStatement(scope, sql_);
						statement.prepare();
						foundFlag = true;
						break;
					}
				}

				if (foundFlag == false)
				{
					if (sql_.length() > 5 && sql_.substring(0, 5).equals("FROM "))
					{
						kind = KIND_SELECT;
						// A bare "FROM T WHERE X" runs as "SELECT * FROM T WHERE X".
						statement = new SelectStatement(scope, "SELECT * " + sql_);
						statement.prepare();
					}
					else if (sql_.length() > 7 && sql_.substring(0, 7).equals("SELECT "))
					{
						kind = KIND_SELECT;
						statement = new SelectStatement(scope, sql_);
						statement.prepare();
					}
					else if (sql_.length() > 8 && sql_.substring(0, 8).equals("SELECTX "))
					{
						kind = KIND_SELECT;
						// Same as SELECT, but built with the third constructor argument set to
						// true.
						statement = new SelectStatement(scope, sql_, true);
						statement.prepare();
					}
					else if (implicitSelect)
					{
						kind = KIND_SELECT;
						statement = new SelectStatement(scope, "SELECT " + sql_);
						statement.prepare();
					}
					else
					{
						kind = KIND_OTHER;
						statement = new SqlExpression(scope, sql_);
						// dataType is set to 9001 before prepare, so it is already in place when
						// the expression is prepared.
						statement.dataType = 9001;
						statement.prepare();
					}
				}
			}
		}

		prepared = true;
	}

	@Override
	public void execute(Session session) throws HgException
	{
		if (!prepared)
			prepare();

		// Pausing is checked after prepare and before any data is read or changed.
		waitWhilePaused(session);

		if (!commented)
		{
			if (getKind() == KIND_INSERT)
			{
				InsertStatement insertStatement = (InsertStatement) getStatement();
				// A name starting with // is looked up in the session's directory, and names
				// containing @ are refused. The stored long name is split into owner and name
				// parts for the session call.
				if (insertStatement.getTableName().startsWith("//"))
				{
					if (insertStatement.getTableName().indexOf("@") >= 0)
						throw new HgException("远程目录项不支持插入");
					else
					{
						String longName = session.database.directory.getValue(session,
								insertStatement.getTableName());
						// Kind 1 sends one value map through executeUpdate, and kind 2 sends the
						// row set from execute2 through insertRows. For any other kind, value is
						// left unchanged.
						if (insertStatement.kind == 1)
							value = String.valueOf(session.executeUpdate(
									ExprUtil.ownerPart(longName), ExprUtil
											.namePart(longName), insertStatement
											.getValueMap(session)));
						else if (insertStatement.kind == 2)
							value = String.valueOf(session.insertRows(
									ExprUtil.ownerPart(longName), ExprUtil
											.namePart(longName), insertStatement
											.execute2(session)));
					}
				}
				else if (insertStatement.getTableName().charAt(0) == ':' ||
						session.isResolvable(insertStatement.getSchemaName(),
								insertStatement.getTableName()) == false)
				{
					RowSet array;
					// A leading colon forces the in-memory path and is stripped before lookup.
					// Names the session cannot resolve take the same path with the name as
					// written.
					if (insertStatement.getTableName().charAt(0) != ':')
						array = resolveRowSet(session, insertStatement.getTableName());
					else
						array = resolveRowSet(session, insertStatement.getTableName().substring(1));

					// Without a column list, the insert takes its columns from the target before
					// values are built: here a clone of the row set's fields, below the table's
					// columns.
					if (insertStatement.getColumns() == null)
						insertStatement.setColumns(array.cloneFields());

					if (insertStatement.kind == 1)
					{
						// One new row receives the value map, so the count is 1. For kind 2 the
						// count is the number of rows appended.
						array.add().setData(insertStatement.getValueMap(session));
						value = "1";
					}
					else if (insertStatement.kind == 2)
					{
						RowSet array2 = insertStatement.execute2(session);
						array.addAll(array2);
						value = String.valueOf(array2.size());
					}
				}
				else
				{
					if (insertStatement.getColumns() == null)
						insertStatement.setColumns(session.getSchema(insertStatement.getSchemaName())
								.getTable(insertStatement.getTableName()).columns);

					if (insertStatement.kind == 1)
						value = String.valueOf(session.executeUpdate(
								insertStatement.getSchemaName(), insertStatement.getTableName(), insertStatement
										.getValueMap(session)));
					else if (insertStatement.kind == 2)
						value = String.valueOf(session.insertRows(
								insertStatement.getSchemaName(), insertStatement.getTableName(), insertStatement
										.execute2(session)));
				}

				// After insert, delete or update, dataType -5 marks value as a count held in a
				// string.
				dataType = Types.BIGINT;
			}
			else if (getKind() == KIND_DELETE)
			{
				DeleteStatement deleteStatement = (DeleteStatement) getStatement();

				dataType = Types.BIGINT;
				// Stays null when the WHERE text is empty and is passed on as null. A condition is
				// built in this statement's scope.
				Condition condition = null;

				if (deleteStatement.getWhereClause().length() > 0)
					condition = new Condition(scope, deleteStatement.getWhereClause());

				if (deleteStatement.getTableName().startsWith("//"))
				{
					if (deleteStatement.getTableName().indexOf("@") >= 0)
						throw new HgException("远程目录项不支持删除");
					else
					{
						String longName = session.database.directory.getValue(session,
								deleteStatement.getTableName());
						value = String.valueOf(session.executeFilter(ExprUtil.ownerPart(
								longName), ExprUtil.namePart(
								longName), condition));
					}
				}
				else if (deleteStatement.getTableName().charAt(0) == ':' ||
						session.isResolvable(deleteStatement.getSchemaName(),
								deleteStatement.getTableName()) == false)
				{
					// Same routing as for insert. deleteRows works on the resolved row set, and
					// its result becomes value as text.
					if (deleteStatement.getTableName().charAt(0) != ':')
						value = String.valueOf(FieldCopier.deleteRows(
								session, resolveRowSet(
										session, deleteStatement.getTableName()), condition));
					else
						value = String.valueOf(FieldCopier.deleteRows(
								session, resolveRowSet(session, deleteStatement.getTableName().substring(
										1)), condition));
				}
				else
					value = String.valueOf(session.executeFilter(deleteStatement.getSchemaName(),
							deleteStatement.getTableName(), condition));
			}
			else if (getKind() == KIND_UPDATE)
			{
				UpdateStatement updateStatement = (UpdateStatement) getStatement();

				dataType = Types.BIGINT;
				Condition condition = null;

				if (updateStatement.getWhereClause().length() > 0)
					condition = new Condition(scope, updateStatement.getWhereClause());

				if (updateStatement.getTableName().startsWith("//"))
				{
					if (updateStatement.getTableName().indexOf("@") >= 0)
						throw new HgException("远程目录项不支持修改");
					else
					{
						String longName = session.database.directory.getValue(session,
								updateStatement.getTableName());

						// The statement's assignments are passed together with the condition. Both
						// the directory path and the session-table path use executeUpdateWith.
						value = String.valueOf(session.executeUpdateWith(ExprUtil.ownerPart(longName), ExprUtil.namePart(
								longName), updateStatement.getAssignments(), condition));
					}
				}
				else if (updateStatement.getTableName().charAt(0) == ':' ||
						session.isResolvable(updateStatement.getSchemaName(),
								updateStatement.getTableName()) == false)
				{
					if (updateStatement.getTableName().charAt(0) != ':')
						value = String.valueOf(FieldCopier.updateRows(
								session, resolveRowSet(session, updateStatement.getTableName()),
								updateStatement.getAssignments(), condition));
					else
						value = String.valueOf(FieldCopier.updateRows(
								session, resolveRowSet(session, updateStatement.getTableName().substring(1)),
								updateStatement.getAssignments(), condition));
				}
				else
					value = String.valueOf(session.executeUpdateWith(updateStatement.getSchemaName(),
							updateStatement.getTableName(), updateStatement.getAssignments(), condition));
			}
			else if (getKind() == KIND_SELECT)
			{
				SelectStatement selectStatement = (SelectStatement) getStatement();

				selectStatement.execute(session);
				// Uses the same dataType 9001 that the # branch gives a RowSet result.
				dataType = 9001;
				value = selectStatement.value;
				// The select's value is moved here and cleared on the child, so the result is
				// held only by this statement.
				selectStatement.value = null;
			}
			else if (getKind() == KIND_CALL || getKind() == KIND_CREATE ||
					getKind() == KIND_DROP || getKind() == KIND_ALTER ||
					getKind() == KIND_COMMENT ||
					getKind() == KIND_GRANT || getKind() == KIND_REVOKE ||
					getKind() == KIND_OTHER)
			{
				statement.execute(session);
				// A null value from the inner statement becomes an empty string. Its dataType is
				// copied so that both can be read from this object.
				if (statement.value != null)
					value = statement.value;
				else
					value = "";
				dataType = statement.dataType;
			}
		}
		// 其它情况(处理注释的语句)
		else
		{
			// For # statements the result type picks dataType: a RowSet gives 9001, any other
			// value gives -5 with its text.
			Object result = session.evaluate(scope, (String) sortValue);
			try
			{
				// A failed cast is caught as an exception, which is how a non-RowSet result
				// reaches the text result.
				RowSet array = (RowSet) result;
				dataType = 9001;
				value = array;
			}
			catch (Exception e)
			{
				dataType = Types.BIGINT;
				// value holds the object returned by evaluate, unconverted.
				value = result;
			}
		}
	}

	@Override
	public ArrayList getChildren(Session session) throws HgException
	{
		// The list holds at most the inner statement. It is empty when prepare built none, as for
		// empty or # text.
		ArrayList array = new ArrayList();
		if (!prepared)
			prepare();
		if (statement != null)
			array.add(statement);
		return array;
	}

	public String getSql()
	{
		// Trimming happens on each call, and sql itself keeps its surrounding whitespace.
		return sql.trim();
	}

	public Statement2 getStatement()
	{
		return statement;
	}

	public int getKind()
	{
		return kind;
	}
}
