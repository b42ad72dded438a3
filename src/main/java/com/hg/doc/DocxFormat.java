/*
 * Converts between .docx packages, which are zip archives of XML parts, and the in-memory XDoc
 * model. readDocx unzips the stream into a fresh temporary folder and builds lookup maps from the
 * relationships, styles and numbering parts. It then hands document.xml to parseBody, which
 * re-enters itself for table cells and text boxes, and copies the resulting children into the XDoc
 * paragraph list before deleting the folder. writeDocx lays the document out, copies fixed
 * template parts from the classpath, and builds document.xml and header1.xml through
 * writeParagraph, writeRun, writeShapeAt, writeTable and writeImageShape. These writers share one
 * context map: "relsDoc" is the relationships document that addImageRel and addHyperlinkRel append
 * to, "imgs" collects images keyed by relationship id, and "id" is the id counter. The images and
 * the relationships part are therefore written only after both XML bodies are complete.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.EncodingUtil;
import com.hg.util.FilePath;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 读写 .docx 文件
 * 
 * .docx 的实质是将章节、段落、表格、图像等对象存在一堆 .xml 文件中，
 * 然后将多个 .xml 文件压缩成一个 .zip 文件，后缀改为 .docx 而已
 */
public class DocxFormat {

	/**
	 * 读取 *.docx 文件
	 * @param in .docx 文件的字节流
	 * @return 将读取的 .docx 文件内容存放入 1 个 XDoc 文档对象中
	 */
	public static XDoc readDocx(InputStream in) throws Exception {
		// 将要存放 docx 文档模型的 XDoc 文档对象
		XDoc doc = new XDoc();
		// 按 zip 格式将文档字节流解压
		ZipInputStream zin = new ZipInputStream(in);

		// 在当前整个系统的临时目录下，找到 1 个新的文件夹用于存放解压的 docx 文件内容
		String tmpPath = FilePath.toDirPath(System.getProperty("java.io.tmpdir"));
		// Probes docx0, docx1, … and stops at the first name that does not exist; if docx0 to
		// docx2 exist, tmpPath becomes the temp directory plus "docx3/". The folder itself is not
		// created here, because the mkdirs calls below create it as entries are extracted.
		for (int i = 0;; i++) {
			if (!(new File(tmpPath + "docx" + i)).exists()) {
				tmpPath += "docx" + i + "/";
				break;
			}
		}
		// 按 zip 格式将文档字节流解压
		ZipEntry ze;
		// Reads every entry in archive order; getNextEntry also moves past any entry that was
		// skipped without being read.
		while ((ze = zin.getNextEntry()) != null) {
			// 将每个文件解压到上面找到的文件夹下面
			// 并且解压后，每个文件的内容分别为 document.xml styles.xml ...
			File f = new File(tmpPath + ze.getName());
			// 跳过会解压到临时文件夹之外的条目
			if (!f.getCanonicalPath().startsWith(new File(tmpPath).getCanonicalPath() + File.separator)) {
				// The skipped entry is never written, so a part whose name resolves outside the
				// temporary folder is later treated as absent.
				continue;
			}
			// Directory entries only create folders; their contents arrive as separate file
			// entries.
			if (ze.isDirectory())
				f.mkdirs();
			else {
				// Archives may list files without listing their folders, so the parent folder is
				// created on demand.
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				// A failure while copying one entry is swallowed, and extraction continues with
				// the next entry. If a part that is read below (relationships, styles, document)
				// is missing, the matching FileInputStream then throws out of readDocx.
				try {
					FileOutputStream fout = new FileOutputStream(tmpPath + ze.getName());
					try {
						EncodingUtil.copy(zin, fout);
					} finally {
						fout.close();
					}
				} catch (Exception e) {
				}
				// Ends the current entry so the next getNextEntry starts at a fresh entry.
				zin.closeEntry();
			}
		}
		// Closing the ZipInputStream also closes the caller's stream in.
		zin.close();

		// HashMap, 每个 entry 的 key 字符串(如 "rId11" 样子), 是 HyperLink 超链接或图像的 id 属性；
		// 每个 entry 的 value 字符串(如 "http://www.site.example" 样子),
		// 是对应超链接的 URL 或者图像文件的名字
		HashMap<String, String> idmap = new HashMap<String, String>();
		// 读取 word 文件夹中的 _rels/document.xml.rels 文本文件
		Document relsdoc = XmlUtil
				.createSAXReader()
				.read(new FileInputStream(tmpPath + "word/_rels/document.xml.rels"));
		// 将每个超链接和图像映射起来存放
		if (relsdoc != null) {
			// Each Relationship child maps Id to Target, for example rId11 to a path such as
			// media/image1.png, which is relative to the word/ folder. If two entries share an Id,
			// the later one wins.
			List<Element> list = relsdoc.getRootElement().elements();
			for (int i = 0; i < list.size(); i++) {
				Element et = list.get(i);
				idmap.put(et.attributeValue("Id"), et.attributeValue("Target"));
			}
		}

		// 读取 word 文件夹中的 styles.xml 文本文件
		Document styledoc = XmlUtil.createSAXReader().read(
				new FileInputStream(tmpPath + "word/styles.xml"));
		// HashMap, 每个 entry 的 key 字符串(如 "paragraph:1" 样子), 是每种样式的唯一 id
		// 每个 entry 的 value 是 HashMap, 存放这样式的格式设置, 如字的字号等。
		HashMap<String, Map<String, String>> stylemap = new HashMap<String, Map<String, String>>();
		// Only run fonts, bold, size and heading names are taken from each style; all other style
		// properties are ignored.
		if (styledoc != null) {
			List styles = styledoc.selectNodes("//w:style");
			for (int i = 0; i < styles.size(); i++) {
				Element style = (Element) styles.get(i);
				Map<String, String> styleval = new HashMap<String, String>();
				for (Iterator<Element> j = style.elementIterator(); j.hasNext();) {
					Element et = j.next();
					if (et.getName().equals("rPr")) {
						for (Iterator<Element> k = et.elementIterator(); k.hasNext();) {
							Element el = k.next();
							if (el.getName().equals("rFonts")) {
								// The font name comes from the eastAsia attribute only, so it is
								// null when that attribute is absent.
								styleval.put("fontName", el.attributeValue("eastAsia"));
							} else if (el.getName().equals("b")) {
								styleval.put("bold", "true");
							} else if (el.getName().equals("sz")) {
								// sz holds half-points, and dividing by 1.5 gives the internal
								// size as text; val 24 becomes "16.0". writeRun applies the
								// inverse factor.
								styleval.put("fontSize",
										String.valueOf(ValueConverter.toDoubleOrZero(el
												.attributeValue("val")) / 1.5));
							}
						}
					} else if (et.getName().equals("name")) {
						// A style named "heading 2" stores "2" under "heading", because
						// substring(8) drops the eight characters of "heading ".
						if (et.attributeValue("val").startsWith("heading ")) {
							styleval
									.put("heading", et.attributeValue("val").substring(8));
						}
					}
				}
				// Keys combine the style type and its id, for example "paragraph:1". pStyle
				// lookups in parseBody always use the "paragraph:" prefix.
				stylemap.put(style.attributeValue("type") + ":" + style.attributeValue("styleId"),
						styleval);
			}
		}

		// 读取 word 文件夹中的 numbering.xml 文本文件
		// HashMap, 每个 entry 的 key (如 "32" 样子)是 word 文档正文部分的
		// ordered list 段落的编号值(一个列表就会有1个)
		// 每个 entry 的 value (如 "6" 样子) 则指向具体某种样式的 ordered list
		HashMap<String, String> numidmap = new HashMap<String, String>();
		// The numbering part is optional. Any failure while reading it leaves an empty document in
		// numdoc, and numidmap keeps whatever entries were added before the failure.
		Document numdoc = null;
		try {
			numdoc = XmlUtil.createSAXReader().read(
					new FileInputStream(tmpPath + "word/numbering.xml"));
			if (numdoc != null) {
				List list = numdoc.selectNodes("//w:num");
				for (int i = 0; i < list.size(); i++) {
					Element et = (Element) list.get(i);
					// Maps a list instance (numId) to its abstract definition through the child
					// element's val attribute.
					numidmap.put(et.attributeValue("numId"),
							et.element("abstractNumId").attributeValue("val"));
				}
			}
		} catch (Exception e) {
			numdoc = DocumentHelper.createDocument();
		}

		// 读取存放 word 文档的文件 document.xml
		// 整个 word 文档正文部分只是在此 xml 文件中，其它内容只是其补充
		Document doccfg = XmlUtil.createSAXReader().read(
				new FileInputStream(tmpPath + "word/document.xml"));
		// 从 word/document/body 标签中读取 word 文档正文部分内容
		Element body = (Element) doccfg.selectSingleNode("/w:document/w:body");

		// XDoc 文档各部分内容存放在 1 个 DocElement 元素中, document 便是此元素
		DocElement document = new DocElement(doc);
		// 读取 document.xml 等文件的内容，并将读出的新内容填充到 DocElement 元素 document 中
		parseBody(body, idmap, stylemap, numidmap, numdoc, tmpPath, document);
		// The top-level children parsed into document become the paragraphs of the returned XDoc.
		doc.paraList.addAll(document.children);
		// 删掉之前解压所在的临时文件夹
		FileUtil.deleteRecursive(tmpPath);

		return doc;
	}

