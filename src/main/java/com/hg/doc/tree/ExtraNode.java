/*
 * Root of the custom-constants branch, read from an XML file of nested elements. A document set by
 * loadConstants is shared by all instances. Without one, each children() call parses the file
 * HgConfig.getConfIn resolves for "doc.const" and "docConst.xml". Top-level elements become
 * ExpressionNodes, which expand their own children on demand.
 */
package com.hg.doc.tree;

import com.hg.util.HgConfig;
import com.hg.util.HgException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExtraNode extends ItemNode {
	public static Document constDocument;

	public ExtraNode() {
		label = "自定义";
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		try {
			Element root;
			if (constDocument == null) {
				SAXReader reader = new SAXReader();
				// The parsed file is not kept in constDocument, so it is read again on each
				// expansion.
				Document xml = reader.read(HgConfig.getConfIn("doc.const", "docConst.xml"));
				root = xml.getRootElement();
			} else {
				root = constDocument.getRootElement();
			}
			Element el;
			String name;
			Iterator rows = root.elementIterator();
			while (rows.hasNext()) {
				el = (Element)rows.next();
				name = el.attributeValue("name");
				children.add(new ItemTreeNode(new ExpressionNode(el, el.attributeValue("name"),
						el.attributeValue("value"), !el.elementIterator().hasNext())));
			}
			return children;
		} catch (Exception e) {
			return children;
		}
	}

	/**
	 * 加载常数配置文件
	 */
	public static void loadConstants(InputStream file) throws Exception {
		// This replaces the shared document for all later children() calls. A parse error
		// propagates before the assignment, which leaves the previous document in place.
		SAXReader reader = new SAXReader();
		constDocument = reader.read(file);
	}
}
