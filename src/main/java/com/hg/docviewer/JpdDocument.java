/*
 * Loads a paged document from named binary entries, which come from a Jpd, a map of streams or a
 * classpath folder, and turns them into metadata, a heading tree, outline shapes and lazily built
 * pages. Every reader goes through openEntry, and parse failures end a section quietly so that the
 * defaults stay in place. Pages come from getPage, which holds a bounded cache. Form controls come
 * from getPageItems, which caches each page's hotspot list without limit, so edited values outlive
 * page eviction. The value methods walk those lists to read, write, validate and serialize fields
 * as a query string or XML. export and print render or repackage the same entries.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JpdDocument implements Printable {

    // 顶层目录项
    public ArrayList topHeadings = new ArrayList();

    /**
     * Stays null until getFonts first runs, and after that holds the parsed glyph outlines.
     */
    public ArrayList fonts = null;

    /**
     * Filled by load from the length-prefixed records of the "shape" entry, each one parsed by
     * parsePath.
     */
    public ArrayList shapes = new ArrayList();

    public int version;

    private Map resourceStreams;

    private int imageCount;

    public String resourcePath;

    public String title = "";

    public String creator = "";

    public String summary = "";

    public String author = "";

    public Date created = new Date();

    /**
     * These defaults survive when the "info" entry is missing or ends before these fields.
     */
    public int pageCount = 1;

    public int pageWidth = 793;

    public int pageHeight = 1122;

    public String formId = "";

    public boolean hasData = false;

    // 页面缓存
    private HashMap pageCache = new HashMap();

    /**
     * Once the cache holds more than this many pages, getPage evicts the pages that are far from
     * the one requested.
     */
    private static final int CACHE_LIMIT = 10;

    /**
     * Maps a page index to its hotspot list and is never evicted, so control state is kept even
     * after its PageLayer leaves pageCache.
     */
    private HashMap itemCache = new HashMap();

    private static String[] classNames;

    private static final String[] extraFiles;
    private static final String[] imageNames;

    static {
	try {
	    // Only the first line of "viewcls" is used, split on commas into the class names that
	    // addJarEntries packs; any failure leaves an empty list.
	    BufferedReader reader = new BufferedReader(
		    new InputStreamReader(
			    Resource.class.getResourceAsStream("viewcls")
		    )
	    );
	    String line = reader.readLine();
	    classNames = line.split(",");
	} catch (Exception e) {
	    classNames = new String[0];
	}
	extraFiles = new String[] { "zh_CN", "viewcls" };
	imageNames = new String[] { "print", "query", "slide",
		"doc", "first", "pre", "next", "last",
		"about", "save", "open", "err", "full",
		"page", "width", "fact", "date"
	};
    }

    /**
     * List of name and inputstream pairs. Recreate the inputstreams from
     * entries (will produce ByteArrayInputStreams).
     */
    public JpdDocument(Jpd document) {
	// Each buffer is turned into a new ByteArrayInputStream, so openEntry can reset it to the
	// start on every read.
	resourceStreams = new HashMap();
	Iterator iterator = document.entries.keySet().iterator();
	while (iterator.hasNext()) {
	    String name = (String) iterator.next();
	    resourceStreams.put(name,
		    new ByteArrayInputStream(
			    ((ByteArrayOutputStream) document.entries.get(name))
			    .toByteArray()
		    )
	    );
	}
	load();
    }

    /**
     * List of name and inputstream pairs.
     */
    public JpdDocument(Map parts) {
	// The map's streams are shared and rewound with reset() on every openEntry call, so they must
	// support reset and must not be read by two callers at once.
	resourceStreams = parts;
	load();
    }

    public JpdDocument(String path) {
	resourcePath = path;
	load();
    }

    private void load() {
	// Fields are read in a fixed order; the first failure stops reading, and every later field
	// keeps its default.
	try {
	    // 加载简单的信息项,从最前部
	    DataInputStream in = new DataInputStream(openEntry("info"));
	    version = in.readInt();
	    pageCount = in.readInt();
	    pageWidth = in.readInt();
	    pageHeight = in.readInt();
	    title = in.readUTF();
	    creator = in.readUTF();
	    author = in.readUTF();
	    summary = in.readUTF();
	    created = new Date(in.readLong());
	    imageCount = in.readInt();
	    // If the trailing formId string is absent, the creation timestamp set here remains the
	    // form id.
	    formId = String.valueOf(created.getTime());
	    formId = in.readUTF();
	    hasData = in.readBoolean();
	} catch (Exception e) {
	}

	if (title.length() == 0) {
	    title = Resource.getString("JPD Explorer");
	}

	// 加载文档目录
	ArrayList headings = new ArrayList();
	try {
	    headings = new ArrayList();
	    // Each record holds five values and the loop only ends when a read throws, usually at end
	    // of stream; an incomplete last record is dropped.
	    DataInputStream in = new DataInputStream(openEntry("heading"));
	    while (true) {
		Heading inFlatten = new Heading(
			in.readInt(),
			in.readUTF(),
			in.readInt(),
			in.readInt(),
			in.readInt()
		);
		headings.add(inFlatten);
	    }
	} catch (Exception e) {
	}

	// 将目录拼成树形层级结构
	for (int i = 0; i < headings.size(); i++) {
	    // A heading's parent is the nearest earlier heading with a lower level. For levels
	    // [1,2,2,1,2], items 1 and 2 go under item 0, item 4 goes under item 3, and items 0 and 3
	    // become top headings.
	    Heading inFlatten = (Heading) headings.get(i);
	    boolean added = false;
	    for (int j = i - 1; j >= 0; j--) {
		Heading outFlatten = (Heading) headings.get(j);
		if (outFlatten.level < inFlatten.level) {
		    if (outFlatten.children == null) {
			outFlatten.children = new ArrayList();
			outFlatten.children.add(inFlatten);
		    } else {
			// 检查是否有重复的项目若有则不加入
			Heading last = (Heading) outFlatten.children.get(outFlatten.children.size() - 1);
			// Only the parent's last child is compared, so a heading is dropped when its title
			// repeats the title directly before it under the same parent. Decrementing i keeps the
			// index on the element that moved into this slot.
			if (!last.title.equals(inFlatten.title)) {
			    outFlatten.children.add(inFlatten);
			} else {
			    headings.remove(i--);
			}
		    }
		    added = true;
		    break;
		}
	    }
	    if (!added) {
		if (topHeadings.size() == 0 || !((Heading) topHeadings.get(topHeadings.size() - 1)).title.equals(inFlatten.title)) {
		    topHeadings.add(inFlatten);
		} else {
		    if (topHeadings.size() > 0) {
			headings.remove(i--);
		    }
		}
	    }
	}

	// 加载图形数据
	try {
	    DataInputStream dataInput = new DataInputStream(openEntry("shape"));
	    while (true) {
		int length = dataInput.readInt();
		// A negative length or one longer than the bytes left ends the loop, so a damaged tail
		// cannot force a huge allocation.
		if (length < 0 || length > dataInput.available()) {
		    break;
		}
		byte[] pathData = new byte[length];
		dataInput.read(pathData);
		shapes.add(parsePath(pathData));
	    }
	} catch (Exception e) {
	}

	// Loading saved data calls setValue, which builds the hotspot list of every page during
	// construction.
	if (hasData) {
	    ByteArrayInputStream dataStream = (ByteArrayInputStream) openEntry("data");
	    if (dataStream.available() > 0) {
		loadXml(dataStream);
	    }
	}
    }

    /**
     * Returns Shape representing this path.
     */
    static Shape parsePath(byte[] pathData) {
	// Each segment starts with an int opcode: 0 moveTo and 1 lineTo read two floats, 2 quadTo
	// reads four, 3 curveTo reads six, and 4 closes the path. Any other opcode reads nothing, and
	// the loop ends at end of data.
	DataInputStream input = new DataInputStream(new ByteArrayInputStream(pathData));
	GeneralPath pathOfSvg = new GeneralPath();
	try {
	    while (true) {
		int type = input.readInt();
		if (type == 0) {
		    pathOfSvg.moveTo(input.readFloat(), input.readFloat());
		} else if (type == 1) {
		    pathOfSvg.lineTo(input.readFloat(), input.readFloat());
		} else if (type == 2) {
		    pathOfSvg.quadTo(
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat());
		} else if (type == 3) {
		    pathOfSvg.curveTo(
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat(),
			    input.readFloat());
		} else if (type == 4) {
		    pathOfSvg.closePath();
		}
	    }
	} catch (Exception e) {
	}
	return pathOfSvg;
    }

    /**
     * Gets a page - from the cache if possible.
     */
    public PageLayer getPage(int index) {
	// Keys are decimal strings of the zero-based index.
	String key = String.valueOf(index);
	if (pageCache.containsKey(key)) {
	    return (PageLayer) pageCache.get(key);

	} else {
	    PageLayer page = new PageLayer(this, index);
	    pageCache.put(key, page);
	    // The newly added page is always kept. For a request of page 20, pages 0–15 and 25 up to
	    // pageCount-1 are evicted, so only pages 16–24 can remain.
	    if (pageCache.size() > CACHE_LIMIT) {
		for (int i = index - CACHE_LIMIT / 2; i >= 0; i--) {
		    if (pageCache.containsKey(String.valueOf(i))) {
			pageCache.remove(String.valueOf(i));
		    }
		}
		for (int i = index + CACHE_LIMIT / 2; i < pageCount; i++) {
		    if (pageCache.containsKey(String.valueOf(i))) {
			pageCache.remove(String.valueOf(i));
		    }
		}
	    }
	    return page;
	}
    }

    // 获取所有页面的书签
    public ArrayList collectShapes() {
	// Calls getPage for every page in order, so on a long document this also cycles the page
	// cache.
	ArrayList books = new ArrayList();
	for (int i = 0; i < pageCount; i++) {
	    books.addAll(getPage(i).getBookmarks());
	}
	return books;
    }

    // 通过名称获取控件值
    public String getValue(String key) {
	// Returns the value of the first control with this name in page order, or "" when there is
	// none.
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (key.equals(annot.name)) {
			return annot.getValue();
		    }
		}
	    }
	}
	return "";
    }

    // 通过名称设置复选框的状态
    public void setBoolean(String key, boolean b) {
	// Unlike getValue, this acts on every control with the name, not just the first.
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (key.equals(annot.name)) {
			annot.setEnabled2(b);
		    }
		}
	    }
	}
    }

    // 通过名称设置控件值
    public void setValue(String key, String value) {
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (key.equals(annot.name)) {
			annot.setValue(value);
		    }
		}
	    }
	}
    }

    // 将控件信息转换为查询字符串
    public String toQueryString(String enc)
	    throws Exception {
	// Button controls are skipped. Every pair starts with "&", so fields a=1 and b="x y" give
	// "&a=1&b=x+y", because URLEncoder turns a space into "+".
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (!annot.type.equals("button")) {
			sb.append("&").append(urlEncode(annot.name, enc))
				.append("=").append(urlEncode(annot.getValue(), enc));
		    }
		}
	    }
	}
	return sb.toString();
    }

    // 将控件信息转换为XML
    public String toXml(String enc)
	    throws Exception {
	// The same charset is used to declare the XML encoding and to decode the bytes, so the
	// returned text matches the declaration.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	writeXml(enc, out);
	return new String(out.toByteArray(), enc);
    }

    // 加载XML中的数据
    public void loadXml(InputStream out) {
	// External entities are disabled. Only "item" children of the first top-level node are read,
	// which is the shape writeXml produces.
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setValidating(false);
	    // 不解析外部实体
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setExpandEntityReferences(false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document doc = builder.parse(out);
	    doc.getDocumentElement().normalize();
	    NodeList nodeSet = doc.getFirstChild().getChildNodes();
	    for (int i = 0; i < nodeSet.getLength(); i++) {
		Node item = nodeSet.item(i);
		if ("item".equals(item.getNodeName())) {
		    // An item without a name attribute throws here; the catch below stops the whole
		    // import, and earlier items stay applied.
		    String name = item.getAttributes().getNamedItem("name").getNodeValue();
		    String value = "";
		    // The first child is the text or CDATA node, so an empty item sets the value to "".
		    if (item.getFirstChild() != null) {
			value = item.getFirstChild().getNodeValue();
		    }
		    setValue(name, value);
		}
	    }
	} catch (Throwable e) {
	} finally {
	    try {
		out.close();
	    } catch (IOException e) {

	    }
	}
    }

    /**
     * Names missing from the map leave their controls unchanged; a mapped null is passed on as is.
     */
    public void setValues(Map kv) {
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (kv.containsKey(annot.name)) {
			annot.setValue((String) kv.get(annot.name));
		    }
		}
	    }
	}
    }

    /**
     * Buttons are left out. When several controls share a name, the last one in page order wins.
     */
    public Map getValues() {
	Map kv = new HashMap();
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (!annot.type.equals("button")) {
			kv.put(annot.name, annot.getValue());
		    }
		}
	    }
	}
	return kv;
    }

    // 将控件信息写入到XML文档中
    public void writeXml(String enc, OutputStream os)
	    throws Exception {
	// Writes a "form" root whose id is formId and one "item" per non-button control. The value
	// sits in CDATA, so markup characters need no escaping.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder builder = factory.newDocumentBuilder();
	Document doc = builder.newDocument();
	Element root = doc.createElement("form");
	root.setAttribute("id", formId);
	doc.appendChild(root);
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (!annot.type.equals("button")) {
			Element entry = doc.createElement("item");
			entry.setAttribute("name", annot.name);
			CDATASection cdSection = doc.createCDATASection(annot.getValue());
			entry.appendChild(cdSection);
			root.appendChild(entry);
		    }
		}
	    }
	}
	Transformer trans = TransformerFactory.newInstance().newTransformer();
	DOMSource source = new DOMSource(doc);
	trans.setOutputProperty(OutputKeys.ENCODING, enc);
	trans.setOutputProperty(OutputKeys.INDENT, "yes");
	StreamResult result = new StreamResult(os);
	trans.transform(source, result);
    }

    // 返回编码后的字符串
    public static String urlEncode(String value, String enc) {
	// Falls back to the raw value when the charset name is unknown.
	try {
	    return URLEncoder.encode(value, enc);
	} catch (UnsupportedEncodingException e) {
	    return value;
	}
    }

    /**
     * Prints a page, scaled to the imageable area of the PageFormat.
     */
    public int print(Graphics graphics, PageFormat pf, int page) throws PrinterException {
	// Page indices are zero-based, as the Printable contract requires.
	if (page < pageCount) {
	    Graphics2D g2 = (Graphics2D) graphics;
	    if (pf != null) {
		double x = pf.getImageableX();
		double y = pf.getImageableY();
		double w = pf.getImageableWidth();
		double h = pf.getImageableHeight();
		// The clipped copy is translated to the imageable origin. Scaling the axes separately
		// stretches the page to fill the area: a 468×648 area gives about 0.590 × 0.578 for a
		// 793×1122 page.
		g2 = (Graphics2D) g2.create((int) x, (int) y, (int) w, (int) h);
		// 根据当前纸张缩放页面
		g2.scale(w / pageWidth, h / pageHeight);
	    }
	    // 绘制指定页码的页面
	    getPage(page).paint(g2);
	    return PAGE_EXISTS;
	} else {
	    return NO_SUCH_PAGE;
	}
    }

    /**
     * Scans left to right and tries the search strings in list order at each position, so the
     * first match wins. Text that matches nothing is copied in runs starting at start. For
     * example, "a<b" becomes "a&lt;b".
     */
    private static String replaceEach(String text, String[] searchList, String[] replacementList) {
	StringBuffer buf = new StringBuffer(); // 替换后的结果
	int start = 0; // 尚未复制部分的起点
	int i = 0; // 当前扫描位置
	while (i < text.length()) { // 扫描字符串
	    boolean found = false;
	    for (int j = 0; j < searchList.length; j++) {
		if (i + searchList[j].length() <= text.length() &&
			text.substring(i, i + searchList[j].length()).equals(searchList[j])) {
		    found = true;
		    buf.append(text.substring(start, i)).append(replacementList[j]);
		    start = i + searchList[j].length();
		    i += searchList[j].length();
		    break;
		}
	    }
	    if (!found) {
		i++;
	    }
	}
	if (start < text.length()) {
	    buf.append(text.substring(start));
	}
	return buf.toString();
    }

    /**
     * Exports the document to the given format.
     */
    public void export(OutputStream out, String fmt, double xscale, double yscale)
	    throws Exception {
	// The format name is not case sensitive.
	fmt = fmt.toLowerCase();
	if (fmt.equals("jar") || fmt.equals("jpd")) {
	    ZipOutputStream zos = new ZipOutputStream(out);

	    // Save document.
	    String zipBase = "com/hg/jpd/0/";
	    String[] parts = new String[] { "info", "heading", "font", "shape" };
	    if (hasData) {
		// Writes the current control values rather than the stored "data" entry, so an export
		// carries the user's edits.
		zos.putNextEntry(new ZipEntry(zipBase + "data"));
		writeXml("utf-8", zos);
	    }
	    for (int i = 0; i < parts.length; i++) {
		zos.putNextEntry(new ZipEntry(zipBase + parts[i]));
		StreamUtil.copy(openEntry(parts[i]), zos);
	    }

	    // Write pages.
	    for (int i = 1; i <= pageCount; i++) {
		zos.putNextEntry(new ZipEntry(zipBase + i));
		StreamUtil.copy(openEntry(String.valueOf(i)), zos);
	    }

	    // Write Images
	    for (int i = 0; i < imageCount; i++) {
		zos.putNextEntry(new ZipEntry(zipBase + "img" + i));
		StreamUtil.copy(openEntry("img" + i), zos);
	    }
	    if (fmt.equals("jar")) {
		// Save viewer.
		addJarEntries(zos);
	    }
	    zos.flush();
	    zos.close();
	} else if (fmt.equals("txt")) {
	    // Save text of document.
	    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
	    for (int i = 0; i < pageCount; i++) {
		PageLayer page = getPage(i);
		// Only ops of type 5 or 56 are written, one line per op, with their args[0] as the text.
		for (int j = 0; j < page.ops.size(); j++) {
		    DrawOp op = (DrawOp) page.ops.get(j);
		    if (op.type == 5 ||
			    op.type == 56) {
			pw.println((String) op.args[0]);
		    }
		}
	    }
	    pw.flush();
	} else if (fmt.equals("html") || fmt.equals("htm")) {
	    // Save html of document
	    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
	    pw.println("<html>");
	    pw.println("<body>");
	    // Font and colour carry over from op to op and across pages, so each text div uses the
	    // latest ones seen before it.
	    Font font = null;
	    Color color = null;
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < pageCount; i++) {
		PageLayer page = getPage(i);
		for (int j = 0; j < page.ops.size(); j++) {
		    DrawOp op = (DrawOp) page.ops.get(j);
		    if (op.type == 25 ||
			    (op.type == 12 &&
			    op.args[0] instanceof Color)) {
			color = (Color) op.args[0];
		    } else if (op.type == 28) {
			font = (Font) op.args[0];
		    } else if (op.type == 5 ||
			    op.type == 56) {
			buf.setLength(0);
			buf.append("<div style=\"");
			if (font != null) {
			    buf.append("font:");
			    if (font.isItalic()) {
				buf.append("italic");
			    }
			    if (font.isBold()) {
				buf.append(" bold");
			    }
			    buf.append(" ").append(font.getSize()).append("pt");
			    buf.append(" ").append(font.getFontName());
			    buf.append(";");
			}
			if (color != null) {
			    buf.append("color:#");
			    // Each channel is padded to two hex digits: red 10 becomes "0a", so RGB
			    // (10,200,255) gives "#0ac8ff".
			    if (Integer.toHexString(color.getRed()).length() == 1) {
				buf.append("0").append(Integer.toHexString(color.getRed()));
			    } else {
				buf.append(Integer.toHexString(color.getRed()));
			    }
			    if (Integer.toHexString(color.getGreen()).length() == 1) {
				buf.append("0").append(Integer.toHexString(color.getGreen()));
			    } else {
				buf.append(Integer.toHexString(color.getGreen()));
			    }
			    if (Integer.toHexString(color.getBlue()).length() == 1) {
				buf.append("0").append(Integer.toHexString(color.getBlue()));
			    } else {
				buf.append(Integer.toHexString(color.getBlue()));
			    }
			}
			buf.append("\">");
			// Each character is examined once and replacements are not rescanned, so the ampersand
			// produced by "&lt;" is not escaped again even though "&" is replaced too.
			buf.append(replaceEach((String) op.args[0],
				new String[] { "<", ">", " ", "&" },
				new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;" }
			));
			buf.append("</div>");
			pw.println(buf.toString());
		    }
		}
	    }
	    pw.println("</body>");
	    pw.println("</html>");
	    pw.flush();
	} else if (ImageIO.getImageWritersByFormatName(fmt).hasNext()) {
	    // Save any image type supported on this platform
	    if (pageCount > 1) {
		// Several pages are zipped as "1.png", "2.png" and so on, while a single page is written
		// straight to the stream.
		out = new ZipOutputStream(out);
	    }
	    for (int i = 0; i < pageCount; i++) {
		// The bitmap size is the page size times the scale, so 793 × 0.5 gives 396 pixels wide
		// after truncation.
		BufferedImage img = new BufferedImage(
			(int) (pageWidth * xscale),
			(int) (pageHeight * yscale),
			BufferedImage.TYPE_INT_RGB
		);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		if (xscale != 1.0 || yscale != 1.0) {
		    g2.scale(xscale, yscale);
		}
		JpdDocument.setRenderingHints(g2);
		g2.setColor(Color.WHITE);
		// The fill uses unscaled page units because the scale is already set on g2.
		g2.fillRect(0, 0, pageWidth, pageHeight);
		PageLayer page = getPage(i);
		page.paint(g2);
		g2.dispose();

		if (pageCount > 1) {
		    ((ZipOutputStream) out).putNextEntry(new ZipEntry((i + 1) + "." + fmt));
		}
		ImageIO.write(img, fmt, out);
	    }
	} else if (fmt.equals("xml")) {
	    writeXml("utf-8", out);
	} else {
	    throw new Exception(Resource.getString("FormatNotSupport", new String[] { fmt }));
	}
	// Closing here also closes the zip wrapper that the image branch installed.
	out.close();
    }

    // 从文件或者ZIP包中获得版式文档的相关信息
    public InputStream openEntry(String entryName) {
	// A resource path takes priority over the stream map. Each call reads the whole resource into
	// a new buffer, and a failed copy gives whatever bytes were read, which may be none.
	if (resourcePath != null) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    InputStream in = Resource.class.getResourceAsStream(resourcePath + "/" + entryName);
	    try {
		StreamUtil.copy(in, baos);
	    } catch (Exception e) {
	    }
	    return new ByteArrayInputStream(baos.toByteArray());
	} else if (resourceStreams != null) {
	    try {
		// A name with no stream gives null, and the exception that follows is turned into an empty
		// stream. ByteArrayInputStream.reset rewinds to position 0 unless mark was called.
		InputStream in = (InputStream) resourceStreams.get(entryName);
		in.reset();
		return in;
	    } catch (Exception e) {
		return new ByteArrayInputStream(new byte[0]);
	    }
	} else {
	    return new ByteArrayInputStream(new byte[0]);
	}
    }

    public String toString() {
	return title;
    }

    // 获取自定义的在版式中保存的字体信息
    public ArrayList getFonts() {
	// Font entries use the same length-prefixed path records as "shape" and are parsed once, then
	// reused.
	if (fonts == null) {
	    fonts = new ArrayList();
	    try {
		DataInputStream dataInput = new DataInputStream(openEntry("font"));
		while (true) {
		    int length = dataInput.readInt();
		    if (length < 0 || length > dataInput.available()) {
			break;
		    }
		    byte[] pathData = new byte[length];
		    dataInput.read(pathData);
		    fonts.add(parsePath(pathData));
		}
	    } catch (Exception e) {
	    }
	}
	return fonts;
    }

    // 将查看器的类文件、图标和清单添加到ZIP输出流中
    public static void addJarEntries(ZipOutputStream zos) throws IOException {
	// Class files, icons and extra files are loaded from the classpath next to Resource and stored
	// under packagePath.
	for (int i = 0; i < classNames.length; i++) {
	    zos.putNextEntry(new ZipEntry(packagePath + classNames[i] + ".class"));
	    StreamUtil.copy(Resource.class.getResourceAsStream(classNames[i] + ".class"), zos);
	}
	for (int i = 0; i < imageNames.length; i++) {
	    // 缺少的图标不打包, 查看器会用 Resource.getIcon 的空白图标代替
	    if (Resource.class.getResource(imageNames[i] + ".gif") == null) continue;
	    zos.putNextEntry(new ZipEntry(packagePath + imageNames[i] + ".gif"));
	    StreamUtil.copy(Resource.class.getResourceAsStream(imageNames[i] + ".gif"), zos);
	}
	for (int i = 0; i < extraFiles.length; i++) {
	    zos.putNextEntry(new ZipEntry(packagePath + extraFiles[i]));
	    StreamUtil.copy(Resource.class.getResourceAsStream(extraFiles[i]), zos);
	}
	// The manifest is stored both in the package folder and as META-INF/MANIFEST.MF, the location
	// the jar format reads.
	zos.putNextEntry(new ZipEntry(packagePath + "MANIFEST.MF"));
	StreamUtil.copy(Resource.class.getResourceAsStream("MANIFEST.MF"), zos);
	zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
	StreamUtil.copy(Resource.class.getResourceAsStream("MANIFEST.MF"), zos);
    }

    /**
     * Maps a page index to the Canvas made for it by createCanvas.
     */
    private HashMap canvases = new HashMap();

    public static final String packagePath = "com/hg/docviewer/";

    /**
     * Returns null until createCanvas has run for this page.
     */
    public Canvas getCanvas(int page) {
	return (Canvas) canvases.get(new Integer(page));
    }

    /**
     * Replaces any canvas already registered for the page.
     */
    public Canvas createCanvas(int page) {
	Canvas c = new Canvas();
	canvases.put(new Integer(page), c);
	return c;
    }

    // 返回缓存的页面条目
    public ArrayList getPageItems(int current, boolean build) {
	// With build false, an uncached page gives null instead of being loaded; with build true,
	// getPage runs and the result is cached for good.
	ArrayList itemList = null;
	if (!itemCache.containsKey(new Integer(current))) {
	    if (build) {
		itemList = getPage(current).getHotspots();
		itemCache.put(new Integer(current), itemList);
	    }
	} else {
	    itemList = (ArrayList) itemCache.get(new Integer(current));
	}
	return itemList;
    }

    /**
     * Used by image export to get antialiased, quality rendering with fractional text metrics.
     */
    protected static void setRenderingHints(Graphics2D g2) {
	g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // 验证所有必备的交互项
    public boolean validate() {
	// Stops at the first non-button control that fails, in page order, building the item lists of
	// every page it reaches.
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    if (!annot.type.equals("button") && !annot.validate()) {
			return false;
		    }
		}
	    }
	}
	return true;
    }

    // 重置所有可重置的控件
    public void resetValues() {
	// Resets every control, buttons included.
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    annot.reset();
		}
	    }
	}
    }

    // 检查或不检查所有复选框或者单选按钮
    public void setAllChecked(boolean checked) {
	// Applies setEnabled2 to every control of every type, not only to named ones as setBoolean
	// does.
	for (int i = 0; i < pageCount; i++) {
	    ArrayList annots = getPageItems(i, true);
	    if (annots != null) {
		for (int j = 0; j < annots.size(); j++) {
		    Annotation annot = (Annotation) annots.get(j);
		    annot.setEnabled2(checked);
		}
	    }
	}
    }

}
