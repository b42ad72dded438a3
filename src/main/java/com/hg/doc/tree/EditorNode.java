/*
 * Tree node for one DocView on the page, whose children are built on demand. Depending on the
 * shape's type it adds groups for nested objects, table rows and data fields, and it always ends
 * with a property group from the inspector. Field groups come from running the shape's query on a
 * new document session with TextUtil.rowLimit set to 1; an XPath result is instead expanded
 * through the document's XML editor. Each field or property leaf carries an expression text built
 * from the shape's name.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.ExprBuilder;
import com.hg.doc.ColumnPanel;
import com.hg.doc.CrossTableDoc;
import com.hg.doc.DocBuilder;
import com.hg.doc.TextUtil;
import com.hg.doc.DocView;
import com.hg.doc.PageSetView;
import com.hg.doc.TableDocItem;
import com.hg.doc.TableEditor;
import com.hg.doc.TextFlow;
import com.hg.doc.TextQuery;
import com.hg.doc.XmlImporter;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.util.ArrayList;

public class EditorNode extends ItemNode {
	public DocView shape;

	public EditorNode(DocBuilder doc, DocView item) {
		super(doc, item.getName());
		shape = item;
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		ArrayList childList = new ArrayList();
		// Inline DocViews from the paragraphs are gathered only inside this branch, so a shape
		// with no child shapes gets no nested-object group at all.
		if (shape.shapes.size() > 0) {
			ArrayList childs = new ArrayList();
			// The group is added before its list is filled. ChildListNode keeps the list itself,
			// so the later additions show up.
			children.add(new ItemTreeNode(new ChildListNode("子对象", childs)));
			for (int i = 0; i < shape.shapes.size(); i++) {
				DocView item = (DocView) shape.shapes.get(i);
				childs.add(new ItemTreeNode(new EditorNode(doc, item)));
			}

			TextFlow p;
			for (int i = 0; i < shape.paragraphs.size(); i++) {
				p = (TextFlow) shape.paragraphs.get(i);
				for (int j = 0; j < p.items.size(); j++) {
					Object o = p.items.get(j);
					if (o instanceof DocView) {
						DocView item = (DocView) o;
						childs.add(new ItemTreeNode(new EditorNode(doc, item)));
					}
				}
			}
		}
		// 表格
		if (shape instanceof TableEditor) {
			TableEditor table = (TableEditor) shape;
			ArrayList childs = new ArrayList();
			children.add(new ItemTreeNode(new ChildListNode("行", childs)));
			// There is one RowGroupNode per row, and the row count comes from rowHeights. cells is
			// indexed with the same row number, so it must have at least as many rows as
			// rowHeights.
			for (int r = 0; r < table.rowHeights.length; r++) {
				childs.add(new ItemTreeNode(new RowGroupNode(doc, r, table.cells[r])));
			}
		}
		if (shape instanceof TableDocItem || shape instanceof PageSetView || shape instanceof TextQuery
				|| shape instanceof CrossTableDoc) {
			ArrayList childs = new ArrayList();
			try {
				Session session;
				RowSet rows = null;
				children.add(new ItemTreeNode(new ChildListNode("字段", childs)));
				session = TextUtil.createDocConnection(shape.getDocument());
				XmlImporter.reloadXml(doc.xmlEditor, session);
				// rowLimit is a static setting, so it is set to 1 only around the query and put
				// back to 0 in the finally block, even when the query throws.
				TextUtil.rowLimit = 1;
				try {
					if (shape instanceof TableDocItem) {
						rows = ((TableDocItem) shape).queryRows(session);
					} else if (shape instanceof PageSetView) {
						rows = ((PageSetView) shape).queryRows(session);
					} else if (shape instanceof TextQuery) {
						rows = ((TextQuery) shape).queryRows(session);
					} else if (shape instanceof CrossTableDoc) {
						rows = ((CrossTableDoc) shape).fetchRows(session);
					}
					// A single column named $XPATH is read as an XPath in its first cell, and the
					// XML editor's child fields become the leaves. The outer instanceof test
					// ensures one of the four query branches above has run before rows is used.
					if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH")) {
						String xpath = (String) rows.getCellValue(0, 0);
						ArrayList fields = doc.xmlEditor.listChildFields(xpath);
						for (int i = 0; i < fields.size(); i++) {
							Field f = (Field) fields.get(i);
							// An attribute such as "/@id" is shown as "id" (two characters cut),
							// and any other name loses its first character, e.g. "/name" becomes
							// "name". The expression keeps the full name, e.g. v('T1','./@id') for
							// shape T1.
							if (f.name.startsWith("/@")) {
								childs.add(new ItemTreeNode(
										new PropertyNode(f.name.substring(2), new StringBuffer("v('").append(
												shape.getName()).append("','.").append(f.name).append("')").toString())));
							} else {
								childs.add(new ItemTreeNode(
										new PropertyNode(f.name.substring(1), new StringBuffer("v('").append(
												shape.getName()).append("','.").append(f.name).append("')").toString())));
							}
						}
					} else {
						// Otherwise every column of the result becomes a leaf whose expression
						// comes from ExprBuilder.fieldExpr for this shape.
						for (int i = 0; i < rows.fieldSize(); i++) {
							Field f = rows.fieldAt(i);
							childs.add(new ItemTreeNode(new PropertyNode(f.name, ExprBuilder.fieldExpr(doc,
									shape.getName(), f.name, false))));
						}
					}
				} finally {
					try {
						// An exception from close is dropped, and the field leaves already built
						// stay in the group.
						session.close();
					} catch (Exception t) {
					}
					TextUtil.rowLimit = 0;
				}
			} catch (Exception e) {
				// Any failure, including failing to open the session, is shown in an error dialog.
				// The field group stays in the tree with whatever leaves were added before the
				// failure.
				com.hg.swing.ErrorHandler.showError(e);
			}
		} else if (shape instanceof ColumnPanel) {
			// A ColumnPanel gets one direct leaf instead of a group, and its expression reads the
			// "name" field.
			children.add(new ItemTreeNode(new PropertyNode("字段名", ExprBuilder.fieldExpr(doc, shape.getName(),
					"name", false))));
		}
		ArrayList childs = new ArrayList();
		children.add(new ItemTreeNode(new ChildListNode("属性", childs)));
		// The inspector supplies string pairs. pair[1] is shown as the leaf text and pair[0] goes
		// into the property expression.
		ArrayList pairs = doc.inspector.getVariableList(shape);
		String[] pair;
		for (int i = 0; i < pairs.size(); i++) {
			pair = (String[]) pairs.get(i);
			childs.add(new ItemTreeNode(new PropertyNode(pair[1], ExprBuilder.propertyExpr(doc, shape.getName(),
					pair[0], false))));
		}
		return children;
	}
}
