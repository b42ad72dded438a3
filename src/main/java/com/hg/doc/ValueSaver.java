/*
 * Tree shown on the parameter page, with a hidden root and one DocTreeNode for each section:
 * params, dbconns, rowsets and content. loadDocument rebuilds the whole model for a document and
 * remembers that document. translate rebuilds the model from the remembered document.
 */
package com.hg.doc;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 参数页的树: 文档的参数、数据库连接、数据集与内容, 各为一个DocTreeNode, 展开时载入.
 */
public class ValueSaver extends JTree {
	private static final String[] NODES = {"params", "dbconns", "rowsets", "content"};
	private final DocBuilder builder;
	private XDoc document;

	public ValueSaver(DocBuilder builder) {
		super(new DefaultTreeModel(new DefaultMutableTreeNode("")));
		this.builder = builder;
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/** 按文档重建树 */
	public void loadDocument(XDoc doc) {
		document = doc;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
		for (int i = 0; i < NODES.length; i++) {
			root.add(new DocTreeNode(builder, doc, NODES[i]));
		}
		// Installing a new model drops the previous expansion and selection state.
		setModel(new DefaultTreeModel(root));
	}

	/** 重新载入当前文档 */
	public void translate() {
		// Does nothing until a document has been loaded.
		if (document != null) {
			loadDocument(document);
		}
	}
}
