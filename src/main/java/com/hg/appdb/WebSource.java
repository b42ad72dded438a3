/*
 * Reads a table from an HTML page. selectAll opens the stream, and parseHtml cleans the HTML with
 * HtmlCleaner and turns it into a dom4j Document. Every node matched by rowSelector then becomes
 * one row. Each column is an XmlAttrField whose kind chooses the source of its value: an attribute
 * of the row node, the text of a child node, or an attribute of a child node. The text is then
 * converted to the column's type. A missing source gives an empty RowSet; parse or conversion
 * errors are raised as HgException.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class WebSource extends FileTable {
	/**
	 * A dom4j path expression that selectAll evaluates against the whole document to find the row
	 * nodes.
	 */
	public String rowSelector = "row";

	public WebSource(String name, DataSource ds) {
		super(name, ds);
	}

	public WebSource(String name, DataSource ds, ArrayList columns) {
		super(name, ds, columns);
	}

	/**
	 * An unknown charset name makes InputStreamReader throw UnsupportedEncodingException, which
	 * selectAll wraps as an HgException.
	 */
	public static Document parseHtml(Session session, InputStream is, String charset) throws Exception {
		HtmlCleaner cleaner = new HtmlCleaner();

		InputStreamReader ir = new InputStreamReader(is, charset);
		TagNode node = cleaner.clean(ir);

		DomSerializer ds = new DomSerializer(new CleanerProperties());
		org.w3c.dom.Document w3doc = ds.createDOM(node);

		DOMReader dr = new DOMReader();
		return dr.read(w3doc);
	}

	@Override
	protected RowSet selectAll(Session session) throws HgException {
		// ArrayList.clone is shallow, so the RowSet gets a new list that holds the same column
		// objects.
		RowSet rs = new RowSet((ArrayList)this.columns.clone());

		InputStream is = null;
		try {
			is = this.openInputStream(session);
		} catch (FileNotFoundException e) {
			// 如果文件不存在，表示没有数据
			return rs;
		}
		try {
			Document document = WebSource.parseHtml(session, is, this.getEncoding());
			List rootNodes = document.selectNodes( rowSelector );
			Row r = null;
			for( int i = 0; i < rootNodes.size(); i++ ) {
				Element no = (Element) rootNodes.get( i );
				// A row is added for every matched node, even when no column finds a value.
				r = rs.add();

				for(int k=0; k<this.columns.size(); k++) {
					// The value stays empty when the child node is absent or the kind is not 1, 2
					// or 3; for a missing attribute, dom4j attributeValue returns null instead.
					String value = "";
					XmlAttrField xmlField = (XmlAttrField)this.columns.get(k);
					Field field = rs.fieldAt(k);
					// 2: 属性, 1: 子节点文本, 3: 子节点属性
					if(xmlField.kind == 2) {
						value = no.attributeValue(xmlField.extra);
					} else if(xmlField.kind == 1) {
						// Only the first matching child node is used.
						List fieldNodes = no.selectNodes(xmlField.xmlName);
						if(fieldNodes.size() > 0) {
							Element se = (Element) fieldNodes.get( 0 );
							value = XmlUtil.getFullText(se);
						}
					} else if(xmlField.kind == 3) {
						List fieldNodes = no.selectNodes(xmlField.xmlName);
						if(fieldNodes.size() > 0) {
							Element se = (Element) fieldNodes.get( 0 );
							value = se.attributeValue(xmlField.extra);
						}
					}
					// The target type comes from the RowSet field at the same index, which lines
					// up with the XmlAttrField because the RowSet columns were cloned from this
					// list.
					r.set(field.name, ValueConverter.convertToType(value, field.type));
				}

			}
		} catch (Exception e) {
			// Parse and conversion failures are wrapped in HgException. The input stream is closed
			// in the finally block.
			throw new HgException("读取web数据格式错误", e);
		} finally {
			// Runs after both success and failure; close errors are ignored so they cannot replace
			// the result or the original exception.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return rs;
	}
}
