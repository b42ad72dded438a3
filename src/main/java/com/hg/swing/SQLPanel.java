/*
 * Modal dialog with an SQL text area above either a result table or an XML structure tree, chosen
 * by whether a session was given. With a session, the extra button runs the text through
 * DbSession.query and shows the rows. Without one, the button inserts a from xs('path') clause for
 * the selected XML node at the cursor. The caller reads lastResult and the SQL text after the
 * dialog closes.
 */
package com.hg.swing;

import com.hg.data.RowSet;
import com.hg.swing.tree.ElementTreePanel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

/**
 * <p>
 * SQL测试对话框：有数据库会话时执行SQL并显示结果；没有会话时显示XML结构，可插入选中结点的列表查询 from xs()
 * </p>
 */
public class SQLPanel extends BaseDialog {
	private DbSession session;
	private ScrollTextArea sqlText = new ScrollTextArea();
	private JTable resultTable = new JTable();
	/** XML数据源的结构树 */
	public ElementTreePanel xmlView = new ElementTreePanel();
	/** 最后一次执行的结果 */
	RowSet lastResult;

	/**
	 * @param session
	 *            数据库会话，XML数据源时为null
	 */
	public SQLPanel(DbSession session) {
		this.session = session;
		sqlText.setBorder(BorderFactory.createTitledBorder("SQL"));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(sqlText);
		if (session != null) {
			resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			split.setBottomComponent(new JScrollPane(resultTable));
		} else {
			split.setBottomComponent(xmlView);
		}
		split.setDividerLocation(120);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(500, 420);
		centerOnScreen();
		setTitle("测试查询");
		setModal(true);
	}

	/**
	 * Reads session, which the constructor assigns before building the button panel; the extra
	 * button is placed first in the list.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		if (session != null) {
			JButton run = new JButton("执行", Resource.getIcon("run"));
			run.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runQuery();
				}
			});
			buttons.add(0, run);
		} else {
			JButton path = new JButton("插入路径");
			path.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertPath();
				}
			});
			buttons.add(0, path);
		}
		return buttons;
	}

	/**
	 * 执行SQL，结果显示在表格中
	 */
	void runQuery() {
		try {
			// If the query fails, lastResult keeps its previous value.
			lastResult = session.query(sqlText.getText());
			resultTable.setModel(new RowSetTableModel(lastResult));
		} catch (HgException e) {
			showError(e);
		}
	}

	/**
	 * 在光标处插入选中XML结点的列表查询 from xs()
	 */
	private void insertPath() {
		if (xmlView.tree == null || xmlView.tree.getSelectionPath() == null) {
			showMessage("请选择结点");
			return;
		}
		// 同XmlRefPanel拖入的列表: 去除路径中最后的[序号], 为 from xs('路径')
		String path = xmlView.getSelectedUniquePath().replaceAll("'", "''");
		// Example: "/r/item[2]" becomes "/r/item". Only the last bracketed index is removed, so
		// "/r/a[1]/b[3]" becomes "/r/a[1]/b", and a path that starts with "[" is left as it is.
		if (path.indexOf("[") > 0) {
			path = path.substring(0, path.lastIndexOf("[")) + path.substring(path.lastIndexOf("]") + 1);
		}
		// Replaces any selected text, or inserts at the caret when nothing is selected.
		sqlText.textArea.replaceSelection("from xs('" + path + "')");
	}

	/**
	 * 设置SQL文本
	 */
	public void setSql(String sql) {
		sqlText.setText(sql);
	}

	/**
	 * SQL文本
	 */
	public String getResult() {
		return sqlText.getText();
	}
}
