/*
 * Extension placeholder that paints its stored message in red, 10-point plain font, with the
 * baseline at (2, 12).
 */
package com.hg.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * 不能创建的扩展元素：在元素位置上以红字显示出错信息。
 */
public class ErrorExtEle extends ExtEle {

	private String message;

	public ErrorExtEle(String message) {
		this.message = message;
	}

	public void paint(Graphics g) {
		g.setColor(Color.red);
		g.setFont(FontLoader.getFont("", Font.PLAIN, 10.0F));
		g.drawString(message, 2, 12);
	}
}
