package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.FileChooser;
import com.hg.swing.MenuAction;
import com.hg.swing.NodeTransfer;
import com.hg.swing.Resource;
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
	
	DragSource dragSource = DragSource.getDefaultDragSource();
	
	public DraggableDatabaseTree(FileChooser app, DefaultTreeModel model) {
		super(model);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// Children are loaded before each expansion, so the tree always shows fresh
				// contents; load errors are reported and the expansion still goes ahead.
				RowRule node = (RowRule) event.getPath().getLastPathComponent();
				try {
					node.loadChildren();
				} catch (Exception e) {
					ErrorHandler.handle(e);
				}
			}
			
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});
		
		// 右键菜单		
		popupMenu = new JPopupMenu();
		MenuAction mi = new MenuAction("刷新", Resource.getIcon("refresh"), this) {
			public void actionPerformed(ActionEvent evt) {
				refreshSelected();
			}
		};
		popupMenu.add(mi);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				// Only a right click opens the refresh menu; the other mouse events are ignored.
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
		// Registers this tree as its own drag gesture listener for copy or move.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	public DraggableDatabaseTree(FileChooser app) {
		// The default tree groups each schema into table and view folders.
		this(app, new DatabaseTreeModel(SchemaNode.TYPE_GROUPED, app));
	} 
	
	/**
	 * 刷新选中结点
	 */
	protected void refreshSelected() {
		try {
			// With nothing selected, getSelectionPath returns null, and this line throws a
			// NullPointerException, which the catch does not handle.
			RowRule node = (RowRule) getSelectionPath().getLastPathComponent();
			node.refresh();
		} catch (HgException e) {
			ErrorHandler.handle(e);
		}
		// updateUI repaints the whole tree so refreshed children become visible.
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
		NodeTransfer nt = new NodeTransfer();
		// Drags the selected node; a drag with nothing selected throws here.
		RowRule node = (RowRule) getSelectionPath().getLastPathComponent();
		Node2 n = (Node2) node.getUserObject();		
		// Only tables and views can be dragged; folders and schema nodes start no drag.
		if (n instanceof RelationNode) {
			RelationNode rn =(RelationNode) n;		
			// The node is put into the transfer keyed by its plain name.
			nt.put(rn.name, rn);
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
