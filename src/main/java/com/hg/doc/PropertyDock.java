/*
 * BorderLayout panel beside the editing area; attachAssistBar turns the given toolbar vertical and
 * places it in the centre, so it fills the dock.
 */
package com.hg.doc;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * 编辑区右侧的停靠栏, 放置辅助工具条.
 */
public class PropertyDock extends JPanel {
	private final DocBuilder builder;

	public PropertyDock(DocBuilder builder) {
		super(new BorderLayout());
		this.builder = builder;
	}

	public void attachAssistBar(AssistToolBar bar) {
		bar.setOrientation(AssistToolBar.VERTICAL);
		add(bar, BorderLayout.CENTER);
	}
}
