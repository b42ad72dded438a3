/*
 * Modal dialog with a text field and an editable font list built from the system's font families,
 * whose empty first entry is selected by default. getTextShape turns the entered text into its
 * glyph outline fitted to a given rectangle, and getSqlValue returns a field value quoted by
 * ExprUtil.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import com.hg.sql.ExprUtil;
import com.hg.swing.ChoiceBox;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

/**
 * 文本设置对话框，用来设定文字及字体，并生成对应的文字轮廓形状
 */
public class TextDialog extends BaseDialog {
	private ChoiceBox fontCombo;

	public TextDialog() {
		initComponents();
		setModal(true);
		setTitle("文字");
	}

	public void initComponents() {
		fontCombo = new ChoiceBox();
		fontCombo.setEditable(true);
		String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		fontCombo.addItem("");
		for (int i = 0; i < fontNames.length; i++)
			fontCombo.addItem(fontNames[i]);
		fontCombo.setSelectedItem("");

		items.add(new FormField("text", "文字", new SearchTextField("A")));
		items.add(new FormField("font", "字体", fontCombo));
		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(380, 140);
		centerOnScreen();
	}

	public String getSqlValue(String fieldName) {
		return ExprUtil.quote(getValue(fieldName));
	}

	public Shape getTextShape(Rectangle cb) {
		String text = getValue("text");
		Shape fontShape = null;
		// Empty text returns null.
		if (text.length() > 0) {
			// Glyphs are laid out at size 1000 and only then scaled to the target rectangle.
			GlyphVector gv = FontLoader.getFont(getValue("font"), Font.PLAIN, 1000f).createGlyphVector(
					FileFormats.scratchGraphics.getFontRenderContext(), text);
			fontShape = gv.getOutline();
			Rectangle2D srcBound = fontShape.getBounds2D();
			AffineTransform at = new AffineTransform();
			// Width and height scale separately, so the text is stretched to fill cb: an outline
			// 500 by 700 fitted to 100 by 50 scales by 0.2 and about 0.071.
			at.scale(cb.width / srcBound.getWidth(), cb.height / srcBound.getHeight());
			fontShape = at.createTransformedShape(fontShape);
			// Scaling also moves the bounds, so they are measured again before the outline's
			// top-left is moved onto cb's.
			srcBound = fontShape.getBounds2D();
			at = new AffineTransform();
			at.translate(cb.getX() - srcBound.getX(), cb.getY() - srcBound.getY());
			fontShape = at.createTransformedShape(fontShape);

		}
		return fontShape;
	}
}
