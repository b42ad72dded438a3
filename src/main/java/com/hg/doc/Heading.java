/*
 * Outline entry that wraps one heading paragraph and carries its laid-out page, position and
 * column. level reads the paragraph's heading value. getText joins the plain run texts, while
 * getTitle uses the paragraph's own string form, which the doc comment says includes the numbering
 * prefix.
 */
package com.hg.doc;

import java.util.ArrayList;

/**
 * 标题：一个标题段落在大纲中的项。page(从0起)、x、y为排版后的位置，column为所在栏。
 */
public class Heading {

	public TextParagraph paragraph;
	public int page = 0;
	public int x = 0;
	public int y = 0;
	public int column = 0;
	/** 下级标题，没有时为null */
	public ArrayList children;

	public Heading(TextParagraph paragraph) {
		this.paragraph = paragraph;
	}

	/** 标题级别 */
	public int level() {
		return paragraph.heading;
	}

	/** 标题文字，不含前缀 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		// Only TextRun2 children add text; other children are skipped, and the result is trimmed.
		for (int i = 0; i < paragraph.children.size(); i++) {
			Object o = paragraph.children.get(i);
			if (o instanceof TextRun2) {
				sb.append(((TextRun2) o).getText());
			}
		}
		return sb.toString().trim();
	}

	/** 带编号前缀的标题 */
	public String getTitle() {
		return paragraph.toString().trim();
	}

	public String toString() {
		return getTitle();
	}
}
