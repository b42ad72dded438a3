/*
 * JTree over the server's document folders, rooted at "/" and using the MainFrame's connection.
 * Before each expansion the listener loads that node's children, so each folder is fetched only on
 * its first expansion. A load error is shown to the user, and the expansion still goes ahead.
 */
package com.hg.doc.client.tree;

import com.hg.doc.MainFrame;
import com.hg.swing.ErrorHandler;
import com.hg.util.HgException;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * 服务器目录树：根为文档根目录，展开时读取下级
 */
public class FileTree extends JTree {
	public FileTree(MainFrame f, String[] extensions) {
		super(new DefaultTreeModel(new FileNode(f.serverConnection, new FileInfo("/", "/", false), extensions)));
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				try {
					((FileNode) e.getPath().getLastPathComponent()).loadChildren();
				} catch (HgException ex) {
					ErrorHandler.showError(ex);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
	}
}
