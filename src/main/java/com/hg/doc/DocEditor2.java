package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * 编辑面: 段落(TextFlow)排成行(ItemRow), 行按页分组, 另有浮动图形(DocView).
 * 光标位置由行号、行内项序号与项内字符偏移组成.
 */
public abstract class DocEditor2 extends JComponent {

	/** 光标位置 */
	public static class Position implements Cloneable {
		public int lineIndex = 0;
		public int itemIndex = 0;
		public int offset = 0;

		public Position() {
		}

		public Position(int lineIndex, int itemIndex, int offset) {
			this.lineIndex = lineIndex;
			this.itemIndex = itemIndex;
			this.offset = offset;
		}

		public Object clone() {
			return new Position(lineIndex, itemIndex, offset);
		}

		public boolean equals(Object o) {
			if (!(o instanceof Position)) {
				return false;
			}
			Position p = (Position) o;
			return p.lineIndex == lineIndex && p.itemIndex == itemIndex && p.offset == offset;
		}

		public int hashCode() {
			return lineIndex * 31 + itemIndex * 7 + offset;
		}
	}

	/** 框选矩形 */
	public static class RubberBand extends Rectangle {
		private boolean active = false;

		public void setActive(boolean b) {
			active = b;
		}

		public boolean isActive() {
			return active;
		}

		public void draw(Graphics g) {
			if (active && width > 0 && height > 0) {
				g.setColor(Color.GRAY);
				g.drawRect(x, y, width, height);
			}
		}
	}

	public DocBuilder editor;

	/** 段落(TextFlow)列表 */
	public ArrayList paragraphs = new ArrayList();

	/** 排好的行(ItemRow) */
	public ArrayList lines = new ArrayList();

	/** 每页的首行与末行: x=首行, y=末行 */
	public ArrayList lineStarts = new ArrayList();

	/** 浮动图形 */
	public ArrayList shapes = new ArrayList();

	/** 段落中的内嵌图形 */
	public ArrayList overlayShapes = new ArrayList();

	public Position caret = new Position();
	public Position anchor = new Position();

	/** 光标组件 */
	public JComponent caretComponent;

	public RubberBand rubberBand = new RubberBand();

	public Point dragStart = new Point();
	public Point pressPoint = new Point();

	public boolean selected = false;

	public DocEditor2(DocBuilder editor) {
		this.editor = editor;
	}

	/**
	 * 安装鼠标、键盘与焦点处理.
	 */
	protected void initComponent() {
		setLayout(null);
		setFocusable(true);
		caretComponent = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		caretComponent.setVisible(false);
		add(caretComponent);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				editor.setActiveObject(DocEditor2.this);
				caretComponent.setVisible(paragraphs.size() > 0);
			}

