package com.hg.doc;

import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.PoolConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * XDOC文档的XML读写。xdoc为UTF-8的XML文本，zdoc为内含一个xdoc条目的zip包。
 * <pre>
 * &lt;xdoc&gt;
 *   &lt;meta title=.. author=../&gt;      元数据
 *   &lt;paper .../&gt;                   纸张
 *   &lt;param name=.. caption=.. value=.. .../&gt;  参数
 *   &lt;conn name=.. driver=.. url=.. user=.. password=../&gt;  数据连接
 *   &lt;rowset name=.. conn=.. sql=../&gt;  数据集
 *   &lt;xdata url=../&gt;                 XML数据
 *   &lt;styles current=..&gt;样式图元&lt;/styles&gt;
 *   &lt;back&gt;背景层图元&lt;/back&gt; &lt;front&gt;前景层图元&lt;/front&gt;
 *   &lt;body column=.. layoutFlow=.. excursion=..&gt;段落与图形&lt;/body&gt;
 * &lt;/xdoc&gt;
 * </pre>
 * 图元的元素名为其typeName，属性为getAttributes()，子元素为children。
 */
public class XmlReader
{
	/**
	 * 图元类型，按typeName登记；同名的类型以先登记的为准
	 */
	private static final Class[] ELEMENT_CLASSES = new Class[] { TextParagraph.class, TextRun2.class, LineBreak.class,
			DocElement.class, ShapeElement.class, DocData.class, CrossTable.class, FieldElement.class, PageSetData.class,
			RollupGroup.class, Table.class, TableCell.class, ImageElement.class, InputField.class, LayoutUnits.class,
			PathElement2.class, PolygonElement.class, CurveElement.class, TextShape.class, GroupShape.class,
			SubDocElement.class, ExtEleElement.class, ChartPainter.class, DocSource.class, BlockBox.class };

	/**
	 * Cache from a typeName to the class to instantiate; it stays null until getTypeMap first
	 * runs.
	 */
	private static HashMap typeMap;

	/**
	 * Builds the cache once by creating a throwaway instance of each listed class against a fresh
	 * XDoc and reading its typeName. The map is published only when complete.
	 */
	private static synchronized HashMap getTypeMap()
	{
		if (typeMap == null)
		{
			HashMap map = new HashMap();
			XDoc doc = new XDoc();
			for (int i = 0; i < ELEMENT_CLASSES.length; i++)
			{
				try
				{
					ElementLayout e = (ElementLayout) ELEMENT_CLASSES[i].getConstructor(new Class[] { XDoc.class })
							.newInstance(new Object[] { doc });
					// A null typeName is not registered, and a later class reporting an already
					// taken name can never be read.
					if (e.typeName != null && !map.containsKey(e.typeName))
					{
						map.put(e.typeName, ELEMENT_CLASSES[i]);
					}
				} catch (Exception ex)
				{
					// A class that cannot be built is left out, so its tags later fail in
					// parseElement as unknown.
					com.hg.util.Log.error("图元类型" + ELEMENT_CLASSES[i].getName() + "不能创建:" + ex.getMessage());
				}
			}
			typeMap = map;
		}
		return typeMap;
	}

	/**
	 * 读xdoc或zdoc
	 * 
	 * @param in 输入流，读完后关闭
	 * @param zipped 为true时按zdoc读
	 */
	public static XDoc read(InputStream in, boolean zipped) throws HgException
	{
		try
		{
			try
			{
				// For zdoc only the first zip entry is read, whatever its name; an archive with no
				// entries is rejected before parsing.
				if (zipped)
				{
					ZipInputStream zin = new ZipInputStream(in);
					if (zin.getNextEntry() == null)
					{
						throw new HgException("zdoc文件中没有文档");
					}
					in = zin;
				}
				return fromDocument(newReader().read(in));
			} finally
			{
				// Runs whether or not parsing succeeds; once in points at the ZipInputStream,
				// closing it also closes the stream passed in.
				in.close();
			}
		} catch (HgException e)
		{
			// An HgException passes through unchanged; any other failure, such as an I/O or XML
			// syntax error, is wrapped with the parser's message.
			throw e;
		} catch (Exception e)
		{
			throw new HgException("文档读取失败:" + e.getMessage(), e);
		}
	}

