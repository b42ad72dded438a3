/*
 * Modal dialog that lets the user tick columns of a data source and previews the resulting select
 * statement. Every change to the list selection regenerates the preview through getResult, and
 * setSource loads a new source with all its columns selected.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.sql.CaseField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>
 * 向导对话框：从数据源的列中选择要显示的列，生成查询语句
 * </p>
 */
public class GuideDialog extends BaseDialog {
	/** 生成语句的预览 */
	public Component view;

	private ScrollTextArea sqlView = new ScrollTextArea();
	private DefaultListModel columnModel = new DefaultListModel();
	private JList columnList = new JList(columnModel);
	private String source = "";
	/**
	 * Field or CaseField objects in the same order as the list entries, so a list index maps
	 * straight into this list.
	 */
	private ArrayList columns = new ArrayList();

	public GuideDialog(Frame owner) {
		super(owner);
		columnList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// This also fires while setSource clears and reselects the list, so columns must
				// already be assigned by then.
				sqlView.setText(getResult());
			}
		});
		JScrollPane columnScroll = new JScrollPane(columnList);
		columnScroll.setBorder(BorderFactory.createTitledBorder("列"));
		view = sqlView;
		getContentPane().add(columnScroll, BorderLayout.CENTER);
		getContentPane().add(view, BorderLayout.NORTH);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 360);
		centerOnScreen();
		setTitle("向导");
		setModal(true);
	}

	/**
	 * 设置数据源表达式及其列（Field，CaseField的别名在caseMap的ALISE中），缺省选中全部列
	 */
	public void setSource(String expr, ArrayList columns) {
		// Assigned before the list changes, because the selection listener reads the columns by
		// index.
		this.source = expr;
		this.columns = columns;
		columnModel.clear();
		for (int i = 0; i < columns.size(); i++) {
			columnModel.addElement(getAlias((Field) columns.get(i)));
		}
		if (columns.size() > 0) {
			columnList.setSelectionInterval(0, columns.size() - 1);
		}
		sqlView.setText(getResult());
	}

	private static String getAlias(Field field) {
		if (field instanceof CaseField) {
			// Only a CaseField with a non-null ALISE entry gets an alias; any other field is shown
			// by its name.
			Object alias = ((CaseField) field).caseMap.get("ALISE");
			if (alias != null) {
				return alias.toString();
			}
		}
		return field.name;
	}

	/**
	 * 选中列的查询语句，如 select xv($xpath||'/a') AS a from xs('/r/item')
	 */
	public String getResult() {
		StringBuffer sql = new StringBuffer("select ");
		int[] selected = columnList.getSelectedIndices();
		// With nothing selected, the statement falls back to select *.
		if (selected.length == 0) {
			sql.append("*");
		}
		for (int i = 0; i < selected.length; i++) {
			Field field = (Field) columns.get(selected[i]);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(field.name);
			String alias = getAlias(field);
			// Example: a field named xv($xpath||'/a') with ALISE a produces "xv($xpath||'/a') AS
			// a", while a field with no alias is written by its name alone.
			if (!alias.equals(field.name)) {
				sql.append(" AS ").append(alias);
			}
		}
		sql.append(" from ").append(source);
		return sql.toString();
	}
}
