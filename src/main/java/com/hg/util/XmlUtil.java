/*
 * Provides dom4j-based XML helpers: a reader that does not resolve external entities, conversion
 * of assorted objects into a Document, an XPath query over a file that yields a RowSet, and a
 * reversible escape for attribute values. read opens the path through FilePath and closes the
 * stream in finally. xquery calls read and flattens the selected nodes into rows, with addField
 * assigning column numbers that are shared by every row. attDecode undoes exactly the escapes that
 * attEncode produces.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * XML 工具
 */
public class XmlUtil {

	/**
	 * 不加载外部实体（DTD 等）的 SAXReader
	 */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(NullEntityResolver.INSTANCE);
		return reader;
	}

	/**
	 * 元素及其全部下级元素的文本
	 */
	public static String getFullText(Element element) {
		return element.getStringValue();
	}

	/**
	 * 记录集的 XML 文本，与 RowSetFormatter.toXml 相同
	 */
	public static String toXml(RowSet rs) throws HgException {
		return RowSetFormatter.toXml(rs);
	}

	/**
	 * 对象转换为 XML 文档：文档原样返回，元素复制为根，记录集按 toXml，其他对象按其 XML 文本解析
	 */
	public static Document fromObj(Object obj) throws HgException {
		if (obj instanceof Document) {
			return (Document) obj;
		}
		if (obj instanceof Element) {
			// createCopy is used because a dom4j element can have only one parent, so the caller's
			// element stays where it is.
			return DocumentHelper.createDocument(((Element) obj).createCopy());
		}
		if (obj == null) {
			// A null object gives an empty document with no root element.
			return DocumentHelper.createDocument();
		}
		// A RowSet goes through RowSetFormatter, and anything else is parsed from its toString; a
		// parse failure is rethrown as HgException.
		String xml = obj instanceof RowSet ? toXml((RowSet) obj) : obj.toString();
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new HgException("XML文本格式错误", e);
		}
	}

	/**
	 * 读取 XML 文档
	 *
	 * @param url 文件路径或 URL
	 * @param charset 字符集，为空时按文档声明
	 */
	public static Document read(String url, String charset) throws HgException {
		InputStream in = null;
		try {
			in = new FilePath(url).openInputStream();
			if (charset != null && charset.length() > 0) {
				// A given charset forces decoding through the reader, which overrides the encoding
				// in the XML declaration; without one, the parser detects the encoding itself.
				return createSAXReader().read(new InputStreamReader(in, charset));
			}
			return createSAXReader().read(in);
		} catch (Exception e) {
			throw new HgException("读取XML文档失败：" + url, e);
		} finally {
			if (in != null) {
				try {
					// A failure on close is ignored so that it cannot hide the result or the
					// original exception.
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 按 XPath 查询 XML 文档，结果为记录集：每个节点一行。元素的属性和下级元素各为一列，
	 * 无属性和下级元素时以元素名为列；其他节点以节点名为列。各列均为字符类型
	 */
	public static RowSet xquery(String path, String xpath, String charset) throws HgException {
		// There are two passes because the full column list is known only after every node has
		// been seen; the first pass keeps each row as a map from column index to value.
		List nodes = read(path, charset).selectNodes(xpath);
		ArrayList fields = new ArrayList();
		HashMap index = new HashMap();
		ArrayList values = new ArrayList();
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			HashMap rec = new HashMap();
			// An element with attributes or children spreads into columns; for example, <p
			// id="1"><n>x</n></p> gives columns id and n with values 1 and x, while a selected
			// <n>x</n> gives a single column n.
			if (node instanceof Element && (((Element) node).attributeCount() > 0 || ((Element) node).elements().size() > 0)) {
				Element el = (Element) node;
				for (Iterator it = el.attributeIterator(); it.hasNext();) {
					Attribute att = (Attribute) it.next();
					rec.put(addField(fields, index, att.getName()), att.getValue());
				}
				for (Iterator it = el.elementIterator(); it.hasNext();) {
					Element child = (Element) it.next();
					// Children with the same name map to the same column, so the text of the last
					// such child wins.
					rec.put(addField(fields, index, child.getName()), getFullText(child));
				}
			} else {
				// Nameless nodes, such as text nodes, fall under the column VALUE.
				String name = node.getName() != null ? node.getName() : "VALUE";
				rec.put(addField(fields, index, name), node.getStringValue());
			}
			values.add(rec);
		}
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < values.size(); i++) {
			HashMap rec = (HashMap) values.get(i);
			Object[] data = rs.add().data;
			// Cells with no entry in the map are left as rs.add() created them.
			for (Iterator it = rec.keySet().iterator(); it.hasNext();) {
				Integer col = (Integer) it.next();
				data[col.intValue()] = rec.get(col);
			}
		}
		return rs;
	}

	/**
	 * Returns the existing index for a name, or appends a new Field under the next index; names
	 * are case-sensitive, and the first-seen order fixes the column order.
	 */
	private static Integer addField(ArrayList fields, HashMap index, String name) {
		Integer col = (Integer) index.get(name);
		if (col == null) {
			col = new Integer(fields.size());
			index.put(name, col);
			fields.add(new Field(name));
		}
		return col;
	}

	/**
	 * 属性值编码：反斜杠、换行、回车、制表符及其他控制字符转为 \ 转义，使其经 XML 属性传递后不变
	 */
	public static String attEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				String hex = Integer.toHexString(c);
				sb.append("\\u00").append(hex.length() < 2 ? "0" : "").append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * attEncode 的逆转换
	 */
	public static String attDecode(String s) {
		// Null and strings without a backslash come back unchanged, whereas attEncode turns null
		// into an empty string.
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing lone backslash is kept literally.
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			if (n == 'n') {
				sb.append('\n');
			} else if (n == 'r') {
				sb.append('\r');
			} else if (n == 't') {
				sb.append('\t');
			} else if (n == 'u' && i + 4 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				// Any other escaped character, the backslash included, is taken literally, so a
				// doubled backslash gives one backslash.
				sb.append(n);
			}
		}
		return sb.toString();
	}
}