	/**
	 * A new SAXReader is made for each call, with external general and parameter entities and
	 * external DTD loading switched off, so only the supplied text is parsed.
	 */
	private static SAXReader newReader() throws SAXException
	{
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}

	/**
	 * 按路径读文档，以.zdoc结尾时按zdoc读；文档的url为该路径
	 */
	public static XDoc read(String path) throws HgException
	{
		XDoc doc;
		try
		{
			// The suffix check ignores case, so "Report.ZDOC" is read as a zip. save applies the
			// same rule, so a document saved back to this path keeps its format.
			doc = read(new FilePath(path).openStream(), path.toLowerCase().endsWith(".zdoc"));
		} catch (HgException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new HgException(e);
		}
		// The url is set only after a successful read; save writes back to it.
		doc.url = path;
		return doc;
	}

	/**
	 * 从XML文本构建文档
	 * 
	 * @param xml XML文本
	 * @param compact 紧凑模式：文字内容去掉首尾空白
	 */
	public static XDoc parse(String xml, boolean compact) throws HgException
	{
		try
		{
			// compact trims every text run; without it, text is kept exactly as it appears between
			// tags.
			return fromDocument(newReader().read(new StringReader(xml)), compact);
		} catch (HgException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new HgException("文档XML格式错误:" + e.getMessage(), e);
		}
	}

	public static XDoc fromDocument(Document xml) throws HgException
	{
		return fromDocument(xml, false);
	}

	/**
	 * Handles each direct child of the root and skips unlisted tags without error. Repeated tags
	 * combine: meta values merge; param, styles and body content are appended; conn and rowset
	 * replace earlier entries with the same name; paper, xdata, back and front keep the last one.
	 */
	private static XDoc fromDocument(Document xml, boolean compact) throws HgException
	{
		Element root = xml.getRootElement();
		XDoc doc = new XDoc();
		// The current style id is held until every tag is read, so it can name a style from any
		// styles element.
		String current = null;
		for (Iterator it = root.elementIterator(); it.hasNext();)
		{
			Element el = (Element) it.next();
			String tag = el.getName();
			HashMap atts = attributes(el);
			if (tag.equals("meta"))
			{
				doc.metaMap.putAll(atts);
			} else if (tag.equals("paper"))
			{
				PageSize paper = new PageSize();
				paper.setAttributes(atts);
				doc.setPaper(paper);
			} else if (tag.equals("param"))
			{
				DocParam param = new DocParam();
				param.setAttributes(atts);
				doc.params.add(param);
			} else if (tag.equals("conn"))
			{
				// Missing string attributes become empty strings, and a missing minConn or maxConn
				// becomes 0.
				PoolConfig conn = new PoolConfig(MapValues.getString(atts, "name", ""), MapValues.getString(atts,
						"driver", ""), MapValues.getString(atts, "url", ""), MapValues.getString(atts, "user", ""),
						MapValues.getString(atts, "password", ""), MapValues.getInt(atts, "minConn", 0), MapValues.getInt(
								atts, "maxConn", 0));
				doc.connMap.put(conn.name, conn);
			} else if (tag.equals("rowset"))
			{
				DataSetRef ref = DataSetRef.fromAttributes(doc, atts);
				doc.rowSetMap.put(ref.name, ref);
			} else if (tag.equals("xdata"))
			{
				doc.xdataUrl = MapValues.getString(atts, "url", "");
			} else if (tag.equals("styles"))
			{
				current = el.attributeValue("current");
				doc.styles.items.addAll(parseChildren(doc, el, compact));
			} else if (tag.equals("back"))
			{
				doc.backRect = (DocElement) parseLayer(doc, el, compact);
			} else if (tag.equals("front"))
			{
				doc.frontRect = (DocElement) parseLayer(doc, el, compact);
			} else if (tag.equals("body"))
			{
				// Attributes absent from body keep the values the new XDoc already has.
				doc.column = MapValues.getInt(atts, "column", doc.column);
				doc.layoutFlow = MapValues.getString(atts, "layoutFlow", doc.layoutFlow);
				doc.excursion = MapValues.getInt(atts, "excursion", doc.excursion);
				ArrayList list = parseChildren(doc, el, compact);
				for (int i = 0; i < list.size(); i++)
				{
					if (list.get(i) instanceof TextParagraph)
					{
						doc.paraList.add(list.get(i));
					} else
					{
						doc.shapeList.add(list.get(i));
					}
				}
			}
		}
		if (current != null)
		{
			doc.styles.select(current);
		}
		return doc;
	}

