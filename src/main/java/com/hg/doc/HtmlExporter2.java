/*
 * Renders a document, or the children of one laid-out block, as HTML text. export writes a UTF-8
 * page with the document title and background color, then every paragraph in list order, then
 * every top-level shape positioned absolutely. toHtml does the same for a BlockBox's children into
 * a string, without VML. writePara and writeElement call each other recursively: paragraphs emit
 * their prefix and children as runs or elements, and elements dispatch by type to tables, cells,
 * images or generic boxes, whose children are written again. buildStyleAttr supplies the inline
 * CSS for every element kind, and with vml set generic shapes become v:shape elements carrying
 * their scaled outline.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Exports XDOC documents and blocks to HTML, optionally drawing shapes as VML.
 */
public class HtmlExporter2 {

	/**
	 * Shared scratch graphics context handed to getShape2 when a shape's outline is needed for a
	 * VML path.
	 */
	private static Graphics2D getGraphics2D() {
		return FileFormats.scratchGraphics;
	}
	public static void export(XDoc xDoc, OutputStream ostr, boolean vml) throws Exception {
		// The writer wraps the caller's stream, so the close at the end also closes that stream.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(ostr, "UTF-8"));
		// With vml set, the html element declares the v namespace, and the style block below binds
		// the v and o prefixes to the VML behavior.
		if (vml) {
			out.println("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">");
		} else {
			out.println("<html>");
		}
		out.println("<head>");
		// The title falls back to "HG XDOC" when the document has none, and it is escaped because
		// it is element text.
		out.println("<title>" + escapeText(String.valueOf(xDoc.getMeta("title", "HG XDOC"))) + "</title>");
		out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		out.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
		out.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
		if (vml) {
			out.println("<style>");
			out.println("v\\:* { behavior: url(#default#VML);}");
			out.println("o\\:* { behavior: url(#default#VML);}");
			out.println("</style>");
		}
		out.println("</head>");
		out.println("<body style=\"background-color:" + ColorUtil.toHexString(xDoc.backRect.fillColor, false) + ";\">");
		out.flush();
		// Paragraphs are written first, then shapes, which carry absolute positions and so do not
		// depend on where they fall in the stream.
		for (int i = 0; i < xDoc.paraList.size(); i++) {
			writePara(out, (TextParagraph) xDoc.paraList.get(i), vml);
		}
		
		for (int i = 0; i < xDoc.shapeList.size(); i++) {
			writeElement(out, ((ShapeElement) xDoc.shapeList.get(i)), true, vml);
		}
	
		out.println("</body>");
		out.println("</html>");
	
		out.flush();
		out.close();

	}
	
	private static void writePara(PrintWriter out, TextParagraph pe, boolean vml) {
		
		out.print("<div style=\"");
		// Only a non-left alignment and a non-zero indent are emitted, keeping the style attribute
		// short for plain paragraphs.
		if (!pe.align.equals("left")) {
			out.print("text-align:" + pe.align + ";");
		}		
		if (pe.indent != 0) {
			out.print("margin-left:" + pe.indent + ";");
		}
		if (pe.backColor != null) {
			out.print("background-color:" + ColorUtil.toHexString(pe.backColor, false));
		}
		out.print("\">");
		// Heading levels 1 to 6 wrap the content in the matching h tag; any other value, including
		// 0, adds none.
		if (pe.heading > 0 && pe.heading < 7) {
			out.print("<h" + pe.heading + ">");
		}
		// A non-empty prefix is expanded into runs and shapes, which are written ahead of the
		// paragraph's own children.
		if (pe.prefix.length() > 0) {
			ArrayList prefix = pe.buildPrefixShapes();
			for (int i = 0; i < prefix.size(); i++) {
				if (prefix.get(i) instanceof TextRun2) {
					writeRun(out, (TextRun2) prefix.get(i));
				} else {
					writeElement(out, (ShapeElement) prefix.get(i), false, vml);
				}
			}
		}
		for (int i = 0; i < pe.children.size(); i++) {
			if (pe.children.get(i) instanceof TextRun2) {
				writeRun(out, (TextRun2) pe.children.get(i));
			} else {
				writeElement(out, (ShapeElement) pe.children.get(i), false, vml);
			}
		}
		if (pe.heading > 0 && pe.heading < 7) {
			out.print("</h" + pe.heading + ">");
		}
		out.println("</div>");
	}
	
	private static String buildStyleAttr(DocElement box, boolean absStyle, boolean vml) 
	{
		// Overflow is hidden so content larger than the box is clipped to it, and padding is
		// scaled by the document.
		StringBuffer sb = new StringBuffer("style=\"overflow:hidden;padding:" + box.document.intScale(box.padding) + "px;");
		if (box instanceof Table) {
			sb.append("border-collapse:collapse;");
		}
		if (absStyle) {
			sb.append("position:absolute;");
			
			// Boxes marked "bottom" get a negative z-index and sit behind flowing content; all
			// others get z-index 1.
			if (box.zPosition.equals("bottom")) {
				sb.append("z-index:-1;");
			} else {
				sb.append("z-index:1;");
			}
			// Positions shift one pixel up and left while sizes grow by one, so a box scaling to
			// left 100 and width 50 gives left:99px and width:51px.
			sb.append("left:").append(box.document.intScale(box.left) - 1).append("px;");
			sb.append("top:").append(box.document.intScale(box.top) - 1).append("px;");
		} else if (box.valign != null) {
			if (box.valign.equals("top")) {
				sb.append("vertical-align:top;");
			} else if (box.valign.equals("center")) {
				sb.append("vertical-align:middle;");
			}
		}
		if (box.layoutFlow.equals("v")) {
			sb.append("layout-flow:vertical-ideographic;");
		}
		sb.append("width:").append(box.document.intScale(box.width) + 1).append("px;");
		sb.append("height:").append(box.document.intScale(box.height) + 1).append("px;");
		
		// In VML mode, generic shapes take stroke and fill from VML attributes written in
		// writeElement, so CSS borders and backgrounds are written there only for table cells.
		if (!vml || box instanceof TableCell) {
			if (box.color != null) {
				int px = (int) Math.round(box.document.scale * box.weight);
				// line holds left, top, right and bottom flags: "1,0,1,0" zeroes every width and
				// then sets only left and right, while an empty value or "1,1,1,1" gives one
				// uniform width.
				if (box.line != null && box.line.length() > 0 && !box.line.equals("1,1,1,1")) {
					sb.append("border-width:0;");
					String[] sides = box.line.split(",");
					if (sides[0].equals("1")) {
						sb.append("border-left-width:").append(px).append(";");
					}
					if ((sides.length > 1) && sides[1].equals("1")) {
						sb.append("border-top-width:").append(px).append(";");
					}
					if ((sides.length > 2) && sides[2].equals("1")) {
						sb.append("border-right-width:").append(px).append(";");
					}
					if ((sides.length > 3) && sides[3].equals("1")) {
						sb.append("border-bottom-width:").append(px).append(";");
					}
				} else {
					sb.append("border-width:").append(px).append(";");
				}
				// Only dash style "0" is solid; every other value renders as dotted.
				if (box.dashStyle.equals("0")) {
					sb.append("border-style:solid;");
				} else {
					sb.append("border-style:dotted;");
				}
				sb.append("border-color:").append(ColorUtil.toHexString(box.color, false)).append(";");
			}
			if (box.fillColor != null) {
				sb.append("background-color:").append(ColorUtil.toHexString(box.fillColor, false)).append(";");
			}
		}
		
		sb.append("\"");
		return sb.toString();
	}
	
	private static void writeTable(PrintWriter out, Table table, boolean absStyle, boolean vml) {
		out.print("<table cellspacing=0 cellpadding=0 ");
		out.print(buildStyleAttr(table, absStyle, vml));
		out.print(">");
		// Unparseable entries fall back to 20 for heights and 60 for widths, so "30,x" yields
		// heights 30 and 20.
		String[] rowHeightText = table.rowHeights.split(",");
		String[] colWidthText = table.colWidths.split(",");
		int[] rowHeight = new int[rowHeightText.length];
		int[] colWidth = new int[colWidthText.length];
		for (int r= 0; r < rowHeight.length; r++) {
			rowHeight[r] = ValueConverter.toInt(rowHeightText[r], 20);
		}
		for (int c = 0; c < colWidth.length; c++) {
			colWidth[c] = ValueConverter.toInt(colWidthText[c], 60);
		}
		
		// cells holds each cell at its anchor slot, and covered marks every slot a span reaches so
		// those slots are not emitted as separate td elements.
		TableCell[][] cells = new TableCell[rowHeight.length][colWidth.length];
		boolean[][] covered = new boolean[rowHeight.length][colWidth.length];
		for (int i = 0; i < table.children.size(); i++) {
			TableCell cell = (TableCell) table.children.get(i);
			// Cells outside the grid are dropped, and empty slots not covered by a span become
			// empty td elements.
			if ((cell.row < rowHeight.length) && (cell.col < colWidth.length)) { 
				 cells[cell.row][cell.col] = cell;
				 // Spans are clipped to the grid: a cell at row 2 with rowSpan 3 in a four-row
				 // table covers only rows 2 and 3.
				 for (int rr = cell.row; rr < Math.min(cell.row + cell.rowSpan, rowHeight.length); rr++) {
					 for (int cc = cell.col; cc < Math.min(cell.col + cell.colSpan, colWidth.length); cc++) {
						 covered[rr][cc] = true;
					 }
				 }
			} 
		}
		
		for (int r=0; r < rowHeight.length; r++) {
			out.print("<tr>");
			for (int c = 0; c < colWidth.length; c++) {
				if (cells[r][c] != null) {
					TableCell cell = cells[r][c];
					// The cell takes its anchor column's width and row's height before it is
					// written, overwriting its own size.
					cell.width = colWidth[c];
					cell.height = rowHeight[r];
					writeElement(out, cell, false, vml);
				} else if (!covered[r][c]) {
					out.print("<td></td>");
				}
			}
			out.print("</tr>");
		}		
		out.print("</table>");
	}
	
	private static void writeElement(PrintWriter out, ShapeElement element, boolean absStyle, boolean vml) {
	
		// Charts are not rendered; a horizontal rule takes their place in the output.
		if (element instanceof ChartPainter) {
			out.print("<hr>");	
			return;
		}
		if (element instanceof Table) {
			writeTable(out, (Table) element, absStyle, vml);
			return;
		}
		
		DocElement box = (DocElement) element;

		if (box instanceof TableCell) {
			TableCell tc = (TableCell) box; 
			out.print("<td ");
			if (tc.colSpan > 1) {
				out.print(" colspan=" + tc.colSpan + " ");
			}
			if (tc.rowSpan > 1) {
				out.print(" rowspan=" + tc.rowSpan + " ");
			}
			out.print(buildStyleAttr(box, absStyle, vml));	
		} else  if (box instanceof ImageElement) {
			ImageElement image = ((ImageElement) box); 
			if (image.imageUrl.length() > 0) {
				// A "BASE64:" prefix marks inline data: the seven prefix characters are dropped
				// and the rest becomes a PNG data URI.
				if (image.imageUrl.startsWith("BASE64:")) {
					out.print("<img src=\"data:image/png;base64," + quoteAttr(image.imageUrl.substring(7)) + "\" ");
				} else {
					out.print("<img src=\"" + quoteAttr(image.imageUrl) + "\" ");
				}										
			} else {
				out.print("<img ");
			}
			out.print(buildStyleAttr(box, absStyle, vml));
		} else {
			if (box.href.length() > 0) {
				out.print("<a href=\"" + quoteAttr(box.href) + "\">");
			}
			if (vml) {
				// coordsize equals the scaled size plus one, matching the style's width and
				// height, so path coordinates map one to one onto pixels.
				out.print("<v:shape coordsize=\"" + ( box.document.intScale(box.width) + 1) + "," + ( box.document.intScale(box.height) + 1)   + "\" path=\"");
				Shape shape = box.getShape2(getGraphics2D());
				// The outline is taken at unscaled size and scaled here so it agrees with the
				// scaled coordsize.
				if (box.document.scale != 1.0) {
					AffineTransform t = new AffineTransform();
					t.scale(box.document.scale, box.document.scale);
					shape = t.createTransformedShape(shape);
				}
				out.print(ShapeFactory.pathToIntString(shape));
				out.println("\" ");
			} else {
				out.print("<span ");
			}
			out.print(buildStyleAttr(box, absStyle, vml));
			if (vml) {
				if (box.color != null) {
					out.print(" strokecolor=\"" + ColorUtil.toHexString(box.color, false) + "\" ");
				}
				if (box.fillColor != null) {
					out.print(" fillcolor=\"" + ColorUtil.toHexString(box.fillColor, false) + "\" ");
				}
			
				// Stroke weight is scaled and rounded like the CSS border widths, so weight 1 at
				// scale 1.5 gives 2.
				int px = (int) Math.round(box.document.scale *  box.weight) ;
				out.print(" strokeweight=" + px + " ");
			}
		}
		out.print(">");
		// Children are written recursively: nested paragraphs flow, and nested elements are
		// positioned absolutely inside this one.
		for (int i = 0; i < box.children.size(); i++) {
			ElementLayout  elt2 = (ElementLayout) box.children.get(i);
			if (elt2 instanceof TextParagraph) {
				writePara(out, (TextParagraph) elt2, vml); 
			} else if (elt2 instanceof DocElement) {
				writeElement(out, (DocElement) elt2, true, vml);
			}						
		}
		if (box instanceof TableCell) {
			out.print("</td>");
		} else {
			if (vml) out.println("</v:shape>");
			else out.println("</span>");
		}
		if (box.href.length() > 0) {
			out.println("</a>");
		}
	}
	
	/**
	 * An empty run is written as &nbsp; so the line keeps its height. Underline takes precedence
	 * over strike-through.
	 */
	private static void writeRun(PrintWriter out, TextRun2 run) 
	{
		if (run.text.length()  > 0 ) {
			StringBuffer sb = new StringBuffer("<span style=\"");
			if (run.valign != null) {
				if (run.valign.equals("top")) {
					sb.append("vertical-align:top;");
				} else if (run.valign.equals("center")) {
					sb.append("vertical-align:middle;");
				}
			}
			// Font size is the run's font size passed through the document's scaling and written
			// in pixels.
			sb.append("font-family:").append(run.font.getName()).append(";");
			sb.append("font-size:").append(run.document.intScale(run.font.getSize())).append("px;");
			if (run.font.isBold()) {
				sb.append("font-weight:bold;");
			}
			if (run.font.isItalic()) {
				sb.append("font-style:italic;");
			}
			
			if (run.underline) {
				sb.append("text-decoration:underline;");
			} else if (run.throughline) {
				sb.append("text-decoration:line-through;");
			}
			sb.append("color:").append(ColorUtil.toHexString(run.fontColor, false)).append(";");
			sb.append("background-color:").append(ColorUtil.toHexString(run.backColor, false)).append(";");
			sb.append("\">");
			// The link sits inside the styled span, so the linked text keeps the run's font and
			// colors.
			if (run.href.length() > 0) {
				sb.append("<a href=\"" + quoteAttr(run.href) + "\">");
			}
			sb.append(escapeHtml(run.getDisplayText()));
			if (run.href.length() > 0) {
				sb.append("</a>");
			}
			sb.append("</span>");
			out.print(sb.toString());
		} else {
			out.print("&nbsp;");
		}
	}
	
	/**
	 * Spaces become &nbsp; so runs of spaces survive, and newlines become br tags.
	 */
	private static String escapeHtml(String s) {
		return Base64Codec.replaceEach(s,
				new String[] {"<",">"," ","&","\n"},
				new String[] {"&lt;","&gt;","&nbsp;","&amp;", "<br>"});
	}
	
	// keeps a value from closing the double-quoted attribute it is written into
	private static String quoteAttr(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Used for element text, where quotes need no escaping, unlike quoteAttr.
	 */
	private static String escapeText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds a standalone page with a fixed title for one block's children: paragraphs flow and
	 * elements are positioned absolutely, never as VML.
	 */
	public static String toHtml(BlockBox sheet) 
	{
		StringWriter strWtr = new StringWriter();
		PrintWriter out = new PrintWriter(strWtr);
		out.println("<html>");
		out.println("<head>");
		out.println("<title>HG XDOC</title>");
		out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		out.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
		out.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
		out.println("</head>");
		out.println("<body>");
		out.flush();
		
		for (int i = 0; i < sheet.children.size(); i++) {
			ElementLayout  elt2 = (ElementLayout) sheet.children.get(i);
			if (elt2 instanceof TextParagraph) {
				writePara(out, (TextParagraph) elt2, false); 
			} else if (elt2 instanceof DocElement) {
				writeElement(out, (DocElement) elt2, true, false);
			}
		}
		
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
		return strWtr.toString();
	}
}
