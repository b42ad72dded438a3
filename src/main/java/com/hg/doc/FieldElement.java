/*
 * Repeats its layout content once per field of a row set, not once per data row. resolve builds a
 * container box and obtains the rows from one of two places: another data element's cached rows
 * (auto mode 1 with a sourceId), or its own refreshRowSet query. It then builds a child box for
 * each field. The children are stacked top to bottom when layoutMode is 0, left to right when it
 * is 1, and left where they resolved to otherwise. While each child resolves, rowIndex points at
 * the current field so getFieldValue can answer "name" for it. Afterwards the shared cachedRows is
 * cleared, and totalWidth/totalHeight are set from sizeType or the accumulated offset.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * <p>Title: 字段列表格式</p>
 * <p>Description: 根据数据选择语句，重复生成布局内容</p>
 */

public class FieldElement extends DocData {
  /**
   * 自动字段模式(1)时取其数据行的字段的数据图元
   */
  public String sourceId;
  /**
   * A value of 1 lets resolve borrow another element's cached rows. Any other value makes it
   * refresh its own row set.
   */
  public int autoMode;

  /**
   * The same constructors and defaults serve both a fresh element and a clone built from
   * getAttributes().
   */
  public FieldElement(XDoc doc, HashMap param) {
    super(doc, param);
  }

  public FieldElement(XDoc doc) {
    super(doc);
  }

  protected void initDefaults() {
    super.initDefaults();
    typeName = "field";
    sourceId = "";
    autoMode = 0;
    sizeType = "normal";
  }

  public ElementLayout resolve(Session session) throws HgException {
    rowIndex = 0;
    BlockBox layout = new BlockBox(TextUtil.getResDoc(session),
	getAttributes());
    resolveValues(session, layout);
    // 计算子要素前把位置清零
    if (layoutMode == 2) {
      layout.left = 0;
      layout.top = 0;
    }

    int nextPos = 0;
    // The source is looked up only in auto mode 1 with a non-empty id. An unknown id, a
    // non-DocData element, or one with no cached rows all fall back to refreshRowSet.
    ElementLayout source = autoMode == 1 && sourceId.length() > 0 ? document.getElement(sourceId) : null;
    if (source instanceof DocData && ((DocData) source).cachedRows != null) {
      // 自动字段：循环数据图元当前数据的字段
      cachedRows = ((DocData) source).cachedRows;
    }
    else {
      refreshRowSet(session);
    }
    BlockBox child;
    for (rowIndex = 0;
	 rowIndex < cachedRows.fieldSize(); rowIndex++) {
      child = new BlockBox(TextUtil.getResDoc(session),
			   getAttributes());
      // Children get the element id plus a one-based suffix, e.g. id "f" yields "f_1", "f_2",
      // "f_3".
      child.id = new StringBuffer(String.valueOf(id)).append("_").
	  append(rowIndex+1).toString();
      resolveValues(session, child);
      // rowIndex must still name the current field here, because getFieldValue reads
      // cachedRows.fieldAt(rowIndex) while values and children are resolved.
      collectChildren(session, child);
      child.updateSize();

      // Only modes 0 and 1 reposition children and advance nextPos. In mode 2, children keep the
      // positions they resolved to, inside a container whose origin was set to zero above.
      if (layoutMode == 0) {
	child.top = nextPos;
	child.left = 0;
	nextPos += child.height;
      }
      else if (layoutMode == 1) {
	child.left = nextPos;
	child.top = 0;
	nextPos += child.width;
      }
      layout.children.add(child);
    }
    // Dropping the rows means a later getSpecialValue("n") answers "0". It also means a borrowed
    // row set is not kept by this element.
    cachedRows = null;
    layout.updateSize();
    // Example: layoutMode 0, sizeType "normal", three fields each 20 high gives totalHeight 60,
    // while totalWidth stays this.width.
    if (sizeType.equals("autoheight") ||
	sizeType.equals("autosize")) {
      this.totalHeight = layout.height;
    }
    else if (layoutMode == 0) {
      this.totalHeight = nextPos;
    }
    else {
      this.totalHeight = this.height;
    }

    if (sizeType.equals("autowidth") ||
	sizeType.equals("autosize")) {
      this.totalWidth = layout.width;
    }
    else if (layoutMode == 1) {
      this.totalWidth = nextPos;
    }
    else {
      this.totalWidth = this.width;
    }

    return layout;
  }

  public void setAttributes(HashMap map) {
    super.setAttributes(map);
    sourceId = MapValues.getString(map, "sourceId", sourceId);
    autoMode = MapValues.getInt(map, "autoMode", autoMode);
  }

  public HashMap getAttributes() {
    HashMap r = super.getAttributes();
    r.put("sourceId", sourceId);
    r.put("autoMode", String.valueOf(autoMode));
    // The extra attributes are merged last, so same-named entries there override sourceId and
    // autoMode.
    r.putAll(extraAttributes);
    return r;
  }

  public Object getFieldValue(String fieldName) {
    try {
      // Any failure, such as null cachedRows or rowIndex beyond the field count, yields "". Only
      // the "name" key returns real data.
      Field field = cachedRows.fieldAt(rowIndex);
      if (fieldName.equals("name")) {
	return field.name;
      }
      else {
	return "";
      }
    }
    catch (Exception e) {
      return "";
    }
  }

  protected Object getSpecialValue(String statement) {
    if (statement.equals("n")) {
      // "n" reports the data row count from size(), not the number of fields being repeated.
      return cachedRows != null ?
	  String.valueOf(cachedRows.size()) : "0";
    }
    else {
      return super.getSpecialValue(statement);
    }
  }

  public Object clone() {
    return new FieldElement(document, getAttributes());
  }

}
