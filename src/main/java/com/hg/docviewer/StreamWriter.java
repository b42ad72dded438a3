package com.hg.docviewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 把一页的绘图操作记录到页面条目中 (由 OpReader/DrawOp 读回并重放).
 * 每条记录: int 操作码, int 图形上下文序号, 参数. 图形存入文档的 shape 表, 图像存入 img 条目,
 * 嵌入字体的字形存入 font 表. create() 产生的子上下文共用同一个流, 序号依次递增 (操作码 24).
 * 坐标变换都按相对变换记录 (30 新变换, 31 引用本页已出现过的变换), 重放时与显示的缩放叠加.
 */
public class StreamWriter extends Graphics2D {
	// 用于取得字体度量的图形上下文
	public Graphics2D graphics;
	// 文字以字形轮廓保存 (操作码 56), 查看时不依赖本机字体
	public boolean embedFont;

	private DataOutputStream out;
	private int pageIndex;
	private ArrayList contexts;
	private ArrayList transforms;
	private Jpd jpd;
	private int index;

	private AffineTransform transform = new AffineTransform();
	// 页面坐标中的剪切区域, null 表示不剪切
	private Shape clip;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Color color = Color.BLACK;
	private Paint paint = Color.BLACK;
	private Stroke stroke = new BasicStroke();
	private Composite composite = AlphaComposite.SrcOver;
	private Color background = Color.WHITE;
	private RenderingHints hints = new RenderingHints(null);

	/**
	 * @param out 页面条目的输出流
	 * @param pageIndex 页码, 从0开始
	 * @param contexts 本页的图形上下文表
	 * @param jpd 所属文档
	 * @param transforms 本页已写出的变换表
	 */
	public StreamWriter(OutputStream out, int pageIndex, ArrayList contexts, Jpd jpd, ArrayList transforms) {
		this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
		this.pageIndex = pageIndex;
		this.contexts = contexts;
		this.jpd = jpd;
		this.transforms = transforms;
		this.index = contexts.size();
		contexts.add(this);
		if (index == 0) {
			// 重放时的初始状态取决于查看器, 所以每页先写出缺省的颜色和字体
			writeOp(25, new Object[] { color });
			writeOp(28, new Object[] { font });
		}
	}

	public Graphics create() {
		writeOp(24, null);
		StreamWriter g = new StreamWriter(out, pageIndex, contexts, jpd, transforms);
		g.graphics = graphics;
		g.embedFont = embedFont;
		g.transform = new AffineTransform(transform);
		g.clip = clip;
		g.font = font;
		g.color = color;
		g.paint = paint;
		g.stroke = stroke;
		g.composite = composite;
		g.background = background;
		g.hints = (RenderingHints) hints.clone();
		return g;
	}

	/* ---------------- 写出 ---------------- */