			public void focusLost(FocusEvent e) {
				caretComponent.setVisible(false);
			}
		});
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onDoubleClick(e);
				} else {
					handleClick(e.getX(), e.getY(), e);
				}
			}

			public void mousePressed(MouseEvent e) {
				pressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				handleRelease(e.getX(), e.getY(), e);
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				handleDrag(e.getX(), e.getY(), e);
			}

			public void mouseMoved(MouseEvent e) {
				updateCursor(e);
			}
		});
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}

			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
			}
		});
	}

	public abstract XDoc getDocument();

	/** 鼠标按下; 视图可以改写 mousePressed(MouseEvent) */
	void pressed(MouseEvent e) {
		if (this instanceof DocView) {
			((DocView) this).mousePressed(e);
		} else {
			handlePress(e.getX(), e.getY(), e);
		}
	}

	// ------------------------------------------------------------------ 排版

	/** 文本排版宽度 */
	protected int getViewWidth() {
		return getWidth();
	}

	/** 分页高度; 不分页时为最大值 */
	protected int getPageWidth() {
		return Integer.MAX_VALUE;
	}

	protected int getTopMargin() {
		return 0;
	}

	protected int getLeftMargin() {
		return 0;
	}

	/**
	 * 所有段落重新排行, 并按页高分组. 行的top是页内位置.
	 */
	protected void layoutLines() {
		lines.clear();
		lineStarts.clear();
		int width = getViewWidth();
		if (width <= 0) {
			return;
		}
		int pageHeight = getPageWidth();
		int top = 0;
		int first = 0;
		for (int i = 0; i < paragraphs.size(); i++) {
			TextFlow para = (TextFlow) paragraphs.get(i);
			ArrayList rows = para.layoutLines(width);
			for (int j = 0; j < rows.size(); j++) {
				ItemRow row = (ItemRow) rows.get(j);
				// 超出页高时另起一页, 页内至少一行
				if (top + row.height > pageHeight && lines.size() > first) {
					lineStarts.add(new Point(first, lines.size() - 1));
					first = lines.size();
					top = 0;
				}
				row.top = top;
				top += row.height;
				lines.add(row);
			}
		}
		lineStarts.add(new Point(first, lines.size() - 1));
		clampCaret();
		applySelection();
		syncCaret();
	}

	public void rebuildParagraphs() {
		layoutLines();
		repaint();
	}

	protected void relayoutParagraph(TextFlow paragraph) {
		layoutLines();
		repaint();
	}

	/** 编辑之后重排并记录修改 */
	protected void commitEdit() {
		layoutLines();
		markChanged();
		repaint();
	}

	/** 通知文档已修改 */
	protected void markChanged() {
		PageEditor pe = getPageEditor();
		if (pe != null) {
			pe.editing = true;
			pe.undoHistory.changed();
		}
	}

	/** 所在的页面编辑器 */
	protected PageEditor getPageEditor() {
		java.awt.Component c = this;
		while (c != null && !(c instanceof PageEditor)) {
			c = c.getParent();
		}
		return (PageEditor) c;
	}

	private void clampCaret() {
		clamp(caret);
		clamp(anchor);
	}

	private void clamp(Position p) {
		if (lines.size() == 0) {
			p.lineIndex = p.itemIndex = p.offset = 0;
			return;
		}
		if (p.lineIndex >= lines.size()) {
			p.lineIndex = lines.size() - 1;
			ItemRow row = (ItemRow) lines.get(p.lineIndex);
			p.itemIndex = Math.max(0, row.items.size() - 1);
			p.offset = itemLength(row.items.isEmpty() ? null : row.items.get(p.itemIndex));
		}
		if (p.lineIndex < 0) {
			p.lineIndex = 0;
		}
		ItemRow row = (ItemRow) lines.get(p.lineIndex);
		if (p.itemIndex >= row.items.size()) {
			p.itemIndex = Math.max(0, row.items.size() - 1);
			p.offset = row.items.isEmpty() ? 0 : itemLength(row.items.get(p.itemIndex));
		}
		if (!row.items.isEmpty() && p.offset > itemLength(row.items.get(p.itemIndex))) {
			p.offset = itemLength(row.items.get(p.itemIndex));
		}
	}

	static int itemLength(Object item) {
		if (item instanceof TextRun) {
			return ((TextRun) item).getText().length();
		}
		return item == null ? 0 : 1;
	}

	// ------------------------------------------------------------------ 位置换算

	/**
	 * 光标位置换算为(段落序号, 段内字符偏移).
	 */
	protected int[] toParaOffset(Position p) {
		if (lines.size() == 0) {
			return new int[]{0, 0};
		}
		ItemRow row = (ItemRow) lines.get(p.lineIndex);
		int para = paragraphs.indexOf(row.document);
		int off = 0;
		for (int i = p.lineIndex - 1; i >= 0; i--) {
			ItemRow r = (ItemRow) lines.get(i);
			if (r.document != row.document) {
				break;
			}
			off += rowLength(r);
		}
		for (int i = 0; i < p.itemIndex && i < row.items.size(); i++) {
			off += itemLength(row.items.get(i));
		}
		return new int[]{para, off + p.offset};
	}

	private static int rowLength(ItemRow r) {
		int n = 0;
		for (int i = 0; i < r.items.size(); i++) {
			n += itemLength(r.items.get(i));
		}
		return n;
	}

	/**
	 * (段落序号, 段内偏移)换算为光标位置.
	 */
	protected Position fromParaOffset(int para, int off) {
		Position result = new Position();
		if (para < 0 || para >= paragraphs.size()) {
			return result;
		}
		Object flow = paragraphs.get(para);
		Position last = null;
		for (int i = 0; i < lines.size(); i++) {
			ItemRow r = (ItemRow) lines.get(i);
			if (r.document != flow) {
				continue;
			}
			for (int j = 0; j < r.items.size(); j++) {
				int len = itemLength(r.items.get(j));
				if (off <= len) {
					return new Position(i, j, off);
				}
				off -= len;
				last = new Position(i, j, len);
			}
			if (r.items.isEmpty()) {
				last = new Position(i, 0, 0);
			}
		}
		return last != null ? last : result;
	}

	public ItemRow getCurrentLine() {
		return (ItemRow) lines.get(caret.lineIndex);
	}

	public Object getCurrentItem() {
		if (lines.size() == 0) {
			return null;
		}
		ItemRow row = getCurrentLine();
		return row.items.isEmpty() ? null : row.items.get(caret.itemIndex);
	}

	/** 选中的图形, 没有时为光标处的项 */
	public Object getSelectedObject() {
		ArrayList sel = getSelectedShapes();
		return sel.size() > 0 ? sel.get(0) : getCurrentItem();
	}

	protected ItemRow lineAtY(Point c) {
		ItemRow result = null;
		for (int i = 0; i < lines.size(); i++) {
			result = (ItemRow) lines.get(i);
			if (c.y < result.top + result.height) {
				break;
			}
		}
		return result;
	}

	/**
	 * 坐标(相对于文字区域)换算为光标位置.
	 */
	protected Position pointToPosition(Point p) {
		Position pos = new Position();
		ItemRow row = lineAtY(new Point(p.x - getLeftMargin(), p.y - getTopMargin()));
		if (row == null) {
			return pos;
		}
		pos.lineIndex = lines.indexOf(row);
		int x = p.x - getLeftMargin() - row.offsetX;
		if (row.prefix != null) {
			x -= (int) row.prefix.getRunWidth();
		}
		for (int i = 0; i < row.items.size(); i++) {
			Object item = row.items.get(i);
			pos.itemIndex = i;
			int w = item instanceof TextRun ? (int) ((TextRun) item).getRunWidth()
					: ((DocView) item).getWidth() - editor.margin() * 2;
			if (x < w || i == row.items.size() - 1) {
				if (item instanceof TextRun) {
					pos.offset = ((TextRun) item).charIndexAt(Math.max(0, x));
				} else {
					pos.offset = x < w / 2 ? 0 : 1;
				}
				break;
			}
			x -= w;
		}
		return pos;
	}

	/** 光标在页内的坐标, startLine是该页的首行 */
	public Point positionToPointAt(Position p, int startLine) {
		if (lines.size() == 0) {
			return new Point(0, 0);
		}
		ItemRow row = (ItemRow) lines.get(p.lineIndex);
		if (row.items.isEmpty()) {
			return new Point(row.offsetX, row.top);
		}
		Rectangle r = row.getBounds(p.itemIndex, p.offset);
		return new Point(r.x, r.y);
	}

	public Point positionToPoint(Position p) {
		Point pt = positionToPointAt(p, 0);
		pt.translate(getLeftMargin(), getTopMargin());
		return pt;
	}

	public Point getCaretPoint() {
		return positionToPoint(caret);
	}

	protected void syncCaret() {
		if (caretComponent != null && lines.size() > 0) {
			try {
				Point loc = positionToPoint(caret);
				caretComponent.setBounds(loc.x, loc.y, 1, getCurrentLine().height);
			} catch (Exception e) {
			}
		}
	}

	public void updateCaret() {
		syncCaret();
		repaint();
	}

	// ------------------------------------------------------------------ 文字编辑

	public boolean hasSelection() {
		return !caret.equals(anchor);
	}

	public Position getSelectionStart() {
		return compare(caret, anchor) <= 0 ? caret : anchor;
	}

	public Position getSelectionEnd() {
		return compare(caret, anchor) <= 0 ? anchor : caret;
	}

	private int compare(Position a, Position b) {
		int[] x = toParaOffset(a);
		int[] y = toParaOffset(b);
		return x[0] != y[0] ? x[0] - y[0] : x[1] - y[1];
	}

	public void selectRange(Position from, Position to) {
		anchor = (Position) to.clone();
		caret = (Position) from.clone();
		applySelection();
		repaint();
	}

	/** 选中范围写入行内文字块, 供绘制使用 */
	protected void applySelection() {
		int[] s = toParaOffset(getSelectionStart());
		int[] e = toParaOffset(getSelectionEnd());
		for (int i = 0; i < lines.size(); i++) {
			ItemRow r = (ItemRow) lines.get(i);
			for (int j = 0; j < r.items.size(); j++) {
				Object item = r.items.get(j);
				if (item instanceof TextRun) {
					((TextRun) item).clearSelection();
				}
			}
		}
		if (s[0] == e[0] && s[1] == e[1]) {
			return;
		}
		for (int i = 0; i < lines.size(); i++) {
			ItemRow r = (ItemRow) lines.get(i);
			int para = paragraphs.indexOf(r.document);
			if (para < s[0] || para > e[0]) {
				continue;
			}
			int base = toParaOffset(new Position(i, 0, 0))[1];
			for (int j = 0; j < r.items.size(); j++) {
				Object item = r.items.get(j);
				int len = itemLength(item);
				if (item instanceof TextRun) {
					int from = para == s[0] ? s[1] - base : 0;
					int to = para == e[0] ? e[1] - base : len;
					from = Math.max(0, from);
					to = Math.min(len, to);
					if (from < to) {
						((TextRun) item).setSelection(from, to);
					}
				}
				base += len;
			}
		}
	}

	/** 在光标处插入文字; 有选中时先删除 */
	public void insertText(String text) {
		if (paragraphs.size() == 0) {
			// 空视图(如新单元格)先有一个空段落与空文字, 同 PageEditor.setDocument
			TextFlow para = new TextFlow(editor, new TextParagraph(getDocument()));
			para.items.add(new TextRun(para, getDocument()));
			paragraphs.add(para);
		}
		if (hasSelection()) {
			deleteSelectedText();
		}
		int[] po = toParaOffset(caret);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				splitParagraph(po[0], po[1]);
				po[0]++;
				po[1] = 0;
			} else if (c != '\r') {
				insertChars((TextFlow) paragraphs.get(po[0]), po[1], String.valueOf(c));
				po[1]++;
			}
		}
		layoutLines();
		caret = fromParaOffset(po[0], po[1]);
		anchor = (Position) caret.clone();
		commitEdit();
		syncCaret();
	}

	public void typeText(String text) {
		insertText(text);
	}

	/** 在段内偏移处插入文字 */
	private void insertChars(TextFlow flow, int off, String s) {
		for (int i = 0; i < flow.items.size(); i++) {
			Object item = flow.items.get(i);
			int len = itemLength(item);
			if (item instanceof TextRun && off <= len) {
				((TextRun) item).insertText(off, s);
				return;
			}
			off -= len;
			if (off < 0) {
				off = 0;
			}
		}
		TextRun run = new TextRun(flow, getDocument());
		run.setText(s);
		flow.items.add(run);
	}

	/** 段落在偏移处一分为二 */
	private void splitParagraph(int para, int off) {
		TextFlow flow = (TextFlow) paragraphs.get(para);
		TextFlow next = (TextFlow) flow.clone();
		next.items.clear();
		ArrayList keep = new ArrayList();
		for (int i = 0; i < flow.items.size(); i++) {
			Object item = flow.items.get(i);
			int len = itemLength(item);
			if (off >= len) {
				keep.add(item);
			} else if (off > 0 && item instanceof TextRun) {
				keep.add(item);
				next.items.add(((TextRun) item).splitAt(off));
			} else {
				next.items.add(item);
			}
			off = Math.max(0, off - len);
		}
		flow.items.clear();
		flow.items.addAll(keep);
		flow.normalize();
		next.normalize();
		paragraphs.add(para + 1, next);
	}

	/** 删除段内[from,to)的内容 */
	private void removeChars(TextFlow flow, int from, int to) {
		int base = 0;
		for (int i = 0; i < flow.items.size(); i++) {
			Object item = flow.items.get(i);
			int len = itemLength(item);
			int s = Math.max(from - base, 0);
			int e = Math.min(to - base, len);
			if (s < e) {
				if (item instanceof TextRun) {
					String t = ((TextRun) item).getText();
					((TextRun) item).setText(t.substring(0, s) + t.substring(e));
				} else {
					flow.items.remove(i);
					overlayShapes.remove(item);
					remove((DocView) item);
					i--;
				}
			}
			base += len;
		}
	}

	/** 删除选中的文字 */
	public void deleteSelectedText() {
		if (!hasSelection()) {
			return;
		}
		int[] s = toParaOffset(getSelectionStart());
		int[] e = toParaOffset(getSelectionEnd());
		TextFlow first = (TextFlow) paragraphs.get(s[0]);
		if (s[0] == e[0]) {
			removeChars(first, s[1], e[1]);
		} else {
			removeChars(first, s[1], Integer.MAX_VALUE);
			TextFlow last = (TextFlow) paragraphs.get(e[0]);
			removeChars(last, 0, e[1]);
			first.items.addAll(last.items);
			for (int i = e[0]; i > s[0]; i--) {
				paragraphs.remove(i);
			}
		}
		first.normalize();
		layoutLines();
		caret = fromParaOffset(s[0], s[1]);
		anchor = (Position) caret.clone();
		commitEdit();
	}

	public void deleteSelection() {
		deleteSelectedText();
	}

	/** 退格 */
	protected void deleteBackward() {
		if (hasSelection()) {
			deleteSelectedText();
			return;
		}
		int[] po = toParaOffset(caret);
		if (po[1] > 0) {
			removeChars((TextFlow) paragraphs.get(po[0]), po[1] - 1, po[1]);
			((TextFlow) paragraphs.get(po[0])).normalize();
			po[1]--;
		} else if (po[0] > 0) {
			TextFlow prev = (TextFlow) paragraphs.get(po[0] - 1);
			int len = 0;
			for (int i = 0; i < prev.items.size(); i++) {
				len += itemLength(prev.items.get(i));
			}
			prev.items.addAll(((TextFlow) paragraphs.get(po[0])).items);
			prev.normalize();
			paragraphs.remove(po[0]);
			po[0]--;
			po[1] = len;
		} else {
			return;
		}
		layoutLines();
		caret = fromParaOffset(po[0], po[1]);
		anchor = (Position) caret.clone();
		commitEdit();
	}

	/** 删除光标后一个字符 */
	protected void deleteForward() {
		if (hasSelection()) {
			deleteSelectedText();
			return;
		}
		if (paragraphs.size() == 0) {
			return;
		}
		int[] po = toParaOffset(caret);
		TextFlow flow = (TextFlow) paragraphs.get(po[0]);
		int len = 0;
		for (int i = 0; i < flow.items.size(); i++) {
			len += itemLength(flow.items.get(i));
		}
		if (po[1] < len) {
			removeChars(flow, po[1], po[1] + 1);
			flow.normalize();
		} else if (po[0] + 1 < paragraphs.size()) {
			flow.items.addAll(((TextFlow) paragraphs.get(po[0] + 1)).items);
			flow.normalize();
			paragraphs.remove(po[0] + 1);
		} else {
			return;
		}
		layoutLines();
		caret = fromParaOffset(po[0], po[1]);
		anchor = (Position) caret.clone();
		commitEdit();
	}

	/** 选中行的段落 */
	public ArrayList getSelectedLines() {
		ArrayList result = new ArrayList();
		int[] s = toParaOffset(getSelectionStart());
		int[] e = toParaOffset(getSelectionEnd());
		for (int i = s[0]; i <= e[0] && i < paragraphs.size(); i++) {
			result.add(paragraphs.get(i));
		}
		return result;
	}

	/** 全部正文文字, 段落间以换行分隔 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < paragraphs.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			TextFlow flow = (TextFlow) paragraphs.get(i);
			for (int j = 0; j < flow.items.size(); j++) {
				Object item = flow.items.get(j);
				if (item instanceof TextRun) {
					sb.append(((TextRun) item).getText());
				}
			}
		}
		return sb.toString();
	}

	/** 全部正文换成这些文字, 按换行分段 */
	public void setText(String text) {
		if (paragraphs.size() == 0) {
			paragraphs.add(new TextFlow(editor, new TextParagraph(getDocument())));
		}
		while (paragraphs.size() > 1) {
			paragraphs.remove(paragraphs.size() - 1);
		}
		TextFlow flow = (TextFlow) paragraphs.get(0);
		flow.items.clear();
		flow.normalize();
		layoutLines();
		caret = new Position();
		anchor = new Position();
		insertText(text);
	}

	/** 选中文字 */
	public String getSelectedText() {
		String all = getText();
		int start = textIndex(getSelectionStart());
		int end = textIndex(getSelectionEnd());
		return all.substring(Math.min(start, all.length()), Math.min(end, all.length()));
	}

	private int textIndex(Position p) {
		int[] po = toParaOffset(p);
		int n = 0;
		for (int i = 0; i < po[0]; i++) {
			TextFlow flow = (TextFlow) paragraphs.get(i);
			for (int j = 0; j < flow.items.size(); j++) {
				Object item = flow.items.get(j);
				if (item instanceof TextRun) {
					n += ((TextRun) item).getText().length();
				}
			}
			n++;
		}
		int off = po[1];
		if (po[0] < paragraphs.size()) {
			TextFlow flow = (TextFlow) paragraphs.get(po[0]);
			int base = 0;
			for (int j = 0; j < flow.items.size() && base < po[1]; j++) {
				Object item = flow.items.get(j);
				if (!(item instanceof TextRun)) {
					off--;
				}
				base += itemLength(item);
			}
		}
		return n + off;
	}

	/** 从文档开头查找 */
	public boolean findFirst(String str, boolean ignoreCase) {
		caret = new Position();
		anchor = new Position();
		return findNext(str, ignoreCase);
	}

	/**
	 * 从光标(有选中时从选中内容之后)向后查找, 找到时选中它.
	 */
	public boolean findNext(String str, boolean ignoreCase) {
		if (str.length() == 0 || paragraphs.size() == 0) {
			return false;
		}
		int[] from = toParaOffset(getSelectionEnd());
		String key = ignoreCase ? str.toLowerCase() : str;
		for (int p = from[0]; p < paragraphs.size(); p++) {
			TextFlow flow = (TextFlow) paragraphs.get(p);
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < flow.items.size(); j++) {
				Object item = flow.items.get(j);
				sb.append(item instanceof TextRun ? ((TextRun) item).getText() : "\u0000");
			}
			String text = ignoreCase ? sb.toString().toLowerCase() : sb.toString();
			int k = text.indexOf(key, p == from[0] ? from[1] : 0);
			if (k >= 0) {
				anchor = fromParaOffset(p, k);
				caret = fromParaOffset(p, k + key.length());
				applySelection();
				syncCaret();
				scrollRectToVisible(new Rectangle(positionToPoint(caret), new java.awt.Dimension(1, 20)));
				repaint();
				return true;
			}
		}
		return false;
	}

	/** 把文字替换应用到段落与图形 */
	public void replaceText(String match, String substitute, int scope) {
		for (int i = 0; i < paragraphs.size(); i++) {
			((TextFlow) paragraphs.get(i)).replaceIn(match, substitute, scope);
		}
		for (int i = 0; i < shapes.size(); i++) {
			((DocView) shapes.get(i)).replaceIn(match, substitute, scope);
		}
		commitEdit();
	}

	// ------------------------------------------------------------------ 图形

	public void addShape(DocView shape) {
		shapes.add(shape);
		add(shape, 0);
		shape.setVisible(true);
		repaint();
	}

	public void addOverlayShape(DocView shape) {
		overlayShapes.add(shape);
		add(shape);
	}

	public void removeShape(DocView shape) {
		shapes.remove(shape);
		overlayShapes.remove(shape);
		remove(shape);
		repaint();
	}

	public boolean hasSelectedShapes() {
		for (int i = 0; i < shapes.size(); i++) {
			if (((DocView) shapes.get(i)).selected) {
				return true;
			}
		}
		return false;
	}

	public ArrayList getSelectedShapes() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < shapes.size(); i++) {
			if (((DocView) shapes.get(i)).selected) {
				result.add(shapes.get(i));
			}
		}
		return result;
	}

	public void removeSelectedShapes() {
		ArrayList sel = getSelectedShapes();
		for (int i = 0; i < sel.size(); i++) {
			removeShape((DocView) sel.get(i));
		}
		if (sel.size() > 0) {
			markChanged();
			editor.setActiveObject(this);
		}
	}

	/** 删除选中的图形, 没有时删除选中的文字 */
	public void deleteSelected() {
		if (hasSelectedShapes()) {
			removeSelectedShapes();
		} else {
			deleteSelectedText();
		}
	}

	public Rectangle getSelectionBounds() {
		Rectangle r = null;
		ArrayList sel = getSelectedShapes();
		for (int i = 0; i < sel.size(); i++) {
			Rectangle b = ((DocView) sel.get(i)).getBounds();
			r = r == null ? b : r.union(b);
		}
		return r;
	}

	public void clearShapeSelection() {
		for (int i = 0; i < shapes.size(); i++) {
			((DocView) shapes.get(i)).setSelected(false);
		}
	}

	public void selectAll() {
		for (int i = 0; i < shapes.size(); i++) {
			((DocView) shapes.get(i)).setSelected(true);
		}
		if (lines.size() > 0) {
			anchor = new Position();
			ItemRow last = (ItemRow) lines.get(lines.size() - 1);
			int idx = Math.max(0, last.items.size() - 1);
			caret = new Position(lines.size() - 1, idx,
					last.items.isEmpty() ? 0 : itemLength(last.items.get(idx)));
			applySelection();
		}
		repaint();
	}

	/** 选中一个子编辑器(图形) */
	public void selectChildEditor(DocEditor2 child) {
		clearShapeSelection();
		if (child instanceof DocView) {
			((DocView) child).setSelected(true);
		}
		editor.setActiveObject(child);
	}

	public DocView findShapeByName(String name) {
		for (int i = 0; i < shapes.size(); i++) {
			DocView v = (DocView) shapes.get(i);
			if (v.model != null && name.equals(v.model.id)) {
				return v;
			}
			DocView sub = v.findShapeByName(name);
			if (sub != null) {
				return sub;
			}
		}
		return null;
	}

	public boolean hasContent() {
		return shapes.size() > 0 || getText().length() > 0;
	}

	/**
	 * 选中图形按边界对齐. h/v: 0不动, 1左(上), 2居中, 3右(下); mode 1 时对齐到网格步长.
	 */
	public void alignSelected(int h, int v, int mode, boolean remain) {
		Rectangle box = remain && rubberBand.isActive() ? new Rectangle(rubberBand) : getSelectionBounds();
		if (box == null) {
			return;
		}
		ArrayList sel = getSelectedShapes();
		for (int i = 0; i < sel.size(); i++) {
			DocView view = (DocView) sel.get(i);
			rubberBand.setBounds(box);
			moveResizeBy(new BoundsWrapper(view), h, v, mode);
		}
		markChanged();
		repaint();
	}

	/**
	 * 把目标对齐到框选矩形.
	 */
	protected void moveResizeBy(BoundsWrapper target, int h, int v, int mode) {
		Rectangle box = new Rectangle(rubberBand);
		int x = target.getX2();
		int y = target.getY2();
		int w = target.getWidth2();
		int ht = target.getHeight2();
		if (h == 1) {
			x = box.x;
		} else if (h == 2) {
			x = box.x + (box.width - w) / 2;
		} else if (h == 3) {
			x = box.x + box.width - w;
		}
		if (v == 1) {
			y = box.y;
		} else if (v == 2) {
			y = box.y + (box.height - ht) / 2;
		} else if (v == 3) {
			y = box.y + box.height - ht;
		}
		if (mode == 1) {
			int step = Math.max(1, (int) editor.getAlignPx());
			x -= x % step;
			y -= y % step;
		}
		if (target.target instanceof java.awt.Component) {
			((java.awt.Component) target.target).setLocation(x, y);
		} else if (target.target instanceof Rectangle) {
			((Rectangle) target.target).setLocation(x, y);
		}
	}

	/** 对选中的图形或文字设置属性 */
	public void setSelectedProperty(String name, Object value) {
		ArrayList sel = getSelectedShapes();
		if (sel.size() > 0) {
			for (int i = 0; i < sel.size(); i++) {
				((DocView) sel.get(i)).putProperty(name, String.valueOf(value));
			}
		} else {
			applyPropertyToSelection(name, value);
		}
		markChanged();
		repaint();
	}

	/**
	 * 文字属性作用于选中的文字(段落中的文字块在选区两端分开); 没有选中时作用于光标处的文字块.
	 * 行中的文字块是排行时的副本, 所以改的是段落的文字块.
	 */
	public void applyPropertyToSelection(String name, Object value) {
		int[] s = toParaOffset(getSelectionStart());
		int[] e = toParaOffset(getSelectionEnd());
		int[] c = toParaOffset(caret);
		int[] a = toParaOffset(anchor);
		boolean any = s[0] != e[0] || s[1] != e[1];
		for (int p = s[0]; p <= e[0] && p < paragraphs.size(); p++) {
			TextFlow flow = (TextFlow) paragraphs.get(p);
			int from = p == s[0] ? s[1] : 0;
			int to = p == e[0] ? e[1] : Integer.MAX_VALUE;
			if (any) {
				splitRunAt(flow, to);
				splitRunAt(flow, from);
			}
			int base = 0;
			for (int i = 0; i < flow.items.size(); i++) {
				Object item = flow.items.get(i);
				int len = itemLength(item);
				if (item instanceof TextRun && (any ? base >= from && base + len <= to && len > 0 : base <= from && from <= base + len)) {
					((TextRun) item).setAttribute(name, value);
					if (!any) {
						break;
					}
				}
				base += len;
			}
		}
		layoutLines();
		caret = fromParaOffset(c[0], c[1]);
		anchor = fromParaOffset(a[0], a[1]);
		commitEdit();
	}

	/** 段内偏移落在文字块中间时把文字块分开 */
	private void splitRunAt(TextFlow flow, int off) {
		int base = 0;
		for (int i = 0; i < flow.items.size(); i++) {
			Object item = flow.items.get(i);
			int len = itemLength(item);
			if (item instanceof TextRun && off > base && off < base + len) {
				flow.items.add(i + 1, ((TextRun) item).splitAt(off - base));
				return;
			}
			base += len;
		}
	}

	/** 段落属性作用于选中的段落 */
	public void applyBlockProperty(String name, Object value) {
		ArrayList flows = getSelectedLines();
		for (int i = 0; i < flows.size(); i++) {
			((TextFlow) flows.get(i)).paragraphData.putAttribute(name, String.valueOf(value));
		}
		commitEdit();
	}

	// ------------------------------------------------------------------ 剪贴板与组合

	/**
	 * 把选中的图形组成一个框: 框为选中区域, 图形作为框的子元素, 坐标相对于框(relative).
	 * withText为true且没有选中图形时, 选中的文字作为框的内容.
	 */
	public DocView createSelectionShape(boolean withText, boolean relative) {
		Rectangle r = getSelectionBounds();
		DocElement box = new DocElement(getDocument());
		box.id = "__blank";
		DocView view = new DocView(editor, box);
		if (r == null) {
			r = new Rectangle(0, 0, 0, 0);
			if (withText && hasSelection()) {
				return createShapeFromSelection(getDocument(), true, false);
			}
		}
		ArrayList sel = getSelectedShapes();
		for (int i = 0; i < sel.size(); i++) {
			DocView v = (DocView) sel.get(i);
			ElementLayout e = v.syncToModel();
			if (relative && e instanceof DocElement) {
				((DocElement) e).left = editor.toLogical(v.getX() - r.x);
				((DocElement) e).top = editor.toLogical(v.getY() - r.y);
			}
			box.children.add(e);
		}
		box.width = editor.toLogical(r.width);
		box.height = editor.toLogical(r.height);
		view.loadModel(box);
		return view;
	}

	/** 选中的文字做成一个文字框 */
	public DocView createShapeFromSelection(XDoc doc, boolean move, boolean keepStyle) {
		DocElement box = new DocElement(doc);
		int[] s = toParaOffset(getSelectionStart());
		int[] e = toParaOffset(getSelectionEnd());
		for (int i = s[0]; i <= e[0] && i < paragraphs.size(); i++) {
			TextFlow copy = (TextFlow) ((TextFlow) paragraphs.get(i)).clone();
			int len = paragraphLength(copy);
			removeChars(copy, i == e[0] ? e[1] : len, len);
			removeChars(copy, 0, i == s[0] ? s[1] : 0);
			copy.normalize();
			box.children.add(copy.getData());
		}
		box.width = editor.toLogical(Math.max(getViewWidth() / 2, 20));
		box.height = 40;
		DocView view = new DocView(editor, box);
		view.loadModel(box);
		return view;
	}

	/** 选中光标所在的整个文字块 */
	public void collectTextRun(boolean select) {
		Object item = getCurrentItem();
		if (item instanceof TextRun && select) {
			anchor = new Position(caret.lineIndex, caret.itemIndex, 0);
			caret = new Position(caret.lineIndex, caret.itemIndex, itemLength(item));
			applySelection();
		}
	}

	public void copySelectionToClipboard() {
		if (hasSelectedShapes()) {
			DocClipboard.copy((DocElement) createSelectionShape(false, true).syncToModel());
		} else if (hasSelection()) {
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					new java.awt.datatransfer.StringSelection(getSelectedText()), null);
		}
	}

	/** 选中内容以XDOC的XML文本放入剪贴板 */
	public void copySelectionAsXml() {
		DocView sel = createSelectionShape(true, true);
		String xml = XmlReader.toElement(sel.syncToModel()).asXML();
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new java.awt.datatransfer.StringSelection(xml), null);
	}

	public void cutSelection() {
		copySelectionToClipboard();
		deleteSelected();
	}

	/**
	 * 粘贴: 图形(框)放到左上角可见处, 文字插入到光标处.
	 */
	public void pasteFromClipboard() {
		java.awt.datatransfer.Transferable t = java.awt.Toolkit.getDefaultToolkit()
				.getSystemClipboard().getContents(this);
		if (t == null) {
			return;
		}
		try {
			if (t.isDataFlavorSupported(DocClipboard.rectFlavor)) {
				DocElement box = (DocElement) t.getTransferData(DocClipboard.rectFlavor);
				Point at = getVisibleRect().getLocation();
				ArrayList children = box.children;
				clearShapeSelection();
				for (int i = 0; i < children.size(); i++) {
					Object c = children.get(i);
					if (c instanceof ShapeElement) {
						ShapeElement copy = (ShapeElement) ((ShapeElement) c).clone();
						copy.setDocument(getDocument());
						DocView v = DocView.createElement(editor, copy);
						v.setLocation(v.getX() + at.x + editor.getHandleSize(), v.getY() + at.y + editor.getHandleSize());
						addShape(v);
						v.setSelected(true);
					}
				}
				markChanged();
			} else if (t.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
				insertText((String) t.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor));
			}
		} catch (Exception e) {
			com.hg.swing.ErrorHandler.showError(this, e);
		}
	}

	/** 图形放到指定位置 */
	public void pasteShape(DocView shape, Point p) {
		shape.setLocation(p);
		addShape(shape);
		markChanged();
	}

	/** 图形作为内嵌项插入到光标处 */
	public void placeAtCaret(DocView view) {
		if (paragraphs.size() == 0) {
			addShape(view);
			return;
		}
		int[] po = toParaOffset(caret);
		TextFlow flow = (TextFlow) paragraphs.get(po[0]);
		int off = po[1];
		int index = flow.items.size();
		for (int i = 0; i < flow.items.size(); i++) {
			Object item = flow.items.get(i);
			int len = itemLength(item);
			if (off < len && item instanceof TextRun && off > 0) {
				flow.items.add(i + 1, ((TextRun) item).splitAt(off));
				index = i + 1;
				break;
			}
			if (off <= 0) {
				index = i;
				break;
			}
			off -= len;
		}
		flow.items.add(index, view);
		addOverlayShape(view);
		layoutLines();
		caret = fromParaOffset(po[0], po[1] + 1);
		anchor = (Position) caret.clone();
		commitEdit();
	}

	/**
	 * 图形换成另一类型的元素: 保留原来的属性与子元素. 没有这种类型时不变, 返回null.
	 */
	public DocView replaceShapeWithType(DocView oldView, String shapeType) {
		ElementLayout old = oldView.syncToModel();
		DocElement nv = DocView.createModel(getDocument(), shapeType, old.getAttributes());
		if (nv == null) {
			return null;
		}
		nv.children.addAll(old.children);
		DocView view = DocView.createElement(editor, nv);
		view.setBounds(oldView.getBounds());
		int index = shapes.indexOf(oldView);
		removeShape(oldView);
		if (index >= 0) {
			addShape(view);
		} else {
			boolean inline = false;
			for (int i = 0; i < paragraphs.size(); i++) {
				TextFlow flow = (TextFlow) paragraphs.get(i);
				int k = flow.items.indexOf(oldView);
				if (k >= 0) {
					flow.items.set(k, view);
					inline = true;
				}
			}
			if (inline) {
				addOverlayShape(view);
				layoutLines();
			} else {
				add(view);
			}
		}
		markChanged();
		return view;
	}

	/** 选中的浮动图形移入光标所在的图形框内 */
	public void reparentSelectedShapes() {
		ArrayList sel = getSelectedShapes();
		DocView target = null;
		for (int i = 0; i < shapes.size(); i++) {
			DocView v = (DocView) shapes.get(i);
			if (!v.selected && sel.size() > 0 && v.getBounds().contains(((DocView) sel.get(0)).getBounds())) {
				target = v;
			}
		}
		if (target == null) {
			return;
		}
		for (int i = 0; i < sel.size(); i++) {
			DocView v = (DocView) sel.get(i);
			removeShape(v);
			v.setLocation(v.getX() - target.getX(), v.getY() - target.getY());
			target.addShape(v);
		}
		markChanged();
	}

	/** 图形属性作用于选中的图形 */
	public void setShapeAttribute(String name, String value) {
		ArrayList sel = getSelectedShapes();
		for (int i = 0; i < sel.size(); i++) {
			((DocView) sel.get(i)).putProperty(name, value);
		}
		markChanged();
	}

	public void setFontAttribute(String name, String value) {
		applyPropertyToSelection(name, value);
	}

	public void setParagraphAttribute(String name, String value) {
		applyBlockProperty(name, value);
	}

	// ------------------------------------------------------------------ 事件

	/** 元件栏选中了绘图元件 */
	protected boolean isDrawing() {
		return editor.palette != null && !editor.palette.getCurrentTag().equals("select");
	}

	/**
	 * 按元件栏当前的元件, 在拖出的矩形处新建图形(太小时取缺省大小); 嵌入状态时放到光标处.
	 */
	public DocView createPaletteShape(Rectangle r) {
		String tag = editor.palette.getCurrentTag();
		DocView view;
		if (tag.equals("line")) {
			ChartPainter line = new ChartPainter(getDocument());
			line.x1 = editor.toLogical(r.x);
			line.y1 = editor.toLogical(r.y);
			line.x2 = editor.toLogical(r.x + Math.max(r.width, 100));
			line.y2 = editor.toLogical(r.y + r.height);
			view = new ChartField(editor, line);
		} else {
			DocElement model = DocView.createModel(getDocument(), tag, null);
			if (model == null) {
				return null;
			}
			model.width = editor.toLogical(r.width < 10 ? 100 : r.width);
			model.height = editor.toLogical(r.height < 10 ? 40 : r.height);
			if (tag.equals("rectangle") || tag.equals("text")) {
				model.children.add(new TextParagraph(getDocument()));
			}
			view = DocView.createElement(editor, model);
			int hs = editor.getHandleSize();
			view.setLocation(r.x - hs, r.y - hs);
		}
		if (editor.palette.isInsertMode() && paragraphs.size() > 0) {
			caret = pointToPosition(r.getLocation());
			placeAtCaret(view);
		} else {
			addShape(view);
			markChanged();
		}
		clearShapeSelection();
		view.setSelected(true);
		editor.setActiveObject(view);
		editor.palette.resetIfNotContinuous();
		return view;
	}

	protected void handlePress(int x, int y, MouseEvent e) {
		dragStart = new Point(x, y);
		pressPoint = new Point(x, y);
		requestFocus();
		if (isDrawing()) {
			rubberBand.setBounds(x, y, 0, 0);
			rubberBand.setActive(true);
			return;
		}
		clearShapeSelection();
		if (lines.size() > 0) {
			caret = pointToPosition(new Point(x, y));
			if (!e.isShiftDown()) {
				anchor = (Position) caret.clone();
			}
			applySelection();
			syncCaret();
		}
		rubberBand.setActive(false);
		editor.setActiveObject(this);
		repaint();
	}

	protected void handleDrag(int x, int y, MouseEvent e) {
		pressPoint = new Point(x, y);
		if (lines.size() > 0 && !e.isControlDown() && !isDrawing()) {
			caret = pointToPosition(pressPoint);
			applySelection();
			syncCaret();
		} else {
			rubberBand.setBounds(Math.min(dragStart.x, x), Math.min(dragStart.y, y),
					Math.abs(x - dragStart.x), Math.abs(y - dragStart.y));
			rubberBand.setActive(true);
		}
		repaint();
	}

	protected void handleRelease(int x, int y, MouseEvent e) {
		if (isDrawing() && rubberBand.isActive()) {
			rubberBand.setActive(false);
			createPaletteShape(new Rectangle(rubberBand));
			repaint();
			return;
		}
		if (rubberBand.isActive()) {
			for (int i = 0; i < shapes.size(); i++) {
				DocView v = (DocView) shapes.get(i);
				v.setSelected(rubberBand.contains(v.getBounds()));
			}
			rubberBand.setActive(false);
			repaint();
		}
	}

	protected void handleClick(int x, int y, MouseEvent e) {
	}

	protected void onDoubleClick(MouseEvent e) {
	}

	protected void updateCursor(MouseEvent e) {
		setCursor(java.awt.Cursor.getPredefinedCursor(lines.size() > 0
				? java.awt.Cursor.TEXT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
	}

	protected void handleKeyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (e.isControlDown() || e.isAltDown() || c == KeyEvent.CHAR_UNDEFINED
				|| c == '\b' || c == 127 || c == 27 || c == '\t') {
			return;
		}
		insertText(String.valueOf(c == '\r' ? '\n' : c));
	}

	protected void handleKeyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_BACK_SPACE:
				deleteBackward();
				break;
			case KeyEvent.VK_DELETE:
				if (hasSelectedShapes()) {
					removeSelectedShapes();
				} else {
					deleteForward();
				}
				break;
			case KeyEvent.VK_LEFT:
				moveCaret(-1, e.isShiftDown());
				break;
			case KeyEvent.VK_RIGHT:
				moveCaret(1, e.isShiftDown());
				break;
			case KeyEvent.VK_UP:
				moveLine(-1, e.isShiftDown());
				break;
			case KeyEvent.VK_DOWN:
				moveLine(1, e.isShiftDown());
				break;
			case KeyEvent.VK_PAGE_DOWN:
				onKeyUp(e);
				break;
			case KeyEvent.VK_PAGE_UP:
				onPageUp(e);
				break;
			default:
		}
	}

	private void moveCaret(int delta, boolean extend) {
		if (paragraphs.size() == 0) {
			return;
		}
		int[] po = toParaOffset(caret);
		po[1] += delta;
		if (po[1] < 0) {
			if (po[0] == 0) {
				po[1] = 0;
			} else {
				po[0]--;
				po[1] = paragraphLength((TextFlow) paragraphs.get(po[0]));
			}
		} else if (po[1] > paragraphLength((TextFlow) paragraphs.get(po[0]))) {
			if (po[0] + 1 < paragraphs.size()) {
				po[0]++;
				po[1] = 0;
			} else {
				po[1]--;
			}
		}
		caret = fromParaOffset(po[0], po[1]);
		if (!extend) {
			anchor = (Position) caret.clone();
		}
		applySelection();
		syncCaret();
		repaint();
	}

	static int paragraphLength(TextFlow flow) {
		int len = 0;
		for (int i = 0; i < flow.items.size(); i++) {
			len += itemLength(flow.items.get(i));
		}
		return len;
	}

	private void moveLine(int delta, boolean extend) {
		int target = caret.lineIndex + delta;
		if (target < 0 || target >= lines.size()) {
			return;
		}
		Point p = positionToPoint(caret);
		ItemRow row = (ItemRow) lines.get(target);
		Position probe = pointToPosition(new Point(p.x, positionToPoint(new Position(target, 0, 0)).y));
		caret = probe.lineIndex == target ? probe : new Position(target, 0, 0);
		if (row.items.isEmpty()) {
			caret = new Position(target, 0, 0);
		}
		if (!extend) {
			anchor = (Position) caret.clone();
		}
		applySelection();
		syncCaret();
		repaint();
	}

	/** 向下翻页 */
	protected void onKeyUp(KeyEvent event) {
		Rectangle curr = getVisibleRect();
		curr.y = Math.min(curr.y + curr.height, Math.max(0, getHeight() - curr.height));
		scrollRectToVisible(curr);
	}

	/** 向上翻页 */
	protected void onPageUp(KeyEvent event) {
		Rectangle curr = getVisibleRect();
		curr.y = Math.max(0, curr.y - curr.height);
		scrollRectToVisible(curr);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		for (int i = 0; i < lines.size(); i++) {
			ItemRow row = (ItemRow) lines.get(i);
			row.paintAt(g2, getLeftMargin(), row.top + getTopMargin());
		}
	}
}
