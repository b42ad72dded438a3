/*
 * Writes a two-page .jpd package, reads it back and checks that it draws and behaves the same.
 * writeSample paints each page with paintPage through a StreamWriter and adds an anchor, a link, a
 * tooltip, an input field and two headings, then closes the package. readSample keeps only the zip
 * entries of document 0 and builds a JpdDocument from them. render paints a page onto the white
 * image from blank(), and differing counts the pixels that differ clearly. Further tests check
 * list field values and how OpReader handles a truncated stream or unknown leading bytes.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * .jpd 格式的往返: JpdGraphics/StreamWriter 写出, JpdDocument/OpReader/DrawOp 读回并同样绘制.
 */
public class JpdFormatTest {
	/**
	 * The page size is used both when writing and for the test images; differing scans exactly
	 * this area, so any image it compares must be at least W by H.
	 */
	static final int W = 300, H = 200;

	/** 一页测试内容: 文字, 图形, 渐变, 纹理, 变换, 剪切, 图像, 透明, 自定义线型. */
	static void paintPage(Graphics2D g, int page) {
		g.setColor(Color.BLUE);
		g.setFont(new Font("Dialog", Font.BOLD, 20));
		g.drawString("第" + page + "页 Page", 10, 30);
		// A dashed stroke, 6 units on and 3 off.
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 6, 3 }, 0));
		g.setColor(Color.RED);
		g.drawRect(10, 40, 120, 60);
		g.setPaint(new GradientPaint(150, 40, Color.YELLOW, 280, 100, Color.GREEN));
		g.fill(new Ellipse2D.Double(150, 40, 130, 60));
		// The left half of the image is red and the right half blue. Scaled to 80x40 it is 4 times
		// wider, and the 60-wide clip below shows 40 red columns and 20 blue ones.
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 10; y++)
				img.setRGB(x, y, x < 10 ? 0xff0000 : 0x0000ff);
		// A copy of the graphics keeps the translate and the clip from affecting later drawing; it
		// is disposed once the image is drawn.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(10, 110);
		g2.clip(new Rectangle(0, 0, 60, 40));
		g2.drawImage(img, 0, 0, 80, 40, null);
		g2.dispose();
		g.setPaint(new TexturePaint(img, new Rectangle(0, 0, 20, 10)));
		g.fillRect(100, 110, 60, 40);
		// Draws black at 50% alpha, then goes back to plain SrcOver so later drawing is opaque.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.setColor(Color.BLACK);
		g.fillRect(180, 110, 40, 40);
		g.setComposite(AlphaComposite.SrcOver);
		// The rotation stays in effect for the rest of the page and turns the final line about
		// (250,170).
		g.rotate(0.1, 250, 170);
		g.setStroke(new CustomStroke(2, 2));
		g.draw(new Line2D.Double(230, 170, 290, 170));
	}

	/** 写出两页 (第二页嵌入字体) 的 .jpd 包. */
	static byte[] writeSample() throws IOException {
		// Page 2 embeds its fonts, and setEmbedFont is called before addPage. Each page writer is
		// disposed before the next page is added. jg.close() finishes the package before its bytes
		// are taken.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JpdGraphics jg = new JpdGraphics(bytes);
		Jpd jpd = jg.addJpd(W, H);
		jpd.setTitle("标题");
		jpd.setAuthor("作者");
		for (int i = 1; i <= 2; i++) {
			jpd.setEmbedFont(i == 2);
			StreamWriter g = (StreamWriter) jpd.addPage();
			paintPage(g, i);
			// The anchor on page i sits at y=5*i, so top1 is at x 0, y 5 on page 1; the link on
			// page 2 is read back as "#1,0,5".
			g.addAnchor("top" + i, new Rectangle(0, 5 * i, 10, 10));
			// The link rectangle matches the rectangle drawn by paintPage. Page 1 links to a URL,
			// and page 2 links to the anchor on page 1.
			g.addLink(i == 1 ? "http://localhost/x" : "#top1", new Rectangle(10, 40, 120, 60));
			g.addTooltip("椭圆", new Ellipse2D.Double(150, 40, 130, 60));
			HashMap options = new HashMap();
			options.put("value", "示例值");
			options.put("length", new Integer(20));
			g.writeInput("name" + i, new Rectangle(10, 160, 80, 20), "text", options);
			// The level 2 heading is read back as a child of the level 1 heading on the same page.
			// Its last argument, 100, comes back as y.
			jpd.addHeading(1, "章" + i, i - 1, 0, 0);
			jpd.addHeading(2, "节" + i, i - 1, 0, 100);
			g.dispose();
		}
		jg.close();
		return bytes.toByteArray();
	}

	/** 与 JpdViewer.loadArchive 一样取出文档 0 的各条目. */
	static JpdDocument readSample(byte[] jpd) throws IOException {
		// Every entry is copied out so the stream moves past it. Only entries under document 0 are
		// kept, keyed by their name without that prefix.
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jpd));
		Map parts = new HashMap();
		for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			StreamUtil.copy(zin, b);
			if (e.getName().startsWith("com/hg/jpd/0/")) {
				parts.put(e.getName().substring("com/hg/jpd/0/".length()), new ByteArrayInputStream(b.toByteArray()));
			}
		}
		return new JpdDocument(parts);
	}

	static BufferedImage render(JpdDocument doc, int page) {
		BufferedImage img = blank();
		Graphics2D g = img.createGraphics();
		JpdDocument.setRenderingHints(g);
		doc.getPage(page).paintPage(g, false);
		return img;
	}

	static BufferedImage blank() {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		return img;
	}

	static int differing(BufferedImage a, BufferedImage b) {
		// Counts a pixel once, and only when its blue, green or red 8-bit channel (shifts 0, 8 and
		// 16) differs by more than 60. Smaller differences, such as anti-aliasing, are ignored.
		int n = 0;
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				for (int s = 0; s < 24; s += 8)
					if (Math.abs(((p >> s) & 255) - ((q >> s) & 255)) > 60) {
						n++;
						break;
					}
			}
		return n;
	}

	@Test
	public void writtenPageReadsBackAndDrawsTheSame() throws Exception {
		JpdDocument doc = readSample(writeSample());
		assertEquals(2, doc.pageCount);
		assertEquals(W, doc.pageWidth);
		assertEquals(H, doc.pageHeight);
		assertEquals("标题", doc.title);
		assertEquals("作者", doc.creator);
		// The input fields written by writeSample make the document carry form data.
		assertTrue("表单项使文档带有表单数据", doc.hasData);

		BufferedImage expected = blank();
		Graphics2D g = expected.createGraphics();
		JpdDocument.setRenderingHints(g);
		paintPage(g, 1);
		BufferedImage actual = render(doc, 0);
		int diff = differing(expected, actual);
		// The tolerance is W*H/200 = 300 pixels, which is 0.5% of the page.
		assertTrue("differing pixels: " + diff, diff < W * H / 200);

		// 嵌入字体的页面: 字形来自文档, 文字仍可搜索
		assertTrue(doc.getFonts().size() > 0);
		// More than 1000 non-white pixels show that the embedded glyphs drew something.
		assertTrue(differing(blank(), render(doc, 1)) > 1000);
		ArrayList marks = doc.getPage(1).getBookmarks();
		// The first bookmark on page 2 is the string drawn at x 10 with baseline 30, so its y lies
		// above the baseline.
		Bookmark b = (Bookmark) marks.get(0);
		assertEquals("第2页 Page", b.text);
		assertEquals(1, b.pageIndex);
		assertEquals(10, b.x);
		assertTrue(b.y < 30 && b.y > 0);
	}

	@Test
	public void outlineLinksTooltipsAndFormsReadBack() throws Exception {
		JpdDocument doc = readSample(writeSample());
		// Only the two level 1 headings are top level; the level 2 headings are their children.
		assertEquals(2, doc.topHeadings.size());
		Heading h = (Heading) doc.topHeadings.get(1);
		assertEquals("章2", h.title);
		assertEquals(1, h.pageIndex);
		assertEquals("节2", ((Heading) h.children.get(0)).title);
		assertEquals(100, ((Heading) h.children.get(0)).y);

		PageLayer p1 = doc.getPage(0), p2 = doc.getPage(1);
		// Both pages are painted before the hotspot and link queries below.
		render(doc, 0);
		render(doc, 1);
		// (50,70) lies inside the link rectangle 10..130 by 40..100, (5,195) lies outside every
		// region, and (215,70) lies inside the tooltip ellipse.
		assertEquals("http://localhost/x", p1.findHotspot(50, 70)[0]);
		assertNull(p1.findHotspot(5, 195));
		assertEquals("椭圆", p1.findLink(215, 70)[0]);
		// 指向命名位置的链接写成 #页码,x,y
		assertEquals("#1,0,5", p2.findHotspot(50, 70)[0]);

		// Page 0 has exactly one input, name1, with the rectangle given to writeInput.
		ArrayList items = doc.getPageItems(0, true);
		assertEquals(1, items.size());
		assertEquals("name1", ((Annotation) items.get(0)).name);
		assertEquals(new Rectangle(10, 160, 80, 20), ((Annotation) items.get(0)).bounds);
		assertEquals("示例值", doc.getValue("name2"));
		// 按给定编码生成 XML 后再按该编码还原
		assertTrue(doc.toXml("GBK").indexOf("示例值") > 0);
	}

	@Test
	public void listFieldSelectsOnlyTheGivenKeys() throws Exception {
		HashMap options = new HashMap();
		// Each line of the option value is a key and its label, separated by a comma.
		options.put("option", "M,男\nF,女");
		Annotation list = new Annotation("sex", new Rectangle(0, 0, 80, 40), "list", options);
		list.setValue("F");
		assertEquals("F", list.getValue());
		// 空值和不匹配的键都清除选择, 而不是选中第一行
		list.setValue("");
		assertEquals("", list.getValue());
		list.setValue("X");
		assertEquals("", list.getValue());
	}

	@Test
	public void damagedPageStreamKeepsOpsReadBeforeTheDamage() throws Exception {
		// A writer on a bare buffer with a blank image as its graphics; drawString and then
		// setColor each write one op after the initial ones.
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		Jpd jpd = new Jpd(W, H);
		StreamWriter g = new StreamWriter(page, 0, new ArrayList(), jpd, new ArrayList());
		g.graphics = blank().createGraphics();
		g.drawString("abc", 1, 2);
		g.setColor(Color.RED);
		byte[] whole = page.toByteArray();

		// Cutting off the last 2 bytes truncates the final setColor op, so only the three complete
		// ops are read.
		OpReader r = new OpReader(new ByteArrayInputStream(whole, 0, whole.length - 2), null);
		ArrayList ops = new ArrayList();
		while (r.hasNext()) ops.add(r.next());
		// 初始的颜色, 字体和文字; 截断的最后一条丢弃
		assertEquals(3, ops.size());
		assertEquals(5, ((DrawOp) ops.get(2)).type);
		assertEquals("abc", ((DrawOp) ops.get(2)).args[0]);

		// The stream is shifted 8 bytes right behind a header that is zero except for byte 3, set
		// to 99; with these unknown leading bytes the reader reports no ops, while the untouched
		// stream still yields one.
		byte[] unknown = new byte[whole.length + 8];
		System.arraycopy(whole, 0, unknown, 8, whole.length);
		unknown[3] = 99;
		assertTrue(!new OpReader(new ByteArrayInputStream(unknown), null).hasNext());
		assertNotNull(new OpReader(new ByteArrayInputStream(whole), null).next());
	}
}
