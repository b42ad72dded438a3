/*
 * Query-by-example dialog with one row per field, each with a comparison choice and a value box,
 * kept in parallel arrays indexed like the field list. buildWhereClause joins the filled rows with
 * and. preview combines that with the fixed condition, queries the table on the connection, shows
 * the result and reports failures through ErrorHandler. The preview button appears only when a
 * table name was given.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.sql.ExprUtil;
import com.hg.swing.BaseDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 按例查询的条件对话框：每个字段一行，选择比较符并输入值，
 * buildWhereClause()以and连接填写了值的各项（不含where关键字）。
 */
public class ConditionDialog extends BaseDialog {
	private static final String[] OPERATORS = { "=", "<>", ">", ">=", "<", "<=", "like" };

	private DbSession connection;
	/** 预览时查询的表或子查询 */
	private String tableName;
	/** 预览时附加的固定条件 */
	private String baseWhere;
	/**
	 * operators and values are built with the same length and index order as this list.
	 */
	private ArrayList fields;
	private ChoiceBox[] operators;
	private SearchTextField[] values;

	public ConditionDialog(DbSession conn, String table, String where, ArrayList fields, HashMap comments) {
		super();
		this.connection = conn;
		this.tableName = table;
		this.baseWhere = where;
		this.fields = fields;
		operators = new ChoiceBox[fields.size()];
		values = new SearchTextField[fields.size()];

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			String label = f.name;
			// A comment keyed by the field name replaces the raw name as the row label when
			// present.
			if (comments != null && comments.get(f.name) != null) {
				label = (String) comments.get(f.name);
			}
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			panel.add(new JLabel(label + ":"), c);
			operators[i] = new ChoiceBox();
			for (int j = 0; j < OPERATORS.length; j++) {
				operators[i].addItem(OPERATORS[j]);
			}
			c.gridx = 1;
			panel.add(operators[i], c);
			values[i] = new SearchTextField();
			c.gridx = 2;
			c.weightx = 100;
			panel.add(values[i], c);
		}
		// A filler panel below the last row takes all spare vertical weight, so the rows stay
		// packed at the top.
		c.gridy = fields.size();
		c.weighty = 100;
		panel.add(new JPanel(), c);
		getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// Height is 28 per field plus 100, capped at 500: 5 fields give 240, while 20 fields give
		// 660 and are capped to 500, with the scroll pane handling the rest.
		setSize(360, Math.min(500, fields.size() * 28 + 100));
		centerOnScreen();
		setTitle("查询");
		setModal(true);
	}

	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		if (tableName != null && tableName.length() > 0) {
			JButton preview = new JButton("预览");
			preview.addActionListener(new ReferencedActionListener(this) {
				public void actionPerformed(ActionEvent e) {
					preview();
				}
			});
			// Inserted at index 1, right after the first button of the base list.
			buttons.add(1, preview);
		}
		return buttons;
	}

	/**
	 * 以当前条件查询并显示结果
	 */
	final void preview() {
		StringBuffer sql = new StringBuffer("select * from ").append(tableName);
		String cond = buildWhereClause();
		if (baseWhere != null && baseWhere.length() > 0) {
			// The fixed condition goes first. With baseWhere "X=1" and no filled field the query
			// is "select * from T where X=1"; with neither, no where clause is added.
			cond = cond.length() > 0 ? baseWhere + " and " + cond : baseWhere;
		}
		if (cond.length() > 0) {
			sql.append(" where ").append(cond);
		}
		try {
			com.hg.swing.TableDialog.showTable(connection.query(sql.toString()));
		} catch (HgException e) {
			ErrorHandler.showError(this, e);
		}
	}

	/**
	 * 填写了值的字段组成的条件，如"NAME = 'a' and AGE > 3"；数值字段的数值不加引号
	 */
	public String buildWhereClause() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			String value = values[i].getText().trim();
			// Rows left blank or holding only spaces are skipped entirely.
			if (value.length() == 0) {
				continue;
			}
			Field f = (Field) fields.get(i);
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(f.name).append(" ").append(operators[i].getSelectedItem()).append(" ");
			// A numeric field gets its value unquoted only if it looks like an integer or decimal.
			// For example, AGE with > and 3 gives "AGE > 3", while 3a or .5 falls through and is
			// quoted by ExprUtil.quote.
			if (isNumber(f.type) && value.matches("-?\\d+(\\.\\d+)?")) {
				sb.append(value);
			} else {
				sb.append(ExprUtil.quote(value));
			}
		}
		return sb.toString();
	}

	/**
	 * Only these seven JDBC types count as numeric; any other, such as REAL or TINYINT, has its
	 * value quoted.
	 */
	private static boolean isNumber(int type) {
		return type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.DOUBLE
				|| type == Types.FLOAT || type == Types.NUMERIC || type == Types.DECIMAL;
	}
}
