/*
 * A JLabel with an etched border and a 22-pixel preferred height that copies its text into its
 * tool tip.
 */
package com.hg.swing;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * <p>
 * 带蚀刻边框的标签
 * </p>
 * 
 */
public class EtchedLabel extends JLabel {
	public EtchedLabel(String alias, int w) {
		setBorder(BorderFactory.createEtchedBorder());
		setPreferredSize(new Dimension(w, 22));
		setText(alias);
	}

	public EtchedLabel(String alias) {
		// The preferred width is set to 0 here.
		this(alias, 0);
	}

	public void setText(String text) {
		// Empty text is replaced by one space, and null text throws NullPointerException.
		if (text.length()==0)
		    text=" ";
		super.setText(text);
		setToolTipText(text);
	}

} // class
