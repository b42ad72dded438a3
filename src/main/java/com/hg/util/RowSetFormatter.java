/*
 * Converts a RowSet to XML and back, and to tab-separated text. formatRowSet writes the fields
 * with their names and numeric types, then one row element per record with a field child per
 * column, each value rendered by ValueConverter.toText. parseRowSet reads the same layout with
 * dom4j, rebuilding the fields first and then filling each new row by field name. toXml and format
 * choose compact or indented output.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 记录集与文本、XML 之间的转换
 *
 * XML 格式（同 BaseResult 中的记录集参数）：
 * <pre>
 * &lt;rowset&gt;
 *   &lt;fields&gt;&lt;field name="NAME" type="12"/&gt;...&lt;/fields&gt;
 *   &lt;rows&gt;&lt;row&gt;&lt;field name="NAME"&gt;值&lt;/field&gt;...&lt;/row&gt;...&lt;/rows&gt;
 * &lt;/rowset&gt;
 * </pre>
 */
public class RowSetFormatter {

	/**
	 * 记录集转换为 XML 文本，可由 parseRowSet 还原
	 *
	 * @param rs 记录集
	 * @param indent 是否缩进换行
	 */
	public static String formatRowSet(RowSet rs, boolean indent) throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("rowset");
		Element fieldsEl = root.addElement("fields");
		// The order of the fields list matches the column index used for the cell values below.
		for (int i = 0; i < rs.fieldSize(); i++) {
			Field field = rs.fieldAt(i);
			Element fieldEl = fieldsEl.addElement("field");
			fieldEl.addAttribute("name", field.name);
			fieldEl.addAttribute("type", String.valueOf(field.type));
		}
		Element rowsEl = root.addElement("rows");
		for (int i = 0; i < rs.size(); i++) {
			Object[] data = rs.getData(i);
			Element rowEl = rowsEl.addElement("row");
			for (int j = 0; j < rs.fieldSize(); j++) {
				Element cellEl = rowEl.addElement("field");
				cellEl.addAttribute("name", rs.fieldAt(j).name);
				// Every column is written for every row; how a null is written follows
				// ValueConverter.toText.
				cellEl.setText(ValueConverter.toText(data[j]));
			}
		}
		try {
			StringWriter sw = new StringWriter();
			// Indented output uses two spaces and new lines. Both forms declare UTF-8 in the XML
			// header, while the text itself goes to a StringWriter.
			OutputFormat format = indent ? new OutputFormat("  ", true, "UTF-8") : new OutputFormat(null, false, "UTF-8");
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(doc);
			writer.close();
			return sw.toString();
		} catch (IOException e) {
			throw new HgException("记录集转换为XML失败", e);
		}
	}

	/**
	 * 由 formatRowSet 格式的 XML 文本还原记录集，值按字段类型转换
	 */
	public static RowSet parseRowSet(String xml) throws HgException {
		Document doc;
		try {
			doc = DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			// The parse error is wrapped with the DocumentException as its cause.
			throw new HgException("XML文本格式错误", e);
		}
		Element root = doc.getRootElement();
		ArrayList fields = new ArrayList();
		Element fieldsEl = root.element("fields");
		// A missing fields or rows element is treated as empty, so "<rowset/>" gives a RowSet with
		// no fields and no rows.
		if (fieldsEl != null) {
			for (Iterator it = fieldsEl.elementIterator("field"); it.hasNext();) {
				Element fieldEl = (Element) it.next();
				fields.add(new Field(fieldEl.attributeValue("name"),
						ValueConverter.toInt(fieldEl.attributeValue("type"), java.sql.Types.VARCHAR)));
			}
		}
		RowSet rs = new RowSet(fields);
		Element rowsEl = root.element("rows");
		if (rowsEl != null) {
			for (Iterator it = rowsEl.elementIterator("row"); it.hasNext();) {
				Element rowEl = (Element) it.next();
				// rs.add appends a new row. Cells are matched by name, not position, so their XML
				// order need not follow the field list; each cell's text, or "" for an empty
				// element, is passed to Row.set.
				Row row = rs.add();
				for (Iterator it2 = rowEl.elementIterator("field"); it2.hasNext();) {
					Element cellEl = (Element) it2.next();
					row.set(cellEl.attributeValue("name"), cellEl.getText());
				}
			}
		}
		return rs;
	}

	/**
	 * 记录集的 XML 文本
	 */
	public static String toXml(RowSet rs) throws HgException {
		return formatRowSet(rs, false);
	}

	/**
	 * 记录集的缩进 XML 文本，可由 parseRowSet 还原
	 */
	public static String format(RowSet rs) throws HgException {
		return formatRowSet(rs, true);
	}

	/**
	 * 文本表格：首行为字段名，其后每行一条记录，值以制表符分隔
	 */
	public static String toTxt(RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.fieldSize(); i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(rs.fieldAt(i).name);
		}
		// The header line always ends with a newline, even when the set has no rows.
		sb.append('\n');
		return sb.append(toText(rs)).toString();
	}

	/**
	 * 记录值文本：每行一条记录（行间换行），值以制表符分隔
	 */
	public static String toText(RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			if (i > 0) {
				// Newlines separate rows rather than end them, so the text has no trailing line
				// break. Values containing tabs or newlines are written as they are.
				sb.append('\n');
			}
			Object[] data = rs.getData(i);
			for (int j = 0; j < data.length; j++) {
				if (j > 0) {
					sb.append('\t');
				}
				sb.append(ValueConverter.toText(data[j]));
			}
		}
		return sb.toString();
	}
}
