/*
 * Drop-down of nine fixed SQL type names, each a ChoiceItem whose key is the type keyword and
 * whose label is the display text.
 */
package com.hg.hub;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;

/**
 * 数据类型下拉框，预置SQL数据类型，选项的key为类型名
 */
public class DataTypeComboBox extends ChoiceBox {
	public DataTypeComboBox() {
		super();
		addItem(new ChoiceItem("VARCHAR", "字符串"));
		addItem(new ChoiceItem("INT", "整数"));
		addItem(new ChoiceItem("BIGINT", "长整数"));
		addItem(new ChoiceItem("DOUBLE", "浮点数"));
		addItem(new ChoiceItem("DATE", "日期"));
		addItem(new ChoiceItem("TIMESTAMP", "时间"));
		addItem(new ChoiceItem("BOOLEAN", "布尔"));
		addItem(new ChoiceItem("CLOB", "大文本"));
		addItem(new ChoiceItem("BLOB", "二进制"));
	}
}
