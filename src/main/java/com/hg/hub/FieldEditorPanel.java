/*
 * SequenceColumn subclass that adds no extra fields or labels and yields an empty string as every
 * row's SQL.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 存储过程的参数表格，每行一个参数（名称、类型），toSql()生成"(参数 类型, ...)"
 */
public class FieldEditorPanel extends SequenceColumn {
	public FieldEditorPanel() throws HgException {
		super();
	}

	protected ArrayList extraFields() {
		return new ArrayList();
	}

	protected HashMap extraLabels() {
		return new HashMap();
	}

	protected String rowSql(Row r) {
		return "";
	}
}
