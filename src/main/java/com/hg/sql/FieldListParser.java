/*
 * Parses a comma-separated expression list; parse only runs the inherited prepare step.
 */
package com.hg.sql;

/**
 * 逗号分隔的表达式列表（如索引的字段列表），解析结果在items中。
 */
public class FieldListParser extends ColumnListParser {

	public FieldListParser(ParseContext scope, String sql) {
		super(scope, sql);
	}

	public void parse() {
		prepare();
	}
}
