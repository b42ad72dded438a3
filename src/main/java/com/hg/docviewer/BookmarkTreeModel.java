/*
 * Tree model whose root is an ItemTreeNode over an OutlineGroup built from the top headings and
 * title.
 */
package com.hg.docviewer;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * 目录树模型: 根节点为文档标题, 下面是顶层目录项.
 */
public class BookmarkTreeModel extends DefaultTreeModel {
	public BookmarkTreeModel(ArrayList topHeadings, String title) {
		super(new ItemTreeNode(new OutlineGroup(topHeadings, title)));
	}
}
