package com.hg.docviewer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 一条记录下来的绘图操作 (操作码见 StreamWriter), 在 stateStack 中序号为 stateIndex 的图形上下文上重放.
 */
public class DrawOp {
	public int type;
	public Object[] args;
	public int stateIndex;

	// 每个重放上下文最初的剪切区域 (设备坐标), 供 setClip 恢复; 没有剪切时存 NO_CLIP
	private static final Map baseClips = Collections.synchronizedMap(new WeakHashMap());
	private static final Object NO_CLIP = new Object();

	public void apply(ArrayList stateStack, PageLayer page, ArrayList shapes) {
		Graphics2D g = (Graphics2D) stateStack.get(stateIndex);
		if (!baseClips.containsKey(g)) {
			Shape c = g.getClip();
			baseClips.put(g, c == null ? NO_CLIP : g.getTransform().createTransformedShape(c));
		}
		switch (type) {
		case 1:
			g.draw((Shape) shapes.get(intArg(0)));
			break;
		case 2:
			g.fill((Shape) shapes.get(intArg(0)));
			break;
		case 3:
			g.drawImage(page.getImage(intArg(0)), (AffineTransform) args[1], null);
			break;
		case 5:
			g.drawString((String) args[0], ((Float) args[3]).floatValue(), ((Float) args[4]).floatValue());
			break;
		case 56:
			// 嵌入字体: 逐个填充字形轮廓
			ArrayList fonts = page.getPageLinks();
			int[] glyphs = (int[]) args[1];
			float[] offsets = (float[]) args[2];
			float x = ((Float) args[3]).floatValue(), y = ((Float) args[4]).floatValue();
			for (int i = 0; i < glyphs.length; i++) {
				if (glyphs[i] >= 0 && glyphs[i] < fonts.size()) {
					g.fill(AffineTransform.getTranslateInstance(x + offsets[i], y)
							.createTransformedShape((Shape) fonts.get(glyphs[i])));
				}
			}
			break;
		case 12:
			g.setPaint((Paint) args[0]);
			break;
		case 13:
			g.setStroke((Stroke) args[0]);
			break;
		case 14:
			g.setComposite(AlphaComposite.getInstance(intArg(0), ((Float) args[1]).floatValue()));
			break;
		case 15:
			g.setBackground((Color) args[0]);
			break;
		case 16:
			g.clearRect(intArg(0), intArg(1), intArg(2), intArg(3));
			break;
		case 17:
			g.setXORMode((Color) args[0]);
			break;
		case 18:
			g.setPaintMode();
			break;
		case 19:
			g.copyArea(intArg(0), intArg(1), intArg(2), intArg(3), intArg(4), intArg(5));
			break;
		case 20:
			g.clip((Shape) shapes.get(intArg(0)));
			break;
		case 21:
			// 先恢复上下文最初的剪切区域, 再与新区域相交, 页面内容不会画到查看器给定的区域以外
			Object base = baseClips.get(g);
			AffineTransform t = g.getTransform();
			g.setTransform(new AffineTransform());
			g.setClip(base == NO_CLIP ? null : (Shape) base);
			g.setTransform(t);
			if (intArg(0) >= 0) {
				g.clip((Shape) shapes.get(intArg(0)));
			}
			break;
		case 24:
			stateStack.add(g.create());
			break;
		case 25:
			g.setColor((Color) args[0]);
			break;
		case 28:
			g.setFont((Font) args[0]);
			break;
		case 30:
			page.addTransform((AffineTransform) args[0]);
			g.transform((AffineTransform) args[0]);
			break;
		case 31:
			AffineTransform known = page.getTransform2(intArg(0));
			if (known != null) {
				g.transform(known);
			}
			break;
		}
	}

	private int intArg(int i) {
		return ((Integer) args[i]).intValue();
	}
}
