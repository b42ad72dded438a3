package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * 记录集的 XML 文本往返（图表数据 data 属性、内联 rowset），属性值编码往返
 */
public class RowSetFormatterTest {

	@Test
	public void formatAndParseRoundTrip() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("类别"));
		fields.add(new Field("N", Types.INTEGER));
		fields.add(new Field("D", Types.DATE));
		RowSet rs = new RowSet(fields);
		Row r = rs.add();
		r.set(0, "  a<&>\"b ");
		r.set(1, "42");
		r.set(2, "2021-03-04 05:06:07");
		r = rs.add();
		r.set(0, "second");
		r.set(2, "2021-03-04");

		boolean[] indent = {false, true};
		for (int k = 0; k < indent.length; k++) {
			String xml = RowSetFormatter.formatRowSet(rs, indent[k]);
			assertTrue(xml.startsWith("<?xml"));
			RowSet back = RowSetFormatter.parseRowSet(xml);
			assertEquals(3, back.fieldSize());
			assertEquals(Types.DATE, back.fieldAt(2).type);
			assertEquals(2, back.size());
			for (int i = 0; i < rs.size(); i++) {
				assertEquals(rs.get(i), back.get(i));
			}
		}
		assertEquals(rs.get(1), RowSetFormatter.parseRowSet(XmlUtil.toXml(rs)).get(1));
	}

	@Test
	public void attributeEncodingSurvivesXml() throws Exception {
		String value = "line1\nline2\t\\n\r\u0001end";
		Document doc = DocumentHelper.createDocument();
		doc.addElement("row").addAttribute("v", XmlUtil.attEncode(value));
		Element back = DocumentHelper.parseText(doc.asXML()).getRootElement();
		assertEquals(value, XmlUtil.attDecode(back.attributeValue("v")));
	}
}
