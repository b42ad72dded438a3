/*
 * Extends the sequence-column mapping table with three XML settings: FORMAT, ELEMENT and
 * ATTRIBUTE. Column 2 gets a drop-down editor for choosing among element, row attribute and
 * element attribute. For each row, rowSql emits the XML clauses before the inherited column
 * clauses. extraFields and extraLabels list the new fields ahead of the inherited ones.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.ExprUtil;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;

/**
 * XML列mapping数据面板
 */
public class XmlColumnMappingPanel extends SequenceColumn{

	public XmlColumnMappingPanel() throws HgException{
		super();
		// Column index 2 gets the type drop-down as its cell editor.
		DefaultCellEditor editor = new DefaultCellEditor(createTypeBox());
		table.getColumnModel().getColumn(2).setCellEditor(editor);
	}
	
	/**
	 * Each item pairs a stored code, such as ELEMENT, with the Chinese label shown to the user.
	 */
	public static ChoiceBox createTypeBox(){
		ChoiceBox comboBox = new ChoiceBox();
		comboBox.addItem(new ChoiceItem("ELEMENT", "元素"));
		comboBox.addItem(new ChoiceItem("ROW_ATTRIBUTE", "记录属性"));
		comboBox.addItem(new ChoiceItem("ELE_ATTRIBUTE", "元素属性"));
		return comboBox;
	}
	
	@Override
	protected String rowSql(Row record) {
		StringBuffer sb = new StringBuffer();
		// Only non-empty settings are emitted, and in a fixed order: FORMAT, then ELEMENT, then
		// ATTRIBUTE, then the inherited column clauses. FORMAT is wrapped in single quotes with
		// embedded quotes doubled, while ELEMENT and ATTRIBUTE pass through ExprUtil.quote.
		if(record.getString("FORMAT", "").length() > 0){
			sb.append(" FORMAT ").append("'").append(record.getString("FORMAT", "").replace("'", "''")).append("'");
		}
		if(record.getString("ELEMENT", "").length() > 0){
			sb.append(" ELEMENT ").append(ExprUtil.quote(record.getString("ELEMENT", "")));
		}
		if(record.getString("ATTRIBUTE", "").length() > 0){
			sb.append(" ATTRIBUTE ").append(ExprUtil.quote(record.getString("ATTRIBUTE", "")));
		}
		sb.append(super.rowSql(record));
		return sb.toString();
	}

	@Override
	protected HashMap extraLabels() {
		HashMap h = new HashMap();
		h.put("FORMAT", "格式");
		h.put("ELEMENT", "元素(XPATH)");
		h.put("ATTRIBUTE", "属性");
		// The inherited labels are added last, so on a shared key the superclass label replaces
		// the one set here.
		h.putAll(super.extraLabels());
		return h;
	}

	@Override
	protected ArrayList extraFields() {
		ArrayList l = new ArrayList();
		l.add(new Field("FORMAT"));
		l.add(new Field("ELEMENT"));
		l.add(new Field("ATTRIBUTE"));
		// The three XML fields come before the inherited ones in the field list.
		l.addAll(super.extraFields());
		return l;
	}
	
}
