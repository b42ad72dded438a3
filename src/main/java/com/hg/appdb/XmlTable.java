/*
 * File-backed table stored as an XML document: a root element holds one table element, whose child
 * row elements each carry one record. Reading selects rows by the rowPath XPath and fills each
 * column according to its kind, from an attribute of the row, the text of a child element, or an
 * attribute of a child element. Writing rebuilds the whole document in the same shape from a
 * RowSet and pretty-prints it to the table's file. A missing file reads as an empty table.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML数据表
 */
public class XmlTable extends FileTable {
  // 根节点名称
  public static String rootTag = "data";
  // 数据表名或不同数据的分组名
  public String tableTag = "table";
  // 记录名
  public String rowTag = "row";
  // 行节点XPATH
  public String rowPath = "data/table/row";


  public XmlTable(String tableName, DataSource dataSource) {
    super(tableName, dataSource);
  }

  public XmlTable(String tableName, DataSource dataSource, ArrayList tableColumns) {
    super(tableName, dataSource, tableColumns);
  }

  public XmlTable(String tableName, DataSource dataSource, String tableFileName,
          ArrayList tableColumns) {
    super(tableName, dataSource, tableFileName, tableColumns);
  }

  protected RowSet selectAll(Session session) throws HgException {
    Row row0 = null;
    Reader reader = null;
    
    // The result gets a cloned column list, so its column list is separate from the table's own.
    RowSet dst = new RowSet((ArrayList) columns.clone());
    String value = null;
    try {
      reader = openReader(session);
    } catch (FileNotFoundException ex) {
      // A missing file yields an empty result with the table's columns instead of an error.
      return dst;
    }
    SAXReader reader0 = XmlUtil.createSAXReader();
    try {
      Document doc = reader0.read(reader);
      // rowPath is set on its own, separately from the tags. Reading only finds rows written by
      // buildDocument when rowPath names the same root, table and row tags, as the defaults
      // data/table/row do.
      List allRecord = doc.selectNodes(rowPath);

      Element elem = null;
      Iterator iter = allRecord.iterator();
      while (iter.hasNext()) {
        row0 = dst.add();
        elem = (Element) iter.next();
        for (int i = 0; i < columns.size(); i++) {
          // Each column starts as the empty string, so a missing child element, or a kind other
          // than 1, 2 or 3, parses "".
          value = "";
          XmlAttrField xmlField = (XmlAttrField) columns.get(i);
          Field f = dst.fieldAt(i);
          if (xmlField.kind == 2) {
            // Kind 2 reads the attribute named extra on the row element itself. A missing
            // attribute gives null, not the empty string.
            value = elem.attributeValue(xmlField.extra); 
            
          } else if (xmlField.kind == 1) {
            List nodeList = elem.selectNodes(xmlField.xmlName);
            // 可接受xmlName是一个XPATH路径
            if (nodeList.size() > 0) {
              // Only the full text of the first matching node is used.
              value = XmlUtil.getFullText((Element) nodeList.get(0));
            }
            
          } else if (xmlField.kind == 3) {
            List nodeList = elem.selectNodes(xmlField.xmlName);
            if (nodeList.size() > 0) {
              Element elem0 = (Element) nodeList.get(0);
              // Kind 3 reads the extra attribute of the first matching child element.
              value = elem0.attributeValue(xmlField.extra);
            }
            
          }
          // The text is converted to the column's declared type before it is stored.
          row0.set(f.name, ValueConverter.parseByType(value, f.type));
        }
      }
      return dst;

    } catch (Exception ex) {
      // Any parse or conversion failure, including a malformed document, is wrapped in one
      // HgException with the cause attached.
      throw new HgException("读取XML文档发生错误", ex);
    }

  }
  
  protected void saveRows(Session session, RowSet rows) throws HgException {
    // 内存库($RAM)的系统模式是只读的类资源，变化只保留在内存中
    if (database != null && ((FileDbSource) database).inMemory)
      return;
    // Every save rewrites the whole file from rows rather than appending to it.
    try {
      // 输出文件
      OutputFormat format = OutputFormat.createPrettyPrint();
      // Trimming is switched off so text values keep their surrounding whitespace when written.
      format.setTrimText(false);
      createParentDirs();
      XMLWriter writer = new XMLWriter(
              openWriter(session), format);
      writer.write(buildDocument(rows));
      writer.close();
    } catch (Exception e) {
      throw new HgException("写入数据错误", e);
    }
    
  }

  /**
   * Builds root, table and row elements in the layout selectAll reads. Each column is read from
   * the row by name, with an empty-string default, and converted to text. Kind 2 becomes a row
   * attribute, kind 1 a child element's text, kind 3 an attribute on a new child element; other
   * kinds are skipped.
   */
  private Document buildDocument(RowSet dataRows) throws HgException {
    // 构建XML文档
    Document doc = DocumentHelper.createDocument();
    
    Element rootElem = DocumentHelper.createElement(rootTag);
    Element tblElem = DocumentHelper.createElement(tableTag);
    rootElem.add(tblElem);
    doc.add(rootElem);
    
    Row row;
    Element rowElem;
    for (int i = 0; i < dataRows.size(); i++) {
      row = dataRows.get(i);
      rowElem = DocumentHelper.createElement(rowTag);
      for (int j = 0; j < columns.size(); j++) {
        XmlAttrField xmlField = (XmlAttrField) columns.get(j);
        if (xmlField.kind == 2) {
          rowElem.addAttribute(xmlField.extra,
                  ValueConverter.toText(row.get(xmlField.name, "")));
        } else if (xmlField.kind == 1) {
          rowElem.addElement(xmlField.xmlName).setText(
                  ValueConverter.toText(row.get(xmlField.name, "")));
        } else if (xmlField.kind == 3) {
          // A kind 3 column always adds its own child element, so two kind 3 columns with the same
          // xmlName produce two sibling elements.
          Element elem = rowElem.addElement(xmlField.xmlName);
          elem.addAttribute(xmlField.extra,
                  ValueConverter.toText(row.get(xmlField.name, "")));
        }
      }
      tblElem.add(rowElem);
    }

    return doc;
  }

  protected String getEncoding() {
    String encoding = "";
    // With no owning data source the encoding is UTF-8. Otherwise the parent's encoding is used,
    // with UTF-8 as the fallback when it is empty.
    if (database == null) {
      encoding = "UTF-8";
    } else {
      encoding = super.getEncoding();
    }
    if (encoding.length() == 0) {
      encoding = "UTF-8";
    }
    return encoding;
  }
  
}
