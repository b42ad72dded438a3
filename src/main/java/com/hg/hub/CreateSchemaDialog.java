/*
 * Backs a dialog that collects a new schema's name and URL, plus a character set for XML, TXT or
 * HTML types. It turns the entries into a create schema statement.
 */
package com.hg.hub;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbSession;
import com.hg.swing.FileChooserField;
import com.hg.swing.FormField;

public class CreateSchemaDialog extends SchemaDialog {
	public CreateSchemaDialog(String s, DbSession filechooser) {
		super(s, filechooser);
	}

	public void setupWindow() {
		setSize(300, 160);
	}

	public void addFields() {
		super.addFields();
		items.add(new FormField("url", "URL", new FileChooserField()));
		if (schemaType.equals("XML") || schemaType.equals("TXT") || schemaType.equals("HTML"))
			items.add(new FormField("charset", "字符集", new CharsetComboBox()));
	}

	public String buildSql() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("create schema ").append(getFieldValue("name"));
		stringbuffer.append(" type ").append(schemaType);
		// Optional clauses are added only when their field is non-empty. For example, name a, type
		// XML and a blank URL and charset give "create schema a type XML".
		if (getFieldValue("url").length() > 0)
			stringbuffer.append(" url ").append(quote("url"));
		if (getFieldValue("charset").length() > 0)
			stringbuffer.append(" charset ").append(quote("charset"));
		return stringbuffer.toString();
	}
}
