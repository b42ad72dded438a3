/*
 * Extends the inherited add-column form with an expression field and builds an "alter table ...
 * add" statement from it. The statement has the form schema.table add name type, followed by
 * optional field_exp, sequence and not null clauses.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

public class JdbcTableScript extends AddColumnPage {
    
    public JdbcTableScript(String schema, String tabname, DbSession conn) {
        super(schema, tabname, conn);
    }
    
    /**
     * Example: schema "S", table "T", name "c", type "int", an empty expression and sequence, and
     * notnull "true" give "alter table S.T add c int not null ".
     */
    protected String buildSql() {
        StringBuffer sb = new StringBuffer("alter table ");
        sb.append(schemaName).append(".").append(tableName);
        sb.append(" add ");
        sb.append(getFieldValue("name")).append(" ");
        sb.append(getFieldValue("type"));
        if (getFieldValue("field_exp").length() > 0) {
            // Emptiness is tested with getFieldValue, but the clause text is taken with getValue.
            sb.append(" field_exp ").append(getValue("field_exp"));
        }
        if (getFieldValue("sequence").length() > 0) {
            sb.append(" sequence ").append(getFieldValue("sequence"));
        }
        // The not-null choice is read as text and matches only the exact string "true".
        if (getFieldValue("notnull").equals("true")) {
            sb.append(" not null ");
        }
        return sb.toString();
    }
    
    public void addFields() {
        super.addFields();
        // The expression field is placed after all the inherited fields.
        items.add(new FormField("field_exp", "表达式", new SearchTextField()));
    }
    
    protected void setupWindow() {
        this.setSize(300, 180);
    }

}