	/**
	 * 从 XML 节点树来读取 .docx 文件
	 * @param body 从 document.xml 文件读进的文档主内容节点
	 * @param document DocElement 元素，用于存放 .docx 文档内容各部分
	 */
	private static void parseBody(Element body, HashMap<String, String> idmap,
			HashMap<String, Map<String, String>> stylemap, HashMap<String, String> numidmap,
			Document numdoc, String tmpPath, DocElement document) {
		// 一个段落中该行或该 word 的字的式样，如字号、粗体等
		HashMap<String, Object> curCharFmt = new HashMap<String, Object>();
		// Holds the formatting inherited from the paragraph's pStyle. Each run starts from a copy
		// of it, so run-level rPr overrides the style only for that run.
		HashMap<String, Object> curParaFmt = new HashMap<String, Object>();
		// 开始读取 .docx 的文档内容，并设置到 XDoc 元素
		if (body == null)
			return;
		// 先遍历整个文档主内容节点，每次循环都得到 1 个段落或者 1 个表格
		for (Iterator i = body.elementIterator(); i.hasNext();) {
			Element node = (Element) i.next();
			// 需要从 document.xml 中读取的子节点类型名称
			String nodetype = node.getName();
			// 从 1 个带格式的段落或者文字块读取
			if (nodetype.equals("p")) {
				// 清除上一个段落的格式
				curParaFmt.clear();
				// Both maps are cleared for every paragraph, so style formatting never leaks from
				// one paragraph into the next.
				curCharFmt.clear();
				// 开始新的 text paragraph
				TextParagraph para = new TextParagraph(document.document);
				// Default spacing for paragraphs that carry no w:spacing line attribute.
				para.lineSpacing = 4;
				document.children.add(para);
				// 遍历该段落内的每个段落自身格式或每个 text run
				Element textrun;
				// 如果在下面读取到 1 段超链接，则此处会存放该超链接的 url 地址
				String hlrUrl = null;
				// Walks the paragraph's direct children in order; pPr, r and hyperlink are
				// handled, and all other children are ignored.
				for (Iterator ie = node.elementIterator(); ie.hasNext();) {
					textrun = (Element) ie.next();
					// For a hyperlink, the URL is looked up in idmap and only the link's first r
					// child is parsed, so any further runs inside the same link are not read.
					if (textrun.getName().equals("hyperlink")) {
						hlrUrl = idmap.get(textrun.attributeValue("id"));
						textrun = textrun.element("r");
					} else {
						// Any child that is not a hyperlink clears the URL, so link styling never
						// carries over to the following runs.
						hlrUrl = null;
					}
					// 从 <w:r> 标签读取一个输出在文档中的内容, 一次可能是文字或者是图像等
					if (textrun.getName().equals("r")) {
						// Resets the run's formatting to the paragraph style before this run's own
						// rPr is applied.
						curCharFmt.clear();
						curCharFmt.putAll(curParaFmt);
						// 遍历每一段 text
						for (Iterator j = textrun.elementIterator(); j.hasNext();) {
							Element sub = (Element) j.next();
							// rPr 为文字格式，t 为文字，drawing 为图像，br 为换页
							if (sub.getName().equals("rPr")) {
								// 从一段 word 的设置读取，如字号、字体等
								for (Iterator k = sub.elementIterator(); k.hasNext();) {
									Element el = (Element) k.next();
									if (el.getName().equals("rFonts")) {
										// As in the styles map, only the eastAsia font name is
										// taken.
										curCharFmt.put("fontName", el.attributeValue("eastAsia"));
									} else if (el.getName().equals("b")) {
										curCharFmt.put("bold", "true");
									} else if (el.getName().equals("i")) {
										curCharFmt.put("italic", "true");
									} else if (el.getName().equals("strike")) {
										curCharFmt.put("throughline", "true");
									} else if (el.getName().equals("u")) {
										curCharFmt.put("underline", "true");
									} else if (el.getName().equals("shadow")) {
										curCharFmt.put("shadow", "true");
									} else if (el.getName().equals("em")) {
										curCharFmt.put("stress", "true");
									} else if (el.getName().equals("color")) {
										// val holds hex digits without '#', so the prefix is added
										// before parsing; black is the fallback.
										curCharFmt.put("fontColor", ColorUtil.parseColor(
												"#" + el.attributeValue("val"), Color.BLACK));
									} else if (el.getName().equals("highlight")) {
										// The highlight value is passed to parseColor without a
										// '#', and white is the fallback.
										curCharFmt.put("backColor", ColorUtil.parseColor(
												el.attributeValue("val"), Color.WHITE));
									}else if (el.getName().equals("sz")) {
										// Same half-point conversion as in the styles map: val 28
										// gives "18.66…".
										curCharFmt.put(
												"fontSize",
												String.valueOf(ValueConverter.toDoubleOrZero(el
														.attributeValue("val")) / 1.5));
									}
								}
							} else if (sub.getName().equals("t")) {
								// Each w:t becomes its own TextRun2 that carries a snapshot of the
								// current run formatting.
								TextRun2 run = new TextRun2(document.document);
								// 将文字设置到 text run 上
								run.text = sub.getText();
								// 当前段落的字的字号、字体等设置
								int fontstyle = 0;
								// Bold and italic are folded into AWT style bits; a run with both
								// gets BOLD|ITALIC.
								if (curCharFmt.containsKey("bold"))
									fontstyle |= Font.BOLD;
								if (curCharFmt.containsKey("italic"))
									fontstyle |= Font.ITALIC;
								// Falls back to an empty font name and size 14 when neither the
								// style nor the run sets them.
								run.font = FontLoader.getFont(MapValues.getString(curCharFmt,
										"fontName", ""), fontstyle, MapValues.getInt(curCharFmt,
										"fontSize", 14));
								if (curCharFmt.containsKey("fontColor"))
									run.fontColor = (Color) curCharFmt.get("fontColor");
								if (curCharFmt.containsKey("backColor"))
									run.backColor = (Color) curCharFmt.get("backColor");
								// The presence of a key is what counts; the stored "true" value is
								// never inspected.
								run.throughline = curCharFmt.containsKey("throughline");
								run.underline = curCharFmt.containsKey("underline");
								run.shadow = curCharFmt.containsKey("shadow");
								run.stress = curCharFmt.containsKey("stress");
								// 如果这段 text 是一段超链接
								if (hlrUrl != null) {
									run.href = hlrUrl;
									run.underline = true;
									if (Color.BLACK.equals(run.fontColor))
										run.fontColor = Color.BLUE;
								}
								para.children.add(run);
							} else if (sub.getName().equals("drawing")) {
								// 从 <w:drawing> 标签读取附近的一副图像
								Element inline = (Element) sub.selectSingleNode("wp:inline");
								// Only inline drawings are read; other drawing forms are ignored.
								if (inline != null) {
									try {
										// Finds the image id by child position, not by name: the
										// 5th child of wp:inline (a:graphic), then its first child
										// (graphicData), its first child (pic:pic), that element's
										// 2nd child (blipFill) and that element's first child
										// (blip). This matches the order in which writeImageShape
										// emits these elements.
										String id = ((Element) ((Element) ((Element) ((Element) ((Element) inline
												.elements().get(4)).elements().get(0)).elements()
												.get(0)).elements().get(1)).elements().get(0))
												.attributeValue("embed");
										// Relationship targets are relative to the word/ folder.
										File imgFile = new File(tmpPath + "word/" + idmap.get(id));
										// 跳过位于临时文件夹之外的图像
										if (!imgFile.getCanonicalPath().startsWith(
												new File(tmpPath).getCanonicalPath() + File.separator)) {
											// continue moves on to the next child of the current
											// run.
											continue;
										}
										ImageElement img = new ImageElement(document.document);
										// 从结点信息读取图像，放入该元素的 imag 处
										BufferedImage imag = ImageIO.read(imgFile);
										img.imageUrl = ShapeFactory.encodeToBase64(imag);
										img.width = imag.getWidth();
										img.height = imag.getHeight();
										// 图像不画边框
										img.color = null;
										// Scales an oversized image down to the width left after
										// the indent, keeping the aspect ratio. For example, width
										// 1000, height 600 and indent 0 give the factor 793/1000,
										// so the image becomes 793×475.
										if (img.width > PAGE_WIDTH - para.indent) {
											img.height = (int) (img.height * ((PAGE_WIDTH - para.indent) / img.width));
											img.width = (int) (PAGE_WIDTH - para.indent);
										}
										para.children.add(img);
									} catch (Exception e) {
									}
								}
							} else if (sub.getName().equals("pict")) {
								// 从 <w:pict> 标签读取文本框(writeShapeAt 写出的矩形)，
								// 与单元格一样，其中的段落读入一个矩形，宽高取自 v:shape 的 style
								Element box = (Element) sub.selectSingleNode("v:shape/v:textbox/w:txbxContent");
								// Text boxes are recognised only by the exact path
								// v:shape/v:textbox/w:txbxContent.
								if (box != null) {
									DocElement rect = new DocElement(document.document);
									// The style attribute belongs to the v:shape, two levels above
									// txbxContent. Entries such as "width:200" set the box size,
									// and a value that cannot be converted keeps the rectangle's
									// current size.
									String[] style = box.getParent().getParent().attributeValue("style", "").split(";");
									for (int k = 0; k < style.length; k++) {
										if (style[k].startsWith("width:"))
											rect.width = ValueConverter.toInt(style[k].substring(6), rect.width);
										else if (style[k].startsWith("height:"))
											rect.height = ValueConverter.toInt(style[k].substring(7), rect.height);
									}
									// The box content is parsed like a document body, so its
									// paragraphs and tables become children of rect.
									parseBody(box, idmap, stylemap, numidmap, numdoc, tmpPath, rect);
									para.children.add(rect);
								}
							} else if (sub.getName().equals("br")) {
								// A page break inside the current paragraph sets breakPage on the
								// paragraph before it, because the current one is already last in
								// the list. writeParagraph writes the flag back as a separate
								// break paragraph after the flagged one. A break in the very first
								// paragraph is dropped.
								if (sub.attributeValue("type", "").equals("page")) {
									if (document.children.size() > 1) {
										((TextParagraph) document.children
												.get(document.children.size() - 2)).breakPage = true;
									}
								}
							}
						}
					} else if (textrun.getName().equals("pPr")) {
						// 从 <w:pPr> 标签读取将要设置的段落格式
						for (Iterator j = textrun.elementIterator(); j.hasNext();) {
							Element sub = (Element) j.next();
							// Paragraph indentation: firstLine becomes leading tab characters, and
							// left becomes the paragraph indent.
							if (sub.getName().equals("ind")) {
								// 段首缩进
								if (sub.attributeValue("firstLine", "").length() > 0) {
									TextRun2 run = new TextRun2(document.document);
									// The count is firstLine divided by 420 using integer
									// division, so 840 gives 2 and 300 gives 0.
									run.text = Base64Codec.repeat("\t",
											Integer.parseInt(sub.attributeValue("firstLine")) / 420);
									para.children.add(run);
								}
								if (sub.attributeValue("left", "").length() > 0) {
									// left is divided by 20; 420 gives an indent of 21.
									para.indent = Integer.parseInt(sub.attributeValue("left")) / 20;
								}
							} else if (sub.getName().equals("pStyle")) {
								// 样式
								Map<String, String> styleval = stylemap.get("paragraph:"
										+ sub.attributeValue("val"));
								// An unknown style id is ignored. A known style adds its run
								// formatting to every later run of this paragraph and may set the
								// heading level.
								if (styleval != null) {
									curParaFmt.putAll(styleval);
									if (styleval.containsKey("heading")) {
										para.heading = Integer.parseInt(styleval.get("heading"));
									}
								}
							} else if (sub.getName().equals("jc")) {
								// 段落对其方式
								para.align = "left";
								if ("center".equals(sub.attributeValue("val"))) {
									para.align = "center";
								} else if ("right".equals(sub.attributeValue("val"))) {
									para.align = "right";
								}
							} else if (sub.getName().equals("shd")) {
								// 段落背景色
								para.backColor = ColorUtil.parseColor("#"
										+ sub.attributeValue("fill"), null);
							} else if (sub.getName().equals("outlineLvl")) {
								// 提纲视图
								para.heading = ValueConverter.toIntOrZero(sub.attributeValue("val",
										"-1")) + 1;
							} else if (sub.getName().equals("spacing")) {
								// 上下行间距
								if (sub.attribute("line") != null) {
									// line is in 240ths of a line. Dividing by 15 and subtracting
									// 12 maps 360 to 12, which is the inverse of the formula in
									// writeParagraph.
									para.lineSpacing = (int) (ValueConverter.toDoubleOrZero(sub
											.attributeValue("line", "0")) / 15.0) - 12;
								}
							}
						}
					}
				}
				// A paragraph with no content still gets one empty run so it keeps a line when
				// laid out.
				if (para.children.size() == 0) {
					// 附加一个空的 text run
					para.children.add(new TextRun2(document.document));
				}
				// 如果读取的是 1 个在 document.xml 中的表格
			} else if (nodetype.equals("tbl")) {
				// 开始新段落，准备输出表格
				TextParagraph tblpara = new TextParagraph(document.document);
				// Every table is wrapped in its own paragraph, because XDoc holds tables as
				// paragraph children.
				document.children.add(tblpara);
				// 开始读出并设置表格
				Table table = new Table(document.document);
				tblpara.children.add(table);
				Element tr, tc;
				int trCount = 0, tdCount;
				int colCount = 0;
				StringBuffer rowHeight = new StringBuffer();
				StringBuffer colWidth = new StringBuffer();

				// 读取 table 每一列的列宽
				List<Node> tblGrid = node.selectNodes("w:tblGrid/w:gridCol/@w:w");
				for (int gi = 0; gi < tblGrid.size(); gi++) {
					if (gi > 0)
						colWidth.append(",");
					int gridVal = Integer.parseInt(tblGrid.get(gi).getText()) / 20;
					colWidth.append(gridVal);
					colCount += gridVal;
				}

				// 遍历表格内每个节点
				for (Iterator e = node.elementIterator(); e.hasNext();) {
					tr = (Element) e.next();
					// 读取表格一行
					if (tr.getName().equals("tr")) {
						tdCount = 0;
						if (rowHeight.length() > 0)
							rowHeight.append(",");
						// Every row gets height 24 regardless of any trHeight in the file;
						// table.computeSizes below finishes the sizing.
						rowHeight.append(24);
						// 遍历表格一行内每个节点
						for (Iterator ie = tr.elementIterator(); ie.hasNext();) {
							tc = (Element) ie.next();
							// 读取一个单元格
							if (tc.getName().equals("tc")) {
								// Cells are placed by the order of their tc elements, so col
								// counts cells in the row and does not account for gridSpan.
								TableCell cell = new TableCell(document.document);
								cell.sizeType = "autoheight";
								table.children.add(cell);
								cell.row = trCount;
								cell.col = tdCount;
								// The cell content is parsed recursively into the cell, so nested
								// tables become children of the cell.
								parseBody(tc, idmap, stylemap, numidmap, numdoc, tmpPath, cell);
								tdCount++;
							}
						}
						trCount++;
					}
				}
				table.rowHeights = rowHeight.toString();
				table.colWidths = colWidth.toString();
				table.sizeType = "autosize";
				// Sizes are computed after all cells are present and the row and column strings
				// are set.
				table.computeSizes();
			}
		}
	}

