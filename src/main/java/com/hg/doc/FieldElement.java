package com.hg.doc;

import com.hg.data.Field;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * <p>Title: 字段列表格式</p>
 * <p>Description: 根据数据选择语句，重复生成布局内容</p>
 */

public class FieldElement extends DocData {
  /**
   * The same constructors and defaults serve both a fresh element and a clone built from
   * getParams().
   */
  public FieldElement(XDoc doc, HashMap param) {
    super(doc, param);
  }

  public FieldElement(XDoc doc) {
    super(doc);
  }

  protected void setDefaults() {
    super.setDefaults();
    typeName = "field";
    sizeType = "normal";
  }

  /**
   * Builds one child block per field of cachedRows. Direction 0 stacks the children top to bottom
   * and direction 1 left to right. Any other direction leaves each child at the position
   * resolveValues gave it.
   */
  public ElementLayout resolve(Session session) throws HgException {
    fieldIndex = 0;
    BlockBox layout = new BlockBox(TextUtil.getResDoc(session),
	getParams());
    resolveValues(session, layout);
    // 计算子要素前把位置清零
    if (direction == 2) {
      layout.left = 0;
      layout.top = 0;
    }

    int nextPos = 0;
    refreshRowSet(session);
    BlockBox child;
    for (fieldIndex = 0;
	 fieldIndex < cachedRows.fieldSize(); fieldIndex++) {
      child = new BlockBox(TextUtil.getResDoc(session),
			   getParams());
      // Child ids are 1-based: id "f" gives "f_1", "f_2" and so on.
      child.id = new StringBuffer(String.valueOf(id)).append("_").
	  append(fieldIndex+1).toString();
      resolveValues(session, child);
      collectChildren(session, child);
      child.updateSize();

      if (direction == 0) {
	child.top = nextPos;
	child.left = 0;
	nextPos += child.height;
      }
      else if (direction == 1) {
	child.left = nextPos;
	child.top = 0;
	nextPos += child.width;
      }
      layout.children.add(child);
    }
    // Once cachedRows is dropped, getFieldValue returns "" and "n" evaluates to "0" until the next
    // resolve.
    cachedRows = null;
    layout.updateSize();
    if (sizeType.equals("autoheight") ||
	sizeType.equals("autosize")) {
      this.layoutHeight = layout.height;
    }
    else if (direction == 0) {
      this.layoutHeight = nextPos;
    }
    else {
      this.layoutHeight = this.height;
    }

    if (sizeType.equals("autowidth") ||
	sizeType.equals("autosize")) {
      this.layoutWidth = layout.width;
    }
    else if (direction == 1) {
      this.layoutWidth = nextPos;
    }
    else {
      this.layoutWidth = this.width;
    }

    return layout;
  }

  public HashMap getParams() {
    HashMap r = super.getParams();
    r.putAll(extraAttributes);
    return r;
  }

  /**
   * Only "name" is answered. Every other name, and any failure (no rows, index past the end),
   * yields "".
   */
  public Object getFieldValue(String fieldName) {
    try {
      Field field = cachedRows.fieldAt(fieldIndex);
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
      // "n" is cachedRows.size(), which is not the field count the loop runs over.
      return cachedRows != null ?
	  String.valueOf(cachedRows.size()) : "0";
    }
    else {
      return super.getSpecialValue(statement);
    }
  }

  public Object clone() {
    return new FieldElement(document, getParams());
  }

}
