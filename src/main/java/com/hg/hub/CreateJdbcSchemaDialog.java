/*
 * Form for creating a JDBC-type schema. After the base fields it adds a preset list plus driver,
 * URL, user, password, database schema and load type fields. Picking a preset copies its values
 * into those fields, and buildSql emits create schema with the name field and each non-empty
 * option.
 */
package com.hg.hub;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.DatabaseConfig;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

/**
 * 新建JDBC模式：驱动、URL、用户、口令、数据库模式和加载方式，可从预置的驱动列表填入
 */
public class CreateJdbcSchemaDialog extends SchemaDialog {
	public CreateJdbcSchemaDialog(DbSession conn) {
		super("JDBC", conn);
	}

	/**
	 * 加载方式：AUTO自动加载数据库的全部表，MANUAL只加载登记的表
	 */
	public static JComboBox loadLoadTypes() {
		ChoiceBox box = new ChoiceBox();
		box.addItem(new ChoiceItem("AUTO", "自动"));
		box.addItem(new ChoiceItem("MANUAL", "手动"));
		return box;
	}

	public void addFields() {
		// Base fields come first; the name field read by buildSql is not added here.
		super.addFields();
		final ChoiceBox presets = new ChoiceBox();
		// The empty first entry leaves no preset chosen, and the listener ignores it because it is
		// not a DatabaseConfig.
		presets.addItem("");
		DatabaseConfig[] configs = DatabaseConfig.loadAll();
		for (int i = 0; i < configs.length; i++) {
			// Null entries from loadAll are skipped.
			if (configs[i] != null) {
				presets.addItem(configs[i]);
			}
		}
		presets.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (presets.getSelectedItem() instanceof DatabaseConfig) {
					DatabaseConfig c = (DatabaseConfig) presets.getSelectedItem();
					setValue("driver", c.driver);
					setValue("url", c.url);
					setValue("user", c.user);
					setValue("password", c.password);
					setValue("dbschema", c.dbSchema);
					setValue("loadtype", c.loadType);
				}
			}
		});
		items.add(new FormField("preset", "数据库", presets));
		items.add(new FormField("driver", "驱动", new SearchTextField()));
		items.add(new FormField("url", "URL", new SearchTextField()));
		items.add(new FormField("user", "用户", new SearchTextField()));
		items.add(new FormField("password", "口令", new JPasswordField()));
		items.add(new FormField("dbschema", "数据库模式", new SearchTextField()));
		items.add(new FormField("loadtype", "加载方式", loadLoadTypes()));
	}

	protected void setupWindow() {
		setSize(380, 290);
	}

	protected String buildSql() {
		StringBuffer sb = new StringBuffer("create schema ");
		sb.append(getFieldValue("name")).append(" type JDBC");
		// Each option keyword equals its field name, so renaming a field means renaming it here
		// too.
		String[] options = new String[] { "driver", "url", "user", "password", "dbschema", "loadtype" };
		for (int i = 0; i < options.length; i++) {
			// Empty options are left out. With only driver and url filled, the result is "create
			// schema N type JDBC driver", then the quoted driver, then "url" and the quoted url,
			// as quote renders them.
			if (getFieldValue(options[i]).length() > 0) {
				sb.append(" ").append(options[i]).append(" ").append(quote(options[i]));
			}
		}
		return sb.toString();
	}
}