	/**
	 * A back or front layer becomes a DocElement carrying the layer tag's attributes; the tag name
	 * is not looked up in the type map.
	 */
	private static ElementLayout parseLayer(XDoc doc, Element el, boolean compact) throws HgException
	{
		DocElement layer = new DocElement(doc, attributes(el));
		layer.children.addAll(parseChildren(doc, el, compact));
		return layer;
	}

	private static HashMap attributes(Element el)
	{
		HashMap map = new HashMap();
		for (Iterator it = el.attributeIterator(); it.hasNext();)
		{
			Attribute a = (Attribute) it.next();
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	/**
	 * 子节点解析为图元：元素按类型创建，段落中的文字成为文字串，其它位置的文字成为一个段落
	 */
	private static ArrayList parseChildren(XDoc doc, Element el, boolean compact) throws HgException
	{
		ArrayList list = new ArrayList();
		// Loose text becomes runs only when the parent tag maps to TextParagraph; otherwise each
		// text node gets its own new paragraph. For example, <body>Hi<x/></body> gives a paragraph
		// holding the run "Hi", followed by the parsed x.
		boolean inPara = getTypeMap().get(el.getName()) == TextParagraph.class;
		for (int i = 0; i < el.nodeCount(); i++)
		{
			// Nodes are visited in document order, so mixed text and elements keep their order;
			// comments and processing instructions are dropped.
			Node node = el.node(i);
			if (node instanceof Element)
			{
				list.add(parseElement(doc, (Element) node, compact));
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				String text = node.getText();
				// Whitespace-only text, such as indentation, is skipped even without compact. For
				// example, "  Hi " stays as it is unless compact turns it into "Hi".
				if (text.trim().length() == 0)
				{
					continue;
				}
				if (compact)
				{
					text = text.trim();
				}
				HashMap atts = new HashMap();
				atts.put(ElementLayout.TEXT_TYPE, text);
				TextRun2 run = new TextRun2(doc, atts);
				if (inPara)
				{
					list.add(run);
				} else
				{
					TextParagraph para = new TextParagraph(doc);
					para.children.add(run);
					list.add(para);
				}
			}
		}
		return list;
	}

	/**
	 * XML元素解析为图元
	 */
	public static ElementLayout parseElement(XDoc doc, Element el) throws HgException
	{
		return parseElement(doc, el, false);
	}

	private static ElementLayout parseElement(XDoc doc, Element el, boolean compact) throws HgException
	{
		// An unknown tag fails the whole read instead of being skipped.
		Class cls = (Class) getTypeMap().get(el.getName());
		if (cls == null)
		{
			throw new HgException("未知的图元类型:" + el.getName());
		}
		ElementLayout e;
		try
		{
			// Each registered class needs a public (XDoc, HashMap) constructor; a missing
			// constructor or an exception thrown by it is wrapped with the tag name.
			Constructor c = cls.getConstructor(new Class[] { XDoc.class, HashMap.class });
			e = (ElementLayout) c.newInstance(new Object[] { doc, attributes(el) });
		} catch (Exception ex)
		{
			throw new HgException("图元" + el.getName() + "创建失败", ex);
		}
		// Children are parsed recursively with the same compact flag, so XML nesting depth becomes
		// recursion depth.
		e.children.addAll(parseChildren(doc, el, compact));
		return e;
	}

	/**
	 * 文本图元的正文(如&lt;body&gt;...&lt;/body&gt;)解析为一个DocElement，其children为其中的段落与图形
	 */
	public static DocElement parseBody(XDoc doc, Element body) throws HgException
	{
		// The body tag's own attributes are ignored and text is not trimmed.
		DocElement box = new DocElement(doc);
		box.children.addAll(parseChildren(doc, body, false));
		return box;
	}

	/**
	 * 图元转为XML元素
	 */
	public static Element toElement(ElementLayout e)
	{
		// A null typeName is written as "style"; each child must be an ElementLayout.
		Element el = DocumentHelper.createElement(e.typeName == null ? "style" : e.typeName);
		writeElement(el, e);
		return el;
	}

	private static void writeElement(Element el, ElementLayout e)
	{
		addAttributes(el, e.getAttributes());
		for (int i = 0; i < e.children.size(); i++)
		{
			el.add(toElement((ElementLayout) e.children.get(i)));
		}
	}

	/**
	 * 属性按名称排序写出，同一文档每次写出的文本相同
	 */
	private static void addAttributes(Element el, HashMap atts)
	{
		// Keys must be mutually comparable, such as all Strings, so the TreeSet can sort them.
		for (Iterator it = new TreeSet(atts.keySet()).iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object v = atts.get(key);
			// 未设置(null)的属性写为空串，读回时与空串相同
			el.addAttribute(key.toString(), v == null ? "" : v.toString());
		}
	}

	/**
	 * 文档转为XML
	 */
	public static Document toDocument(XDoc doc)
	{
		// Sections are written in a fixed order. meta, paper, back, front and body are always
		// present; xdata and styles appear only when they have content.
		Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("xdoc");
		addAttributes(root.addElement("meta"), doc.metaMap);
		addAttributes(root.addElement("paper"), doc.getPaper().getAttributes());
		for (int i = 0; i < doc.params.size(); i++)
		{
			addAttributes(root.addElement("param"), ((DocParam) doc.params.get(i)).getAttributes());
		}
		// conn attributes come straight from the PoolConfig fields, not through addAttributes, so
		// they keep this order instead of being sorted.
		for (Iterator it = doc.connMap.values().iterator(); it.hasNext();)
		{
			PoolConfig c = (PoolConfig) it.next();
			Element el = root.addElement("conn");
			el.addAttribute("name", c.name);
			el.addAttribute("driver", c.label);
			el.addAttribute("url", c.value);
			el.addAttribute("user", c.description);
			el.addAttribute("password", c.extra);
			el.addAttribute("minConn", String.valueOf(c.width));
			el.addAttribute("maxConn", String.valueOf(c.height));
		}
		for (Iterator it = doc.rowSetMap.values().iterator(); it.hasNext();)
		{
			addAttributes(root.addElement("rowset"), ((DataSetRef) it.next()).getAttributes());
		}
		if (doc.xdataUrl != null && doc.xdataUrl.length() > 0)
		{
			root.addElement("xdata").addAttribute("url", doc.xdataUrl);
		}
		if (doc.styles.items.size() > 0)
		{
			Element styles = root.addElement("styles");
			// current is written only when a style is selected; fromDocument selects it again by
			// this id.
			if (doc.styles.current != null)
			{
				styles.addAttribute("current", doc.styles.current.id);
			}
			for (int i = 0; i < doc.styles.items.size(); i++)
			{
				styles.add(toElement((ElementLayout) doc.styles.items.get(i)));
			}
		}
		// Fixed tag names with the layer's own attributes and children, mirroring parseLayer.
		writeElement(root.addElement("back"), doc.backRect);
		writeElement(root.addElement("front"), doc.frontRect);
		Element body = root.addElement("body");
		body.addAttribute("column", String.valueOf(doc.column));
		body.addAttribute("layoutFlow", doc.layoutFlow);
		body.addAttribute("excursion", String.valueOf(doc.excursion));
		for (int i = 0; i < doc.paraList.size(); i++)
		{
			body.add(toElement((ElementLayout) doc.paraList.get(i)));
		}
		for (int i = 0; i < doc.shapeList.size(); i++)
		{
			body.add(toElement((ElementLayout) doc.shapeList.get(i)));
		}
		return xml;
	}

	/**
	 * 文档的XML文本
	 */
	public static String toXml(XDoc doc)
	{
		StringWriter out = new StringWriter();
		try
		{
			XMLWriter writer = createWriter(out);
			writer.write(toDocument(doc));
			writer.flush();
		} catch (IOException e)
		{
			// 写入内存不会出错
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * UTF-8缩进格式的XMLWriter。属性值中的换行和制表符写为字符引用，读回时不被规范化为空格
	 */
	private static XMLWriter createWriter(Writer out) throws IOException
	{
		// Pretty-print indentation between elements is dropped on reading, because parseChildren
		// skips whitespace-only text.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		return new XMLWriter(out, format)
		{
			// Control characters are replaced after the standard escaping; doing it first would
			// turn the & of "&#10;" into "&amp;#10;". For example, "a<TAB>b" is written as a&#9;b.
			protected String escapeAttributeEntities(String text)
			{
				return escapeControls(super.escapeAttributeEntities(text));
			}
		};
	}

	/**
	 * Replaces newline, carriage return and tab with &#10;, &#13; and &#9;, and copies all other
	 * characters unchanged.
	 */
	private static String escapeControls(String text)
	{
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' || c == '\t')
			{
				buf.append("&#").append((int) c).append(';');
			} else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 按xdoc格式(UTF-8的XML)写出，不关闭输出流
	 */
	public static void writeXdoc(XDoc doc, OutputStream out) throws HgException
	{
		try
		{
			// The writer is flushed but never closed, so out stays open; writeZdoc depends on this
			// to close its zip entry afterwards.
			XMLWriter writer = createWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.write(toDocument(doc));
			writer.flush();
		} catch (Exception e)
		{
			throw new HgException("文档写出失败:" + e.getMessage(), e);
		}
	}

	/**
	 * 按zdoc格式(内含一个xdoc条目的zip)写出，完成zip但不关闭输出流
	 */
	public static void writeZdoc(XDoc doc, OutputStream out) throws HgException
	{
		try
		{
			ZipOutputStream zout = new ZipOutputStream(out);
			zout.putNextEntry(new ZipEntry("1.xdoc"));
			writeXdoc(doc, zout);
			zout.closeEntry();
			// finish writes the zip directory without closing out, which the caller still owns.
			zout.finish();
		} catch (HgException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new HgException("文档写出失败:" + e.getMessage(), e);
		}
	}

	/**
	 * 保存到文档的url，以.zdoc结尾时按zdoc保存
	 */
	public static void save(XDoc doc) throws HgException
	{
		// A document without a url, such as one built by parse, cannot be saved here.
		if (doc.url == null || doc.url.length() == 0)
		{
			throw new HgException("文档没有保存路径");
		}
		try
		{
			// The file is created or truncated before writing starts, and it is closed in finally
			// even if writing fails.
			OutputStream out = new FileOutputStream(doc.url);
			try
			{
				if (doc.url.toLowerCase().endsWith(".zdoc"))
				{
					writeZdoc(doc, out);
				} else
				{
					writeXdoc(doc, out);
				}
			} finally
			{
				out.close();
			}
		} catch (HgException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new HgException(e);
		}
	}
}
