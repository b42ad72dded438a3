package com.hg.docviewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 读出一个页面条目中的绘图操作, 与 StreamWriter 的写法一一对应.
 * 流结束或数据损坏时停止, 已读出的操作保留.
 */
public class OpReader {
	private DataInputStream in;
	private PageLayer page;
	private DrawOp next;
	private boolean done = false;

	public OpReader(InputStream in, PageLayer page) {
		this.in = new DataInputStream(in);
		this.page = page;
	}

	public boolean hasNext() {
		if (next == null && !done) {
			try {
				next = read();
			} catch (IOException e) {
				next = null;
			} catch (RuntimeException e) {
				next = null;
			}
			if (next == null) {
				done = true;
			}
		}
		return next != null;
	}

	public DrawOp next() {
		hasNext();
		DrawOp op = next;
		next = null;
		return op;
	}

	private DrawOp read() throws IOException {
		int type;
		try {
			type = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		DrawOp op = new DrawOp();
		op.type = type;
		op.stateIndex = in.readInt();
		switch (type) {
		case 1: case 2: case 20: case 21: case 31:
			op.args = new Object[] { new Integer(in.readInt()) };
			break;
		case 3:
			op.args = new Object[] { new Integer(in.readInt()), readTransform(in) };
			break;
		case 5:
			op.args = new Object[] { readString(in), new Float(in.readFloat()), new Integer(in.readInt()),
					new Float(in.readFloat()), new Float(in.readFloat()), new Integer(in.readInt()) };
			break;
		case 56:
			String text = readString(in);
			int n = readCount(in);
			int[] glyphs = new int[n];
			float[] offsets = new float[n];
			for (int i = 0; i < n; i++) {
				glyphs[i] = in.readInt();
				offsets[i] = in.readFloat();
			}
			op.args = new Object[] { text, glyphs, offsets, new Float(in.readFloat()), new Float(in.readFloat()),
					new Integer(in.readInt()) };
			break;
		case 12:
			op.args = new Object[] { readPaint() };
			break;
		case 13:
			op.args = new Object[] { readStroke() };
			break;
		case 14:
			op.args = new Object[] { new Integer(in.readInt()), new Float(in.readFloat()) };
			break;
		case 15: case 17: case 25:
			op.args = new Object[] { readColor(in) };
			break;
		case 16: case 59:
			op.args = readInts(4);
			break;
		case 19:
			op.args = readInts(6);
			break;
		case 18: case 24:
			op.args = new Object[0];
			break;
		case 28:
			op.args = new Object[] { readFont(in) };
			break;
		case 30:
			op.args = new Object[] { readTransform(in) };
			break;
		case 57: case 60:
			op.args = new Object[] { readString(in), new Integer(in.readInt()) };
			break;
		case 61:
			String name = readString(in);
			Rectangle r = new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			String inputType = readString(in);
			HashMap options = new HashMap();
			int count = readCount(in);
			for (int i = 0; i < count; i++) {
				options.put(readString(in), readString(in));
			}
			op.args = new Object[] { name, r, inputType, options };
			break;
		default:
			throw new IOException("未知的操作码: " + type);
		}
		return op;
	}

	private Object[] readInts(int n) throws IOException {
		Object[] a = new Object[n];
		for (int i = 0; i < n; i++) {
			a[i] = new Integer(in.readInt());
		}
		return a;
	}

	private static int readCount(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available()) {
			throw new IOException("Invalid length: " + n);
		}
		return n;
	}

	private Paint readPaint() throws IOException {
		int tag = in.readInt();
		if (tag == 1) {
			return readColor(in);
		} else if (tag == 2) {
			float x1 = in.readFloat(), y1 = in.readFloat();
			Color c1 = readColor(in);
			float x2 = in.readFloat(), y2 = in.readFloat();
			Color c2 = readColor(in);
			return new GradientPaint(x1, y1, c1, x2, y2, c2, in.readBoolean());
		} else if (tag == 3 || tag == 4) {
			return PaintSerializer.readPaint(in, tag);
		} else if (tag == 5) {
			int image = in.readInt();
			Rectangle2D r = new Rectangle2D.Double(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
			return new TexturePaint(page.getImage(image), r);
		}
		throw new IOException("Invalid paint: " + tag);
	}

	private Stroke readStroke() throws IOException {
		int kind = in.readInt();
		if (kind == 0) {
			float width = in.readFloat();
			int cap = in.readInt();
			int join = in.readInt();
			float miter = in.readFloat();
			int n = in.readInt();
			float[] dash = null;
			if (n >= 0) {
				if (n > in.available()) throw new IOException("Invalid length: " + n);
				dash = new float[n];
				for (int i = 0; i < n; i++) {
					dash[i] = in.readFloat();
				}
			}
			return new BasicStroke(width, cap, join, miter, dash, in.readFloat());
		} else if (kind == 1) {
			return new CustomStroke(readString(in), readFont(in), in.readBoolean(), in.readBoolean());
		} else if (kind == 2) {
			return new CustomStroke(in.readInt(), in.readFloat());
		} else if (kind == 3) {
			byte[] b = new byte[readCount(in)];
			in.readFully(b);
			return new CustomStroke(JpdDocument.parsePath(b), in.readFloat());
		}
		throw new IOException("Invalid stroke: " + kind);
	}

	static Font readFont(DataInputStream in) throws IOException {
		String name = readString(in);
		int style = in.readInt();
		float size = in.readFloat();
		AffineTransform t = readTransform(in);
		Font f = new Font(name, style, 1).deriveFont(size);
		if (!t.isIdentity()) {
			f = f.deriveFont(t);
		}
		return f;
	}

	public static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[readCount(in)];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	public static AffineTransform readTransform(DataInputStream in) throws IOException {
		double[] m = new double[6];
		for (int i = 0; i < 6; i++) {
			m[i] = in.readDouble();
		}
		return new AffineTransform(m);
	}

	public static Color readColor(DataInputStream in) throws IOException {
		return new Color(in.readInt(), true);
	}
}
