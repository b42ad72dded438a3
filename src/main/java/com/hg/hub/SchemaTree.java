/*
 * A JTree over a SqlHubTreeModel that passes view components and node toolbars on to its
 * SqlhubFrame, and shows a popup menu only after setPopupMenu has supplied one.
 */
package com.hg.hub;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;

public class SchemaTree extends JTree {
	
	public SchemaTree (SqlhubFrame frame, SqlHubTreeModel model) {
		super(model);
		this.frame = frame;
	}
	
	public void setViewComponent (Component viewComp) {
		frame.setViewComp(viewComp);
	}
	
	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
		this.popupMenu.setInvoker(this);
	}
	
	public void setToolbar(JToolBar toolBar) {
		frame.setNodeToolbar(toolBar);
	}
	
	public void showPopup (int x, int y) {
		if (popupMenu != null) {
			popupMenu.show(this, x, y);
		}
	}
	
	public SqlhubFrame frame;
	private JPopupMenu popupMenu;
}
