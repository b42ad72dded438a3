/*
 * Turns HTML into an XDoc by walking the tree HtmlCleaner builds. Text goes into one open
 * paragraph held in para, and endParagraph moves it into the list being filled. Block tags close
 * the open paragraph before and after their content. A table becomes a Table inside its own
 * paragraph; cell content is parsed with the outer paragraph saved and restored. parseWithBase
 * flushes the last paragraph after the walk.
 */
package com.hg.doc;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * HTML读入：块元素(p, div, h1-h6, li等)各为一段，h1-h6为标题段，
 * table为表格(放在单独的段落中)，其它元素的文字并入当前段落
 */
public class HtmlDocParser {
	public static XDoc parse(Reader reader) throws Exception {
		return parseWithBase(reader, "");
	}

	/**
	 * @param prefix 相对地址的基准(保留给图片等引用)
	 */
	public static XDoc parseWithBase(Reader reader, String prefix) throws Exception {
		XDoc doc = new XDoc();
		TagNode root = new HtmlCleaner().clean(reader);
		TagNode body = root.findElementByName("body", false);
		if (body == null) {
			// A fragment with no body element is walked from the cleaned root.
			body = root;
		}
		HtmlDocParser parser = new HtmlDocParser(doc);
		parser.parseChildren(body, doc.paraList);
		// Needed because text after the last block is still sitting in para.
		parser.endParagraph(doc.paraList);
		return doc;
	}

	private XDoc doc;
	// 当前未结束的段落
	private TextParagraph para;

	private HtmlDocParser(XDoc doc) {
		this.doc = doc;
	}

	private void parseChildren(TagNode node, List target) {
		List children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof ContentNode) {
				// Entities are unescaped first, then each whitespace run is collapsed to a single
				// space.
				String text = unescape(((ContentNode) child).getContent().toString()).replaceAll("\\s+", " ");
				// Whitespace-only text never opens a paragraph; it is kept only as a separator
				// inside a paragraph that is already open.
				if (text.trim().length() > 0 || (para != null && text.length() > 0)) {
					addText(text, target);
				}
			} else if (child instanceof TagNode) {
				parseTag((TagNode) child, target);
			}
		}
	}

	private void parseTag(TagNode tag, List target) {
		String name = tag.getName().toLowerCase();
		if (name.equals("script") || name.equals("style") || name.equals("head")) {
			// Content of script, style and head is dropped entirely.
			return;
		}
		if (name.equals("br")) {
			// The empty run makes sure a paragraph exists, so a br always ends one, even an empty
			// one.
			addText("", target);
			endParagraph(target);
		} else if (name.equals("table")) {
			endParagraph(target);
			TextParagraph tblPara = new TextParagraph(doc);
			tblPara.children.add(parseTable(tag));
			target.add(tblPara);
		} else if (name.matches("p|div|li|h[1-6]|pre|blockquote|center|dt|dd|address")) {
			endParagraph(target);
			parseChildren(tag, target);
			// para is non-null only if the block's content left a paragraph open. Heading level
			// and alignment go to that last open paragraph.
			if (para != null) {
				if (name.length() == 2 && name.charAt(0) == 'h') {
					// Example: "h3" sets heading 3.
					para.heading = name.charAt(1) - '0';
				}
				// center implies centre alignment; otherwise the align attribute is used. Values
				// other than left, center or right are ignored.
				String align = name.equals("center") ? "center" : tag.getAttributeByName("align");
				if (align != null && align.toLowerCase().matches("left|center|right")) {
					para.align = align.toLowerCase();
				}
			}
			endParagraph(target);
		} else {
			parseChildren(tag, target);
		}
	}

	private void addText(String text, List target) {
		if (para == null) {
			para = new TextParagraph(doc);
		}
		TextRun2 run = new TextRun2(doc);
		// The first run of a paragraph is left-trimmed so a collapsed leading space does not
		// indent it.
		run.text = para.children.size() == 0 ? trimLeft(text) : text;
		para.children.add(run);
	}

	private void endParagraph(List target) {
		if (para != null) {
			target.add(para);
			para = null;
		}
	}

	private Table parseTable(TagNode tag) {
		Table table = new Table(doc);
		int rows = 0;
		int cols = 0;
		ArrayList trs = new ArrayList();
		// 每列被上方跨行单元格占用到的行(不含)
		ArrayList busy = new ArrayList();
		List parts = tag.getChildren();
		// Rows are taken directly from the table or from thead/tbody/tfoot, in document order.
		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i) instanceof TagNode) {
				TagNode part = (TagNode) parts.get(i);
				if (part.getName().equalsIgnoreCase("tr")) {
					trs.add(part);
				} else if (part.getName().toLowerCase().matches("thead|tbody|tfoot")) {
					trs.addAll(part.getElementListByName("tr", false));
				}
			}
		}
		for (int r = 0; r < trs.size(); r++) {
			TagNode tr = (TagNode) trs.get(r);
			int c = 0;
			List tds = tr.getChildren();
			for (int i = 0; i < tds.size(); i++) {
				if (!(tds.get(i) instanceof TagNode)) {
					continue;
				}
				TagNode td = (TagNode) tds.get(i);
				if (!td.getName().equalsIgnoreCase("td") && !td.getName().equalsIgnoreCase("th")) {
					continue;
				}
				// Skips columns still covered from above. Example: row 0 has a rowspan=2 cell at
				// column 0, which sets busy[0]=2; in row 1, busy[0]=2 > 1, so the first cell lands
				// in column 1.
				while (c < busy.size() && ((Integer) busy.get(c)).intValue() > r) {
					c++;
				}
				TableCell cell = new TableCell(doc);
				cell.sizeType = "autoheight";
				cell.row = r;
				cell.col = c;
				// A missing, non-numeric or below-1 span becomes 1.
				cell.rowSpan = toInt(td.getAttributeByName("rowspan"));
				cell.colSpan = toInt(td.getAttributeByName("colspan"));
				for (int k = c; k < c + cell.colSpan; k++) {
					while (busy.size() <= k) {
						busy.add(Integer.valueOf(0));
					}
					busy.set(k, Integer.valueOf(r + cell.rowSpan));
				}
				// The outer open paragraph is set aside so cell text cannot merge into it, then
				// restored afterwards.
				TextParagraph saved = para;
				para = null;
				parseChildren(td, cell.children);
				endParagraph(cell.children);
				para = saved;
				// An empty cell still gets one paragraph with an empty run.
				if (cell.children.size() == 0) {
					TextParagraph p = new TextParagraph(doc);
					p.children.add(new TextRun2(doc));
					cell.children.add(p);
				}
				table.children.add(cell);
				c += cell.colSpan;
			}
			cols = Math.max(cols, c);
			rows++;
		}
		StringBuffer rowHeights = new StringBuffer();
		// Each row defaults to 24 and each column to 80. At least one of each is written, so a
		// table with no rows gives "24" and "80".
		for (int r = 0; r < Math.max(1, rows); r++) {
			rowHeights.append(r > 0 ? "," : "").append(24);
		}
		StringBuffer colWidths = new StringBuffer();
		for (int c = 0; c < Math.max(1, cols); c++) {
			colWidths.append(c > 0 ? "," : "").append(80);
		}
		table.rowHeights = rowHeights.toString();
		table.colWidths = colWidths.toString();
		table.sizeType = "autosize";
		table.computeSizes();
		return table;
	}

	private static int toInt(String s) {
		try {
			return Math.max(1, Integer.parseInt(s.trim()));
		} catch (Exception e) {
			return 1;
		}
	}

	private static String trimLeft(String s) {
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	private static String unescape(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
		return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}
}
