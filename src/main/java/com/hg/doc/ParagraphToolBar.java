/*
 * Edits the alignment, indent and line spacing of the active editor. Each control calls
 * setProperty, which forwards the property name and string value to applyBlockProperty on
 * builder.getActiveOrView() and shows any error. selectDocument copies a flow's alignment and
 * indent back into the controls. It sets updating while doing so, so the listeners that fire
 * during the sync do not write the values back.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 段落工具条: 对齐、缩进与行间距, 作用于选中的段落.
 */
public class ParagraphToolBar extends JToolBar {
	private final DocBuilder builder;
	/**
	 * Index-matched with alignButtons and with the icon table in the constructor.
	 */
	private final String[] aligns = {"left", "center", "right"};
	private final JToggleButton[] alignButtons = new JToggleButton[3];
	private ChoiceBox indentBox = ChoiceBox.create(new String[]{"0", "10", "20", "30", "40", "50", "100"}, "0");
	private ChoiceBox spacingBox = ChoiceBox.create(new String[]{"0", "2", "4", "6", "8", "10", "12", "16", "20"}, "0");
	private boolean updating = false;

	public ParagraphToolBar(DocBuilder builder) {
		super("段落");
		this.builder = builder;
		setFloatable(false);
		setRollover(true);
		String[][] icons = {{"left", "左对齐"}, {"aligncenter", "居中"}, {"right", "右对齐"}};
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 3; i++) {
			// Each listener captures its own alignment value.
			final String align = aligns[i];
			alignButtons[i] = new JToggleButton(Resource.getIcon(icons[i][0]));
			alignButtons[i].setToolTipText(icons[i][1]);
			alignButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setProperty("align", align);
				}
			});
			group.add(alignButtons[i]);
			add(alignButtons[i]);
		}
		// The group keeps at most one alignment selected; left is selected at start.
		alignButtons[0].setSelected(true);
		addSeparator();
		indentBox.setEditable(true);
		indentBox.setToolTipText("缩进");
		indentBox.setMaximumSize(new Dimension(50, 24));
		indentBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setProperty("indent", String.valueOf(indentBox.getSelectedItem()));
			}
		});
		add(indentBox);
		spacingBox.setEditable(true);
		spacingBox.setToolTipText("行间距");
		spacingBox.setMaximumSize(new Dimension(50, 24));
		spacingBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setProperty("lineSpacing", String.valueOf(spacingBox.getSelectedItem()));
			}
		});
		add(spacingBox);
	}

	private void setProperty(String name, String value) {
		// Changes made by selectDocument itself are not applied.
		if (!updating) {
			try {
				builder.getActiveOrView().applyBlockProperty(name, value);
			} catch (Exception e) {
				ErrorHandler.showError(null, e);
			}
		}
	}

	/** 显示段落的属性 */
	public void selectDocument(TextFlow flow) {
		updating = true;
		String align = flow.getAlign();
		for (int i = 0; i < aligns.length; i++) {
			alignButtons[i].setSelected(aligns[i].equals(align));
		}
		// Only alignment and indent are synced; the spacing box keeps its last value.
		indentBox.setSelectedItem(String.valueOf(flow.getIndent()));
		updating = false;
	}
}
