/*
 * Writes a three-page sample document to the file named by the first argument, or to "sample.jpd".
 * One JpdGraphics wraps the output stream and yields a single 595 by 842 Jpd that carries the
 * title and author. Each page is drawn through the Graphics2D returned by addPage. Headings, links
 * and tooltips are attached to a page through the Jpd calls, and that Graphics2D is disposed
 * before the next page is added. The graphics writer is closed before the file stream.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.HashMap;

import com.hg.docviewer.Jpd;
import com.hg.docviewer.JpdGraphics;
import com.hg.docviewer.StreamWriter;

/**
 * 写出一个示例 .jpd: 三页, 带文字, 图形, 图像, 链接, 提示, 表单项和目录.
 * 用法: java -cp target/classes:examples JpdSample sample.jpd
 */
public class JpdSample {
	public static void main(String[] args) throws Exception {
		FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "sample.jpd");
		JpdGraphics jg = new JpdGraphics(out);
		Jpd jpd = jg.addJpd(595, 842);
		jpd.setTitle("示例文档");
		jpd.setAuthor("示例作者");
		// The gradient image is built once and drawn, scaled to 120 by 80, on every page.
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D ig = img.createGraphics();
		ig.setPaint(new GradientPaint(0, 0, Color.ORANGE, 60, 40, Color.BLUE));
		ig.fillRect(0, 0, 60, 40);
		ig.dispose();
		for (int i = 0; i < 3; i++) {
			Graphics2D g = jpd.addPage();
			g.setFont(new Font("Serif", Font.BOLD, 28));
			g.setColor(Color.BLUE);
			g.drawString("第 " + (i + 1) + " 页 Page " + (i + 1), 60, 80);
			// Adds a level-1 heading that points at page index i (0-based) at position 60,50.
			jpd.addHeading(1, "第 " + (i + 1) + " 章", i, 60, 50);
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(4));
			g.drawRect(60, 120, 200, 100);
			g.setColor(new Color(0, 160, 0));
			g.fill(new Ellipse2D.Double(300, 120, 150, 100));
			g.drawImage(img, 60, 260, 120, 80, null);
			g.setColor(Color.BLACK);
			g.setFont(new Font("Dialog", Font.PLAIN, 14));
			g.drawString("下一页 (链接)", 60, 400);
			// The link target is computed from i: page 0 gets "#2,0,0", page 1 "#3,0,0" and page 2
			// "#4,0,0"; the rectangle covers the label drawn just above.
			Jpd.addHref(g, "#" + (i % 3 + 2) + ",0,0", new Rectangle(60, 385, 100, 20));
			// The tooltip area is the same ellipse that was filled earlier, so hovering over the
			// green shape shows the text.
			Jpd.addToolTip(g, "提示: 椭圆", new Ellipse2D.Double(300, 120, 150, 100));
			// The text input is written only on the first page, by casting the page graphics to
			// StreamWriter.
			if (i == 0) {
				HashMap options = new HashMap();
				options.put("value", "示例值");
				options.put("tooltip", "文本输入");
				((StreamWriter) g).writeInput("name", new Rectangle(60, 440, 200, 24), "text", options);
			}
			// Each page's graphics is disposed before the next addPage call.
			g.dispose();
		}
		// The JpdGraphics is closed before the underlying FileOutputStream.
		jg.close();
		out.close();
	}
}