	/**
	 * 从 docx 模版资源中拷贝一个文件到 zip 输出流，用于保存文档
	 */
	private static void copyResource(ZipOutputStream zout, String name) throws IOException {
		// The entry is opened before the resource is copied into it. The next putNextEntry closes
		// it implicitly.
		zout.putNextEntry(new ZipEntry(name));
		// The XDoc class is loaded once and cached in xDocClass; getResourceAsStream with a
		// relative name looks under the com/hg/doc/docx/ package folder.
		Class cls = xDocClass;
		if (cls == null) {
			try {
				cls = Class.forName("com.hg.doc.XDoc");
			} catch (ClassNotFoundException e1) {
				throw new NoClassDefFoundError(e1.getMessage());
			}
			xDocClass = cls;
		}
		EncodingUtil.copy(cls.getResourceAsStream("docx/" + name), zout);
	}

	// 缓存的 XDoc 类，用于加载 docx 模版资源
	static Class xDocClass;

	/**
	 * 将文档存成 .docx
	 * @param doc 要存放的文档
	 * @param out 存放的文件的字节流
	 * @throws HgException 抛出的异常
	 */
	public static void writeDocx(XDoc doc, OutputStream out) throws HgException {
		try {
			// Layout runs first so that shape bounds, table sizes and rows are computed before
			// anything reads them.
			DocPrinter.layoutDocument(doc);

			// Shared state for all writers in this call: the relationships document, the image map
			// and the id counter.
			HashMap<String, Object> context = new HashMap<String, Object>();
			ZipOutputStream zout = new ZipOutputStream(out);

			// 开始拷贝写 .docx 的通用文件头/文件尾
			// 这里面的 xml 文件中有通用的 .docx 文档的基本参数设置
			copyResource(zout, "_rels/.rels");
			copyResource(zout, "docProps/app.xml");
			copyResource(zout, "docProps/core.xml");
			copyResource(zout, "word/theme/theme1.xml");
			copyResource(zout, "word/fontTable.xml");
			copyResource(zout, "word/settings.xml");
			// 样式表，决定了插入的文字看起来的样子
			copyResource(zout, "word/styles.xml");
			copyResource(zout, "word/webSettings.xml");
			copyResource(zout, "word/footnotes.xml");
			copyResource(zout, "word/endnotes.xml");
			// 内容类型描述信息。定义了每个package部分的内容类型，描述了每个文件的类型
			copyResource(zout, "[Content_Types].xml");


			// 找到写 .docx 的文件模版，即使用模版时 .docx 文件结构框架的样子
			SAXReader reader = XmlUtil.createSAXReader();
			// Uses the same lazy class cache as copyResource.
			Class cls = xDocClass;
			if (cls == null) {
				try {
					cls = Class.forName("com.hg.doc.XDoc");
				} catch (ClassNotFoundException e1) {
					throw new NoClassDefFoundError(e1.getMessage());
				}
				xDocClass = cls;
			}
			// 读取 document.xml.rels 模版，里面是 rId 及其对应的值，用来存放图片等索引
			Document relsDoc = reader.read(cls.getResourceAsStream("docx/word/_rels/document.xml.rels"));
			// 存入上下文，供添加图像、超链接关系时使用
			context.put("relsDoc", relsDoc);

			// 生成 document.xml 文件
			Document doc2 = DocumentHelper.createDocument();
			// 添加 WordprocessingML 所需的命名空间
			Element document = doc2.addElement("w:document");
			document.addNamespace("ve",
					"http://schemas.openxmlformats.org/markup-compatibility/2006");
			document.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			document.addNamespace("r",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			document.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			document.addNamespace("v", "urn:schemas-microsoft-com:vml");
			document.addNamespace("wp",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			document.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			document.addNamespace("w",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			document.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
			// 设置背景
			if (doc.backRect.fillColor != null) {
				Element bk = document.addElement("w:background");
				bk.addAttribute("w:color",
						ColorUtil.toHexString(doc.backRect.fillColor, false).substring(1));
			}
			Element body = document.addElement("w:body");
			// 循环插入段落
			for (int i = 0; i < doc.paraList.size(); i++) {
				// Flow paragraphs are written before absolutely positioned shapes, all inside the
				// same body.
				writeParagraph(body, (TextParagraph) doc.paraList.get(i), context, false);
			}
			// 循环插入形状或表格
			for (int i = 0; i < doc.shapeList.size(); i++) {
				writeShape(body, (ShapeElement) doc.shapeList.get(i), context, false, false);
			}
			// 开始将 word/document/body 标签内的内容拷贝到
			// word/document.xml 文件中
			Element sectPr = body.addElement("w:sectPr");
			Element headerReference = sectPr.addElement("w:headerReference");
			headerReference.addAttribute("w:type", "default");
			// Points at the header part through the relationship id rId6, which is expected to be
			// in the template relationships.
			headerReference.addAttribute("r:id", "rId6");

			Element pgSz = sectPr.addElement("w:pgSz");
			PageSize ps = doc.getPaper();
			// Page units are multiplied by 15 into twips, so a width of 794 becomes 11910.
			pgSz.addAttribute("w:w", String.valueOf(ps.width * 15));
			pgSz.addAttribute("w:h", String.valueOf(ps.height * 15));
			Element pgMar = sectPr.addElement("w:pgMar");
			pgMar.addAttribute("w:top", String.valueOf(ps.getTopMargin() * 15));
			pgMar.addAttribute("w:right", String.valueOf(ps.getRightMargin() * 15));
			pgMar.addAttribute("w:bottom", String.valueOf(ps.getBottomMargin() * 15));
			pgMar.addAttribute("w:left", String.valueOf(ps.getLeftMargin() * 15));
			// Header and footer distances, the column spacing and the grid pitch are fixed values.
			pgMar.addAttribute("w:header", "851");
			pgMar.addAttribute("w:footer", "992");
			pgMar.addAttribute("w:gutter", "0");
			Element cols = sectPr.addElement("w:cols");
			cols.addAttribute("w:space", "425");
			Element docGrid = sectPr.addElement("w:docGrid");
			docGrid.addAttribute("w:type", "lines");
			docGrid.addAttribute("w:linePitch", "312");

			// 将 document.xml 加入 .docx
			zout.putNextEntry(new ZipEntry("word/document.xml"));
			// flush rather than close keeps zout open for the following entries.
			XMLWriter docXml = new XMLWriter(zout);
			docXml.write(doc2);
			docXml.flush();

			// 生成页眉 header1.xml，写入背景中的段落和形状
			zout.putNextEntry(new ZipEntry("word/header1.xml"));
			Document doc3 = DocumentHelper.createDocument();
			Element header = doc3.addElement("w:hdr");
			header.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			header.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			header.addNamespace("r",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			header.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			header.addNamespace("v", "urn:schemas-microsoft-com:vml");
			header.addNamespace("wp",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			header.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			header.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			header.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");

			ArrayList<TextParagraph> backParas = doc.backRect.getRows();
			for (int i = 0; i < backParas.size(); i++) {
				writeParagraph(header, backParas.get(i), context, false);
			}
			ArrayList<ShapeElement> backShapes = doc.backRect.getChildren();
			for (int i = 0; i < backShapes.size(); i++) {
				// Background shapes are shifted by -96 horizontally and -72 vertically relative to
				// their stored position.
				writeShapeAt(header, backShapes.get(i), context, false, false, -96,
						-72);
			}

			XMLWriter docXml2 = new XMLWriter(zout);
			docXml2.write(doc3);
			docXml2.flush();

			// 将收集到的图像写入 word/media
			HashMap<String, BufferedImage> map = (HashMap<String, BufferedImage>) context.get("imgs");
			if (map != null) {
				for (String key : map.keySet()) {
					zout.putNextEntry(new ZipEntry("word/media/" + key + ".png"));
					ImageIO.write(map.get(key), "png", zout);
				}
			}

			// 拷贝 rel 文件到模版
			zout.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
			XMLWriter relXml = new XMLWriter(zout);
			relXml.write(relsDoc);
			// Closing the writer also closes zout, which finishes the archive and closes out.
			relXml.close();
		} catch (Exception e) {
			// Every failure, including I/O errors, is rethrown wrapped in HgException.
			throw new HgException(e);
		}
	}

	private static void writeShape(Element body, ShapeElement shape, Map<String, Object> context,
			boolean inCell, boolean inPara) {
		// Shapes in the body use their own coordinates without any offset.
		writeShapeAt(body, shape, context, inCell, inPara, 0, 0);
	}

	/**
	 * 将形状、表格插入
	 */
	private static void writeShapeAt(Element body, ShapeElement shape, Map<String, Object> context,
			boolean inCell, boolean inPara, int offsetX, int offsetY) {
		// Inside a cell or box, tables stay tables and every other shape is rasterised as an
		// inline or positioned image.
		if (inCell) {
			if (shape instanceof Table) {
				writeTable(body, (Table) shape, context, inPara);
			} else {
				writeImageShape(body, shape, context, inPara, offsetX, offsetY);
			}
		} else if ((shape instanceof ImageElement) || (shape instanceof ChartPainter)
				|| (shape instanceof LayoutUnits) || (shape instanceof ExtEleElement)
				|| ((shape instanceof DocElement) && ((DocElement) shape).filter.length() > 0)) {
			// Images, charts, LayoutUnits, ExtEleElement instances and DocElements with a
			// non-empty filter are rasterised. Shapes that match none of the branches are not
			// written.
			writeImageShape(body, shape, context, inPara, offsetX, offsetY);
		} else if ((shape instanceof Table)) {
			writeTable(body, (Table) shape, context, inPara);
		} else if ((shape instanceof DocElement)) {
			// The remaining DocElements become VML shapes containing a text box that holds their
			// rows and child shapes.
			DocElement rbox = (DocElement) shape;

			StringBuffer style = new StringBuffer();
			// Outside a paragraph, the box gets its own paragraph and is positioned absolutely,
			// with the offsets added; inside a paragraph only its size is given.
			if (!inPara) {
				body = body.addElement("w:p");
				style.append("position:absolute;").append("left:").append(rbox.left + offsetX)
						.append(";").append("top:").append(rbox.top + offsetY).append(";");
			}
			style.append("width:").append(rbox.width).append(";").append("height:")
					.append(rbox.height).append(";");
			// Box alignment maps to vertical text anchoring: "center" becomes middle, "bottom"
			// stays bottom, and anything else adds nothing.
			if (rbox.align.equals("center")) {
				style.append("v-text-anchor:middle;");
			} else if (rbox.align.equals("bottom")) {
				style.append("v-text-anchor:bottom;");
			}

			Element el = body.addElement("w:r").addElement("w:pict")
					.addElement("v:shape");
			el.addAttribute("style", style.toString());
			// coordsize equals the box size, so the integer path from getShape2 is in the same
			// units; "xe" is appended to close the path.
			el.addAttribute("coordsize", rbox.width + "," + rbox.height);
			Shape gp = rbox.getShape2(FileFormats.scratchGraphics);
			String path = ShapeFactory.pathToIntString(gp);
			el.addAttribute("path", path + "xe");
			BufferedImage image = rbox.image;

			// An image fill takes priority over a fill color, and its relationship is registered
			// through addImageRel.
			if (image != null) {
				String relId = addImageRel(context, image);

				Element imageFill = el.addElement("v:fill");
				imageFill.addAttribute("r:id", relId);
				imageFill.addAttribute("rotate", "t");
				imageFill.addAttribute("type", "tile");
			} else if (rbox.fillColor != null) {
				el.addAttribute("fillcolor", ColorUtil.toHexString(rbox.fillColor, false));
				// A gradient is added only when gradual is non-empty and not "0"; fillColor2, if
				// set, becomes the second color.
				if (rbox.gradual.length() > 0
						&& !rbox.gradual.equals("0")) {
					Element imageFill = el.addElement("v:fill");
					imageFill.addAttribute("rotate", "t");
					imageFill.addAttribute("type", "gradient");
					if (rbox.fillColor2 != null)
						imageFill.addAttribute("color2", ColorUtil.toHexString(rbox.fillColor2,
								false));

					try {
						int gradual1 = Integer.parseInt(rbox.gradual);
						int a1 = 0;
						int a2 = 0;
						// (gradual-1)%4 picks the focus and (gradual-1)/4 picks the angle. For
						// example 1 gives focus 100% and angle -90, and 6 gives focus 0% and angle
						// 0. Values above 16 keep angle 0, and a non-numeric value throws before
						// either attribute is written.
						if ((gradual1 - 1) % 4 == 0)
							a1 = 100;
						else if ((gradual1 - 1) % 4 == 1)
							a1 = 0;
						else if ((gradual1 - 1) % 4 == 2)
							a1 = -50;
						else if ((gradual1 - 1) % 4 == 3)
							a1 = 50;

						if ((gradual1 - 1) / 4 == 0)
							a2 = -90;
						else if ((gradual1 - 1) / 4 == 1)
							a2 = 0;
						else if ((gradual1 - 1) / 4 == 2)
							a2 = -135;
						else if ((gradual1 - 1) / 4 == 3)
							a2 = -45;

						imageFill.addAttribute("focus", a1 + "%");
						imageFill.addAttribute("angle", String.valueOf(a2));
					} catch (Exception e) {
					}
				}
			}
			// Without a line color, the stroke is white.
			el.addAttribute("strokecolor", rbox.color != null ? ColorUtil.toHexString(rbox.color,
					false) : "#ffffff");
			el.addAttribute("strokeweight", rbox.weight + "pt");
			// A dash style is written only when it starts with a digit and is not "0".
			if (rbox.dashStyle.length() > 0
					&& !rbox.dashStyle.equals("0") && Character.isDigit(rbox.dashStyle.charAt(0)))
				el.addElement("v:stroke").addAttribute("dashstyle", rbox.dashStyle);

			// The text box flows vertically only when layoutFlow is exactly "v".
			el = el.addElement("v:textbox");
			if (rbox.layoutFlow.equals("v"))
				el.addAttribute("style", "layout-flow:vertical-ideographic");
			el = el.addElement("w:txbxContent");
			ArrayList<ShapeElement> shapes = rbox.getChildren();
			// Child shapes share one paragraph and are written as inline cell content. A table
			// among them is placed next to that paragraph, because writeTable uses the paragraph's
			// parent.
			if (shapes.size() > 0) {
				Element shapePara = el.addElement("w:p");
				for (int i = 0; i < shapes.size(); i++) {
					writeShape(shapePara, shapes.get(i), context, true, true);
				}
			}
			ArrayList<TextParagraph> paras = rbox.getRows();
			for (int i = 0; i < paras.size(); i++) {
				writeParagraph(el, paras.get(i), context, true);
			}
		}
	}

	/**
	 * 将表格插入
	 */
	private static void writeTable(Element body, Table table, Map<String, Object> context,
			boolean inPara) {
		// 创建文档内容的，可供插入表格的元素对象
		Element ret;
		// A table cannot sit inside w:p, so when inPara is set it is added to the paragraph's
		// parent, after the paragraph.
		if (!inPara)
			ret = body.addElement("w:tbl");
		else
			ret = body.getParent().addElement("w:tbl");
		// 为正要插入的表格设置各个属性
		Element e = ret.addElement("w:tblPr");
		// 表格宽度
		e = e.addElement("w:tblW");
		e.addAttribute("w:w", "0");
		e.addAttribute("w:type", "auto");
		// 确定表格的宽度
		table.ensureSizes();

		// 从表格的行高、列宽字符串中提取每一行的高度，每一列的宽度
		String[] rowHeightArray = table.rowHeights.split(",");
		String[] colWidthArray = table.colWidths.split(",");

		int[] rowHeights = new int[rowHeightArray.length];
		int[] colWidths = new int[colWidthArray.length];
		for (int i = 0; i < rowHeights.length; i++) {
			// Row heights that cannot be converted default to 20; columns below default to 60.
			rowHeights[i] = ValueConverter.toInt(rowHeightArray[i], 20);
		}

		// 写表格网格，即每一列的宽度
		Element tblGrid = ret.addElement("w:tblGrid");
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = ValueConverter.toInt(colWidthArray[i], 60);
			// Grid columns use a factor of 10, so 60 becomes 600, while cell widths below use 15.
			tblGrid.addElement("w:gridCol").addAttribute("w:w", String.valueOf(colWidths[i] * 10));
		}

		// 上面读取了每行的高度和每列的宽度，下面开始填充所有单元格
		// prepare table lookup. only one part (a single cell) of a merged cell has a not null ref
		TableCell[][] data = new TableCell[rowHeights.length][colWidths.length];
		// Only the anchor cell of a merged area is stored, so covered positions stay null and emit
		// no tc. Cells outside the grid are dropped, and a later cell with the same row and column
		// replaces an earlier one.
		for (int i = 0; i < table.children.size(); i++) {
			TableCell cell = (TableCell) table.children.get(i);
			if (cell.row < rowHeights.length && cell.col < colWidths.length)
				data[cell.row][cell.col] = cell;
		}

		// 逐个在当前 Element 中操作 XML 标签，列出所有单元格
		for (int row = 0; row < rowHeights.length; row++) {// rows
			// 记录一个行
			Element tr = ret.addElement("w:tr");

			// 行高
			e = tr.addElement("w:trPr");
			e = e.addElement("w:trHeight");
			// Row height times 15; 24 becomes 360.
			e.addAttribute("w:val", String.valueOf(rowHeights[row] * 15));
			for (int col = 0; col < colWidths.length; col++) {// columns
				if (data[row][col] != null) {
					// 获得单元格位置 Rectangle
					Rectangle cellbounds = table.cellBounds(rowHeights, colWidths, data, row, col);
					// 取得单元格内容
					TableCell cell = data[row][col];
					cell.left = cellbounds.x;
					cell.top = cellbounds.y;
					cell.width = cellbounds.width;
					cell.height = cellbounds.height;

					// 确定单元格开始范围 <w:tc> </w:tc>。此时为最外层范围，其内包含很多子范围
					Element tc = tr.addElement("w:tc");
					// 写单元格属性
					Element tcPr = tc.addElement("w:tcPr");
					if (cell.fillColor != null) {
						Element shd = tcPr.addElement("w:shd");
						shd.addAttribute("w:val", "clear");
						shd.addAttribute("w:fill",
								ColorUtil.toHexString(cell.fillColor, false).substring(1));
					}
					if (cell.color != null) {
						Element tcBorders = tcPr.addElement("w:tcBorders");
						String color = ColorUtil.toHexString(cell.color, false).substring(1);
						String type = cell.line;
						// An empty line spec means all four borders. The order is left, top,
						// right, bottom, so "1,0,1,0" draws only left and right.
						if (type != null && type.length() == 0)
							type = "1,1,1,1";
						String[] types = type.split(",");
						String names = "";
						if (types[0].equals("1"))
							names += ",left";
						if (types.length > 1 && types[1].equals("1"))
							names += ",top";
						if (types.length > 2 && types[2].equals("1"))
							names += ",right";
						if (types.length > 3 && types[3].equals("1"))
							names += ",bottom";
						// names starts with a comma, so the split produces an empty first part,
						// which the length check skips.
						String[] split = names.split(",");
						for (int i = 0; i < split.length; i++) {
							if (split[i].length() > 0) {
								e = tcBorders.addElement("w:" + split[i]);
								e.addAttribute("w:val", "single");
								e.addAttribute("w:color", color);
								// A whole number: weight 1 gives "10".
								e.addAttribute("w:sz", String.valueOf(Math.round(cell.weight * 10.0)));
							}
						}
					}
					e = tcPr.addElement("w:tcW");
					// The cell width is set in twips from the computed bounds.
					e.addAttribute("w:w", String.valueOf(cell.width * 15));
					e.addAttribute("w:type", "dxa");
					if (cell.colSpan > 1) {
						e = tcPr.addElement("w:gridSpan");
						e.addAttribute("w:val", String.valueOf(cell.colSpan));
					}
					
					// 写单元格中的文字
					ArrayList<TextParagraph> paras = cell.getRows();
					// A tc must hold at least one paragraph, so an empty placeholder paragraph is
					// written when the cell has no rows, and another when it has no children.
					for (int i = 0; i < paras.size(); i++) {
						writeParagraph(tc, paras.get(i), context, true);
					}
					if (paras.size() == 0) {
						TextParagraph p = new TextParagraph(cell.document);
						p.children.add(new TextRun2(cell.document));
						writeParagraph(tc, p, context, true);
					}
					ArrayList<ShapeElement> shapes = cell.getChildren();
					for (int i = 0; i < shapes.size(); i++) {
						writeShape(tc, shapes.get(i), context, true, false);
					}
					if (cell.children.size() == 0) {
						TextParagraph p = new TextParagraph(cell.document);
						p.children.add(new TextRun2(cell.document));
						writeParagraph(tc, p, context, true);
					}
				}
			}
		}
	}

	private static void writeImageShape(Element body, ShapeElement shape,
			Map<String, Object> context, boolean inPara, int offsetX, int offsetY) {
		// Every shape passed here is rasterised, and its relationship id is allocated before the
		// layout is chosen.
		BufferedImage image = ShapeElement.renderImage(shape);
        String relId = addImageRel(context, image);
        // The positioned form is a VML rectangle tiled with the image, sized by the image's pixels
        // rather than by the shape bounds.
        if (!inPara) {
            Element p = body.addElement("w:p");
            Rectangle bounds = shape.getBounds();
            StringBuffer style = new StringBuffer();
            style.append("position:absolute;");
            style.append("left:").append(bounds.x + offsetX).append(";");
            style.append("top:").append(bounds.y + offsetY).append(";");
            style.append("width:").append(image.getWidth()).append(";");
            style.append("height:").append(image.getHeight()).append(";");
            Element e = p.addElement("w:r").addElement("w:pict").addElement("v:rect");
            e.addAttribute("style", style.toString());
            e.addAttribute("strokecolor", "#ffffff");
            e = e.addElement("v:fill");
            e.addAttribute("r:id", relId);
            e.addAttribute("rotate", "t");
            e.addAttribute("type", "tile");
        } else {
            // The inline form is DrawingML. Its child order matters, because readDocx finds the
            // blip embed by fixed positions (graphic must be the 5th child of wp:inline).
            Element e = body.addElement("w:r");
            e = e.addElement("w:rPr");
            e.addElement("w:noProof");
            e = e.getParent();
            e = e.addElement("w:drawing");
            e = e.addElement("wp:inline");
            e.addAttribute("distT", "0");
            e.addAttribute("distB", "0");
            e.addAttribute("distL", "0");
            e.addAttribute("distR", "0");
            Element extent = e.addElement("wp:extent");
            // Pixels are multiplied by 10000 for EMU extents, so 100 px becomes 1000000.
            extent.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
            extent.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
            extent = e.addElement("wp:effectExtent");
            extent.addAttribute("l", "19050");
            extent.addAttribute("t", "0");
            extent.addAttribute("r", "2216");
            extent.addAttribute("b", "0");
            Element docPr = e.addElement("wp:docPr");
            docPr.addAttribute("id", "1");
            docPr.addAttribute("name", relId + ".png");
            e.addElement("wp:cNvGraphicFramePr")
                    .addElement("a:graphicFrameLocks",
                            "http://schemas.openxmlformats.org/drawingml/2006/main")
                    .addAttribute("noChangeAspect", "1");
            e = e.addElement("a:graphic",
                    "http://schemas.openxmlformats.org/drawingml/2006/main");
            e = e.addElement("a:graphicData");
            e.addAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
            e = e.addElement("pic:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
            Element nvPicPr = e.addElement("pic:nvPicPr");
            Element cNvPr = nvPicPr.addElement("pic:cNvPr");
            cNvPr.addAttribute("id", "1");
            cNvPr.addAttribute("name", relId + ".png");
            nvPicPr.addElement("pic:cNvPicPr");
            e = e.addElement("pic:blipFill");
            Element blip = e.addElement("a:blip");
            blip.addAttribute("r:embed", relId);
            blip.addAttribute("cstate", "print");
            e = e.addElement("a:stretch");
            e = e.addElement("a:fillRect");
            // 回到 pic:pic 下添加 pic:spPr
            e = e.getParent().getParent().getParent().addElement("pic:spPr");
            e = e.addElement("a:xfrm");
            Element off = e.addElement("a:off");
            off.addAttribute("x", "0");
            off.addAttribute("y", "0");
            Element ext = e.addElement("a:ext");
            ext.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
            ext.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
            e = e.getParent().addElement("a:prstGeom");
            e.addAttribute("prst", "rect");
            e.addElement("a:avLst");
        }
	}

	/**
	 * The counter starts at 10, so calls return rId11, rId12 and so on. Its value lives in the
	 * context map, so ids are unique within one writeDocx call.
	 */
	private static String nextRelId(Map<String, Object> context) {
		Long id = (Long) context.get("id");
		if (id == null)
			id = new Long(10);
		context.put("id", new Long(id.intValue() + 1));
		return "rId" + (id.intValue() + 1);
	}

	/**
	 * Every call adds a new external relationship, so a repeated URL gets a new id each time.
	 */
	private static String addHyperlinkRel(Map<String, Object> context, String link) {
		Element e = ((Document) context.get("relsDoc")).getRootElement();
		String id = nextRelId(context);
		e = e.addElement("Relationship");
		e.addAttribute("Id", id);
		e.addAttribute("Type",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		e.addAttribute("Target", link);
		e.addAttribute("TargetMode", "External");
		return id;
	}

	/**
	 * The image is stored under its new id; writeDocx later writes it to the media/<id>.png path
	 * named as the Target here.
	 */
	private static String addImageRel(Map<String, Object> context, BufferedImage image) {
		HashMap<String, BufferedImage> images = (HashMap<String, BufferedImage>) context.get("imgs");
		if (images == null) {
			images = new HashMap<String, BufferedImage>();
			context.put("imgs", images);
		}
		String id = nextRelId(context);
		images.put(id, image);
		Element e = ((Document) context.get("relsDoc")).getRootElement();
		e = e.addElement("Relationship");
		e.addAttribute("Id", id);
		e.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		e.addAttribute("Target", "media/" + id + ".png");
		return id;
	}

	private static void writeParagraph(Element body, TextParagraph para, Map<String, Object> context, boolean inCell) {
		Element p = body.addElement("w:p");
		Element e = p.addElement("w:pPr");
		// lineSpacing 0 writes no spacing. Otherwise (spacing+24)/24 lines are written in 240ths,
		// so 12 gives 360 and 4 gives 280.
		if (para.lineSpacing != 0) {
			Element spacing = e.addElement("w:spacing");
			spacing.addAttribute("w:line",
					String.valueOf((int) ((double) (para.lineSpacing + 24) / 24 * 240)));
			spacing.addAttribute("w:lineRule", "auto");
		}
		if (para.indent != 0) {
			// The indent is multiplied by 15 into twips.
			e.addElement("w:ind").addAttribute("w:left", String.valueOf(para.indent * 15));
		}
		if (para.backColor != null) {
			e.addElement("w:shd").addAttribute("w:fill",
					ColorUtil.toHexString(para.backColor, false).substring(1));
		}
		// Left is the default, so only other alignments are written, with the value passed through
		// unchanged.
		if (!para.align.equals("left")) {
			e.addElement("w:jc").addAttribute("w:val", para.align);
		}
		if (para.heading != 0) {
			// heading n is written as the zero-based outline level n-1.
			e.addElement("w:outlineLvl").addAttribute("w:val", String.valueOf(para.heading - 1));
		}

		// Shapes returned by buildPrefixShapes are written before the paragraph's own children;
		// null means there are none.
		ArrayList<ElementLayout> rows = para.buildPrefixShapes();
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				ElementLayout row = rows.get(i);
				if (row instanceof TextRun2) {
					// writeRun receives body as well as p, so runs containing line breaks can
					// append further paragraphs after this one.
					writeRun(body, para, inCell, p, context, (TextRun2) row);
				} else if (row instanceof ShapeElement) {
					writeShape(p, (ShapeElement) row, context, inCell, true);
				}
			}
		}
		for (int i = 0; i < para.children.size(); i++) {
			ElementLayout row = (ElementLayout) para.children.get(i);
			if (row instanceof TextRun2) {
				writeRun(body, para, inCell, p, context, (TextRun2) row);
			} else if (row instanceof ShapeElement) {
				writeShape(p, (ShapeElement) row, context, inCell, true);
			}
		}
		// A page break becomes an extra left-aligned paragraph that holds only the break, placed
		// after this paragraph.
		if (para.breakPage) {
			p = body.addElement("w:p");
			e = p.addElement("w:pPr");
			e.addElement("w:windowControl");
			e.addElement("w:jc").addAttribute("w:val", "left");
			e = p.addElement("w:r").addElement("w:br");
			e.addAttribute("w:type", "page");
		}
	}

	private static void writeRun(Element body, TextParagraph para, boolean inCell, Element p,
			Map<String, Object> context, TextRun2 run) {
		String text = run.getText();
		String[] lines = null;
		// Only the first line stays in this run. Each later line is written as a new paragraph
		// cloned from para and run, so "a\nb" writes "a" here and "b" in a following paragraph.
		// split drops trailing empty parts, so "a\n" adds nothing, and "\n" leaves empty text.
		if (text.indexOf("\n") >= 0) {
			lines = text.split("\n");
			text = lines.length > 0 ? lines[0] : "";
		}
		Element e;
		// A non-empty href wraps the run in w:hyperlink with a newly added external relationship.
		if (run.href.length() > 0) {
			e = p.addElement("w:hyperlink");
			e.addAttribute("r:id", addHyperlinkRel(context, run.href));
			if (run.tooltip.length() > 0)
				e.addAttribute("w:tooltip", run.tooltip);
			e = e.addElement("w:r");
		} else
			e = p.addElement("w:r");
		e = e.addElement("w:rPr");
		Font font = run.font;
		Element rFonts = e.addElement("w:rFonts");
		// The same font name goes to both ascii and eastAsia; readDocx reads back only eastAsia.
		rFonts.addAttribute("w:ascii", font.getName());
		rFonts.addAttribute("w:eastAsia", font.getName());
		rFonts.addAttribute("w:hint", "eastAsia");
		// Word sizes are whole half-points: the int size times 1.5, rounded, so 16 becomes "24".
		e.addElement("w:sz").addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5)));
		e.addElement("w:szCs").addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5)));
		if (font.isBold())
			e.addElement("w:b");
		if (font.isItalic())
			e.addElement("w:i");
		if (run.underline)
			e.addElement("w:u").addAttribute("w:val", "single");
		if (run.shadow)
			e.addElement("w:shadow");
		if (run.throughline)
			e.addElement("w:strike");
		if (run.stress)
			e.addElement("w:em").addAttribute("w:val", "dot");
		if (run.backColor != null) {
			e.addElement("w:shd").addAttribute("w:fill",
					ColorUtil.toHexString(run.backColor, false).substring(1));
		}
		if (run.fontColor != null) {
			e.addElement("w:color").addAttribute("w:val",
					ColorUtil.toHexString(run.fontColor, false).substring(1));
		}

		// w:t is added to the run, as a sibling of rPr, not inside rPr.
		Element text2 = e.getParent().addElement("w:t");
		// preserve keeps leading and trailing spaces, including the spaces that replace tabs.
		text2.addAttribute("xml:space", "preserve");
		if (text.indexOf("\t") >= 0) {
			// Tabs are written as four spaces each, so the leading tabs readDocx builds from
			// firstLine come back as spaces.
			text = Base64Codec.replace(text, "\t", "    ");
		}
		text2.setText(text);

		if (lines != null) {
			for (int i = 1; i < lines.length; i++) {
				TextParagraph np = (TextParagraph) para.clone();
				TextRun2 nr = (TextRun2) run.clone();
				nr.text = lines[i];
				np.children.add(nr);
				writeParagraph(body, np, context, inCell);
			}
		}
	}

	/**
	 * The width available to inline images in readDocx before the paragraph indent is subtracted.
	 */
	private static final double PAGE_WIDTH = 793;
	/**
	 * The same factor of 15 appears as a literal in the page, margin, indent, row-height and
	 * cell-width conversions.
	 */
	private static final int TWIPS_PER_UNIT = 15;

}
