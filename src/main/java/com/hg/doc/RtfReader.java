/*
 * Parses RTF with Swing's RTFEditorKit into a styled document. Each top-level paragraph element
 * becomes a TextParagraph, and each of its character elements becomes a TextRun2 carrying font,
 * underline and colour. Paragraphs are appended to the new XDoc in document order.
 */
package com.hg.doc;

import java.io.InputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF读入(javax.swing.text.rtf)：每段一个段落，保留段落对齐及文字的粗体、斜体、下划线、字号、颜色
 */
public class RtfReader {
	public static XDoc read(InputStream in) throws Exception {
		DefaultStyledDocument sd = new DefaultStyledDocument();
		new RTFEditorKit().read(in, sd, 0);
		XDoc doc = new XDoc();
		Element root = sd.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element pe = root.getElement(i);
			TextParagraph para = new TextParagraph(doc);
			// Only centre and right are mapped; left and justified leave the paragraph's default
			// alignment.
			int align = StyleConstants.getAlignment(pe.getAttributes());
			if (align == StyleConstants.ALIGN_CENTER) {
				para.align = "center";
			} else if (align == StyleConstants.ALIGN_RIGHT) {
				para.align = "right";
			}
			for (int j = 0; j < pe.getElementCount(); j++) {
				Element ce = pe.getElement(j);
				String text = sd.getText(ce.getStartOffset(), ce.getEndOffset() - ce.getStartOffset());
				text = text.replace("\n", "").replace("\r", "");
				// A run left empty after stripping line breaks is dropped, except as a paragraph's
				// first child, so a blank line still has one empty run.
				if (text.length() == 0 && para.children.size() > 0) {
					continue;
				}
				TextRun2 run = new TextRun2(doc);
				run.text = text;
				javax.swing.text.AttributeSet as = ce.getAttributes();
				int style = (StyleConstants.isBold(as) ? java.awt.Font.BOLD : 0)
						| (StyleConstants.isItalic(as) ? java.awt.Font.ITALIC : 0);
				run.font = FontLoader.getFont(StyleConstants.getFontFamily(as), style, StyleConstants.getFontSize(as));
				run.underline = StyleConstants.isUnderline(as);
				// Colour is set only when the RTF defines it; otherwise the run keeps its default.
				if (as.isDefined(StyleConstants.Foreground)) {
					run.fontColor = StyleConstants.getForeground(as);
				}
				para.children.add(run);
			}
			doc.paraList.add(para);
		}
		return doc;
	}
}
