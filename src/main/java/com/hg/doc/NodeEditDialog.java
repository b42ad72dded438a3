/*
 * Modal form for a dom4j node's name and value. editNode switches to edit mode, and confirm then
 * writes the fields back to the node. showForNew and openDialog switch to new mode, where confirm
 * touches no node and goes straight to super.confirm. A blank name stops confirm in both modes.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

import org.dom4j.Element;
import org.dom4j.Node;

import com.hg.swing.FormField;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;

public class NodeEditDialog extends BaseDialog {
	/** 0 new, 1 edit */
	private int mode = 0;

	public Node node;
	private JButton saveButton;

	/**
	 * Reset to false by openDialog and set to true only by the save button.
	 */
	protected boolean saved;

	public NodeEditDialog() {
		this.buildUi();
		this.setModal(true);
	}

	public void buildUi() {
		items.add(new FormField("name", "名称", new SearchTextField()));

		ScrollTextArea textArea = new ScrollTextArea();
		FormField valueField = new FormField("value", "值", textArea);
		valueField.weight = 100;
		items.add(valueField);

		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		this.setSize(280, 160);
		centerOnScreen();
	}

	public void showForNew(String type) {
		this.setValue("name", "");
		this.setValue("value", "");
		this.openDialog(type, true);
	}

	/**
	 * The save button is shown only when nameEditable is true; the title is "新建" followed by type.
	 */
	public void openDialog(String type, boolean nameEditable) {
		this.mode = 0;
		saveButton.setVisible(nameEditable);
		saved = false;
		this.setTitle(new StringBuffer().append("新建").append(type).toString());
		this.setVisible(true);
	}

	public void confirm() {
		// A blank name writes nothing and never reaches super.confirm().
		if (getValue("name").length() == 0) {
			return;
		}
		if (mode == 1) {
			// An element is renamed in place. For any other node, an unchanged name only updates
			// the text, while a changed name adds an attribute with the new name and value to the
			// parent and removes the old node.
			if (node instanceof Element) {
				node.setName(getValue("name"));
				node.setText(getValue("value"));
			} else {
				if (node.getName().equals(getValue("name"))) {
					node.setText(getValue("value"));
				} else {
					node.getParent().addAttribute(getValue("name"), getValue("value"));
					node.getParent().remove(node);
				}
			}
		}
		super.confirm();
	}

	/**
	 * Hides the save button and prefills both fields from the node before showing the dialog.
	 */
	public void editNode(Node child) {
		this.mode = 1;
		setTitle(new StringBuffer().append("编辑").append(child instanceof Element ? "元素" : "属性").toString());
		saveButton.setVisible(false);
		this.node = child;
		this.setValue("name", node.getName());
		this.setValue("value", node.getText());
		this.setVisible(true);
	}

	/**
	 * saveButton is assigned only here, so openDialog and editNode rely on this having run first.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		saveButton = new JButton("保存新建");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// saved is set even when confirm returned early on a blank name.
				confirm();
				saved = true;
			}
		});
		buttons.add(0, saveButton);

		return buttons;
	}

}
