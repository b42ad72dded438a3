/*
 * Opens the test query dialog over a session and collects what the dialog leaves behind. Before
 * showing it, the XML data is put in the local session's result cache under "$XDOC$" so queries
 * can reach it. After the modal dialog closes, its last result, confirmation flag and SQL text are
 * copied into this object.
 */
package com.hg.swing;

import com.hg.data.RowSet;
import com.hg.doc.XDoc;
import com.hg.jdbc.LocalConnection;

/**
 * <p>
 * 查询助手：在测试查询对话框中编辑并执行SQL，查询可使用xmlSource中的XML数据(xs、xv等函数)
 * </p>
 */
public class QueryHelper {
	/** 数据库会话 */
	public DbSession session;
	/** 查询可用的XML数据 */
	public XDoc xmlSource = new XDoc();
	/** 对话框以确定关闭时为true */
	public boolean resultReady = false;
	/** 最后一次执行的结果 */
	public RowSet resultSet;
	private String resultText = "";

	public QueryHelper(DbSession session) {
		this.session = session;
	}

	/**
	 * 打开测试查询对话框，先执行给定SQL；确定后resultReady为true，getResultText为编辑后的SQL
	 */
	public void execute(String sql) {
		// Only a LocalConnection exposes a session cache here; other connections get no XML data.
		if (session.getConnection() instanceof LocalConnection) {
			((LocalConnection) session.getConnection()).session.resultCache.put("$XDOC$", xmlSource);
		}
		SQLPanel dialog = new SQLPanel(session);
		dialog.setSql(sql);
		// Blank SQL is not run when the dialog opens.
		if (sql.trim().length() > 0) {
			dialog.runQuery();
		}
		// The dialog is modal, so this call blocks until it closes, and the reads below see its
		// final state.
		dialog.setVisible(true);
		resultSet = dialog.lastResult;
		resultReady = dialog.confirmed;
		resultText = dialog.getResult();
	}

	/**
	 * 执行后的SQL文本
	 */
	public String getResultText() {
		return resultText;
	}
}
