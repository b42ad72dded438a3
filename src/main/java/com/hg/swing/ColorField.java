/*
 * Text field with a picker button for colors held as "#RRGGBB" text. The button opens a color
 * chooser; the chosen color is written back as text and passed to colorChanged for subclasses.
 */
package com.hg.swing;

import com.hg.util.ColorUtil;

import java.awt.Color;

import javax.swing.JColorChooser;

/**
 * <p>
 * 颜色选择框，文本为"#RRGGBB"形式的颜色值
 * </p>
 */
public class ColorField extends PathField {
	/**
	 * @param color
	 *            初始颜色，null为空
	 */
	public ColorField(Color color) {
		super(ColorUtil.toHex(color));
	}

	protected String getIconName() {
		return "ccolor";
	}

	/**
	 * 当前颜色，文本为空或不是颜色时为null
	 */
	public Color getColor() {
		// The current text is parsed on each call, so edits typed by hand take effect without
		// opening the dialog.
		return ColorUtil.parseColor(getText(), null);
	}

	/**
	 * 按钮打开颜色对话框，选定后更新文本并通知子类；变更事件由reset()发出
	 */
	protected void onReset() {
		Color color = JColorChooser.showDialog(this, "选择颜色", getColor());
		// A cancelled dialog returns null and leaves the text unchanged.
		if (color != null) {
			setText(ColorUtil.toHex(color));
			colorChanged(color);
		}
	}

	/** 选定新颜色后调用，子类处理 */
	protected void colorChanged(Color color) {
	}
}
