/*
 * Modal dialog listing the given strings with multiple selection; after it closes,
 * getSelectedItems returns the chosen entries.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * 从列表中选择多项(每项为"名称,说明").
 */
public class SelectParamDialog extends BaseDialog {
	private final JList list;

	public SelectParamDialog(String[] items) {
		setTitle("选择参数");
		setModal(true);
		list = new JList(items);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 360);
	}

	/** 选中的项 */
	public String[] getSelectedItems() {
		// JList returns the selected values in list order, and the cast holds because the list was
		// built from a String array.
		Object[] sel = list.getSelectedValues();
		String[] result = new String[sel.length];
		for (int i = 0; i < sel.length; i++) {
			result[i] = (String) sel[i];
		}
		return result;
	}
}
