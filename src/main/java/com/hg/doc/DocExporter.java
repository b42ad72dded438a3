/*
 * Static entry points that write an XDoc to a stream or file in one of many formats. exportFormat
 * is the dispatcher: it lower-cases the format name, unwraps a ".zip" suffix into a
 * ZipOutputStream and recurses, then tries the xdoc and zdoc writers, then registered
 * WriteableFormat and PaintableFormat handlers, then a fixed list of built-in exporters, and last
 * any format ImageIO can write. The raster paths paint each page with a DocPrinter onto a
 * BufferedImage the size of the paper. exportImageSeries also collects each page's links, tool
 * tips and input shapes from the printer and, for zip output, passes them to writeMetaXml together
 * with the heading outline. Most methods rethrow failures wrapped in HgException.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.DateUtil;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.WriteableFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 文档导出API
 */
public class DocExporter {
	/**
	 * 导出为CSV格式文本文件
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportCsv(XDoc doc, OutputStream out, Map params) throws HgException {
		try {
			CsvExporter exp;
			// The writer's charset comes from createWriter, so CSV and TXT output share the same
			// encoding rules.
			exp = new CsvExporter(doc, createWriter(out, params));
			exp.export();
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 导出为TXT格式文件
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportTxt(XDoc doc, OutputStream out, Map params) throws HgException {
		try {
			TextExporter exp;
			exp = new TextExporter();
			exp.export(doc, createWriter(out, params));
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}
	
	/**
	 * 导出为VML格式文件。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportVml(XDoc doc, OutputStream out, Map params) throws HgException {
		try {
			// The "_vml" parameter is handed to HtmlExporter2 as its flag; when the key is missing
			// the flag is false.
			HtmlExporter2.export(doc, out, MapValues.getBoolean(params, "_vml", false));
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 导出为DHTML格式。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportDhtml(XDoc doc, OutputStream out) throws HgException {
		try {
			new HtmlExporter3(doc).export(out);
		}
		catch (Exception ex) {
			throw new HgException("写入HTML文件错误", ex);
		}
	}

	/**
	 * 导出为PDF格式。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportPdf(XDoc doc, OutputStream out) throws HgException {
		// The itext library must be present. PdfExporter.export runs outside any try block, so its
		// exceptions propagate as declared instead of being wrapped.
		FeatureCheck.requireLibrary("itext");
		PdfExporter.export(doc, out);
	}

	/**
	 * 导出为Excel格式。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportXls(XDoc doc, OutputStream out) throws HgException {
		FeatureCheck.requireLibrary("poi");
		try {
			ExcelExporter.export(doc, out);
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 导出为PowerPoint格式文件。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportPpt(XDoc doc, OutputStream out) throws HgException {
		FeatureCheck.requireLibrary("poi");
		// PptExporter runs with scale forced to 1. The caller's scale is saved first and restored
		// in finally, so the document keeps its zoom even when the export throws.
		double scale = doc.scale;
		doc.scale = 1;
		try {
			new PptExporter(doc).export(out);
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
		finally {
			doc.scale = scale;
		}
	}

	/**
	 * 导出为XAML文件。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportXaml(XDoc doc, OutputStream  out) throws HgException {
		try {
			new XamlExporter(doc).writeXaml(out);
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 导出为SVG格式文件。
	 * @param doc 要导出的文档
	 * @param fmt 导出格式：可以是<code>svg,emf,ps,eps,pdf,swf</code>。
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportSvg(XDoc doc, String fmt, OutputStream out) throws HgException {
		FeatureCheck.requireLibrary("fgio");
		// fmt is passed through unchanged, so the caller picks which vector format FreeHepFixer
		// produces; the fgio library is required first.
		FreeHepFixer.export(doc, fmt, out);
	}

	/**
	 * 导出为HTML格式文件。对于<code>htm,dhtml</code>等指定了HTML的格式，输出为
	 * DHTML格式文件。否则输出为一页一个图片，主文档为缩略图目录的多个图片组成的
	 * HTML文件。
	 * @param doc 要导出的文档
	 * @param fmt 结果文件格式。可以是<code>htm,dhtml,png,jpg,bmp</code>
	 * 等，不能为空。图片并不是直接输出，而是输出到这里指定的流中，然后在主文档
	 * HTML里面定义页面内容的链接。图片文件以页码编号命名。
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportImageHtml(XDoc doc, String fmt, OutputStream out) 
			throws HgException {
		try {
			// Names starting with htm or dhtm skip the thumbnail page below and go to
			// HtmlExporter3 with externalImages set.
			if (fmt.startsWith("htm") || fmt.startsWith("dhtm")) {
				HtmlExporter3 exp = new HtmlExporter3(doc);
				exp.externalImages = true;
				exp.export(out);
				return;
			}
			// The HTML text and the page images share one ImageStreamWriter. htmlWriter prints the
			// main document through it, and imgWriter.write stores each image under the name
			// "<page>.<fmt>", which the img src attributes below refer to.
			ImageStreamWriter imgWriter = new ImageStreamWriter(out, "UTF-8");
			PrintWriter htmlWriter = new PrintWriter(imgWriter);
			StringBuffer sb = new StringBuffer("<html>\n");
			sb.append("<meta http-equiv=Content-Type content=\"text/html; " +
					"charset=UTF-8\">\n");
			sb.append("<meta name=\"Generator\" content=\"")
				.append("HG XDOC ").append("6.9.7").append("\">\n");
			sb.append("<meta name=\"DateTime\" content=\"").append(DateUtil.nowDateTime())
				.append("\">\n");
			sb.append("<style>\n");
			sb.append("A {\n").append("text-decoration: none\n").append("}\n");
			sb.append("A:hover {\n").append("background-color: #f0f0f0; " +
					"text-decoration: underline\n").append("}\n");
			sb.append("IMG {\n").append("border:0px;background-color:white;\n")
				.append("}\n");
			sb.append("div.label {\n").append("display:block; " +
					"background-color:#f0f0f0;\n").append("}\n");
			sb.append("</style>\n");
			sb.append("<body scroll=no style=\"margin:0;background-color:c0c0c0;\">\n");
			htmlWriter.println(sb.toString());
			htmlWriter.println("<table cellspacing=0 cellpadding=0 >");
			htmlWriter.println("<tr>");
			htmlWriter.println("<td>");
			htmlWriter.println("<div id=\"__thumb\" style=\"padding:5px;" +
					"border:inset 1px;overflow:auto;\">");
			// Page images are rendered at the paper's full pixel size; only the thumbnails' width
			// and height attributes shrink them.
			PageSize ps = doc.getPaper();
			int width = ps.getWidth();
			int height = ps.getHeight();
			BufferedImage img;
			Graphics2D graphics;
			// Thumbnails fit a 100-pixel box and keep the paper's aspect ratio. A paper of 800x600
			// gives 100 by (int)(100*600/800)=75, a paper of 600x800 gives 75 by 100, and a square
			// paper stays 100x100.
			int imgWidth = 100;
			int imgHeight = 100;
			if (width > height) {
				imgHeight = (int) (100 * ((double) height / (double) width));
			}
			else {
				imgWidth = (int) (100 * ((double) width / (double) height));
			}
			DocPrinter printer = new DocPrinter(doc);
			// For each page this loop writes a thumbnail link and a one-based label pointing to
			// anchor a_<i>, then renders that page's image. The second loop writes the full-size
			// images that carry those anchors.
			for (int i = 0; i < doc.pageCount; i++) {
				htmlWriter.println("<div align=center style=\"padding:2px;\">");
				htmlWriter.println("<a href=\"#a_" + i + "\"><img width=\"" + 
						imgWidth + "\" height=\"" + imgHeight + 
					"\" src=\"" + i + "." + fmt + "\"></a>");
				htmlWriter.println("<a href=\"#a_" + i + "\"><div class=\"label\">" +
						(i + 1) + "</div></a>");
				htmlWriter.println("</div>");
				// bmp uses an RGB image with no alpha channel; every other format uses ARGB.
				img = new BufferedImage(width, height,
						fmt.equals("bmp") ? BufferedImage.TYPE_INT_RGB
								: BufferedImage.TYPE_INT_ARGB);
				graphics = img.createGraphics();
				ShapeFactory.enableHighQualityRendering(graphics);
				printer.print(graphics, null, i);
				graphics.dispose();
				imgWriter.write(String.valueOf(i) + "." + fmt, img);
			}
			htmlWriter.println("</div>");
			htmlWriter.println("</td>");
			htmlWriter.println("<td>");
			htmlWriter.println("<div id=\"__content\" align=center style=" +
					"\"padding:5px;border:inset 1px;overflow:auto;\">");
			for (int i = 0; i < doc.pageCount; i++) {
				htmlWriter.println("<a name=\"a_" + i + "\"><img src=\"" + 
						i + "." + fmt + "\"></a>");
			}
			htmlWriter.println("</div>");
			htmlWriter.println("</td>");
			htmlWriter.println("</tr>");
			htmlWriter.println("</table>");
			htmlWriter.println("<script>");
			htmlWriter.println("function resize() {");
			htmlWriter.println("var h = document.body.clientHeight;");
			htmlWriter.println("var thumb = document.getElementById(\"__thumb\");");
			htmlWriter.println("var content = document.getElementById(\"__content\")");
			htmlWriter.println("thumb.style.height = h;");
			htmlWriter.println("content.style.height = h;");
			// The script gives the content pane the window width minus the thumbnail pane's width,
			// and subtracts 18 more pixels when the thumbnail pane shows a vertical scrollbar.
			htmlWriter.println("content.style.width = document.body.clientWidth" +
					" - thumb.clientWidth" +
					" - (thumb.scrollHeight > thumb.clientHeight ? 18 : 0)" +
					";");
			htmlWriter.println("}");
			htmlWriter.println("document.body.onresize=resize;");
			htmlWriter.println("resize();");
			htmlWriter.println("</script>");
			htmlWriter.println("</body>");
			htmlWriter.println("</html>");
			imgWriter.finish();
			imgWriter.close();
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}
	
	/**
	 * 以指定格式导出文档到带链接的HTML文件。
	 * @param doc 要写入的文档
	 * @param fmt1 格式
	 * @param fn1 目标路径
	 * @throws HgException 出错
	 */
	public static void exportToFile(XDoc doc, String fmt1, 
			String fn1) 
			throws HgException {
		// The stream is opened before the try, so a failure to open propagates directly. Once
		// opened, the stream is always closed in finally and close errors are ignored.
		OutputStream out = openFileStream(fn1);
		try {
			exportImageHtml(doc, fmt1, out);
		}
		catch (HgException ex) {
			throw ex;
		}
		finally {
			try {out.close();} catch (IOException ioex) {}
		}
	}

