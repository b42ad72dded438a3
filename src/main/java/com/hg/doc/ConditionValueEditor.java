/*
 * Condition-value text area that closes paired characters as they are typed and opens a
 * SuggestPopup on '.' or Ctrl+1.
 */
package com.hg.doc;

import com.hg.swing.ScrollTextArea;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * 条件值编辑控件
 * 
 */
public class ConditionValueEditor extends ScrollTextArea {
	private DocBuilder owner;

	public ConditionValueEditor(final DocBuilder owner) {
		this.owner = owner;
		setPreferredSize(new Dimension(0, 100));
		textArea.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent evt) {
				try {
					char c = evt.getKeyChar();
					int p = textArea.getCaretPosition();
					// The closer sits at the same index in the second string as the opener in the
					// first, so typing '(' inserts ')' at the caret, and the caret is put back in
					// front of it.
					if ("#%'\"<{([〖【《".indexOf(c) >= 0) {
						textArea.insert(("#%'\">})]〗】》".charAt("#%'\"<{([〖【《".indexOf(c)))
								+ "", p);
						textArea.setCaretPosition(p);
					} else if (c == '.') {
						Point pt = textArea.getCaret().getMagicCaretPosition();
						// The popup gets the text up to the caret and opens one font height below
						// the caret's magic position.
						new SuggestPopup(owner).show(textArea, textArea.getText(0, p),
								pt.x, pt.y + textArea.getFont().getSize());
					}
				} catch (Exception e) {
				}
			}

			public void keyPressed(KeyEvent evt) {
				if (evt.isControlDown() && evt.getKeyChar() == '1') { // 自动完成
					Point pt = textArea.getCaret().getMagicCaretPosition();

					// Unlike the '.' case, the popup gets just "." as its text rather than the
					// text before the caret.
					new SuggestPopup(owner).show(textArea, ".", pt.x, pt.y
							+ textArea.getFont().getSize());
				}
			}

			public void keyReleased(KeyEvent evt) {
			}
		});
	}
}
