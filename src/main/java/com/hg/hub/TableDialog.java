package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FileChooserField;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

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
        // An HTML table takes its rows from the nodes that ROW_XPATH selects in the page at URL.
        if (tableInfo.schemaType.equals("HTML")) {
            items.add(new FormField("url", "URL", new FileChooserField()));
            items.add(new FormField("row_xpath", "ROW_XPATH", new SearchTextField()));
        }
        // fieldEditor is added after the base fields, so it comes last.
        items.add(fieldEditor);
    }

    public void setupWindow() {
        // The mapping panel has more columns, so the window is wider.
        this.setSize(fieldEditor.component instanceof XmlColumnMappingPanel ? 600 : 380, 300);
    }

    /**
     * Example: tableInfo "S" and name "T" give "create table S.T", then the url and row_xpath
     * clauses when filled in, followed by the column text from getFieldText().
     */
    protected String buildSql() {
        StringBuffer sql = new StringBuffer("create table ");
        sql.append(tableInfo).append(".");
        sql.append(getFieldValue("name"));
        if (getFieldValue("url").length() > 0)
            sql.append(" url ").append(quote("url"));
        if (getFieldValue("row_xpath").length() > 0)
            sql.append(" row_xpath ").append(quote("row_xpath"));
        sql.append(getFieldText());
        return sql.toString();
    }

}
