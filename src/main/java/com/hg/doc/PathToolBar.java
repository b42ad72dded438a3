/*
 * Builds a toolbar that starts hidden and holds one button. When the builder's active editor is a
 * PathElement, the button hands it to the builder as the element to edit; any other editor is
 * ignored.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * 路径图形的工具条: 在路径编辑器中编辑当前路径.
 */
public class PathToolBar extends JToolBar {
	private final DocBuilder builder;

	public PathToolBar(DocBuilder builder) {
		super("路径");
		this.builder = builder;
		setFloatable(false);
		setVisible(false);
		JButton edit = new JButton(Resource.getIcon("opath"));
		edit.setToolTipText("编辑路径");
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DocEditor2 ed = PathToolBar.this.builder.getActiveOrView();
				if (ed instanceof PathElement) {
					PathToolBar.this.builder.setEditorElement((PathElement) ed);
				}
			}
		});
		add(edit);
	}
}
