/*
 * A database browser tree with the same lazy child loading and refresh popup as DatabaseTree, and
 * it also acts as a drag source. Dragging a selected table or view node starts a move drag
 * carrying that RelationNode in a TransferableMap keyed by its name. The one-argument constructor
 * uses a grouped model, where schemas show table and view folders, and the other accepts any
 * model. Its DragSourceListener callbacks are empty, so the tree does not react to drag progress
 * or to the drop result.
 */
package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.DbSession;
import com.hg.swing.ObjectAction;
import com.hg.swing.TransferableMap;
import com.hg.swing.Resource;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

/**
 * 可拖曳的数据库浏览器
 */

public class DraggableDatabaseTree extends JTree implements DragSourceListener, DragGestureListener {
	private JPopupMenu popupMenu;
	
	/**
	 * The platform's shared default DragSource.
	 */
	DragSource dragSource = DragSource.getDefaultDragSource();
	
	public DraggableDatabaseTree(DbSession app, DefaultTreeModel model) {
		super(model);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// Children are loaded on the first expansion (refresh reloads them); load errors
				// are reported and the expansion still goes ahead.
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
				// Only BUTTON3 clicks open the menu, placed at the click point; refresh then uses
				// the current selection path.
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
		// Registers this tree for copy-or-move drag gestures; a recognized gesture calls
		// dragGestureRecognized below.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	public DraggableDatabaseTree(DbSession app) {
		// TYPE_GROUPED puts Tables and Views folders under each schema.
		this(app, new DatabaseTreeModel(SchemaNode.TYPE_GROUPED, app));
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
			DatabaseTreeNode node = (DatabaseTreeNode) getSelectionPath().getLastPathComponent();
			node.refresh();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
		// Runs even when refresh failed and rebuilds the UI delegate, so rows are laid out again
		// for the changed children.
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
	
	/**
	 * 目录树被拖动时处理事件
	 */
	public void dragGestureRecognized(DragGestureEvent event) {
		// A gesture with no selection starts no drag.
		if (getSelectionPath() == null) {
			return;
		}
		TransferableMap nt = new TransferableMap();
		// Drags the selected node.
		DatabaseTreeNode node = (DatabaseTreeNode) getSelectionPath().getLastPathComponent();
		Node2 n = (Node2) node.getUserObject();		
		// Only RelationNode instances and their subclasses, such as FileNode and JdbcColumnNode,
		// start a drag. Folders, schemas and the plain Node2 column leaves are ignored.
		if (n instanceof RelationNode) {
			RelationNode rn =(RelationNode) n;		
			// The key is the bare name, not the qualified name, so a drop target that needs the
			// schema reads it from the node.
			nt.put(rn.name, rn);
			// Uses the move-drop cursor and registers this tree as the listener for the drag's
			// events.
			event.startDrag(DragSource.DefaultMoveDrop, nt, this);
		}
	}
	
	/**
	 * 目录树拖放进入时处理事件
	 */
	public void dragEnter(DragSourceDragEvent event) { 
	}
	
	/**
	 * 目录树拖放时处理事件
	 */
	public void dragOver(DragSourceDragEvent event) {
	}
	
	/**
	 * 目录树拖放时改变操作处理事件
	 */
	public void dropActionChanged(DragSourceDragEvent event) {
	}
	
	/**
	 * 目录树拖放离开时处理事件
	 */
	public void dragExit(DragSourceEvent event) {		
	}
	
	/**
	 * 目录树拖放结束时处理事件
	 */
	public void dragDropEnd(DragSourceDropEvent event) {
	}
}
