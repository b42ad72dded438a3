/*
 * Text run element holding one string with one set of font and decoration settings. Its state
 * passes through attribute maps: setAttributes reads keys into the fields, and getAttributes
 * writes them back as strings plus the extra attributes. Both copy methods pass getAttributes into
 * the map constructor. getText expands #-expressions against the document. The measure methods
 * size the text with a fallback font on a scratch graphics context, treating tabs as four spaces.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.MapValues;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * 文字串图元：同一样式的一段文字，是段落(TextParagraph)的子项。
 * 文字中以#号括起的表达式(页号、页数、标题)在输出时展开，见getText()。
 */
public class TextRun2 extends ElementLayout {

	public String text;
	public Font font;
	/** 文字颜色 */
	public Color fontColor;
	/** 背景色 */
	public Color backColor;
	public boolean underline;
	/** 删除线 */
	public boolean throughline;
	public boolean shadow;
	/** 空心字 */
	public boolean outline;
	/** 着重号 */
	public boolean stress;
	/** 圈字 */
	public boolean circle;
	/** 行内垂直对齐 top/center/bottom */
	public String valign;
	/** 链接 */
	public String href;
	public String tooltip;
	/** 类型，embed为环绕图元的文字 */
	public String type;
	/** 保留的模板属性，与extraAttributes为同一表 */
	public HashMap attributes;

	public TextRun2(XDoc doc) {
		super(doc);
	}

	public TextRun2(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "text";
		id = "";
		text = "";
		font = FontLoader.getFont("宋体", Font.PLAIN, 12);
		fontColor = Color.BLACK;
		backColor = null;
		underline = throughline = shadow = outline = stress = circle = false;
		valign = "bottom";
		href = "";
		tooltip = "";
		type = "";
		// attributes aliases extraAttributes, so a change through either reference shows in both.
		attributes = extraAttributes;
	}

	protected ElementLayout cloneFor(XDoc doc) {
		// Copies by rebuilding from the attribute map, tied to the given document.
		return new TextRun2(doc, getAttributes());
	}

	public Object clone() {
		return new TextRun2(document, getAttributes());
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		text = MapValues.getString(map, TEXT_TYPE, text);
		// The font is rebuilt only when a font key is present, and missing parts come from the
		// current font. A map with just fontSize 16 keeps the current name and style.
		if (map.containsKey("fontName") || map.containsKey("fontSize") || map.containsKey("fontStyle")) {
			font = FontLoader.getFont(MapValues.getString(map, "fontName", font.getName()),
				MapValues.getInt(map, "fontStyle", font.getStyle()), MapValues.getInt(map, "fontSize", font.getSize()));
		}
		if (map.containsKey("fontColor")) {
			// Only a present key changes the colour; its string is parsed with null as the
			// fallback.
			fontColor = ColorUtil.parseColor(MapValues.getString(map, "fontColor", ""), null);
		}
		if (map.containsKey("backColor")) {
			backColor = ColorUtil.parseColor(MapValues.getString(map, "backColor", ""), null);
		}
		underline = MapValues.getBoolean(map, "underline", underline);
		throughline = MapValues.getBoolean(map, "throughline", throughline);
		shadow = MapValues.getBoolean(map, "shadow", shadow);
		outline = MapValues.getBoolean(map, "outline", outline);
		stress = MapValues.getBoolean(map, "stress", stress);
		circle = MapValues.getBoolean(map, "circle", circle);
		valign = MapValues.getString(map, "valign", valign);
		href = MapValues.getString(map, "href", href);
		tooltip = MapValues.getString(map, "tooltip", tooltip);
		type = MapValues.getString(map, "type", type);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put(TEXT_TYPE, text);
		map.put("fontName", font.getName());
		map.put("fontSize", String.valueOf(font.getSize()));
		map.put("fontStyle", String.valueOf(font.getStyle()));
		// A null colour is written as an empty string.
		map.put("fontColor", fontColor == null ? "" : ColorUtil.toHex(fontColor));
		map.put("backColor", backColor == null ? "" : ColorUtil.toHex(backColor));
		map.put("underline", String.valueOf(underline));
		map.put("throughline", String.valueOf(throughline));
		map.put("shadow", String.valueOf(shadow));
		map.put("outline", String.valueOf(outline));
		map.put("stress", String.valueOf(stress));
		map.put("circle", String.valueOf(circle));
		map.put("valign", valign);
		map.put("href", href);
		map.put("tooltip", tooltip);
		map.put("type", type);
		// Extra attributes go in last, so an extra key with the same name as a field key overrides
		// the value written above.
		map.putAll(extraAttributes);
		return map;
	}

	public void setAttribute(String key, Object value) {
		putAttribute(key, value);
	}

	protected Object getResolved(String key) {
		if (key.equals("text")) {
			return text;
		}
		return super.getResolved(key);
	}

	/**
	 * 输出用的文字：#号括起的表达式按当前页展开
	 */
	public String getText() {
		// Expansion runs only when the text contains # and the run belongs to a document;
		// otherwise the raw text is returned.
		if (text.indexOf('#') >= 0 && document != null) {
			return TextUtil.formatPageHeading(text, document);
		}
		return text;
	}

	/** 显示用的文字，制表符按四个空格 */
	public String getDisplayText() {
		// Tabs become four spaces, the same rule measure uses, so the displayed and measured text
		// agree.
		return Base64Codec.replace(getText(), "\t", "    ");
	}

	public String toString() {
		return getText();
	}

	/**
	 * 能显示文字的字体：字体缺字时改用同样式和大小的对话字体
	 */
	public static Font fontFor(Font font, String str) {
		// canDisplayUpTo returns -1 when every character can be displayed. The Dialog font is used
		// only if it covers the whole string; otherwise the original font is kept.
		if (str == null || font.canDisplayUpTo(str) < 0) {
			return font;
		}
		Font f = new Font(Font.DIALOG, font.getStyle(), font.getSize());
		return f.canDisplayUpTo(str) < 0 ? f : font;
	}

	/**
	 * 以上下文当前字体测量文字，制表符按四个空格，高度不小于字号加一
	 */
	public static Rectangle2D measure(Graphics2D g, String str) {
		return measure(g.getFont(), str);
	}

	/**
	 * 测量文字：与绘制一致，制表符按四个空格，高度不小于字号加一
	 */
	public static Rectangle2D measure(Font font, String str) {
		if (str.indexOf('\t') >= 0) {
			str = Base64Codec.replace(str, "\t", "    ");
		}
		Rectangle2D r = font.getStringBounds(str, FileFormats.scratchGraphics.getFontRenderContext());
		// The height is raised to the font size plus one only when it is below the font size. A
		// 12-point font measured 10 high becomes 13, while a height of exactly 12 is kept.
		if (r.getHeight() < font.getSize()) {
			r.setFrame(r.getX(), r.getY(), r.getWidth(), font.getSize() + 1);
		}
		return r;
	}

	/** 本文字串的外框 */
	public Rectangle2D measure(Graphics2D g) {
		String s = getText();
		// Measures with the fallback font, so the box matches the font that can show the text.
		return measure(fontFor(font, s), s);
	}

	public Rectangle2D getBounds(Graphics2D g) {
		return measure(g);
	}

	public Rectangle getBounds() {
		// Uses the shared scratch graphics, so the integer bounds need no visible component.
		return measure(FileFormats.scratchGraphics).getBounds();
	}
}
