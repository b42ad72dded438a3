/*
 * Builds a forest of heading paragraphs in document order, using a stack of open nodes, and finds
 * a node by a path of child indexes.
 */
package com.hg.doc;

import java.util.ArrayList;

/**
 * 标题段落树：按标题级别把文档正文中的标题段落组成树，供大纲和重复头行使用。
 */
public class ParaNode {

	public TextParagraph paragraph;
	public ArrayList children = new ArrayList();

	public ParaNode(TextParagraph paragraph) {
		this.paragraph = paragraph;
	}

	/**
	 * 一个标题挂在它前面最近的级别更小的标题下，没有时为顶层
	 * @return 顶层节点列表
	 */
	public static ArrayList buildTree(XDoc doc) {
		ArrayList roots = new ArrayList();
		// open is the chain from a root to the latest heading, with levels strictly increasing
		// from bottom to top.
		ArrayList open = new ArrayList();
		for (int i = 0; i < doc.paraList.size(); i++) {
			if (!(doc.paraList.get(i) instanceof TextParagraph)) {
				continue;
			}
			TextParagraph para = (TextParagraph) doc.paraList.get(i);
			// Items that are not TextParagraph, and paragraphs with heading <= 0, are not part of
			// the tree.
			if (para.heading <= 0) {
				continue;
			}
			ParaNode node = new ParaNode(para);
			// Pops siblings and deeper levels. Example: levels 1,2,3,2 make the last 2 pop 3 and
			// the earlier 2, so it attaches under the 1.
			while (open.size() > 0 && ((ParaNode) open.get(open.size() - 1)).paragraph.heading >= para.heading) {
				open.remove(open.size() - 1);
			}
			if (open.size() == 0) {
				roots.add(node);
			} else {
				((ParaNode) open.get(open.size() - 1)).children.add(node);
			}
			open.add(node);
		}
		return roots;
	}

	/**
	 * 按各层的序号(从0起)找节点
	 */
	public static ParaNode findNode(ArrayList roots, int[] path) {
		// path must be non-empty and every index in range, or an IndexOutOfBoundsException is
		// thrown. Example: {1,0} is the first child of the second root.
		ParaNode node = (ParaNode) roots.get(path[0]);
		for (int i = 1; i < path.length; i++) {
			node = (ParaNode) node.children.get(path[i]);
		}
		return node;
	}

	public String toString() {
		return paragraph.toString().trim();
	}
}