	private void writeOp(int type, Object[] args) {
		try {
			out.writeInt(type);
			out.writeInt(index);
			switch (type) {
			case 1: case 2: case 20: case 21: case 31:
				out.writeInt(((Integer) args[0]).intValue());
				break;
			case 3:
				out.writeInt(((Integer) args[0]).intValue());
				writeTransform(out, (AffineTransform) args[1]);
				break;
			case 5:
				writeString(out, (String) args[0]);
				out.writeFloat(((Float) args[1]).floatValue());
				out.writeInt(((Integer) args[2]).intValue());
				out.writeFloat(((Float) args[3]).floatValue());
				out.writeFloat(((Float) args[4]).floatValue());
				out.writeInt(((Integer) args[5]).intValue());
				break;
			case 56:
				writeString(out, (String) args[0]);
				int[] glyphs = (int[]) args[1];
				float[] offsets = (float[]) args[2];
				out.writeInt(glyphs.length);
				for (int i = 0; i < glyphs.length; i++) {
					out.writeInt(glyphs[i]);
					out.writeFloat(offsets[i]);
				}
				out.writeFloat(((Float) args[3]).floatValue());
				out.writeFloat(((Float) args[4]).floatValue());
				out.writeInt(((Integer) args[5]).intValue());
				break;
			case 12:
				writePaint((Paint) args[0]);
				break;
			case 13:
				writeStroke((Stroke) args[0]);
				break;
			case 14:
				out.writeInt(((Integer) args[0]).intValue());
				out.writeFloat(((Float) args[1]).floatValue());
				break;
			case 15: case 17: case 25:
				writeColor(out, (Color) args[0]);
				break;
			case 16: case 19: case 59:
				for (int i = 0; i < args.length; i++) {
					out.writeInt(((Integer) args[i]).intValue());
				}
				break;
			case 28:
				writeFont(out, (Font) args[0]);
				break;
			case 30:
				writeTransform(out, (AffineTransform) args[0]);
				break;
			case 57: case 60:
				writeString(out, (String) args[0]);
				out.writeInt(((Integer) args[1]).intValue());
				break;
			case 61:
				writeString(out, (String) args[0]);
				Rectangle r = (Rectangle) args[1];
				out.writeInt(r.x);
				out.writeInt(r.y);
				out.writeInt(r.width);
				out.writeInt(r.height);
				writeString(out, (String) args[2]);
				Map options = (Map) args[3];
				out.writeInt(options.size());
				Iterator it = options.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					Object value = options.get(key);
					writeString(out, String.valueOf(key));
					writeString(out, value == null ? "" : String.valueOf(value));
				}
				break;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文字: int 字节数 + UTF-8 字节 (不受 writeUTF 的 64K 限制).
	 */
	public static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	/**
	 * 颜色: int ARGB.
	 */
	public static void writeColor(DataOutputStream out, Color c) throws IOException {
		out.writeInt(c.getRGB());
	}

	/**
	 * 变换: 6 个矩阵值.
	 */
	public static void writeTransform(DataOutputStream out, AffineTransform t) throws IOException {
		double[] m = new double[6];
		t.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			out.writeDouble(m[i]);
		}
	}

	static void writeFont(DataOutputStream out, Font f) throws IOException {
		writeString(out, f.getName());
		out.writeInt(f.getStyle());
		out.writeFloat(f.getSize2D());
		writeTransform(out, f.getTransform());
	}

	/**
	 * 路径记录: 重复的 int 段类型 (PathIterator.SEG_*) + float 坐标.
	 */
	public static byte[] shapeBytes(Shape s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		float[] c = new float[6];
		try {
			for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
				int type = it.currentSegment(c);
				d.writeInt(type);
				int n = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4
						: type == PathIterator.SEG_CUBICTO ? 6 : 2;
				for (int i = 0; i < n; i++) {
					d.writeFloat(c[i]);
				}
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	/**
	 * 颜料: 1 纯色, 2 GradientPaint, 3/4 由 PaintSerializer 写出, 5 TexturePaint (图像序号与定位矩形).
	 * 其他颜料按当前颜色写出.
	 */
	private void writePaint(Paint p) throws IOException {
		if (p instanceof RadialGradientPaint || p instanceof LinearGradientPaint) {
			PaintSerializer.writePaint(out, p);
		} else if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			out.writeInt(2);
			out.writeFloat((float) gp.getPoint1().getX());
			out.writeFloat((float) gp.getPoint1().getY());
			writeColor(out, gp.getColor1());
			out.writeFloat((float) gp.getPoint2().getX());
			out.writeFloat((float) gp.getPoint2().getY());
			writeColor(out, gp.getColor2());
			out.writeBoolean(gp.isCyclic());
		} else if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			out.writeInt(5);
			out.writeInt(addImage(tp.getImage()));
			Rectangle2D r = tp.getAnchorRect();
			out.writeDouble(r.getX());
			out.writeDouble(r.getY());
			out.writeDouble(r.getWidth());
			out.writeDouble(r.getHeight());
		} else {
			out.writeInt(1);
			writeColor(out, p instanceof Color ? (Color) p : color);
		}
	}

	/**
	 * 线型: 0 BasicStroke, 1 文字线型, 2 虚线线型, 3 图形线型.
	 */
	private void writeStroke(Stroke s) throws IOException {
		if (s instanceof CustomStroke) {
			CustomStroke cs = (CustomStroke) s;
			out.writeInt(cs.kind + 1);
			if (cs.kind == 0) {
				writeString(out, cs.text);
				writeFont(out, cs.font);
				out.writeBoolean(cs.doFill);
				out.writeBoolean(cs.doStroke);
			} else if (cs.kind == 1) {
				out.writeInt(cs.style);
				out.writeFloat(cs.width);
			} else {
				byte[] b = shapeBytes(cs.shape);
				out.writeInt(b.length);
				out.write(b);
				out.writeFloat(cs.advance);
			}
		} else {
			BasicStroke bs = (BasicStroke) s;
			out.writeInt(0);
			out.writeFloat(bs.getLineWidth());
			out.writeInt(bs.getEndCap());
			out.writeInt(bs.getLineJoin());
			out.writeFloat(bs.getMiterLimit());
			float[] dash = bs.getDashArray();
			out.writeInt(dash == null ? -1 : dash.length);
			for (int i = 0; dash != null && i < dash.length; i++) {
				out.writeFloat(dash[i]);
			}
			out.writeFloat(bs.getDashPhase());
		}
	}

	private int addShape(Shape s) {
		jpd.shapes.add(shapeBytes(s));
		return jpd.shapes.size() - 1;
	}

	/**
	 * 图像以 PNG 存入文档, 返回其序号.
	 */
	private int addImage(Image img) {
		BufferedImage bi = toBufferedImage(img);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "png", bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		jpd.images.add(bytes.toByteArray());
		return jpd.images.size() - 1;
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	/* ---------------- 页面附加信息 ---------------- */

	/**
	 * 可点击区域 (页面坐标); "#名称" 指向本文档中此前用 addAnchor 登记的位置.
	 */
	public void addLink(String href, Shape shape) {
		if (href.startsWith("#") && jpd.links.containsKey(href.substring(1))) {
			href = (String) jpd.links.get(href.substring(1));
		}
		writeOp(57, new Object[] { href, new Integer(addShape(shape)) });
	}

	public void addTooltip(String text, Shape shape) {
		writeOp(60, new Object[] { text, new Integer(addShape(shape)) });
	}

	/**
	 * 命名区域, 鼠标停留时显示其名称.
	 */
	public void addShape(String name, Shape shape) {
		addTooltip(name, shape);
	}

	/**
	 * 登记一个命名位置, 供之后的 "#名称" 链接跳转 (格式 #页码,x,y).
	 */
	public void addAnchor(String name, Shape shape) {
		Rectangle r = shape.getBounds();
		jpd.links.put(name, "#" + (pageIndex + 1) + "," + r.x + "," + r.y);
	}

	/**
	 * 本上下文的动画: 类型 (Jpd.atype_*), 顺序, 长度, 次数 (-1 无限).
	 */
	public void setAnimation(int type, int order, int length, int times) {
		writeOp(59, new Object[] { new Integer(type), new Integer(order), new Integer(length), new Integer(times) });
	}

	private static final String[] ANIMATIONS = { "left", "right", "top", "bottom", "box", "shutterx", "shuttery",
			"convolute1", "convolute2", "convolute3", "convolute4", "convolute8", "moveLeft", "moveRight", "moveTop",
			"moveBottom", "moveLeftTop", "moveRightTop", "moveLeftBottom", "moveRightBottom", "", "rotate" };

	public void setAnimation(String name, int order, int length, int times) {
		int type = Jpd.atype_none;
		if (name.equals("random")) {
			type = Jpd.atype_random;
		}
		for (int i = 0; i < ANIMATIONS.length; i++) {
			if (ANIMATIONS[i].length() > 0 && ANIMATIONS[i].equals(name)) {
				type = i;
			}
		}
		setAnimation(type, order, length, times);
	}

	/**
	 * 表单输入项 (页面坐标), 文档因此带有表单数据.
	 */
	public void writeInput(String id, Rectangle bounds, String type, HashMap options) {
		writeOp(61, new Object[] { id, bounds, type, options });
		jpd.hasForm = true;
	}

	/* ---------------- 绘制 ---------------- */

	public void draw(Shape s) {
		if (stroke instanceof BasicStroke || stroke instanceof CustomStroke) {
			writeOp(1, new Object[] { new Integer(addShape(s)) });
		} else {
			fill(stroke.createStrokedShape(s));
		}
	}

	public void fill(Shape s) {
		PathIterator it = s.getPathIterator(null);
		if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
			// 路径记录不保存环绕规则, 读回时按非零规则填充
			s = new Area(s);
		}
		writeOp(2, new Object[] { new Integer(addShape(s)) });
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void drawRect(int x, int y, int width, int height) {
		draw(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		writeOp(16, new Object[] { new Integer(x), new Integer(y), new Integer(width), new Integer(height) });
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		writeOp(19, new Object[] { new Integer(x), new Integer(y), new Integer(width), new Integer(height),
				new Integer(dx), new Integer(dy) });
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	private static GeneralPath polyline(int[] xs, int[] ys, int n, boolean close) {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		if (n > 0) {
			p.moveTo(xs[0], ys[0]);
			for (int i = 1; i < n; i++) {
				p.lineTo(xs[i], ys[i]);
			}
			if (close) p.closePath();
		}
		return p;
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		draw(polyline(xPoints, yPoints, nPoints, false));
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(polyline(xPoints, yPoints, nPoints, true));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(polyline(xPoints, yPoints, nPoints, true));
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(String str, float x, float y) {
		if (str.length() == 0) return;
		FontMetrics fm = getFontMetrics(font);
		Integer ascent = new Integer(fm.getAscent());
		if (embedFont) {
			// 每个字符的轮廓在文档中只存一次, 以字体和字符为键
			FontRenderContext frc = getFontRenderContext();
			int[] glyphs = new int[str.length()];
			float[] offsets = new float[str.length()];
			float pos = 0;
			for (int i = 0; i < str.length(); i++) {
				String ch = str.substring(i, i + 1);
				GlyphVector gv = font.createGlyphVector(frc, ch);
				String key = font.toString() + font.getTransform() + ch;
				Integer glyph = (Integer) jpd.glyphs.get(key);
				if (glyph == null) {
					jpd.fonts.add(gv.getOutline());
					glyph = new Integer(jpd.fonts.size() - 1);
					jpd.glyphs.put(key, glyph);
				}
				glyphs[i] = glyph.intValue();
				offsets[i] = pos;
				pos += (float) gv.getGlyphPosition(gv.getNumGlyphs()).getX();
			}
			writeOp(56, new Object[] { str, glyphs, offsets, new Float(x), new Float(y), ascent });
		} else {
			writeOp(5, new Object[] { str, new Float(fm.stringWidth(str)), new Integer(fm.getHeight()), new Float(x),
					new Float(y), ascent });
		}
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		fill(g.getOutline(x, y));
	}

	/* ---------------- 图像 ---------------- */

	private boolean writeImage(Image img, AffineTransform xform, Color bgcolor) {
		if (img == null) return true;
		if (img.getWidth(null) < 0 || img.getHeight(null) < 0) {
			// 等待图像载入完成
			img = new ImageIcon(img).getImage();
			if (img.getWidth(null) <= 0 || img.getHeight(null) <= 0) return false;
		}
		if (bgcolor != null) {
			Color c = color;
			setColor(bgcolor);
			fill(xform.createTransformedShape(new Rectangle(0, 0, img.getWidth(null), img.getHeight(null))));
			setColor(c);
		}
		writeOp(3, new Object[] { new Integer(addImage(img)), xform == null ? new AffineTransform() : xform });
		return true;
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		return writeImage(img, new AffineTransform(xform), null);
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		writeImage(op == null ? img : op.filter(img, null), AffineTransform.getTranslateInstance(x, y), null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage) {
			bi = (BufferedImage) img;
		} else {
			ColorModel cm = img.getColorModel();
			WritableRaster r = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
			img.copyData(r);
			bi = new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
		}
		writeImage(bi, new AffineTransform(xform), null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return writeImage(img, AffineTransform.getTranslateInstance(x, y), null);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return writeImage(img, AffineTransform.getTranslateInstance(x, y), bgcolor);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		if (img == null) return true;
		img = new ImageIcon(img).getImage();
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		t.scale((double) width / img.getWidth(null), (double) height / img.getHeight(null));
		return writeImage(img, t, bgcolor);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	/**
	 * 先裁出源区域, 再把它映射到目标区域 (坐标次序颠倒时镜像).
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		if (img == null || sx1 == sx2 || sy1 == sy2) return true;
		BufferedImage bi = toBufferedImage(new ImageIcon(img).getImage());
		int sx = Math.max(0, Math.min(sx1, sx2)), sy = Math.max(0, Math.min(sy1, sy2));
		int sw = Math.min(Math.abs(sx2 - sx1), bi.getWidth() - sx);
		int sh = Math.min(Math.abs(sy2 - sy1), bi.getHeight() - sy);
		if (sw <= 0 || sh <= 0) return true;
		double scaleX = (double) (dx2 - dx1) / (sx2 - sx1);
		double scaleY = (double) (dy2 - dy1) / (sy2 - sy1);
		AffineTransform t = AffineTransform.getTranslateInstance(dx1 + (sx - sx1) * scaleX, dy1 + (sy - sy1) * scaleY);
		t.scale(scaleX, scaleY);
		return writeImage(bi.getSubimage(sx, sy, sw, sh), t, bgcolor);
	}

	/* ---------------- 状态 ---------------- */

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		if (c == null) return;
		color = c;
		paint = c;
		writeOp(25, new Object[] { c });
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint p) {
		if (p == null) return;
		if (p instanceof Color) {
			setColor((Color) p);
		} else {
			paint = p;
			writeOp(12, new Object[] { p });
		}
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		if (f == null) return;
		font = f;
		writeOp(28, new Object[] { f });
	}

	public FontMetrics getFontMetrics(Font f) {
		return graphics.getFontMetrics(f);
	}

	public FontRenderContext getFontRenderContext() {
		return graphics.getFontRenderContext();
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke s) {
		if (s == null) return;
		stroke = s;
		if (s instanceof BasicStroke || s instanceof CustomStroke) {
			writeOp(13, new Object[] { s });
		}
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * 只有 AlphaComposite 能被记录, 其他合成方式只保存在本对象中.
	 */
	public void setComposite(Composite comp) {
		composite = comp;
		if (comp instanceof AlphaComposite) {
			AlphaComposite ac = (AlphaComposite) comp;
			writeOp(14, new Object[] { new Integer(ac.getRule()), new Float(ac.getAlpha()) });
		}
	}

	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
		writeOp(18, null);
	}

	public void setXORMode(Color c) {
		writeOp(17, new Object[] { c });
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color c) {
		background = c;
		writeOp(15, new Object[] { c });
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map m) {
		hints.clear();
		hints.putAll(m);
	}

	public void addRenderingHints(Map m) {
		hints.putAll(m);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return graphics.getDeviceConfiguration();
	}

	/* ---------------- 变换 ---------------- */

	private void addTransform(AffineTransform t) {
		if (t.isIdentity()) return;
		transform.concatenate(t);
		int i = transforms.indexOf(t);
		if (i >= 0) {
			writeOp(31, new Object[] { new Integer(i) });
		} else {
			transforms.add(new AffineTransform(t));
			writeOp(30, new Object[] { t });
		}
	}

	public void translate(int x, int y) {
		addTransform(AffineTransform.getTranslateInstance(x, y));
	}

	public void translate(double tx, double ty) {
		addTransform(AffineTransform.getTranslateInstance(tx, ty));
	}

	public void rotate(double theta) {
		addTransform(AffineTransform.getRotateInstance(theta));
	}

	public void rotate(double theta, double x, double y) {
		addTransform(AffineTransform.getRotateInstance(theta, x, y));
	}

	public void scale(double sx, double sy) {
		addTransform(AffineTransform.getScaleInstance(sx, sy));
	}

	public void shear(double shx, double shy) {
		addTransform(AffineTransform.getShearInstance(shx, shy));
	}

	public void transform(AffineTransform tx) {
		addTransform(new AffineTransform(tx));
	}

	/**
	 * 以相对于当前变换的增量记录, 重放时仍叠加在显示的缩放之上.
	 */
	public void setTransform(AffineTransform tx) {
		try {
			AffineTransform delta = transform.createInverse();
			delta.concatenate(tx);
			addTransform(delta);
		} catch (NoninvertibleTransformException e) {
			transform.setTransform(tx);
		}
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	/* ---------------- 剪切 ---------------- */

	public void clip(Shape s) {
		if (s == null) {
			setClip(null);
			return;
		}
		Shape dev = transform.createTransformedShape(s);
		if (clip == null) {
			clip = dev;
		} else {
			Area a = new Area(clip);
			a.intersect(new Area(dev));
			clip = a;
		}
		writeOp(20, new Object[] { new Integer(addShape(s)) });
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void setClip(Shape s) {
		clip = s == null ? null : transform.createTransformedShape(s);
		writeOp(21, new Object[] { new Integer(s == null ? -1 : addShape(s)) });
	}

	public Shape getClip() {
		if (clip == null) return null;
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			s = stroke.createStrokedShape(s);
		}
		return transform.createTransformedShape(s).intersects(rect);
	}

	/**
	 * 子上下文不会被移除 (序号保持不变); 这里只把已记录的内容推到输出流.
	 */
	public void dispose() {
		try {
			out.flush();
		} catch (IOException e) {
		}
	}
}
