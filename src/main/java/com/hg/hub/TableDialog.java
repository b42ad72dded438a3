package com.hg.hub;

import com.hg.swing.DbSession;

public class TableDialog extends TableFieldEditor {

    /**
     * Constructor for TableDialog.
     * @param schema
     * @param conn
     */
    public TableDialog(SchemaNode schema, DbSession conn) {
        super(schema, conn);
    }

    public void addFields() {
        super.addFields();
        // fieldEditor is added after the base fields, so it comes last.
        items.add(fieldEditor);
    }

    public void setupWindow() {
        this.setSize(380, 300);
    }

    /**
     * Example: tableInfo "S" and name "T" give "create table S.T", followed directly by the column
     * text from getFieldText().
     */
    protected String buildSql() {
        StringBuffer sql = new StringBuffer("create table ");
        sql.append(tableInfo).append(".");
        sql.append(getFieldValue("name"));
        sql.append(getFieldText());
        return sql.toString();
    }

}
