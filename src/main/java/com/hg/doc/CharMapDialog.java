/*
 * A modal character picker that lists every character below 0xffff that a chosen font can display,
 * 256 characters to a page. A list of 1-based page numbers on the left fills a fixed grid of 256
 * buttons. Clicking a button appends its character to the text field, and pickChar returns that
 * text when the dialog is confirmed. The shared static instance keeps the font and character list,
 * and rescans only when pickChar gets a different font name, so a first call always loads and
 * scans.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.hg.swing.ChoiceBox;
import com.hg.swing.SearchTextField;

public class CharMapDialog extends BaseDialog {
	/**
	 * Holds exactly 256 buttons, which the selection listener and refreshChars address by index
	 * 0..255 through getComponent, so no other component may be added to it.
	 */
	private JPanel buttonPanel;
	private SearchTextField input;

	private JList rangeList;

	/**
	 * Every displayable character of the current font in code order; page i covers indices 256*i
	 * to 256*i+255.
	 */
	private StringBuffer chars = new StringBuffer();
	private Font font;

	/**
	 * Single dialog created at class load; pickChar reuses it so the character scan survives
	 * between calls.
	 */
	public static CharMapDialog instance = new CharMapDialog();

	/**
	 * Name of the font last loaded into instance; pickChar compares against it to decide whether
	 * to rescan.
	 */
	private static String currentFontName = "";

	public CharMapDialog() {
		JPanel p = new JPanel(new BorderLayout());
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		buttonPanel.setPreferredSize(new Dimension(0, 0));
		p.add(buttonPanel, BorderLayout.CENTER);
		input = new SearchTextField();
		input.setPreferredSize(new Dimension(0, 32));
		p.add(input, BorderLayout.SOUTH);

		// Shared by all 256 buttons: appends the clicked button's text to the end of the input, so
		// several characters can be collected before confirming.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				input.setText(new StringBuffer().append(input.getText())
						.append(((JButton) ev.getSource()).getText())
						.toString());
			}
		};

		for (int i = 0; i < 256; i++) {
			JButton button = new JButton();
			button.addActionListener(l);
			button.setBorder(BorderFactory.createEtchedBorder());
			button.setPreferredSize(new Dimension(32, 32));
			buttonPanel.add(button);
		}

		ChoiceBox items = new ChoiceBox();
		// Placeholder pages 1..256 until refreshChars installs a model with the real page count.
		for (int i = 0; i < 256; i++) {
			items.addItem(new Integer(i + 1));
		}
		rangeList = new JList();
		rangeList.setModel(items.getModel());
		rangeList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int i = 0;
				// A null selection, as when the model is replaced, falls back to page 0.
				if ((Integer) ((JList) e.getSource()).getSelectedValue() != null) {
					// list entries are 1-based page numbers
					i = (Integer) ((JList) e.getSource()).getSelectedValue() - 1;
				}
				for (int j = 0; j < 256; j++) {
					JButton b = (JButton) buttonPanel.getComponent(j);
					// Example: on page 3 (i = 2), button 5 shows chars[517] if the font has that
					// many characters; buttons past the end of the last page are blanked.
					if (chars.length() > 256 * i + j) {
						b.setText(new StringBuffer().append(
								chars.charAt(256 * i + j)).toString());
					} else {
						b.setText("");
					}
				}
			}
		});

		JSplitPane splitPanel = new JSplitPane();
		splitPanel.setDividerLocation(60);
		splitPanel.setOneTouchExpandable(true);
		splitPanel.setLeftComponent(new JScrollPane(rangeList));
		splitPanel.setRightComponent(p);

		this.getContentPane().add(splitPanel, BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		this.setSize(630, 650);
		centerOnScreen();
		this.setTitle("字符");
		this.setModal(true);
	}

	private void refreshChars() {
		chars.setLength(0);
		// Scans 0 to 0xfffe; the char 0xffff itself is never tested.
		for (int i = 0; i < 0xffff; i++) {
			if (font.canDisplay((char) i)) {
				chars.append((char) i);
			}
		}
		for (int i = 0; i < 256; i++) {
			((JButton) buttonPanel.getComponent(i)).setFont(font);
		}
		input.setFont(font);

		ChoiceBox items = new ChoiceBox();
		// Page count is ceil(length / 256); for example, 600 characters give 3 pages, the last
		// holding 88.
		for (int i = 0; i < Math.ceil(chars.length() / 256.0); i++) {
			items.addItem(new Integer(i + 1));
		}
		rangeList.setModel(items.getModel());
		// Selecting the first page fires the list listener, which fills the buttons with the new
		// font's characters.
		rangeList.setSelectedIndex(0);
	}

	public void confirm() {
		super.confirm();
	}

	/**
	 * Blocks while the modal dialog is shown and returns the collected text if confirmed,
	 * otherwise null. The input is cleared on every call.
	 */
	public static String pickChar(String name) {
		if (instance.font == null
				|| !CharMapDialog.currentFontName.equals(name)) {
			CharMapDialog.currentFontName = name;
			instance.font = FontLoader.getFont(name, Font.PLAIN, 24.0F);
			instance.refreshChars();
		}
		instance.input.setText("");
		instance.setVisible(true);
		return instance.confirmed ? instance.input.getText() : null;
	}

	public static void main(String[] args) {
		pickChar("");
	}
}
