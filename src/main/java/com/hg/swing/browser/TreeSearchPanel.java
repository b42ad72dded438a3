/*
 * Panel with a toolbar of a search field and button above a scrollable DraggableDatabaseTree. The
 * button runs findNext, which walks the visible rows downward from the selection. It expands each
 * row it visits, so lazily loaded children become new rows along the way, and it selects the first
 * row whose node text contains the search string.
 */
package com.hg.swing.browser;

import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.swing.tree.DatabaseTreeNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

/**
 * 带查找功能的树面板
 */

public class TreeSearchPanel extends JPanel {
	private SearchTextField searchField;
	
	public DraggableDatabaseTree tree;
	
	private JScrollPane scrollPane;

	public boolean searchActive = false;

	/**
	 * 构造函数
	 * @param tree 带查找功能的树控件
	 */
	public TreeSearchPanel(DraggableDatabaseTree tree) {
		setLayout(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		
		// 搜索文本框
		JLabel label = new JLabel("查找:");
		toolBar.add(label);
		searchField = new SearchTextField();
		toolBar.add(searchField);
		
		// 按钮
		JButton searchButton = new JButton(Resource.getIcon("query"));
		searchButton.setToolTipText("查找结点...");
		searchButton.setBorder(BorderFactory.createEtchedBorder());
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				findNext();
			}
		});
		toolBar.add(searchButton);
		add(toolBar, "North");

		// 树状视图
		this.tree = tree;
		scrollPane = new JScrollPane(tree);
		add(scrollPane, "Center");
	}
	
	/**
	 * 取得结点文本
	 * @param path 用于定位树中结点的路径
	 * @return 文本
	 */
	public String getNodeText(TreePath path) {
		DatabaseTreeNode node = (DatabaseTreeNode) path.getLastPathComponent();
		// The text is the user object's toString, which for Node2 is its name.
		return node.getUserObject().toString();
	}
	
	/**
	 * 取得选中结点的文本
	 * @return 文本
	 */
	public String getSelectedNodeText() {
		// With no selection the path is null when it is passed on.
		TreePath path = tree.getSelectionPath();
		return getNodeText(path);
	}
		
	/**
	 * 查找下一个匹配结点
	 */
	protected void findNext() {
		if (tree == null) {
			return;
		}
		// An empty search string only prompts the user and focuses the field.
		if (searchField.getText().length() > 0) {
			int searchRow = 0;
			int startRow = -1;
			// The search starts at the first selected row, but that row itself is not taken as a
			// match, so a repeat search moves on to the next matching node.
			if (tree.getSelectionCount() > 0) {
				int[] selectedRows = tree.getSelectionRows();
				searchRow = selectedRows[0];			
				startRow = searchRow;
			}
			String searchText = searchField.getText();
			while (true) {
				// Expanding each visited row fires treeWillExpand, which loads that node's
				// children with a query. The row count grows during the loop, so it is read again
				// on each pass.
				tree.expandRow(searchRow);				
				String nodeText = getNodeText(tree.getPathForRow(searchRow));				
				int index = nodeText.indexOf(searchText);				
				// The match is case-sensitive. If row 3 is selected and matches, the search starts
				// there, skips it as startRow, and moves on to row 4. With no selection startRow
				// is -1, so row 0 can match.
				if (index >= 0 && searchRow != startRow) {
					break;
				}
				searchRow++;
				// At the last row the search reports not found and goes back to row 0; rows above
				// the starting row are not searched.
				if (searchRow >= tree.getRowCount()) {
					JOptionPane.showMessageDialog(this, "未找到");
					searchRow = 0;
					break;
				}
			} 
			TreePath path = tree.getPathForRow(searchRow);
			String nodeText = getNodeText(path);
			int index = nodeText.indexOf(searchText);
			// After a failed search row 0 is selected only if it contains the text, e.g. the root
			// "SQLHUB" for the search "SQL".
			if (index >= 0) {
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
			}
		} else {
			JOptionPane.showMessageDialog(this, "请输入待查找字符串");
			searchField.requestFocus();
		}
	}
}
