/*
 * Runs a script of statements on a management connection. Each statement is split out, prepared on
 * its own and dispatched by kind. CREATE and DROP are allowed only for databases, ALTER goes to an
 * overridable hook, SELECT runs against this session, and anything else is rejected. result and
 * resultCode hold the outcome of the last statement that set them.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

public class ScriptExecutor extends Session
{
    protected DbContext				connection;

    public ScriptExecutor()
    {

    }

    public ScriptExecutor(DbContext connection)
    {
        this.connection = connection;
        database = new QueryContext();
        user = new TableInfo("", "", "");
        connId = "@" + Integer.toHexString(hashCode()).toUpperCase();
    }

    /**
     * 管理连接上的命令按脚本执行
     */
    public void execute(String sql) throws HgException
    {
        executeScript(sql);
    }

    public void executeScript(String sql) throws HgException
    {
        String sqls[] = ExprUtil.splitStatements(sql);

        // Statements run in order with no rollback, so an error stops the script after the earlier
        // ones have already taken effect.
        for (int i = 0; i < sqls.length; i++)
        {
            SqlStatement sqlStatement = new SqlStatement(null, sqls[i]);

            sqlStatement.prepare();

            if (sqlStatement.kind == 6) // CREATE
            {
                DdlStatement ddl = (DdlStatement)sqlStatement.statement;

                if (!ddl.objectType.equals("DATABASE"))
                {
                    throw new HgException(ResourceUtil.getString("mgrconn.1", ddl.objectType));
                }
                else
                {
                    // OR REPLACE drops the old database first; any exception from that drop is
                    // swallowed so the create still runs.
                    if (ddl.orReplace)
                    {
                        try
                        {
                            connection.dropDatabase(ddl.databaseName, false);
                        }
                        catch (Exception e)
                        {
                            // 删除失败时忽略，继续创建
                        }
                    }

                    connection.createDatabase(ddl.databaseName, ddl.options);
                    // -5 is the code typeOf gives a Long.
                    result = new Long(0L);
                    resultCode = -5;
                }
            }
            else if (sqlStatement.kind == 7) // DROP
            {
                DropStatement drop = (DropStatement)sqlStatement.statement;

                if (!drop.objectType.equals("DATABASE"))
                {
                    throw new HgException(ResourceUtil.getString("mgrconn.1", drop.objectType));
                }
                else
                {
                    connection.dropDatabase(drop.databaseName, drop.cascade);
                    result = new Long(0L);
                    resultCode = -5;
                }
            }
            else if (sqlStatement.kind == 8) // ALTER
            {
                onExecute((AlterStatement)sqlStatement.statement);
            }
            else if (sqlStatement.kind == 2) // SELECT
            {
                SelectStatement select = (SelectStatement)sqlStatement.statement;

                select.execute(this);

                // Only the last SELECT's rows stay in result; 9001 is the same code typeOf
                // gives a RowSet.
                result = select.value;
                resultCode = 9001;
            }
            else
            {
                throw new HgException(ResourceUtil.getString("mgrconn.2"));
            }
        }
    }

    /**
     * Default ALTER handling does nothing; subclasses can override it.
     */
    protected void onExecute(AlterStatement statement) throws HgException
    {
        ;
    }
}
