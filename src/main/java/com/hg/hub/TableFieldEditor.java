/*
 * Abstract edit dialog for one field of a table. The constructor stores the table's SchemaNode and
 * session, sets objectName, then calls buildUi. addFields creates the column editor and adds a
 * name field to items. The editor type depends on the schema type, and getFieldText returns the
 * editor's constraint SQL.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

public abstract class TableFieldEditor extends EditDialog {

	protected SchemaNode tableInfo;
	protected FormField fieldEditor;
	public  TableFieldEditor(SchemaNode tableInfo, DbSession connection){
		super();
		this.connection = connection;
		this.tableInfo = tableInfo;
		objectName = "表";
		buildUi();
	}
	
	public void addFields() {
		fieldEditor = createFieldEditor();
		items.add(new FormField("name", "名称", new SearchTextField()));
	}
	
	protected String getTargetName(){
		return getFieldValue("name");
	}

    private FormField createFieldEditor(){
    	SequenceColumn fe = null;
        try{
            // Tables in XML or HTML schemas also map each field to an element or attribute.
            fe = tableInfo.schemaType.equals("XML") || tableInfo.schemaType.equals("HTML")
                    ? new XmlColumnMappingPanel() : new SequenceColumn();
        } catch(HgException e){
            // If building an editor throws, the error is shown and the form field below wraps a
            // null component.
            ErrorHandler.showError(null, e);
        }
		FormField f = new FormField("field", "字段", fe);
     	f.weight = 100;
		return f;
	}
    
    public String getFieldText(){
    	// The cast covers both editor kinds, because XmlColumnMappingPanel is assigned to a
    	// SequenceColumn variable.
    	return ((SequenceColumn)fieldEditor.component).getConstraintSql();
    }
}
