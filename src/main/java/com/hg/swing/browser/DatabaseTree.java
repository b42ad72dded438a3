/*
 * A JTree over a DatabaseTreeModel in flat mode, where schemas list their tables directly.
 * Children are loaded when a node is about to expand. A right-click shows a popup with a single
 * refresh action that reloads the selected node. Errors from loading or refreshing are shown
 * through ErrorHandler instead of being thrown to Swing.
 */
package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.DbSession;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * 数据库浏览器树状视图
 */

public class DatabaseTree extends JTree {
	
	private JPopupMenu popupMenu;
	
	public DatabaseTree(DbSession app) {
		// TYPE_FLAT makes each SchemaNode list its tables itself instead of showing table and view
		// folders.
		super(new DatabaseTreeModel(SchemaNode.TYPE_FLAT, app));
		addTreeWillExpandListener(new TreeWillExpandListener() {
			// Children are loaded on the first expansion, and errors do not stop the expansion.
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				DatabaseTreeNode node = (DatabaseTreeNode) event.getPath().getLastPathComponent();
				try {
					node.loadChildren();
				} catch (Exception e) {
					ErrorHandler.showError(e);
				}
			}
			
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});
		// 右键菜单		
		popupMenu = new JPopupMenu();
		// The action's overridden actionPerformed reloads whatever node is selected when the menu
		// item is chosen.
		ObjectAction mi = new ObjectAction("刷新", Resource.getIcon("refresh"), this) {
			public void actionPerformed(ActionEvent evt) {
				refreshSelected();
			}
		};
		popupMenu.add(mi);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				// Only BUTTON3 clicks open the menu, placed at the click point in tree
				// coordinates; refresh then uses the current selection path.
				if (event.getButton() == MouseEvent.BUTTON3) {
					showPopup(event.getX(), event.getY());
				}
			}
			
			public void mousePressed(MouseEvent e) {
			}
			
			public void mouseReleased(MouseEvent e) {
			}
			
			public void mouseEntered(MouseEvent e) {
			}
			
			public void mouseExited(MouseEvent e) {
			}
		});
	}
	
	/**
	 * 刷新选中结点
	 */
	protected void refreshSelected() {
		// Nothing is selected, so there is nothing to reload.
		if (getSelectionPath() == null) {
			return;
		}
		try {
			// Refresh acts on the selected node.
			DatabaseTreeNode node = (DatabaseTreeNode) getSelectionPath().getLastPathComponent();
			node.refresh();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
		// Runs even when refresh failed and rebuilds the UI delegate, so row sizes and layout are
		// recomputed for the changed children.
		this.updateUI();
	}
	
	/**
	 * 显示弹出菜单
	 * @param x 横坐标
	 * @param y 纵坐标
	 */
	protected void showPopup(int x, int y) {
		popupMenu.show(this, x, y);
	}
		
}
