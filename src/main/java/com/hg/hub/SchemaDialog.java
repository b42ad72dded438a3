/*
 * Provides an abstract one-field dialog for naming a schema of a given type; the type string also
 * forms the dialog's object name.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

/**
 * 以模式名称为标题的编辑对话框，只包含一个名称字段。
 */
public abstract class SchemaDialog extends EditDialog {
    /** 模式名称 */
    protected String schemaType;
    
    public void addFields() {
        items.add(new FormField("name", "名称", new SearchTextField()));
    }

    /**
     * Constructor for SchemaDialog.
     */
    public SchemaDialog(String sn, DbSession conn) {
        // Fields are assigned before buildUi so that the UI is built with the final connection and
        // object name.
        connection = conn;
        schemaType = sn;
        // Example: type "XML" gives the object name "XML模式".
        objectName = schemaType + "模式";
        buildUi();
    }
    
    /**
     * 返回所创建对象的名称
     * @return String
     */
    protected String getTargetName(){
        return  getFieldValue("name");
    }
}
