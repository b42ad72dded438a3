/*
 * Runs an SQL script one statement at a time in a window. debug2 splits the script with
 * ExprUtil.splitStatements, lists the pieces and rewinds to the first one. step runs
 * statements[current] on the DbSession and shows either the result rows in the table or the update
 * count in the status line. current is the only progress state. It advances only after a statement
 * succeeds, so single step, run to end and restart all continue from it.
 */
package com.hg.hub.debug;

import com.hg.sql.ExprUtil;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * SQL脚本的单步调试窗口：脚本按语句拆开列出，逐条执行并显示每条语句的结果
 */
public class DebugFrame extends JFrame {
	private DbSession session;
	private String[] statements = new String[0];
	/** 下一条要执行的语句 */
	private int current = 0;
	private JList statementList = new JList();
	private JTable resultTable = new JTable();
	private EtchedLabel statusLabel = new EtchedLabel(" ");

	public DebugFrame(DbSession session) {
		super("调试");
		this.session = session;
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.add(new ObjectAction("单步", Resource.getIcon("run"), this) {
			public void actionPerformed(ActionEvent e) {
				step();
			}
		});
		toolBar.add(new ObjectAction("执行到底", Resource.getIcon("debug"), this) {
			public void actionPerformed(ActionEvent e) {
				// Calls step until the script is exhausted or step reports an error, which leaves
				// current on the failing statement.
				while (current < statements.length && step()) {
				}
			}
		});
		toolBar.add(new ObjectAction("重新开始", Resource.getIcon("refresh"), this) {
			public void actionPerformed(ActionEvent e) {
				restart();
			}
		});
		toolBar.add(new ObjectAction("关闭", Resource.getIcon("cancel"), this) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		statementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(statementList),
				new JScrollPane(resultTable));
		split.setDividerLocation(180);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		setSize(600, 450);
		setLocationRelativeTo(null);
	}

	/**
	 * 拆分脚本并显示窗口，从第一条语句开始
	 */
	public void debug2(String sql) throws HgException {
		statements = ExprUtil.splitStatements(sql);
		if (statements.length == 0) {
			throw new HgException("没有可执行的语句");
		}
		statementList.setListData(statements);
		restart();
		setVisible(true);
	}

	private void restart() {
		// Restart only rewinds current and the selection. Statements already run stay in effect on
		// the session.
		current = 0;
		statementList.setSelectedIndex(0);
		statusLabel.setText("共" + statements.length + "条语句");
	}

	/**
	 * 执行下一条语句，出错时停在该语句并返回false
	 */
	final boolean step() {
		// Past the last statement, step only reports completion and returns false. That also ends
		// the run-to-end loop.
		if (current >= statements.length) {
			statusLabel.setText("执行完毕");
			return false;
		}
		statementList.setSelectedIndex(current);
		statementList.ensureIndexIsVisible(current);
		try {
			session.execute(statements[current]);
			// A non-null resultRowSet after execute is treated as a query result. Otherwise the
			// update count is shown and the result table keeps its previous model. Status numbers
			// are 1-based, so current 0 appears as statement 1.
			if (session.resultRowSet != null) {
				resultTable.setModel(new RowSetTableModel(session.resultRowSet));
				statusLabel.setText("第" + (current + 1) + "条：查询到" + session.resultRowSet.size() + "条");
			} else {
				statusLabel.setText("第" + (current + 1) + "条：更新" + session.updateCount() + "条");
			}
			// Because current advances only on success, the next step after an error retries the
			// same statement.
			current++;
			// Preselects the statement the next step will run. After the last statement, the
			// selection stays on it.
			if (current < statements.length) {
				statementList.setSelectedIndex(current);
			}
			return true;
		} catch (HgException e) {
			statusLabel.setText("第" + (current + 1) + "条出错");
			ErrorHandler.showError(this, e);
			return false;
		}
	}
}
