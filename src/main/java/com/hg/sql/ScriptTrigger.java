/*
 * Runs one parsed script expression as a trigger on row inserts, deletes and updates. The
 * constructor parses the script once into a ParseContext that every hook reuses. Each hook sets
 * the TYPE, NEW and OLD variables in that shared context and then executes it with
 * conn.connection.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;

/**
 * 脚本触发器
 */

public class ScriptTrigger extends Trigger
{
    private ParseContext engine;

    public ScriptTrigger(String script, String name) throws HgException
    {
        this.name = name;
        engine = new ParseContext(null);
        engine.title = new StringBuffer("触发器:").append(name).toString();
        engine.expression = ExprUtil.parseExpr(engine, script);
    }

    public void beforeInsert(DbConn conn, Row row) throws Exception
    {
        // OLD is removed so a row left over from an earlier update call is not visible to insert
        // scripts.
        engine.variables.put("TYPE", "BEFORE_INSERT");
        engine.variables.put("NEW", row);
        engine.variables.remove("OLD");
        engine.execute(conn.connection);
    }

    public void afterInsert(DbConn conn, Row row) throws Exception
    {
        engine.variables.put("TYPE", "AFTER_INSERT");
        engine.variables.put("NEW", row);
        engine.variables.remove("OLD");
        engine.execute(conn.connection);
    }

    public void beforeDelete(DbConn conn, Row row) throws Exception
    {
        // Delete hooks also pass the affected row as NEW, not as OLD.
        engine.variables.put("TYPE", "BEFORE_DELETE");
        engine.variables.put("NEW", row);
        engine.variables.remove("OLD");
        engine.execute(conn.connection);
    }

    public void afterDelete(DbConn conn, Row row) throws Exception
    {
        engine.variables.put("TYPE", "AFTER_DELETE");
        engine.variables.put("NEW", row);
        engine.variables.remove("OLD");
        engine.execute(conn.connection);
    }

    public void beforeUpdate(DbConn conn, Row oldRow, Row newRow) throws Exception
    {
        // Update is the only case where both NEW and OLD are set.
        engine.variables.put("TYPE", "BEFORE_UPDATE");
        engine.variables.put("NEW", newRow);
        engine.variables.put("OLD", oldRow);
        engine.execute(conn.connection);
    }

    public void afterUpdate(DbConn conn, Row oldRow, Row newRow) throws Exception
    {
        engine.variables.put("TYPE", "AFTER_UPDATE");
        engine.variables.put("NEW", newRow);
        engine.variables.put("OLD", oldRow);
        engine.execute(conn.connection);
    }
}
