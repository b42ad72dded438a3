/*
 * Repeats a container's content once per row of a row set fetched through the owning document,
 * producing a BlockBox with one child box per row. expand reloads the rows and walks them while
 * rowIndex and cachedRows let getFieldValue and getSpecialValue read the current row. It lays the
 * row boxes out by layoutMode, then clears the cache and records the total size. A row set whose
 * sql is "from hs()" is a head-paragraph source: until the session cache holds "headParas", expand
 * only returns a copy and flags the document; after that, each row is pushed to session lists
 * while its children are built.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container that repeats its content for each row of a row set.
 */
public class DocData extends ElementBase {

	public String rowSetName;
	public String connName;
	public String sqlText;
	public RowSet cachedRows;
	
	public DocData(XDoc doc) {
		super(doc);
	}
	public DocData(XDoc doc, HashMap attrMap) {
		super(doc, attrMap);
	}
	protected void initDefaults() {
		super.initDefaults();
		typeName =  "list";
		sizeType =  "autoheight";
	}
	
	/**
	 * Keeps the cached rows unless refresh is set or nothing is cached yet.
	 */
	public RowSet loadRowSet(Session session, boolean refresh) throws HgException {
		if (refresh || cachedRows == null) {
			cachedRows = document.getRowSet(session, rowSetName, connName, sqlText, refresh);
		}
		return cachedRows;
	}
	public RowSet refreshRowSet(Session session) throws HgException {
		return loadRowSet(session, true);
	}

	private static boolean isHeadSource(DocData docData) {
		if ((docData.sqlText != null) && docData.sqlText.equalsIgnoreCase("from hs()")) {
			return true;
		} else {
			return false;
		}
	}
	public ElementLayout expand(Session session) throws HgException {
		// Head-paragraph source before the head paragraphs are prepared: return a copy and request a head run.
		if (isHeadSource(this) && !session.resultCache.containsKey("headParas")) {
			DocData res = (DocData) copyTree(TextUtil.getResDoc(session), this);
			document.runHead = true;
			return res;
		}
		
		// rowIndex doubles as the loop counter below; resetting it gives the list box's own value
		// resolution an index of 0.
		this.rowIndex =0;
		BlockBox list = new BlockBox(TextUtil.getResDoc(session),getAttributes());
		this.resolveValues(session, list);
		
		if (layoutMode == 2) {
			list.left =0;
			list.top =0; 
		}
		int pos =0;
		
		BlockBox elt;
		// Always reloads, so every expansion sees fresh rows even if loadRowSet cached some
		// earlier.
		this.refreshRowSet(session);
		
		boolean xpathMode = false;
		// A row set whose only field is $XPATH is a list of xpath values: each row's value is
		// pushed on the document's stack while that row is built and popped afterwards.
		if ((cachedRows.fieldSize() ==1) && (cachedRows.fieldAt(0).name.equals("$XPATH"))) {
			xpathMode =true;
		}
		
		for (rowIndex=0; rowIndex < cachedRows.size(); rowIndex++) {
			if (xpathMode) {
				document.xpathStack.add(cachedRows.getCellValue(rowIndex, 0));
			}
			if (isHeadSource(this)) {
				((ArrayList)session.resultCache.get("headParaRows")).add(cachedRows.get(rowIndex));
				((ArrayList)session.resultCache.get("headParaInxs")).add(new Integer(rowIndex));
			}
			elt = new BlockBox(TextUtil.getResDoc(session),this.getAttributes());
			// Row boxes get 1-based suffixes, so an element with id "list1" yields "list1_1",
			// "list1_2", and so on.
			elt.id = this.id + "_" + (rowIndex +1);
			this.resolveValues(session, elt);
			collectChildren(session, elt);
	
			elt.updateSize();
			// layout mode 0 stacks rows vertically, 1 places them side by side
			if (layoutMode == 0) {
				elt.top = pos;
				elt.left =0;
				// Rows of height 20 and 30 get tops 0 and 20 and leave pos at 50, the summed
				// extent used for sizing below.
				pos += elt.height;
			} else if (layoutMode == 1) {
				elt.left = pos;
				elt.top =0;
				pos += elt.width;
			}
			list.children.add(elt);
			// Removes the row and index pushed before building, returning the session lists to the
			// depth they had on entry.
			if (isHeadSource(this)) {
				((ArrayList)session.resultCache.get("headParaRows")).remove(((ArrayList)session.resultCache.get("headParaRows")).size()-1);
				((ArrayList)session.resultCache.get("headParaInxs")).remove(((ArrayList)session.resultCache.get("headParaInxs")).size()-1);
			}
			if (xpathMode) {
				document.xpathStack.remove(document.xpathStack.size()-1);
			}
		}
		// Once the cache is cleared, getFieldValue returns "" and "n" reports "0" until rows are
		// loaded again.
		cachedRows = null;
		list.updateSize();
		
		
		// Auto sizes take the laid-out list's size; otherwise the summed extent is used only along
		// the stacking axis, and the declared size is used elsewhere.
		if (sizeType.equals("autoheight") || sizeType.equals("autosize")) {
			this.totalHeight = list.height;
		} else {
			if (layoutMode == 0) {
				totalHeight = pos;
			} else {
				this.totalHeight = height;
			}
		}
		if (sizeType.equals("autowidth") || sizeType.equals("autosize")) {
			this.totalWidth = list.width;
		} else {
			if (layoutMode == 1) {
				totalWidth = pos;
			} else {
				totalWidth = width;
			}
		}
		
		return list;
	}
	
	public  void setAttributes(HashMap map) {
		super.setAttributes(map);
		// Source fields change only when at least one of the three keys is present, and such a
		// change drops cached rows so the next load queries again.
		if (map.containsKey("rowset") || map.containsKey("conn") || map.containsKey("sql"))  {
			rowSetName = MapValues.getString(map,"rowset", rowSetName);
			connName = MapValues.getString(map,"conn", connName);
			sqlText = MapValues.getString(map,"sql", sqlText);
			cachedRows = null;
		}
	}
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("rowset", rowSetName);
		map.put("conn", connName);
		map.put("sql", sqlText);		
		// Extra attributes go in last, so an extra entry with the same key replaces rowset, conn
		// or sql.
		map.putAll(extraAttributes);
		return map;
	}
	/**
	 * Any failure, including no rows being cached, yields an empty string.
	 */
	public Object getFieldValue(String name) {
		try {
			return getRowValue(cachedRows.get(rowIndex), name);
		} catch (Exception ex) {
			return "";
		}
	}
	/**
	 * "n" is the row count as a string and "i" the 1-based row number as a Long; other names go to
	 * the base class.
	 */
	protected Object getSpecialValue(String name) {
		Object val = null;
		if (name.equals("n")) {
			if (cachedRows != null) {
				val = String.valueOf(cachedRows.size());
			} else {
				val = "0";
			}
		} else if (name.equals("i")) {
			val = new Long(rowIndex +1);
		} else {
			val = super.getSpecialValue(name);
		}
		return val;
	}
	
	public Object clone() {
		return new DocData(this.document,this.getAttributes());
	}
}
