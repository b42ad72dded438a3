/*
 * Creates a RAM schema: the shared SchemaDialog is given the type, and buildSql turns the entered
 * name into a create schema statement.
 */
package com.hg.hub;

import com.hg.swing.DbSession;

/**
 * 新建内存(RAM)模式
 */
public class RamSchemaDialog extends SchemaDialog {
	public RamSchemaDialog(DbSession conn) {
		super("RAM", conn);
	}

	protected void setupWindow() {
		setSize(300, 110);
	}

	protected String buildSql() {
		return "create schema " + getFieldValue("name") + " type RAM";
	}
}
