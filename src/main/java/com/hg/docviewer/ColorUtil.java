/*
 * One recorded drawing command: apply replays it on a Graphics2D by switching on its code and
 * casting the arguments that code expects. Static helpers turn colour strings and shape
 * descriptions into AWT objects. The string form of createShape builds a named shape in a unit box
 * or parses path data, then the shape overload scales it into the target rectangle.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Canvas 的一条绘图命令, 以及颜色和图形的解析.
 * 命令码: 0 字体, 1 颜色, 2 画笔(Color/Paint/颜色串), 3 线型, 4 文字(str,x,y), 5 画图形, 6 填充图形,
 * 7 图像(url 或 BufferedImage, x, y, w, h; w/h 为 -1 时取图像原大小).
 */
public class ColorUtil {
	private int code;
	private Object[] args;

	public ColorUtil(int code, Object[] args) {
		this.code = code;
		this.args = args;
	}

	/**
	 * An unknown code draws nothing; an argument of the wrong type for its code throws
	 * ClassCastException.
	 */
	public void apply(Graphics2D g) {
		switch (code) {
		case 0:
			g.setFont((Font) args[0]);
			break;
		case 1:
			g.setColor((Color) args[0]);
			break;
		case 2:
			// The string is parsed again on every call and falls back to black if it cannot be
			// read.
			if (args[0] instanceof String) {
				g.setPaint(parseColor((String) args[0], Color.BLACK));
			} else {
				g.setPaint((Paint) args[0]);
			}
			break;
		case 3:
			g.setStroke((Stroke) args[0]);
			break;
		case 4:
			g.drawString((String) args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
			break;
		case 5:
			g.draw((Shape) args[0]);
			break;
		case 6:
			g.fill((Shape) args[0]);
			break;
		case 7:
			Image img;
			if (args[0] instanceof String) {
				// 图像地址在首次绘制时读取, 之后保存在命令中
				try {
					// If the URL cannot be read or ImageIO returns null, nothing is drawn and
					// args[0] stays a string, so the next apply tries again.
					img = ImageIO.read(new URL((String) args[0]));
				} catch (Exception e) {
					return;
				}
				if (img == null) return;
				args[0] = img;
			} else {
				img = (Image) args[0];
			}
			int w = ((Integer) args[3]).intValue();
			int h = ((Integer) args[4]).intValue();
			// Any negative size, not only -1, means the image's own width or height.
			if (w < 0) w = img.getWidth(null);
			if (h < 0) h = img.getHeight(null);
			g.drawImage(img, ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(), w, h, null);
			break;
		}
	}

	/**
	 * "#RRGGBB" 或 "#RRGGBBAA", 也可以是几个常用颜色名; 无法解析时返回缺省值.
	 */
	public static Color parseColor(String str, Color dflt) {
		try {
			// Names are matched without regard to case; any other string without "#" gives dflt.
			if (!str.startsWith("#")) {
				String[] names = { "black", "white", "red", "green", "blue", "yellow", "gray", "orange", "pink", "cyan", "magenta" };
				Color[] colors = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
						Color.GRAY, Color.ORANGE, Color.PINK, Color.CYAN, Color.MAGENTA };
				for (int i = 0; i < names.length; i++) {
					if (names[i].equalsIgnoreCase(str)) return colors[i];
				}
				return dflt;
			}
			// "#FF8000" gives (255, 128, 0), and "#FF800080" adds alpha 128. Only a length of
			// exactly 9 reads alpha; shorter, non-hex or null input throws inside the try and
			// returns dflt.
			int r = Integer.parseInt(str.substring(1, 3), 16);
			int g = Integer.parseInt(str.substring(3, 5), 16);
			int b = Integer.parseInt(str.substring(5, 7), 16);
			if (str.length() == 9) {
				return new Color(r, g, b, Integer.parseInt(str.substring(7, 9), 16));
			}
			return new Color(r, g, b);
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * 图形描述: rect, ellipse, roundrect, line, 或路径数据 (m/l/q/c/z, 绝对坐标);
	 * 结果缩放到给定的区域中.
	 */
	public static Shape createShape(String spec, int x, int y, int w, int h) {
		String s = spec.trim().toLowerCase();
		Shape shape;
		if (s.equals("rect")) {
			shape = new Rectangle2D.Double(0, 0, 1, 1);
		} else if (s.equals("ellipse")) {
			shape = new Ellipse2D.Double(0, 0, 1, 1);
		} else if (s.equals("roundrect")) {
			// Because the shape is built in the unit square, the 0.2 arcs scale with the target
			// and end up as one fifth of w and h.
			shape = new RoundRectangle2D.Double(0, 0, 1, 1, 0.2, 0.2);
		} else if (s.equals("line")) {
			shape = new Line2D.Double(0, 0, 1, 1);
		} else {
			shape = parsePath(s);
		}
		return createShape(shape, x, y, w, h);
	}

	/**
	 * 把图形的外框缩放并移动到 (x, y, w, h).
	 */
	public static Shape createShape(Shape shape, int x, int y, int w, int h) {
		Rectangle2D b = shape.getBounds2D();
		AffineTransform t = new AffineTransform();
		// The transforms apply right to left: the bounds' corner is moved to the origin, scaled,
		// then moved to (x, y). For example, bounds (10, 10, 20, 40) fitted to (0, 0, 100, 100)
		// scale by 5 and 2.5. A zero extent keeps scale 1 instead of dividing by zero.
		t.translate(x, y);
		t.scale(b.getWidth() == 0 ? 1 : w / b.getWidth(), b.getHeight() == 0 ? 1 : h / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		return t.createTransformedShape(shape);
	}

	private static Shape parsePath(String data) {
		GeneralPath path = new GeneralPath();
		ArrayList nums = new ArrayList();
		char cmd = ' ';
		StringBuffer buf = new StringBuffer();
		// Reads one position past the end with a 'z' sentinel, so the last number and segment are
		// flushed. A '-' starts a new number, so "10-5" gives 10 and -5. A malformed number throws
		// NumberFormatException.
		for (int i = 0; i <= data.length(); i++) {
			char c = i < data.length() ? data.charAt(i) : 'z';
			boolean isCmd = c == 'm' || c == 'l' || c == 'q' || c == 'c' || c == 'z';
			if (isCmd || c == ' ' || c == ',' || c == '\n' || (c == '-' && buf.length() > 0)) {
				if (buf.length() > 0) {
					nums.add(Float.valueOf(buf.toString()));
					buf.setLength(0);
				}
				if (c == '-') buf.append(c);
			} else {
				buf.append(c);
			}
			if (isCmd) {
				addSegment(path, cmd, nums);
				nums.clear();
				// Only a real 'z' closes the path, never the sentinel, and only after some command
				// has been seen.
				if (c == 'z' && cmd != ' ' && i < data.length()) path.closePath();
				cmd = c;
			}
		}
		return path;
	}

	private static void addSegment(GeneralPath path, char cmd, ArrayList n) {
		// Numbers are used in groups of need, and a leftover short group is dropped. Numbers under
		// 'z' or before the first command are ignored. For example, "m0 0 10 0" gives moveTo(0,0)
		// and then lineTo(10,0).
		int need = cmd == 'q' ? 4 : cmd == 'c' ? 6 : 2;
		for (int i = 0; i + need <= n.size(); i += need) {
			float[] f = new float[need];
			for (int k = 0; k < need; k++) f[k] = ((Float) n.get(i + k)).floatValue();
			if (cmd == 'm' && i == 0) path.moveTo(f[0], f[1]);
			else if (cmd == 'm' || cmd == 'l') path.lineTo(f[0], f[1]);
			else if (cmd == 'q') path.quadTo(f[0], f[1], f[2], f[3]);
			else if (cmd == 'c') path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
		}
	}
}
