/*
 * Modal dialog with a database tree for choosing tables or views. tablesOnly picks a flat
 * DatabaseTree, where schemas list tables only, or a grouped DraggableDatabaseTree, which also
 * shows views. The caller reads the choice after the dialog closes through getSelectedNode or
 * getSelectedNodes.
 */
package com.hg.swing.browser;

import com.hg.swing.BaseDialog;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * 表选择对话框
 */
public class TableSelectionDialog extends BaseDialog {
	private DbSession context;
	
	private boolean tablesOnly = false;
	
	private JTree tree;

	/**
	 * 构造函数
	 * @param app 应用程序窗口
	 */
	public TableSelectionDialog(DbSession app) {
		// Defaults to choosing tables only.
		this(app, true);
	}

	/**
	 * 构造函数
	 * @param app 应用程序窗口
	 * @param tablesOnly 是否只选择表
	 */
	public TableSelectionDialog(DbSession app, boolean tablesOnly) {
		context = app;
		this.tablesOnly = tablesOnly;
		// tablesOnly is assigned first because createTreePanel reads it to pick the tree type.
		JPanel panel = createTreePanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(panel, "Center");
		getContentPane().add(createButtonPanel(), "South");

		setSize(300, 400);
		centerOnScreen();
		if (tablesOnly) {
			setTitle("表选择");
		} else {
			setTitle("表/视图选择");
		}
		setModal(true);
	}

	
	/**
	 * 创建树面板
	 */
	protected JPanel createTreePanel() {
		if (tablesOnly) {
			tree = new DatabaseTree(context);
		} else {
			tree = new DraggableDatabaseTree(context);
		}
		JScrollPane treeSp = new JScrollPane(tree);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(treeSp, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * 取得用户选中的结点
	 * @return 选中结点
	 */
	public RelationNode getSelectedNode() {
		// Precondition: a path is selected and its node holds a RelationNode; with no selection
		// getSelectionPath returns null.
		DatabaseTreeNode treeNode = (DatabaseTreeNode) tree.getSelectionPath().getLastPathComponent();
		RelationNode node = (RelationNode) treeNode.getUserObject();
		return node;
	}
	
	/**
	 * 取得所有选择结点
	 * @return 用户选中的所有节点集合
	 */
	public ArrayList getSelectedNodes() {
		ArrayList list = new ArrayList();
		TreePath[] paths = tree.getSelectionPaths();
		// No selection gives an empty list. Every selected node's user object is added, including
		// folders and schemas, not only relations.
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				DatabaseTreeNode treeNode = (DatabaseTreeNode) paths[i].getLastPathComponent();
				list.add(treeNode.getUserObject());
			}			
		}
		return list;
	}
}
