/*
 * Shows an XDoc as an editable set of pages, or as one continuous strip when paged mode is off.
 * setDocument builds text flows, shapes and three layer panes (background, foreground, style) from
 * the document, and syncDocument writes them back. In paged mode each shape has two positions:
 * screen coordinates on the page grid, and a flat coordinate where page k starts at k times the
 * inner page height. placeShape, updatePageMap and placeOnGrid convert between the two. relayout,
 * layoutParagraphs and paintComponent place rows and shapes on a grid of columnCount pages per
 * row, using the lineStarts line ranges of each page.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * 基于流式布局的页面编辑器.
 */
public class PageEditor extends DocEditor2 {
	/**  页面外边距.  */
	public static final int MARGIN = 20;
	
	/**  页面间的间隔.  */
	public static final int GAP = 10;

	public SubDocElement subDocElement;

	public JScrollPane scrollPane;

	/**
	 * Background and foreground layer views. They are shown only while their toggle button is
	 * selected, and are otherwise painted onto every page by paintComponent.
	 */
	public DocView backPane;
	public DocView frontPane;
	
	/**
	 * Edits a copy of the current style element. While it is visible, paintComponent draws only
	 * this pane instead of the pages.
	 */
	public DocView stylePane;
	
	public JToggleButton backButton;
	public JToggleButton frontButton;
	public JToggleButton styleButton;
	
	/**
	 * Flag field. None of the code below reads or writes it.
	 */
	public boolean editing = false;

	/** 页面绘制器  */
	protected PageDecorator decorator = new PageDecorator(editor, editor.getPrintSettings().getSourceDoc());
	
	/**
	 * Document being edited. Each setDocument replaces it, and syncDocument and addElement write
	 * back to it.
	 */
	private XDoc document;

	/**
	 * Undo history created with this editor as its owner.
	 */
	public UndoHistory undoHistory = new UndoHistory(this);

	/** 是否按页面排布  */
	private boolean singlePage = true;

	/** 分页模式横向页数  */
	private int columnCount = 1;

	/** 行数  */
	private int rowCount = 0;
	
	/** 页面横向偏移.  */
	private int offsetX = 0;

	/** 连续页面渲染的高度  */
	private int contentHeight = 0;

	/**
	 * syncDocument runs before the mode flag flips, so edits made under the old layout are saved
	 * with the old coordinate rules. setDocument then rebuilds every view under the new mode.
	 * Passing the current mode does nothing.
	 */
	public void setPaged(boolean paged){
		if(singlePage != paged){
			XDoc doc = syncDocument();
			singlePage = paged;
			// 按新模式重新载入文档
			setDocument(doc);
		}
	}
	
