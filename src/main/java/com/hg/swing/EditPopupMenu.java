/*
 * Right-click menu offering cut, copy, paste, delete and select-all for text components. One
 * shared instance is attached as a mouse listener by install. On a right click it records the
 * clicked component as its target, enables items from that component's selection and text, and
 * shows itself at the click point. Menu actions then work on that recorded target.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * 可编辑的文本组件的弹出菜单
 */
public class EditPopupMenu extends JPopupMenu implements MouseListener,
	ActionListener {

	private JTextComponent target;

	private JMenuItem cutItem = new JMenuItem("剪切");

	private JMenuItem copyItem;

	private JMenuItem pasteItem;

	private JMenuItem deleteItem;
	
	private JMenuItem selectAllItem;

	private JMenuItem editItem;

	/**
	 * Every installed component shares this instance, and target is overwritten on each popup, so
	 * actions apply to the component that was right-clicked last.
	 */
	private static EditPopupMenu instance = new EditPopupMenu();

	public static void install(JTextComponent field) {
		field.addMouseListener(instance);
	}

	/**
	 * Cut, copy and delete are enabled only while text is selected, and select-all only when the
	 * text is non-empty; paste is never disabled here.
	 */
	private void updateState(JTextComponent target) {
		this.target = target;
		cutItem.setEnabled(this.target.getSelectedText() != null);
		copyItem.setEnabled(cutItem.isEnabled());
		deleteItem.setEnabled(cutItem.isEnabled());
		selectAllItem.setEnabled(this.target.getText().length() > 0);
	}

	public EditPopupMenu() {
		cutItem.addActionListener(this);

		copyItem = new JMenuItem("复制");
		copyItem.addActionListener(this);
		
		pasteItem = new JMenuItem("粘贴");
		pasteItem.addActionListener(this);

		deleteItem = new JMenuItem("删除");
		deleteItem.addActionListener(this);

		selectAllItem = new JMenuItem("全选");
		selectAllItem.addActionListener(this);

		editItem = new JMenuItem("编辑");
		editItem.addActionListener(this);

		this.add(cutItem);
		this.add(copyItem);
		this.add(pasteItem);
		this.add(deleteItem);
		this.addSeparator();
		this.add(selectAllItem);
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			JTextComponent target = (JTextComponent) e.getSource();
			// Disabled or read-only components get no menu.
			if (target.isEnabled() && target.isEditable()) {
				instance.updateState(target);
				instance.show(target, e.getX(), e.getY());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == cutItem)
			target.cut();
		else if (source == copyItem)
			target.copy();
		else if (source == pasteItem)
			target.paste();
		else if (source == selectAllItem)
			target.selectAll();
		else if (source == deleteItem) {
			Document doc = target.getDocument();
			int start = target.getSelectionStart();
			int end = target.getSelectionEnd();
			// The range runs from the selection start to its end and is removed only when
			// non-empty; for example, a selection from 3 to 7 removes 4 characters. Any exception
			// from the document is swallowed.
			try {
				Position StartPos = doc.createPosition(start);
				Position EndPos = doc.createPosition(end);

				if (StartPos != null && EndPos != null
					&& StartPos.getOffset() != EndPos.getOffset())
					doc.remove(StartPos.getOffset(), EndPos.getOffset()
						- StartPos.getOffset());
			} catch (Exception ee) {

			}
		}
	}

}
