/*
 * Makes a rollover toolbar that can take over another toolbar's components, placing them after a
 * separator. A Swing component has a single parent, so adding it here removes it from the source
 * bar.
 */
package com.hg.doc;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * 工具条, 可以把其它工具条的按钮并入自己.
 */
public class OverflowToolBar extends JToolBar {
	public OverflowToolBar(String name) {
		super(name);
		setRollover(true);
	}

	public OverflowToolBar() {
		this("");
	}

	/** 把另一个工具条的组件移到本工具条的末尾, 前面加分隔 */
	public void appendToolBar(JToolBar bar) {
		addSeparator();
		Component[] cs = bar.getComponents();
		for (int i = 0; i < cs.length; i++) {
			add(cs[i]);
		}
	}
}