	/**
	 * In single mode the three layer buttons are added to the component by setDocument. They get a
	 * fixed 20x20 size because they are positioned by hand in relayout, not by a layout manager.
	 */
	public PageEditor(DocBuilder editor, boolean single) {
		super(editor);
		singlePage = single;
		scrollPane = new JScrollPane(this);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		initComponent();

		backButton = new JToggleButton(Resource.getIcon("back"));
		backButton.setToolTipText("编辑背景");
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				toggleBack();
			}
		});
		backButton.setBorder(BorderFactory.createEtchedBorder());
		backButton.setSize(20, 20);
		frontButton = new JToggleButton(Resource.getIcon("front"));
		frontButton.setToolTipText("编辑前景");
		frontButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				toggleFront();
			}
		});
		frontButton.setBorder(BorderFactory.createEtchedBorder());
		frontButton.setSize(20, 20);
		styleButton = new JToggleButton(Resource.getIcon("style"));
		styleButton.setToolTipText("编辑格式");
		styleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				toggleStyle();
			}
		});
		styleButton.setBorder(BorderFactory.createEtchedBorder());
		styleButton.setSize(20, 20);
	}

	/**
	 * Selecting the button shows the foreground pane for editing. Deselecting it hides the pane,
	 * and if the pane's model size differs from the page size, the pane size becomes the new
	 * paper. Print settings are then updated and paragraphs rebuilt so the text reflows to the new
	 * page.
	 */
	protected void toggleFront() {
		frontButton.setBorder(frontButton.isSelected() ? BorderFactory
				.createLoweredBevelBorder() : BorderFactory.createEtchedBorder());
		frontPane.setVisible(frontButton.isSelected());
		frontPane.layerActive = frontButton.isSelected();
		if(!frontButton.isSelected()
				&& (decorator.pageSize.width != frontPane.model.width 
				|| decorator.pageSize.height != frontPane.model.height)){
			decorator.pageSize.width = frontPane.model.width;
			decorator.pageSize.height = frontPane.model.height;
			editor.getPrintSettings().setPaper(decorator.pageSize);
			rebuildParagraphs();
			scrollPane.repaint();
		}
	}

	/**
	 * Same as toggleFront but for the background pane: after an edit, the background's size
	 * becomes the paper size.
	 */
	protected void toggleBack() {
		backButton.setBorder(backButton.isSelected() ? BorderFactory
				.createLoweredBevelBorder() : BorderFactory.createEtchedBorder());
		backPane.setVisible(backButton.isSelected());
		backPane.layerActive = backButton.isSelected();
		if(!backButton.isSelected()
				&& (decorator.pageSize.width != backPane.model.width
				|| decorator.pageSize.height != backPane.model.height)){
			decorator.pageSize.width = backPane.model.width;
			decorator.pageSize.height = backPane.model.height;
			editor.getPrintSettings().setPaper(decorator.pageSize);
			rebuildParagraphs();
			scrollPane.repaint();
		}
	}

	/**
	 * Turning the style pane off saves its model as the document's current style through
	 * addElement, which reloads the whole document. Turning it on loads a fresh DocElement holding
	 * the current style's children, and its width when the style is a DocElement. The pane is
	 * placed over the first page, with handle-sized borders on each side.
	 */
	protected void toggleStyle() {
		styleButton.setBorder(styleButton.isSelected() ? BorderFactory
				.createLoweredBevelBorder() : BorderFactory.createEtchedBorder());
		stylePane.setVisible(styleButton.isSelected());
		stylePane.layerActive = styleButton.isSelected();
		if(!styleButton.isSelected()){
			addElement(stylePane.syncToModel());
			// 格式面板更新
			editor.formatPanel.setDocument(document);
		}else{
			// 复制根元素的内容作为格式编辑模型
			DocElement rect = new DocElement(document); 
			if(document.styles.current != null){
				rect.children.addAll(document.styles.current.children);
				if (document.styles.current instanceof DocElement) {
					rect.width = ((DocElement) document.styles.current).width;
				}
			}
			stylePane.loadModel(rect);
			stylePane.setBounds(MARGIN + offsetX - editor.getHandleSize(),
					MARGIN - editor.getHandleSize(), 
					decorator.scaledWidth() + editor.getHandleSize() * 2,
					decorator.scaledHeight() + editor.getHandleSize() * 2);
		}		
	}

	/**
	 * Only the decorator's page size changes here. The rebuild reflows text, and the override of
	 * rebuildParagraphs then runs relayout.
	 */
	public void setPaper(PageSize paper) {
		decorator.pageSize = paper;

		rebuildParagraphs();
	}

	/**
	 * 加入新的元素.
	 */
	public void addElement(ElementLayout element) {
		// Saving the edits first keeps the current content when the document is reloaded with the
		// new current style.
		XDoc doc = syncDocument();
		doc.styles.setCurrent(element);
		setDocument(doc);
	}

	/**
	 * 初始化文档对象.
	 * 
	 * @param doc 文档对象.
	 */
	public void setDocument(XDoc doc) {
		// Scale and paper are copied into the document and the decorator before any view is built,
		// so new views measure with the current zoom and page size.
		document = doc;
		document.scale = this.editor.getScale();
		editor.getPrintSettings().setPaper(doc.getPaper());
		decorator.pageSize = doc.getPaper();

		// removeAll drops the old layer panes, buttons and shape views together. Everything needed
		// is added back below.
		removeAll();
		// The caret is a child of the editor and is put back after the old views are removed.
		if (caretComponent != null) {
			add(caretComponent);
		}
		// All three panes start hidden and their buttons unselected, so a reload always leaves
		// layer editing.
		this.backPane = new DocView(editor, this.document.backRect);
		backPane.setVisible(false);
		add(backPane);
		this.backButton.setSelected(false);
		this.frontPane = new DocView(editor, this.document.frontRect);
		frontPane.setVisible(false);
		add(frontPane);
		this.frontButton.setSelected(false);
		this.stylePane = new DocView(editor, this.document);
		stylePane.setFillColor(Color.WHITE);
		stylePane.setVisible(false);
		add(stylePane);
		this.styleButton.setSelected(false);
		// The buttons only make sense next to a page corner, so continuous mode never adds them.
		if (singlePage){
			add(frontButton);
			add(backButton);
			add(styleButton);
		}

		paragraphs.clear();
		overlayShapes.clear();
		
		// DocView items embedded in paragraphs are also registered as overlay shapes, so
		// refreshScale can refresh them along with the free shapes.
		if (doc.paraList.size() > 0) {
			for (int i = 0; i < doc.paraList.size(); i++) {
				TextFlow para = new TextFlow(editor, (TextParagraph) doc.paraList
						.get(i));
				paragraphs.add(para);
				
				for(int j = 0; j < para.items.size(); j++){
					Object item = para.items.get(j);
					if(item instanceof DocView){
						addOverlayShape((DocView) item);
					}
				}
			}
		} else {
			// An empty document still gets one paragraph holding an empty run, so the caret always
			// has a line to stand on.
			TextFlow para = new TextFlow(editor, new TextParagraph(doc));
			para.items.add(new TextRun(para, doc));
			paragraphs.add(para);
		}

		shapes.clear();
		for (int i = 0; i < doc.shapeList.size(); i++) {
			addShape(DocView.createElement(editor, (ShapeElement) doc.shapeList
					.get(i)));
		}
		 
		// Layout needs a real width. Before the first sizing, setBounds does this work in its
		// oldWidth == 0 branch.
		if (getWidth() > 0) {
			layoutLines();
			relayout();

			layoutShapes();
			repaint();
		}
	}

	/** 页面内容宽度 */
	protected int getViewWidth() {
		// In paged mode lines wrap at the page's inner width. In continuous mode they use the
		// component width minus a handle border on each side.
		return singlePage ? decorator.scaledInnerWidth()
				: super.getViewWidth() - editor.getHandleSize() * 2;
	}
	
	/** 非分页模式下留出控制点宽度的边距 */
	protected int getTopMargin(){
		// Continuous mode offsets the content by one handle size so the handles of shapes at the
		// edge stay inside the component.
		return singlePage ? 0 : editor.getHandleSize();
	}

	/** 与上边距相同 */
	protected int getLeftMargin(){
		return getTopMargin();
	}
	
	/**
	 * The caret moves to the first line whose paragraph data is p. If no line matches, it stays at
	 * the default Position. The view is scrolled so that the caret point is the top-left of a
	 * viewport-sized rectangle.
	 */
	public void scrollToPara(TextParagraph p) {
		Position start = new Position();
		for (int i = 0; i < lines.size(); i++) {
			if (((ItemRow) lines.get(i)).document.paragraphData == p) {
				start.lineIndex = i;
				break;
			}
		}
		this.caret = start;
		try {
			Point loc = positionToPoint(caret);
			Rectangle ext = this.scrollPane.getViewport().getViewRect();
			this.scrollRectToVisible(new Rectangle(loc.x, loc.y, ext.width,
					ext.height));

			// The font bar shows the run's style when the run has text, and is cleared when it is
			// empty. Any exception while locating or syncing is ignored, leaving the scroll as it
			// was.
			Object item = this.getCurrentItem();
			if (item instanceof TextRun) {
				if (((TextRun) item).getText().length() > 0)
					editor.fontBar.selectRun((TextRun) item);
				else
					editor.fontBar.clearRun((TextRun) item);
			}

			editor.fontSelector.selectDocument(this.getCurrentLine().document);
		} catch (Exception e) {
		}
	}

	/**
	 * In paged mode with the background pane hidden, a resize is handled by comparing the column
	 * count the new viewport width allows against the current one. Example: viewport 1000,
	 * scrollbar 15, page width 300 gives floor((985-40)/310) = 3 columns.
	 */
	public void setBounds(int x, int y, int w, int h) {
		int oldWidth = this.getWidth();
		super.setBounds(x, y, w, h);

		if (singlePage && document != null && backPane != null
				&& !backPane.isVisible()) {
			// 横向页数变化时重新排布
			int vwidth = scrollPane.getViewport().getWidth()
					- scrollPane.getVerticalScrollBar().getWidth();
			int newColCount = (int) Math.floor((vwidth - 2 * MARGIN)
					/ (double) (decorator.scaledWidth() + GAP));
			if (newColCount == 0) {
				newColCount = 1;
			}

			// First sizing: the layout setDocument skipped is done here in full.
			if(oldWidth == 0){
				layoutLines();
				relayout();
	
				layoutShapes();
			}else if (newColCount != columnCount) {
				// syncShapes has to run before relayout changes columnCount. It turns screen
				// positions into flat page coordinates using the old grid, and layoutShapes then
				// places them on the new one.
				syncShapes();

				relayout();
				layoutShapes();
			}
		} else if (oldWidth != w) {
			layoutLines();
		}
	}

	public void rebuildParagraphs() {
		super.rebuildParagraphs();

		relayout();
	}

	/**
	 * Each committed edit may add or remove pages, so the grid and preferred size are recomputed.
	 */
	protected void commitEdit() {
		super.commitEdit();

		relayout();
	}

	/**
	 * 段落变化后重新布置.
	 */
	protected void relayoutParagraph(TextFlow paragraph) {
		super.relayoutParagraph(paragraph);
		
		relayout();
	}

	/**
	 * 全部的重新布置
	 */
	public void relayout() {
		// Paged layout is skipped while the background pane is visible. Example: usable width 945
		// and page width 300 give n = floor(945/310) = 3 columns. 7 pages then give rowCount =
		// ceil(7/3) = 3 rows.
		if (singlePage) {
			if (document != null && !backPane.isVisible()) {				
				int n = 0;
				double vwidth = scrollPane.getViewport().getWidth()
						- scrollPane.getVerticalScrollBar().getWidth();
				// When not even one page plus gap fits, one column is still used, and the pages
				// overflow the viewport to the right.
				if (vwidth - 2 * MARGIN > decorator.scaledWidth() + GAP) {
					n = (int) Math.floor((vwidth - 2 * MARGIN)
							/ (double) (decorator.scaledWidth() + GAP));
					offsetX = 0;
				} else { // 空间不足时只排一页
					offsetX = 0;
					n = 1;
				}
				columnCount = n;
				// updatePageMap may add empty pages for shapes lying below the text, so it must
				// run before rowCount is worked out from lineStarts.
				updatePageMap();
	
				if (columnCount <= 0) {
					columnCount = 1;
				}
				rowCount = (int) Math.ceil(lineStarts.size()
						/ (double) columnCount);
				// Storing the computed size as the preferred size and laying out the parent makes
				// the scroll pane pick up the new extent.
				this.setPreferredSize(getPreferredSize());
				this.getParent().doLayout();
	
				if (backButton != null) {
					// The buttons are stacked to the left of the first page's corner, each one
					// button-height below the last. The panes cover the first page plus a handle
					// border on each side.
					backButton.setLocation(MARGIN + offsetX - backButton.getHeight(), MARGIN);
				}
				backPane.setBounds(MARGIN + offsetX - editor.getHandleSize(), 
						MARGIN - editor.getHandleSize(), 
						decorator.scaledWidth() + editor.getHandleSize() * 2,
						decorator.scaledHeight() + editor.getHandleSize() * 2);
				if (frontButton != null) {
					frontButton.setLocation(MARGIN + offsetX - frontButton.getHeight(),
							MARGIN + backButton.getHeight());
				}
				frontPane.setBounds(MARGIN + offsetX - editor.getHandleSize(), MARGIN
						- editor.getHandleSize(), decorator.scaledWidth() + editor.getHandleSize()
						* 2, decorator.scaledHeight() + editor.getHandleSize() * 2);
				if (styleButton != null) {
					styleButton.setLocation(MARGIN + offsetX - frontButton.getHeight(),
							MARGIN + backButton.getHeight() + frontButton.getHeight());
				}
				
			}
		} else {
			// Continuous mode has no grid; only the total height needs updating.
			updateContentHeight();
			this.getParent().doLayout();
		}
	}

	/** 根据内容行确定页面总高 */
	private void updateContentHeight() {
		// Height is the bottom of the last line or of the lowest shape, whichever is lower, plus a
		// handle border at top and bottom. With no lines the previous value is kept.
		if (lines.size() > 0) {
			ItemRow last = (ItemRow) lines.get(lines.size() - 1);
			contentHeight = last.top + last.height;
			for (int i = 0; i < shapes.size(); i++) {
				DocView shape = (DocView) shapes.get(i);
				if (shape.getY() + shape.getHeight() > contentHeight) {
					contentHeight = shape.getY() + shape.getHeight();
				}
			}
			contentHeight += editor.getHandleSize() * 2;
		}
	}

	/**
	 * Paged example: 3 columns and 3 rows of 300x400 pages give 20 + 3*310 = 950 by 40 + 3*410 =
	 * 1270. Continuous mode keeps the visible width and uses contentHeight.
	 */
	public Dimension getPreferredSize() {
		if (singlePage) {
			return new Dimension(MARGIN + columnCount
					* (decorator.scaledWidth() + GAP), MARGIN * 2 + rowCount
					* (decorator.scaledHeight() + GAP));
		} else {
			return new Dimension(getVisibleRect().width, contentHeight);
		}
	}

	/** 图形超出已有页面时,补足页面数 */
	private void updatePageMap() {
		// Each shape's screen position is turned into a flat y, as in placeShape: page index times
		// inner height, plus the offset within the page. Example: flat y 1370 with inner height
		// 340 needs ceil(1370/340) = 5 pages. With only 3 in lineStarts, two Point(-1,-1) entries
		// are appended. They stand for pages with no text lines, which layoutParagraphs and
		// paintComponent skip.
		int lastPage = 0;
		int pageNo = 0;
		for (int i = 0; i < shapes.size(); i++) {
			DocView shape = (DocView) shapes.get(i);
			pageNo = ((shape.getY() - (MARGIN + decorator.scaledY())) / (decorator.scaledHeight() + GAP) * columnCount + (shape
					.getX()
					- (MARGIN + offsetX + decorator.scaledX()))
					/ (decorator.scaledWidth() + GAP))
					* decorator.scaledInnerHeight()
					+ ((shape.getY() - (MARGIN + decorator.scaledY())) % (decorator.scaledHeight() + GAP));
			if (pageNo > lastPage) {
				lastPage = pageNo;
			}
		}
		if (Math.ceil(lastPage / (double) (decorator.scaledInnerHeight())) > lineStarts.size()) {
			for (int i = lineStarts.size(); i < Math.ceil(lastPage
					/ (double) (decorator.scaledInnerHeight())); i++) {
				lineStarts.add(new Point(-1, -1));
			}
		}
	}

	/**
	 * Turns the shape components' screen positions into flat page coordinates in place.
	 */
	public void syncShapes() {
		syncShapesMode(true);
	}
	
	/**
	 * 在分页模式下,将图形位置转换为页内坐标.
	 * @param takeup 为true时设置组件位置,否则写回模型.
	 */
	public void syncShapesMode(boolean takeup) {
		// Continuous mode positions are already flat, so nothing is converted.
		if (singlePage) {
			for (int i = 0; i < shapes.size(); i++) {
				placeShape((DocView) shapes.get(i), takeup);
			}
		}
	}

	/**
	 * Example with 3 columns, page 300x400, gap 10, page origin offset 30, inner height 340 and
	 * margin 20: a shape at (380,470) is 330 right and 420 down from the first page's content
	 * origin. That gives column 330/310 = 1, row 420/410 = 1, page 1*3+1 = 4, x 330%310 = 20 and y
	 * 4*340 + 420%410 = 1370. A handle size is then added to each.
	 */
	private void placeShape(DocView shape, boolean takeup) {
		if (singlePage) {
			Point loc = new Point();
			loc.x = (shape.getX() - (MARGIN + offsetX + decorator.scaledX()))
					% (decorator.scaledWidth() + GAP);
			loc.y = (shape.getY() - (MARGIN + decorator.scaledY()))
					/ (decorator.scaledHeight() + GAP) * columnCount
					+ (shape.getX() - (MARGIN + offsetX + decorator.scaledX()))
					/ (decorator.scaledWidth() + GAP);
			loc.y *= decorator.scaledInnerHeight();
			loc.y += (shape.getY() - (MARGIN + decorator.scaledY()))
					% (decorator.scaledHeight() + GAP);

			// 加上控制点边框
			loc.x += editor.getHandleSize();
			loc.y += editor.getHandleSize();
			if(takeup){
				shape.setLocation(loc);
			}else{
				// Writing back stores the flat position as logical units in the model, leaving the
				// component where it is.
				if (shape.model != null) {
					shape.model.left = editor.toLogical(loc.x);
					shape.model.top = editor.toLogical(loc.y);
				}
				// 还需要同步内部的点坐标: 线条按平面坐标算出端点, 再回到页面位置.
				if(shape instanceof ChartField){
					Point old = shape.getLocation();
					shape.setLocation(loc);
					shape.updating = true;
					shape.setLocation(old);
					shape.updating = false;
				}
			}
		}
	}

	/**
	 * Shapes are placed first, then paragraph rows, which also positions inline DocView items.
	 */
	public void layoutShapes() {
		if (singlePage) {
			for (int i = 0; i < shapes.size(); i++) {
				placeOnGrid((DocView) shapes.get(i));
			}
			layoutParagraphs();
		}
	}
	
	/**
	 * Inverse of placeShape. With the numbers above, flat y 1370 is page 4, which is column 1 and
	 * row 1. That gives x = 310 + 50 + 20 = 380 and y = 410 + 50 + 1370%340 = 470. Subtracting a
	 * handle size cancels the one placeShape added.
	 */
	protected void placeOnGrid(DocView shape) {
		if (singlePage) {
			Point p = new Point();
			p.x = shape.getY() / decorator.scaledInnerHeight() % columnCount
					* (decorator.scaledWidth() + GAP)
					+ MARGIN + offsetX + decorator.scaledX()
					+ shape.getX();
			p.y = shape.getY() / decorator.scaledInnerHeight() / columnCount
					* (decorator.scaledHeight() + GAP) + MARGIN + decorator.scaledY()
					+ shape.getY() % decorator.scaledInnerHeight();
			
			p.x -= editor.getHandleSize();
			p.y -= editor.getHandleSize();
			shape.setLocation(p);
		}
	}

	/**
	 * 加入图形并放到所在页面的位置.
	 */
	public void addShapeToPage(DocView shape) {
		// The shape is expected to hold flat page coordinates; placeOnGrid moves it onto its page.
		super.addShape(shape);
		
		placeOnGrid(shape);
	}
	
	/**
	 * After the superclass breaks text into lines and pages, paged mode extends the page list for
	 * shapes and places inline items. Continuous mode only updates the total height.
	 */
	protected void layoutLines() {
		super.layoutLines();
		
		if (singlePage) {
			updatePageMap();
			layoutParagraphs();
		}else{
			updateContentHeight();
		}
	}

	/**
	 * 根据各行的行高,确定行位置.
	 */
	private void layoutParagraphs() {
		// Each page's text origin is its grid cell's top-left plus the decorator's offset. Pages
		// with x < 0 have no lines and are skipped.
		Point startCorner = new Point();
		for (int pageCount = 0; pageCount < lineStarts.size(); ++pageCount) {
			Point lns = (Point) lineStarts.get(pageCount);
			if (lns.x < 0)
				continue;
			startCorner.x = pageCount % columnCount
					* (decorator.scaledWidth() + GAP) + MARGIN + offsetX + decorator.scaledX();
			startCorner.y = pageCount / columnCount
					* (decorator.scaledHeight() + GAP) + MARGIN + decorator.scaledY();

			// xpos walks across the row: runs advance by their measured width, and embedded views
			// by their width minus the two handle borders they carry.
			for (int n = lns.x; n <= lns.y && n < lines.size(); ++n) {
				ItemRow row = (ItemRow) lines.get(n);
				int xpos = row.offsetX;
				for (int i = 0; i < row.items.size(); ++i) {
					Object item = row.items.get(i);
					if (item instanceof DocView) {
						DocView dv = (DocView) item;
						dv.updating = true;
						
						// voffset is subtracted from the row top. Example with row height 30 and
						// view height 20: "top" gives 10 and "center" gives 5. Any other value, or
						// null, gives 0.
						int voffset = 0;
						if(dv.model.valign != null){
							if(dv.model.valign.equals("top")){
								voffset = row.height - dv.getHeight();
							}else if(dv.model.valign.equals("center")){
								voffset = (row.height - dv.getHeight()) / 2;
							}
						}
						((DocView) item).setBounds2(
								startCorner.x + xpos, startCorner.y + row.top - voffset,
								row.height);
						((DocView) item).updating = false;
						xpos += ((DocView) item).getWidth() - editor.getHandleSize() * 2;
					} else if (item instanceof TextRun) {
						xpos += (int) ((TextRun) item).getRunWidth();
					}
				}
			}
		}
	}

	/**
	 * 将编辑内容同步到文档对象.
	 * 
	 * @return 文档对象.
	 */
	public XDoc syncDocument() {
		// Before the editor has been sized no views have been laid out, so the document is
		// returned unchanged.
		if (document != null && getWidth() > 0) {
			document.xdataUrl = editor.xmlEditor.getUrl();
			document.setPaper(decorator.pageSize);
			document.backRect = (DocElement) backPane.syncToModel();
			document.frontRect = (DocElement) frontPane.syncToModel();
			// The paragraph and shape lists are rebuilt from scratch, so their order follows the
			// editor's current paragraphs and shapes.
			document.paraList.clear();
			document.shapeList.clear();
			for (int i = 0; i < paragraphs.size(); i++) {
				document.paraList.add(((TextFlow) paragraphs.get(i)).getData());
			}
	
			// Must run before the shape list is filled, because syncToModel below keeps the
			// logical left/top written here: in paged mode the on-page position (which already
			// holds MARGIN and the page margin) is not written over them.
			syncShapesMode(false);

			for (int i = 0; i < shapes.size(); i++) {
				DocView shape = (DocView) shapes.get(i);
				// In paged mode updating is set while the shape syncs, so syncToModel keeps the
				// logical left and top written by syncShapesMode.
				shape.updating = singlePage;
				document.shapeList.add(shape.syncToModel());
				shape.updating = false;
			}
		}
		return this.document;
	}

	/**
	 * In paged mode this returns the page's scaled inner height, not a width; continuous mode uses
	 * the superclass value.
	 */
	protected int getPageWidth() {
		return singlePage ? decorator.scaledInnerHeight() : super.getPageWidth();
	}

	/**
	 * 绘制页面、文字与图形.
	 * 
	 * @param g
	 *            图形对象.
	 */
	protected void paintComponent(Graphics g) {
		// Antialiasing is set before the null-document check, so it applies even when nothing else
		// is drawn.
		Graphics2D g2 = (Graphics2D) g;
		if (editor.isAntialias()) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}
		if (document == null) {
			return;
		}

		if (singlePage) {
			g2.setColor(UIManager.getColor("Label.background"));
			Rectangle rect = scrollPane.getViewport().getViewRect();
			g2.fill(rect);
	
			// The status bar gets the page at the top of the view and the total page count.
			// Example: view y 850 with row pitch 410 and 3 columns gives 850/410*3 + 1 = 7.
			editor.setStatusPosition(rect.y / (decorator.scaledHeight() + GAP) * columnCount + 1,
					lineStarts.size());
			
			if(!stylePane.isVisible()){
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < columnCount; j++) {
						// Only pages intersecting the view are painted. Reaching an index past the
						// last page ends that grid row, because the rest of it is empty too.
						if (rect.intersects(MARGIN + offsetX + j
								* (decorator.scaledWidth() + GAP), MARGIN + i
								* (decorator.scaledHeight() + GAP),
								decorator.scaledWidth(), decorator.scaledHeight())) {
							if (i * columnCount + j >= lineStarts.size()) {
								break;
							}
							Point lns = (Point) lineStarts.get(i * columnCount + j);
							// Paint order per page, bottom to top: shadow box, background layer,
							// vertical-flow marker, crop marks, bottom-aligned shapes, text rows,
							// other shapes, foreground layer and, in grid mode, the ruler.
							decorator.drawShadowBox(g2, MARGIN + offsetX + j
									* (decorator.scaledWidth() + GAP), MARGIN + i
									* (decorator.scaledHeight() + GAP));
							if(backPane != null){
								this.backPane.paint(g.create(
										MARGIN + offsetX + j * (decorator.scaledWidth() + GAP) - editor.getHandleSize(),
										MARGIN + i * (decorator.scaledHeight() + GAP) - editor.getHandleSize(),
										decorator.scaledWidth() + editor.getHandleSize() * 2, decorator.scaledHeight() + editor.getHandleSize() * 2));
							}
							// 绘制竖向标志
							if(document.layoutFlow.equals("v")) {
								g2.drawImage(Resource.getIcon("vtxt").getImage(), 
										MARGIN + offsetX + j * (decorator.scaledWidth() + GAP),
										MARGIN + i * (decorator.scaledHeight() + GAP), null);
							}
							decorator.drawCropMarks(g2, MARGIN + offsetX + j * (decorator.scaledWidth() + GAP),
									MARGIN + i * (decorator.scaledHeight() + GAP));
							// 底层图形绘制
							for (int k = 0; k < shapes.size(); k++) {
								DocView shape = (DocView) shapes.get(k);
								// A shape is drawn with a page when it meets that page's cell,
								// including the gap. One lying across a page edge is therefore
								// painted once for each page it touches.
								if (rect.intersects(shape.getBounds()) && shape.isBottomAligned()
										&& shape.getBounds().intersects(MARGIN + offsetX + j * (decorator.scaledWidth() + GAP),
												MARGIN + i * (decorator.scaledHeight() + GAP),
												decorator.scaledWidth() + GAP, decorator.scaledHeight() + GAP)) {
									shape.paint(g.create(shape.getX(),
											shape.getY(), shape.getWidth(),
											shape.getHeight()));
									// 绘制图表
									if (shape instanceof ChartField) {
										// Charts get a second paint through their ChartPainter,
										// offset by the handle border so drawing starts inside the
										// frame.
										ChartPainter painter = (ChartPainter) ((ChartField) shape).cell;
										painter.paint((Graphics2D) g,
												shape.getX() + editor.getHandleSize(),
												shape.getY() + editor.getHandleSize());
									}
								}
							}
							
							if (lns.x >= 0) {
								for (int n = lns.x; n <= lns.y && n < lines.size(); ++n) {
									ItemRow row = (ItemRow) lines.get(n);
									row.paintAt(g2,
											decorator.scaledX() + MARGIN + offsetX + j
													* (decorator.scaledWidth() + GAP),
											row.top + decorator.scaledY() + MARGIN + i
													* (decorator.scaledHeight() + GAP));
								}
							}
							// 绘制浮层
							for (int k = 0; k < shapes.size(); k++) {
								DocView shape = (DocView) shapes.get(k);
								if (rect.intersects(shape.getBounds())
										&& !shape.isBottomAligned()
										&& shape.getBounds().intersects(MARGIN + offsetX + j * (decorator.scaledWidth() + GAP),
												MARGIN + i * (decorator.scaledHeight() + GAP),
												decorator.scaledWidth() + GAP, decorator.scaledHeight() + GAP)) {
									shape.paint(g.create(shape.getX(),
											shape.getY(), shape.getWidth(),
											shape.getHeight()));
									// 绘制图表
									if (shape instanceof ChartField) {
										ChartPainter painter = (ChartPainter) ((ChartField) shape).cell;
										painter.paint((Graphics2D) g,
												shape.getX() + editor.getHandleSize(),
												shape.getY() + editor.getHandleSize());
									}
								}
							}
							if(frontPane != null){
								this.frontPane.paint(g.create(
										MARGIN + offsetX + j * (decorator.scaledWidth() + GAP) - editor.getHandleSize(),
										MARGIN + i * (decorator.scaledHeight() + GAP) - editor.getHandleSize(),
										decorator.scaledWidth() + editor.getHandleSize() * 2, decorator.scaledHeight() + editor.getHandleSize() * 2));
							}
		
							if (editor.gridMode > 0) {
								decorator.drawRuler(g2, MARGIN + offsetX + j
										* (decorator.scaledWidth() + GAP), MARGIN + i
										* (decorator.scaledHeight() + GAP));
							}
						}
					}
				}
			}else{
				// While editing style, only the style pane is drawn, at the first page's position.
				stylePane.paint(g.create(MARGIN + offsetX - editor.getHandleSize(),
						MARGIN - editor.getHandleSize(), 
						decorator.scaledWidth() + editor.getHandleSize() * 2,
						decorator.scaledHeight() + editor.getHandleSize() * 2));
			}		
		} else {
			// Continuous mode fills the view white, then draws bottom-aligned shapes, the visible
			// rows offset by one handle size, and then the other shapes.
			super.paintComponent(g);
			
			g2.setColor(Color.WHITE);
			Rectangle rect = scrollPane.getViewport().getViewRect();
			g2.fill(rect);
	
			// Without pages the status bar always shows page 1 of 1.
			editor.setStatusPosition(1, 1);
			
			// 底层图形绘制
			for (int k = 0; k < shapes.size(); k++) {
				DocView shape = (DocView) shapes.get(k);
				if (rect.intersects(shape.getBounds()) && shape.isBottomAligned()) {
					shape.paint(g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight()));
					// 绘制图表
					if (shape instanceof ChartField) {
						ChartPainter painter = (ChartPainter) ((ChartField) shape).cell;
						painter.paint((Graphics2D) g, shape.getX() + editor.getHandleSize(), shape.getY() + editor.getHandleSize());
					}
				}
			}
			// 绘制内容区域
			for (int i = 0; i < lines.size(); i++) {
				ItemRow row = (ItemRow) lines.get(i);
				if (rect.intersects(
						new Rectangle(editor.getHandleSize(),
								row.top + editor.getHandleSize(),
								this.getWidth(), row.height))) {
					row.paintAt(g2, editor.getHandleSize(),
							row.top + editor.getHandleSize());
				}
			}

			// 绘制浮层
			for (int k = 0; k < shapes.size(); k++) {
				DocView shape = (DocView) shapes.get(k);
				if (rect.intersects(shape.getBounds())
						&& !shape.isBottomAligned()) {
					shape.paint(g.create(shape.getX(),
							shape.getY(), shape.getWidth(),
							shape.getHeight()));
					// 绘制图表
					if (shape instanceof ChartField) {
						ChartPainter painter = (ChartPainter) ((ChartField) shape).cell;
						painter.paint((Graphics2D) g,
								shape.getX() + editor.getHandleSize(),
								shape.getY() + editor.getHandleSize());
					}
				}
			}
		}
		// The rubber band is drawn last so the selection frame stays on top of all content. The
		// stroke is reset afterwards for later drawing.
		rubberBand.draw(g);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
	}

	/**
	 * Every view is measured again at the new scale before lines are rewrapped. relayout then sets
	 * the grid for the new page size, and layoutShapes places shapes on it.
	 */
	public void refreshScale() {
		document.scale = editor.getScale();
		backPane.refreshLayout();
		frontPane.refreshLayout();
		stylePane.refreshLayout();
		
		for (int i = 0; i < shapes.size(); i++) {
			DocView shape = (DocView) shapes.get(i);
			shape.refreshLayout();
		}
		for (int i = 0; i < overlayShapes.size(); i++) {
			DocView shape = (DocView) overlayShapes.get(i);
			shape.refreshLayout();
		}
		layoutLines();
		relayout();
		layoutShapes();
	}

	protected Position pointToPosition(Point p) {
		if (singlePage) {
			// A screen point is turned into the flat coordinate the superclass expects. The page
			// index comes from grid row and column, and y becomes page index times scaled page
			// height plus the offset within the page.
			Point wp = new Point(p.x - offsetX - MARGIN, p.y - MARGIN);
			int pageCount = wp.y / (decorator.scaledHeight() + GAP)
					* columnCount + wp.x / (decorator.scaledWidth() + GAP);
			wp.x = wp.x % (decorator.scaledWidth() + GAP) - decorator.scaledX();
			wp.y = pageCount * (decorator.scaledHeight())
					+ wp.y % (decorator.scaledHeight() + GAP) - decorator.scaledY();
			return super.pointToPosition(wp);
		} else {
			return super.pointToPosition(p);
		}
	}

	protected ItemRow lineAtY(Point c) {
		if (singlePage) {
			// The page is clamped to the last one. Row heights, plus the first row's top, are
			// summed until they reach the y offset within the page. For a page with no lines the
			// loop never runs and null is returned.
			int pageNo = c.y / decorator.scaledHeight();
			if (pageNo >= lineStarts.size()) {
				pageNo = lineStarts.size() - 1;
			}
			Point lns = (Point) lineStarts.get(pageNo);
			int defaultHeight = c.y % decorator.scaledHeight();
			ItemRow item = null;
			int sum = 0;
			for (int n = lns.x; n <= lns.y && n < lines.size() && n >= 0; ++n) {
				item = (ItemRow) lines.get(n);
				if(n == 0) sum += item.top;
				sum += item.height;
				if (sum >= defaultHeight)
					break;
			}
			return item;
		} else {
			return super.lineAtY(c);
		}
	}

	public Point positionToPoint(Position p) {
		if (singlePage) {
			Point lns = null;
			int k=0;
			// k is the first page whose line range holds the caret line, and 0 when none does. The
			// page's content origin is added to the in-page offset from positionToPointAt,
			// measured from that page's first line.
			for(int i=0;i<lineStarts.size(); i++){
				lns = (Point) this.lineStarts.get(i);
				if(p.lineIndex>=lns.x && p.lineIndex<= lns.y){
					k = i;
					break;
				}
			}
			Point result = new Point();
			result.x = k % columnCount * (decorator.scaledWidth() + GAP) + decorator.scaledX() + offsetX + MARGIN;
			result.y = k / columnCount * (decorator.scaledHeight() + GAP) + decorator.scaledY() + MARGIN;
			Point pnt = positionToPointAt(p,lns.x);
			result.x += pnt.x;
			result.y += pnt.y;
			return result;
		}else {
			return super.positionToPoint(p);
		}
	}

	protected void syncCaret() {
		if (caretComponent != null) {
			try {
				Point loc = positionToPoint(caret);
				// The caret is drawn as a 1-pixel bar as tall as the current line and scrolled
				// into view. Font controls follow the same rules as in scrollToPara, and
				// exceptions are ignored.
				caretComponent.setBounds(loc.x, loc.y, 1, getCurrentLine().height);
				scrollRectToVisible(caretComponent.getBounds());
				
				Object item = this.getCurrentItem();
				if(item instanceof TextRun){
					if(((TextRun)item).getText().length() > 0)
						editor.fontBar.selectRun((TextRun) item);
					else
						editor.fontBar.clearRun((TextRun) item);
				}

				editor.fontSelector.selectDocument(this.getCurrentLine().document);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An empty XDoc is created when none is loaded. It is stored but not sent through setDocument,
	 * so no views are built for it.
	 */
	public XDoc getDocument() {
		if (document == null) {
			document = new XDoc();
		}

		return document;
	}

	/**
	 * 替换文本,同时作用于背景.
	 */
	@Override
	public void replaceText(String match, String substitute, int scope) {
		// Background text is searched too; the foreground pane is not touched here.
		super.replaceText(match, substitute, scope);
		this.backPane.replaceText(match, substitute, scope);
	}

	@Override
	public void alignSelected(int h, int v, int mode, boolean remain) {
		// With neither layer pane focused, normal shape alignment applies. Otherwise the focused
		// pane itself is aligned.
		if(!this.backPane.hasFocus() && !this.frontPane.hasFocus()){
			super.alignSelected(h, v, mode, remain);
		}else{
			DocView pane = this.backPane.hasFocus() ? this.backPane : this.frontPane;
			BoundsWrapper bbox = new BoundsWrapper(pane);
			// With remain set, the rubber band takes the pane's bounds minus its handle borders
			// and becomes the box that is moved or resized.
			if(remain){
				Rectangle oldBounds = pane.getBounds();
				oldBounds.width -= editor.getHandleSize() * 2;
				oldBounds.height -= editor.getHandleSize() * 2;
				this.rubberBand.setBounds(oldBounds);
				bbox = new BoundsWrapper(this.rubberBand);
				this.rubberBand.setActive(true);
			}else{
				this.rubberBand.setActive(false);
			}
			
			this.moveResizeBy(bbox, h, v, mode);
			// Afterwards the pane is put back on the first page's corner, since the layer always
			// covers page one.
			pane.setLocation(MARGIN + offsetX,
					MARGIN);
			repaint();
		}
	}

	/**
	 * 按可见区域高度向下翻页.
	 * 
	 * @param event
	 *            按键事件.
	 */
	protected void onKeyUp(KeyEvent event) {
		// Scrolls down one visible height, or to the bottom when less than that remains. The caret
		// goes to the point at the new view's top-left, and with Shift the selection stretches
		// back to the anchor.
		Rectangle curr = this.getVisibleRect();
		Dimension size = getSize();
		if ((curr.y + curr.height) < size.height) {
			curr.y += curr.height;
		} else {
			curr.y = size.height - curr.height;
		}
		scrollRectToVisible(curr);
		caret = pointToPosition(curr.getLocation());
		if (event.isShiftDown()) {
			selectRange(caret, anchor);
		}
		syncCaret();
	}
	
	/**
	 * 按可见区域高度向上翻页.
	 * 
	 * @param event
	 *            按键事件.
	 */
	protected void onPageUp(KeyEvent event) {
		Rectangle curr = this.getVisibleRect();
		// Scrolls up one visible height, but not above 0, then moves the caret and selection as in
		// onKeyUp.
		if ((curr.y - curr.height) > 0) {
			curr.y -= curr.height;
		} else {
			curr.y = 0;
		}
		scrollRectToVisible(curr);
		caret = pointToPosition(curr.getLocation());
		if (event.isShiftDown()) {
			selectRange(caret, anchor);
		}
		syncCaret();
	}

	/**
	 * 总的页面数目.
	 */
	public int getPageCount() {
		// Includes the empty pages that updatePageMap appended for shapes.
		return lineStarts.size();
	}

}
