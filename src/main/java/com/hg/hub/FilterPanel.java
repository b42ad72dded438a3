/*
 * Provides a dialog that assembles a "create procedure" statement from its form: schema, name,
 * parameters, return type, language type and source text. Without a SchemaNode, it offers a schema
 * list read from sys.v_schema. An extra button opens a query designer whose SQL replaces the
 * source field. The designer dialog is held statically, so every instance shares it.
 */
package com.hg.hub;

import com.hg.data.RowSet;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.QueryBuilderDialog;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class FilterPanel extends EditDialog {

    protected SchemaNode schemaNode;
    private FieldEditorPanel paramPanel;

    /**
     * schemaNode is assigned after super(conn) returns. buildSql prefixes the schema with it when
     * it is non-null.
     */
    public FilterPanel(SchemaNode sn, DbSession conn) {
        super(conn);
        schemaNode = sn;
        objectName = "存储过程";
    }

    /**
     * Constructor for FilterPanel.
     */
    public FilterPanel(DbSession conn) {
        // This constructor leaves schemaNode null, so the form asks for the schema. It also does
        // not set objectName.
        super(conn);
    }

    public void setupWindow() {
        setSize(380, 400);
    }

    public void addFields() {
        if (schemaNode == null) {
            // 如果模式节点为null，应提供schema的下拉列表
            ChoiceBox schemaList = new ChoiceBox();
            try {
                // If the schema query fails, the error is only logged and no schema field is added
                // to the form.
                RowSet rs =
                        connection
                                .query("select schema_name from sys.v_schema");
                for (int i = 0; i < rs.size(); i++) {
                    schemaList.addItem(rs.get(i).getString("SCHEMA_NAME"));
                }
                items.add(new FormField("schema", "模式", schemaList));
            } catch (HgException ex) {
                com.hg.util.Log.error(HgException.getStackTraceMsg(ex));
            }
        }
        items.add(new FormField("name", "名称", new SearchTextField()));
        // The two choices match the comparison with "JAVA" in buildSql.
        ChoiceBox typeBox = new ChoiceBox();
        typeBox.addItem("SQL");
        typeBox.addItem("JAVA");
        items.add(new FormField("type", "类型", typeBox));
        DataTypeComboBox returnBox = new DataTypeComboBox();
        // Adds ROWSET to the return-type box, labeled 数据集.
        returnBox.addItem(new ChoiceItem("ROWSET", "数据集"));
        items.add(new FormField("return", "返回类型", returnBox));
        FormField field = new FormField("source", "内容", new ScrollTextArea());
        // The source and parameter fields both get weight 50.
        field.weight = 50;
        items.add(field);
        try {
            paramPanel = new FieldEditorPanel();
        } catch (HgException ex) {
            ErrorHandler.showError(ex);
        }
        field = new FormField("param", "参数", paramPanel);
        field.weight = 50;
        items.add(field);
    }

    /**
     * Example: schema "S", name "P", return "ROWSET" and type "SQL" give "create procedure S.P"
     * followed by the parameter text from paramPanel, then " return ROWSET type SQL as", a newline
     * and the source. If the parameters cannot be rendered, the error is shown and null is
     * returned.
     */
    public String buildSql() {
        StringBuffer sql = new StringBuffer();
        sql.append("create procedure ");
        if (schemaNode != null) {
            // The schema node's string form is used as the schema name.
            sql.append(schemaNode).append(".");
        } else {
            sql.append(getFieldValue("schema")).append(".");
        }
        sql.append(getFieldValue("name"));
        try {
            sql.append(paramPanel.toSql());
        } catch (HgException ex) {
            ErrorHandler.showError(null, ex);
            return null;
        }
        sql.append(" return ").append(getFieldValue("return"));
        sql.append(" type ").append(getFieldValue("type"));
        sql.append(" as\n");
        // Only JAVA source is taken raw with getValue; SQL source goes through getFieldValue (trimmed).
        if (getFieldValue("type").equals("JAVA")) {
            sql.append(getValue("source"));
        } else {
            sql.append(getFieldValue("source"));
        }
        return sql.toString();
    }

    protected JPanel createButtonPanel() {
        // Keeps the inherited buttons and appends the query-designer button after them.
        JPanel panel = super.createButtonPanel();
        JButton qryBtn = new JButton("", Resource.getIcon("qrybld"));
        qryBtn.addActionListener(new ReferencedActionListener(this) {
            public void actionPerformed(ActionEvent e) {
                openQueryBuilder();
            }
        });
        qryBtn.setToolTipText("查询设计");
        panel.add(qryBtn);
        return panel;
    }

    /**
     * Shared by all FilterPanel instances; it is created with the connection of the first panel
     * that opens it.
     */
    static QueryBuilderDialog qb;

    final void openQueryBuilder() {
        if (qb == null) {
            qb = new QueryBuilderDialog(connection);
        }
        qb.setVisible(true);
        // The source field is overwritten only when the designer was confirmed. On cancel, the old
        // text stays.
        if (qb.confirmed) {
            setValue("source", qb.getQuerySql());
        }
    }

    /**
     * 返回所创建对象的名称
     * @return String
     */
    protected String getTargetName(){
        return  getFieldValue("name");
    }

}
