/*
 * Tree node for a table cell that can carry its own SQL, giving it a field group and a property
 * group. When the cell has SQL, its query runs once through DocumentQueryPanel on a new document
 * session with TextUtil.rowLimit set to 1. The result's columns, or an XPath's child fields,
 * become leaves whose expressions are built from the cell id. The property group comes from the
 * inspector, applied to a DocView wrapped around the cell.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.ExprBuilder;
import com.hg.doc.DocBuilder;
import com.hg.doc.TextUtil;
import com.hg.doc.DocView;
import com.hg.doc.DocumentQueryPanel;
import com.hg.doc.TableCell;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RowItemNode extends ItemNode {
	public TableCell link;

	public RowItemNode(DocBuilder doc, TableCell link) {
		super(doc, link.id);
		this.link = link;
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		ArrayList childList = new ArrayList();
		// The field group is built only for a cell with non-empty SQL, and link.sql must not be
		// null here.
		if (link.sql.length() > 0) {
			ArrayList childs = new ArrayList();
			try {
				Session session;
				RowSet rows = null;
				children.add(new ItemTreeNode(new ChildListNode("字段", childs)));
				session = TextUtil.createDocConnection(link.document);
				TextUtil.rowLimit = 1;
				try {
					rows = new DocumentQueryPanel(doc, link).query(session);
				} catch (Exception e) {
				} finally {
					try {
						session.close();
					} catch (Exception t) {
					}
					TextUtil.rowLimit = 0;
				}
				// Same XPath handling as for shape fields: "/@x" is shown as "x" and "/y" as "y",
				// with expressions such as v('C1','./@x').
				if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH")) {
					String xpath = (String) rows.getCellValue(0, 0);
					ArrayList fields = doc.xmlEditor.listChildFields(xpath);
					for (int i = 0; i < fields.size(); i++) {
						Field f = (Field) fields.get(i);
						if (f.name.startsWith("/@")) {
							childs.add(new ItemTreeNode(
									new PropertyNode(f.name.substring(2), new StringBuffer("v('").append(link.id)
											.append("','.").append(f.name).append("')").toString())));
						} else {
							childs.add(new ItemTreeNode(
									new PropertyNode(f.name.substring(1), new StringBuffer("v('").append(link.id)
											.append("','.").append(f.name).append("')").toString())));
						}
					}
				} else {
					Field f;
					for (int i = 0; i < rows.fieldSize(); i++) {
						f = rows.fieldAt(i);
						// Plain columns use v('id','name') without the './' prefix that the XPath
						// case adds, e.g. v('C1','amount').
						childs.add(new ItemTreeNode(new PropertyNode(f.name,
								new StringBuffer("v('").append(link.id).append("','").append(f.name).append("')")
										.toString())));
					}
				}
			} catch (Exception e) {
				com.hg.swing.ErrorHandler.showError(e);
			}
		}
		ArrayList childs = new ArrayList();
		// The inspector reads the cell through a temporary DocView wrapper. pair[1] is the label
		// shown and pair[0] the property key.
		ArrayList pairs = doc.inspector.getVariableList(new DocView(doc, link));
		String[] pair;
		for (int i = 0; i < pairs.size(); i++) {
			pair = (String[]) pairs.get(i);
			childs.add(new ItemTreeNode(new PropertyNode(pair[1], ExprBuilder.propertyExpr(doc, link.id, pair[0],
					false))));
		}
		// Unlike EditorNode, this group is added after its list is filled, and it is always the
		// last child.
		children.add(new ItemTreeNode(new ChildListNode("属性", childs)));
		return children;
	}
}