	/**
	 * 导出为位图图片类格式文件。导出的图片是一个序列，其文件名由文件编号数字组成。
	 * @param doc 要导出的文档
	 * @param fmt 导出格式，这里可以是<code>png</code>
	 * @param out 结果输出流
	 * @throws HgException 出错
	 */
	public static void exportImageSeries(XDoc doc, String fmt, OutputStream out) 
			throws HgException {
		try {
			PageSize ps = doc.getPaper();
			int width = ps.getWidth();
			int height = ps.getHeight();
			BufferedImage img;
			Graphics2D gr;
			DocPrinter printer = new DocPrinter(doc);
			// The document's print field points at this printer before any page is painted.
			doc.print = printer;
			List toolTips = new ArrayList();
			List hrefs = new ArrayList();
			List inputs = new ArrayList();
			for (int i = 0; i < doc.pageCount; i++) {
				// The printer's links, toolTips and shapes lists are cleared before each page, so
				// the entries collected below belong only to page i.
				printer.links.clear();
				printer.toolTips.clear();
				printer.shapes.clear();
				// Page 1 goes into whatever entry the caller already opened; exportFormat opens
				// "1.<fmt>". Later pages need a ZipOutputStream and get the entries "2.<fmt>",
				// "3.<fmt>" and so on.
				if (i > 0) {
					if (out instanceof ZipOutputStream) {
						((ZipOutputStream) out).closeEntry();
						((ZipOutputStream) out).putNextEntry(new ZipEntry(
								String.valueOf(i + 1) + "." + fmt));
					}
					else {
						break;	// 非Zip输出不支持多页
					}
				}
				// png keeps transparency, using ARGB and no background. Other formats use RGB on a
				// white fill, so unpainted areas come out white instead of black.
				img = new BufferedImage(width, height, fmt.equals("png")
						? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				gr = img.createGraphics();
				if (!fmt.equals("png")) {
					gr.setColor(Color.WHITE);
					gr.fillRect(0, 0, width, height);
				}
				ShapeFactory.enableHighQualityRendering(gr);
				printer.print(gr, null, i);
				gr.dispose();
				NamedShape ns;
				for (int j = 0; j < printer.links.size(); j++) {
					ns = (NamedShape) printer.links.get(j);
					// index is the zero-based page number; writeMetaXml writes it as index+1.
					ns.index = i;
					hrefs.add(ns);
				}
				for (int j = 0; j < printer.toolTips.size(); j++) {
					ns = (NamedShape) printer.toolTips.get(j);
					ns.index = i;
					toolTips.add(ns);
				}
				for (int j = 0; j < printer.shapes.size(); j++) {
					ns = (NamedShape) printer.shapes.get(j);
					ns.index = i;
					inputs.add(ns);
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The image is encoded into a byte buffer first, then its bytes are copied into
				// the current output entry.
				ImageIO.write(img, fmt, bout);
				out.write(bout.toByteArray());
			}
			// Only zip output gets meta.xml, appended after the last page entry; the stream is
			// closed afterwards in both cases.
			if (out instanceof ZipOutputStream) {
				writeMetaXml((ZipOutputStream) out, doc, width, height, 
						hrefs, toolTips, inputs);
			}
			out.close();
		}
		catch (Exception ex) {
			throw new HgException(ex);
		}
	}
	
	/**
	 * 导出为执行文件。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportJar(XDoc doc, OutputStream out, Map params) 
			throws HgException {
		DocPrinter2.exportJpd(doc, out, params);
	}

	/**
	 * 导出为指定格式的文档流。
	 * @param doc 要导出的文档
	 * @param out 结果输出流
	 * @param fmt 格式，格式后面可以是<code>.zip</code>
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportFormat(XDoc doc, OutputStream out, String fmt, Map params) 
			throws HgException {
		// Names are matched in lower case. For "PNG.zip" the real format is "png": a zip entry
		// "1.png" is opened and this method recurses into the zip stream. A bare ".zip" leaves an
		// empty real format and writes the xdoc XML without zipping.
		fmt = fmt.toLowerCase();
		if (fmt.endsWith(".zip")) {
			String realFormat = fmt.substring(0, fmt.length() - 4);
			if (realFormat.length() > 0) {
				ZipOutputStream zout = new ZipOutputStream(out);
				try {
					zout.putNextEntry(new ZipEntry("1." + realFormat));
				} catch (IOException e) {
					throw new HgException(e);
				}
				exportFormat(doc, zout, realFormat, params);
				try {
					zout.close();
				} catch (IOException e) {
					throw new HgException(e);
				}
				return;
			}
			else {
				XmlReader.writeXdoc(doc, out);
				return;
			}
		}
		// xdoc, zdoc and zip are handled before the format registry. A registered writer receives
		// the document's XML, a registered painter receives one Graphics2D per page, and the
		// built-in names below are tried only when neither is found.
		if (fmt.equals("xdoc")) {
			XmlReader.writeXdoc(doc, out);
		}
		else if (fmt.equals("zdoc") || fmt.equals("zip")) {
			XmlReader.writeZdoc(doc, out);
		}
		else {
			WriteableFormat writer = FormatRegistry.findWriter(fmt);
			if (writer != null) {
				try {
					writer.write(out, XmlReader.toXml(doc));
				} catch (Exception e) {
					throw new HgException(e);
				}
				return;
			}
			PaintableFormat painter = FormatRegistry.findPainter(fmt);
			if (painter != null) {
				try {
					PageSize ps = doc.getPaper();
					painter.begin(out, ps.getWidth(), ps.getHeight());
					DocPrinter printer = new DocPrinter(doc);
					Graphics2D gr;
					for (int i = 0; i < doc.pageCount; i++) {
						// If nextPage returns null, that page is skipped and the loop moves on;
						// end is still called after the last page.
						gr = painter.nextPage();
						if (gr != null) {
							printer.print(gr, null, i);
							gr.dispose();
						}
					}
					painter.end();
				} catch (Exception e) {
					throw new HgException(e);
				}
				return;
			}
			if (fmt.equals("pdf")) {
				exportPdf(doc, out);
			}
			else if (fmt.startsWith("htm")) {
				exportVml(doc, out, params);
			}
			else if (fmt.startsWith("dhtm")) {
				exportDhtml(doc, out);
			}
			else if (fmt.equals("mht") || fmt.endsWith(".mht")) {
				String imgFormat = "png";
				if (fmt.indexOf(".") > 0) {
					imgFormat = fmt.substring(0, fmt.indexOf("."));
				}
				exportImageHtml(doc, imgFormat, out);
			}
			else if (fmt.equals("csv")) {
				exportCsv(doc, out, params);
			}
			else if (fmt.equals("txt")) {
				exportTxt(doc, out, params);
			}
			else if (fmt.equals("xls")) {
				exportXls(doc, out);
			}
			else if (fmt.equals("ppt")) {
				exportPpt(doc, out);
			}
			else if (fmt.equals("xaml")) {
				exportXaml(doc, out);
			}
			else if (fmt.equals("svg") || fmt.equals("emf") || fmt.equals("ps")
					|| fmt.equals("eps") || fmt.equals("pdf") || fmt.equals("swf")) {
				exportSvg(doc, fmt, out);
			}
			else if (fmt.equals("jar")) {
				exportJar(doc, out, params);
			}
			else if (fmt.equals("jpd")) {
				// jpd is the jar export with "_withviewer" forced to "false". params must be a
				// mutable, non-null map here, because put is called on it.
				params.put("_withviewer", "false");
				exportJar(doc, out, params);
			}
			else if (fmt.equals("doc") || fmt.equals("rtf")) {
				FeatureCheck.requireLibrary("itext");
				ItextExporter.export(doc, out);
			}
            else if (fmt.equals("docx")) {
            	DocxFormat.writeDocx(doc, out);
            }
			else {
                // Any other name is accepted only if ImageIO has a writer registered for it, such
                // as png or bmp; otherwise the error message names the unsupported format.
                Iterator it = ImageIO.getImageWritersByFormatName(fmt);
                if (!it.hasNext()) {
					throw new HgException("不支持的输出格式" + fmt);
                }
				exportImageSeries(doc, fmt, out);
			}
		}
	}

	/**
	 * 导出为指定格式的文件。
	 * @param doc 要导出的文档
	 * @param tgt 结果文件路径
	 * @param fmt 格式，格式后面可以是<code>.zip</code>
	 * @param params 输出参数
	 * @throws HgException 出错
	 */
	public static void exportToFileWithOptions(XDoc doc, String tgt, String fmt, Map params) 
			throws HgException {
		OutputStream out = openFileStream(tgt);
		try {
			exportFormat(doc, out, fmt, params);
		}
		catch (HgException ex) {
			throw ex;
		}
		finally {
			try {out.close();} catch (IOException ioex) {}
		}
	}

	private static OutputStream openFileStream(String fileName) throws HgException {
		// FilePath resolves fileName with a null base object, and open returns the stream that the
		// callers close.
		FilePath destPath = new FilePath((Object) null, fileName);
		return destPath.open();
	}

	// 在文档缓存中获得目标字符集编码，否则使用缺省编码
	private static PrintWriter createWriter(OutputStream out, Map params) throws IOException {
		// The charset comes from params, then from TextUtil.dbFuncMap. An empty value falls back to
		// the platform default encoding.
		String charset = params != null ? MapValues.getString(params, "_charset", "") : "";
		if (charset.length() == 0) {
			charset = MapValues.getString(TextUtil.dbFuncMap, "_charset", "");
		}
		if (charset.length() > 0) {
			return new PrintWriter(new OutputStreamWriter(out, charset));
		}
		return new PrintWriter(new OutputStreamWriter(out));
	}
	
	// 以XML文件集中保存页面属性等信息
	// 同时输出文档的标题层次以及可用的热链接的链接对象
	public static void writeMetaXml(ZipOutputStream out, XDoc doc, int width, int height, 
			List hrefs, List toolTips, List inputs) throws IOException {
		// Closes the current page entry and starts meta.xml in the same zip.
		out.closeEntry();
		out.putNextEntry(new ZipEntry("meta.xml"));
		Document dom = DocumentHelper.createDocument();
		Element root = dom.addElement("meta");
		// The page element records the paper size in pixels and the page count. Each key in
		// doc.metaMap then becomes an element of that name, holding the value from getMeta as
		// CDATA.
		Element e = root.addElement("page");
		e.addAttribute("width", String.valueOf(width));
		e.addAttribute("height", String.valueOf(height));
		e.addAttribute("count", String.valueOf(doc.pageCount));
		Iterator it = doc.metaMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			e = root.addElement(key);
			e.addCDATA(doc.getMeta(key));
		}
		if (doc.heads != null && doc.heads.size() > 0) {
			// Headings are nested by DocLoader2 before the outline is written. writeOutline then
			// turns each level of heading children into nested node elements.
			DocLoader2.nestHeadings(doc);
			e = root.addElement("outline");
			writeOutline(e, doc.heads);
		}
		e = root.addElement("hrefs");
		NamedShape ns;
		Element item;
		for (int i = 0; i < hrefs.size(); i++) {
			ns = (NamedShape) hrefs.get(i);
			item = e.addElement("href");
			item.addAttribute("text", ns.name);
			item.addAttribute("page", String.valueOf(ns.index + 1));
			// Each link is written as its text, one-based page and the integer bounding rectangle
			// of its shape; tool tips below use the same layout.
			Rectangle r = ns.shape.getBounds();
			item.addAttribute("x", String.valueOf(r.x));
			item.addAttribute("y", String.valueOf(r.y));
			item.addAttribute("width", String.valueOf(r.width));
			item.addAttribute("height", String.valueOf(r.height));
		}
		e = root.addElement("toolTips");
		for (int i = 0; i < toolTips.size(); i++) {
			ns = (NamedShape) toolTips.get(i);
			item = e.addElement("toolTip");
			item.addAttribute("text", ns.name);
			item.addAttribute("page", String.valueOf(ns.index + 1));
			Rectangle r = ns.shape.getBounds();
			item.addAttribute("x", String.valueOf(r.x));
			item.addAttribute("y", String.valueOf(r.y));
			item.addAttribute("width", String.valueOf(r.width));
			item.addAttribute("height", String.valueOf(r.height));
		}
		e = root.addElement("inputs");
		LabeledShape ls;
		for (int i = 0; i < inputs.size(); i++) {
			// inputs holds the printer's shapes lists and is cast here to LabeledShape. The label
			// becomes the type attribute, and every option becomes an extra attribute named after
			// its key.
			ls = (LabeledShape) inputs.get(i);
			item = e.addElement("input");
			item.addAttribute("name", ls.name);
			item.addAttribute("page", String.valueOf(ls.index + 1));
			Rectangle r = ls.shape.getBounds();
			item.addAttribute("x", String.valueOf(r.x));
			item.addAttribute("y", String.valueOf(r.y));
			item.addAttribute("width", String.valueOf(r.width));
			item.addAttribute("height", String.valueOf(r.height));
			item.addAttribute("type", ls.label);
			String extAttrText;
			Iterator oit = ls.options.keySet().iterator();
			while (oit.hasNext()) {
				String key = (String) oit.next();
				Object value = ls.options.get(key);
				extAttrText = value.toString();
				// A value that contains line breaks is written with each newline replaced by the
				// two characters backslash and n, so "a", newline, "b" becomes a\n b without the
				// space.
				if (extAttrText.indexOf("\n") >= 0) {
					extAttrText = Base64Codec.replace(extAttrText, "\n", "\\n");
				}
				item.addAttribute(key, extAttrText);
			}
		}
		XMLWriter writer = new XMLWriter(out);
		writer.write(dom);
		writer.flush();
		writer.close();
		out.flush();
	}
	
	/**
	 * The page number is written one-based. Recursion stops at headings whose children is null.
	 */
	private static void writeOutline(Element e, ArrayList headings) {
		Heading h;
		Element ne;
		for (int i = 0; i < headings.size(); i++) {
			h = (Heading) headings.get(i);
			ne = e.addElement("node");
			ne.addAttribute("label", h.getText());
			ne.addAttribute("page", String.valueOf(h.page + 1));
			ne.addAttribute("x", String.valueOf(h.x));
			ne.addAttribute("y", String.valueOf(h.y));
			if (h.children != null) {
				writeOutline(ne, h.children);
			}
		}
	}
}
