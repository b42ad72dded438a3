/*
 * Text pane that recolours SQL after every key release. It clears all character attributes, then
 * makes three regex passes over the whole text: keywords bold blue, string literals dark red,
 * comments green. The passes run in that order and each replaces attributes, so a later match wins
 * where matches overlap. For example, a keyword inside a string or comment ends up coloured as the
 * string or comment.
 */
package com.hg.hub;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * SQL编辑器：关键字、字符串和注释着色，输入后重新着色
 */
public class SqlEditor extends JTextPane {
	private static final Pattern KEYWORDS = Pattern.compile("\\b(?i:select|from|where|and|or|not|in|is|null|like|as|on|"
			+ "join|left|right|inner|outer|group|by|order|having|asc|desc|distinct|union|all|insert|into|values|update|set|"
			+ "delete|create|alter|drop|table|view|index|sequence|procedure|function|trigger|schema|user|role|grant|"
			+ "revoke|to|commit|rollback|begin|end|if|then|else|elsif|case|when|loop|for|while|declare|return|exists)\\b");
	/**
	 * Two adjacent quotes count as an escaped quote. The closing quote is optional, so an
	 * unterminated literal is coloured to the end of the text.
	 */
	private static final Pattern STRINGS = Pattern.compile("'(?:[^']|'')*'?");
	/**
	 * A block comment with no closing marker runs to the end of the text through \z, and the (?s:)
	 * group lets it span lines.
	 */
	private static final Pattern COMMENTS = Pattern.compile("--[^\\n]*|/\\*(?s:.*?)(\\*/|\\z)");

	public SqlEditor() {
		super();
		addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				highlightAll();
			}
		});
	}

	/**
	 * 对全部文本重新着色
	 */
	public void highlightAll() {
		StyledDocument doc = getStyledDocument();
		// CRLF is reduced to LF so that match offsets line up with document offsets, which count
		// one character per line break.
		String text = getText().replace("\r\n", "\n");
		SimpleAttributeSet plain = new SimpleAttributeSet();
		doc.setCharacterAttributes(0, doc.getLength(), plain, true);
		apply(doc, KEYWORDS.matcher(text), color(Color.blue, true));
		apply(doc, STRINGS.matcher(text), color(new Color(160, 0, 0), false));
		apply(doc, COMMENTS.matcher(text), color(new Color(0, 128, 0), false));
	}

	private static SimpleAttributeSet color(Color c, boolean bold) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setForeground(a, c);
		StyleConstants.setBold(a, bold);
		return a;
	}

	private static void apply(StyledDocument doc, Matcher m, SimpleAttributeSet attr) {
		while (m.find()) {
			doc.setCharacterAttributes(m.start(), m.end() - m.start(), attr, true);
		}
	}
}
