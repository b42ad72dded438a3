/*
 * Swing view for one page element, whose bounds exceed the element by a handle-size border on
 * every side. loadModel turns the element's logical geometry into pixel bounds, TextFlow
 * paragraphs and child views built by createElement, and syncToModel walks the same structure
 * back, recursing into child views. A mouse press on one of the eight handles or on the outer band
 * starts a resize or a move; a press anywhere else places the text caret. Painting draws the
 * element at the origin inside the border, then the dashed frame and handles.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * 页面上一个元素的视图. 视图的边界比元素大出控制点宽度(editor.getHandleSize())的边框;
 * 元素内的段落与子图形可以在视图内编辑.
 */
public class DocView extends DocEditor2 implements DragGestureListener, DropTargetListener {

	/** 元素(框类元素) */
	public DocElement model;

	/** 元素(任意图形元素, 与model为同一对象) */
	public ShapeElement cell;

	/** 元素内的段落, 与paragraphs为同一列表 */
	public ArrayList textFlows = paragraphs;

	/** 子视图 */
	public ArrayList subViews = shapes;

	/** 作为背景/前景层正在编辑 */
	public boolean layerActive = false;

	/** 行内排版时已定位 */
	public boolean ready = false;

	/** 正在由排版设置位置, 位置不写回元素 */
	public boolean updating = false;

	public boolean dirty = false;

	/** 复制为组件库内容 */
	public boolean forExport = false;

	/** 是否可以拖动 */
	public boolean movable = true;

	/**
	 * Set by dragEnter and cleared by dragExit and drop.
	 */
	public boolean dragOverActive = false;

	/**
	 * Created in initComponent; setSelected forwards the selection state to it.
	 */
	public SelectionFrame selectionFrame;

	/** 鼠标按下时的控制点: 0 无, 1..8 缩放, 9 移动 */
	private int handle = 0;

	/**
	 * Bounds at mouse press; handleDrag applies deltas to a copy of it, and handleRelease compares
	 * against it to detect a change.
	 */
	private Rectangle pressBounds;

	/**
	 * Press point in parent coordinates, so drag deltas stay correct while the view itself moves.
	 */
	private Point pressParent = new Point();

	/**
	 * model is set only when the element is a DocElement; other shapes leave it null, which skips
	 * loading, makes isEditable false and makes syncToModel return the element unchanged.
	 */
	public DocView(DocBuilder editor, ShapeElement element) {
		super(editor);
		cell = element;
		if (element instanceof DocElement) {
			model = (DocElement) element;
		}
		initComponent();
		if (model != null) {
			loadModel(model);
		}
	}

	public DocView(DocBuilder editor, XDoc doc) {
		// Wraps a new default DocElement, the same class createModel uses for the rectangle tag.
		this(editor, new DocElement(doc));
	}

	/**
	 * 由元素生成相应的视图.
	 */
	public static DocView createElement(DocBuilder editor, ShapeElement element) {
		// The first matching instanceof wins, so branch order decides the view type for any
		// element matching several classes; unmatched elements get a plain DocView.
		if (element instanceof Table) {
			return new TableEditor(editor, (Table) element);
		} else if (element instanceof PolygonElement) {
			return new PolygonTool(editor, (PolygonElement) element);
		} else if (element instanceof ChartPainter) {
			return new ChartField(editor, (ChartPainter) element);
		} else if (element instanceof GroupShape) {
			return new ShapeField(editor, (GroupShape) element);
		} else if (element instanceof ImageElement) {
			return new ImageComponent(editor, (ImageElement) element);
		} else if (element instanceof SubDocElement) {
			return new XDocEditor(editor, (SubDocElement) element);
		} else if (element instanceof LayoutUnits) {
			return new DocLeaf(editor, (LayoutUnits) element);
		} else if (element instanceof InputField) {
			return new FormShape(editor, (InputField) element);
		} else if (element instanceof DocSource) {
			return new DocView2(editor, (DocSource) element);
		} else if (element instanceof PathElement2) {
			return new PathElement(editor, (PathElement2) element);
		} else if (element instanceof ExtEleElement) {
			return new ExtElement(editor, (ExtEleElement) element);
		} else if (element instanceof TextShape) {
			// Text elements whose language is html (case-insensitive) get an HtmlPanel; all others
			// get a TextDocItem.
			return "html".equalsIgnoreCase(((TextShape) element).language)
					? (DocView) new HtmlPanel(editor, (TextShape) element) : new TextDocItem(editor, (TextShape) element);
		} else if (element instanceof CrossTable) {
			return new CrossTableDoc(editor, (CrossTable) element);
		} else if (element instanceof PageSetData) {
			return new PageSetView(editor, (PageSetData) element);
		} else if (element instanceof RollupGroup) {
			return new TextQuery(editor, (RollupGroup) element);
		} else if (element instanceof FieldElement) {
			return new ColumnPanel(editor, (FieldElement) element);
		} else if (element instanceof DocData) {
			return new TableDocItem(editor, (DocData) element);
		}
		return new DocView(editor, element);
	}

	/**
	 * 按元件名称(ComponentPalette 的 tagNames)新建元素; props 为空时取缺省属性. 没有这种元件时返回null.
	 */
	public static DocElement createModel(XDoc doc, String tag, java.util.HashMap props) {
		// With no props, the attribute map of a fresh DocElement supplies the defaults.
		if (props == null) {
			props = new DocElement(doc).getAttributes();
		}
		// Stays null for an unknown tag, and the caller receives that null.
		DocElement nv = null;
		// An ellipse is an arc element with a full 360-degree sweep and chord closure; these
		// fields are set after construction, so they override any arc values in props.
		if (tag.equals("ellipse")) {
			nv = new DocSource(doc, props);
			((DocSource) nv).arcStart = 0;
			((DocSource) nv).arcExtent = 360;
			((DocSource) nv).arcType = DocSource.ARC_CHORD;
		} else if (tag.equals("rectangle")) {
			nv = new DocElement(doc, props);
		} else if (tag.equals("polygon")) {
			nv = new PolygonElement(doc, props);
		} else if (tag.equals("path")) {
			nv = new PathElement2(doc, props);
		} else if (tag.equals("text")) {
			nv = new TextShape(doc, props);
		} else if (tag.equals("table")) {
			nv = new DocData(doc, props);
		} else if (tag.equals("column")) {
			nv = new FieldElement(doc, props);
		} else if (tag.equals("pageset")) {
			nv = new PageSetData(doc, props);
		} else if (tag.equals("crosstable") || tag.equals("cross")) {
			nv = new CrossTable(doc, props);
		} else if (tag.equals("group")) {
			nv = new RollupGroup(doc, props);
		} else if (tag.equals("table2")) {
			// The grid size comes from the palette's current gridSize pair, applied after the
			// attributes.
			nv = new Table(doc, props);
			((Table) nv).setDimensions(ComponentPalette.gridSize[0], ComponentPalette.gridSize[1]);
		} else if (tag.equals("img")) {
			nv = new ImageElement(doc, props);
		} else if (tag.equals("chart")) {
			nv = new LayoutUnits(doc, props);
		} else if (tag.equals("xdoc")) {
			nv = new SubDocElement(doc, props);
		} else if (tag.equals("extele")) {
			nv = new ExtEleElement(doc, props);
			// The extension name is taken from the palette's current selection.
			nv.putAttribute("xname", ComponentPalette.currentExtName);
		} else if (tag.equals("html")) {
			nv = new TextShape(doc, props);
			((TextShape) nv).language = "html";
		} else if (tag.equals("input")) {
			// The input type is taken from the palette's current input type.
			nv = new InputField(doc, props);
			((InputField) nv).type = ComponentPalette.currentInputType;
		}
		return nv;
	}

	public static DocView fromElement(DocBuilder editor, ElementLayout element) {
		// Casts to ShapeElement, so a non-shape ElementLayout throws ClassCastException.
		return createElement(editor, (ShapeElement) element);
	}

	protected void initComponent() {
		super.initComponent();
		selectionFrame = new SelectionFrame(this, false);
	}

	public XDoc getDocument() {
		return cell.document;
	}

	/** 复制视图 */
	protected DocView createCopy() {
		// Subclasses override this so that clone yields a view of the matching type.
		return new DocView(editor, (ShapeElement) cell.clone());
	}

	protected String getIconName() {
		return "rectangle";
	}

	public Object clone() {
		return createCopy();
	}

	/**
	 * 按元素设置位置大小、段落与子图形.
	 */
	public void loadModel(DocElement element) {
		model = element;
		cell = element;
		int hs = editor.getHandleSize();
		// updating is raised around setBounds; syncBounds does not write the position back while
		// it is set.
		updating = true;
		// Pixel bounds add the handle size on every side: with handle size 4 and a width
		// converting to 100 pixels, the view is 108 pixels wide.
		setBounds(editor.toPixels(element.left), editor.toPixels(element.top),
				editor.toPixels(element.width) + hs * 2, editor.toPixels(element.height) + hs * 2);
		updating = false;
		// Paragraphs and child views are rebuilt from scratch; old child components are removed
		// from this container first so no stale views remain.
		paragraphs.clear();
		for (int i = 0; i < shapes.size(); i++) {
			remove((DocView) shapes.get(i));
		}
		shapes.clear();
		// 表格的子元素是单元格, 由TableEditor排列
		for (int i = 0; i < element.children.size() && !(element instanceof Table); i++) {
			Object child = element.children.get(i);
			if (child instanceof TextParagraph) {
				paragraphs.add(new TextFlow(editor, (TextParagraph) child));
			} else if (child instanceof ShapeElement) {
				// Each child shape gets its view type from createElement and is both tracked in
				// shapes and added as a Swing child.
				DocView v = createElement(editor, (ShapeElement) child);
				shapes.add(v);
				add(v);
			}
		}
		// Lines are laid out once all paragraphs are in place.
		layoutLines();
	}

	/**
	 * 把视图的位置大小、段落与子图形写回元素.
	 */
	public ElementLayout syncToModel() {
		if (model == null) {
			return cell;
		}
		syncBounds();
		// Children are rewritten with all paragraphs first and then all child shapes, so
		// paragraphs always precede shapes in the written list.
		model.children.clear();
		for (int i = 0; i < paragraphs.size(); i++) {
			model.children.add(((TextFlow) paragraphs.get(i)).getData());
		}
		for (int i = 0; i < shapes.size(); i++) {
			// Child views sync recursively and return their own elements.
			model.children.add(((DocView) shapes.get(i)).syncToModel());
		}
		return model;
	}

	/** 视图的位置大小写回元素(去掉控制点边框) */
	protected void syncBounds() {
		int hs = editor.getHandleSize();
		// Position is left alone while updating is set or while the view is a page layer; size is
		// always written.
		if (!updating && !isLayer()) {
			// Left is derived as toLogical(x + hs) minus toLogical(hs), to mirror loadModel, which
			// places the view at toPixels(left) with no offset.
			model.left = editor.toLogical(getX() + hs) - editor.toLogical(hs);
			model.top = editor.toLogical(getY() + hs) - editor.toLogical(hs);
		}
		// Width and height drop the border on both sides: a 108-pixel-wide view with handle size 4
		// stores toLogical(100).
		model.width = editor.toLogical(getWidth() - hs * 2);
		model.height = editor.toLogical(getHeight() - hs * 2);
	}

	/** 页面的背景、前景或格式层: 位置由页面决定, 不写回元素 */
	private boolean isLayer() {
		// Only direct children of a PageEditor can be layers; identity against its back, front and
		// style panes decides.
		if (!(getParent() instanceof PageEditor)) {
			return false;
		}
		PageEditor pe = (PageEditor) getParent();
		return this == pe.backPane || this == pe.frontPane || this == pe.stylePane;
	}

	public ElementLayout toElement() {
		return syncToModel();
	}

	/** 元素改变后重新按元素设置视图 */
	public void updateBounds() {
		// Uses the same pixel mapping as loadModel but without rebuilding paragraphs or children;
		// the repaint happens even when model is null.
		if (model != null) {
			int hs = editor.getHandleSize();
			setBounds(editor.toPixels(model.left), editor.toPixels(model.top),
					editor.toPixels(model.width) + hs * 2, editor.toPixels(model.height) + hs * 2);
		}
		repaint();
	}

	/** 比例变化后按元素重新设置 */
	public void refreshLayout() {
		if (model != null) {
			// The view state is written into the model, then the view is rebuilt from it, which
			// recreates every child view.
			syncToModel();
			loadModel(model);
		}
		// After loadModel, shapes holds the freshly created child views, so this loop refreshes
		// those new views.
		for (int i = 0; i < shapes.size(); i++) {
			((DocView) shapes.get(i)).refreshLayout();
		}
	}

	/** 按内容调整大小 */
	public void adjustSize() {
		if (model != null) {
			syncToModel();
			// sizeType is switched to SIZE_AUTO only for updateSize and then restored, so the
			// element's stored sizing mode stays as it was.
			String old = model.sizeType;
			model.sizeType = DocElement.SIZE_AUTO;
			model.updateSize();
			model.sizeType = old;
			// The size computed by the model is pushed back into the view bounds.
			updateBounds();
		}
	}

	protected int getViewWidth() {
		// Text width is the view width minus the handle border and the padding on both sides,
		// clamped at 0: 108 pixels with handle 4 and 5 pixels of padding gives 90.
		return Math.max(0, getWidth() - editor.getHandleSize() * 2 - (model == null ? 0 : editor.toPixels(model.padding) * 2));
	}

	protected int getTopMargin() {
		// The top and left insets are the handle size plus the padding in pixels.
		return editor.getHandleSize() + (model == null ? 0 : editor.toPixels(model.padding));
	}

	protected int getLeftMargin() {
		return getTopMargin();
	}

	public void setBounds(int x, int y, int w, int h) {
		int oldWidth = getWidth();
		super.setBounds(x, y, w, h);
		// Lines are laid out again only when the width changes and there is text; moves and height
		// changes skip the layout.
		if (oldWidth != w && paragraphs.size() > 0) {
			layoutLines();
		}
	}

	/** 行内排版时设置位置, 高度取行高 */
	public void setBounds2(int x, int y, int rowHeight) {
		// Puts the element's bottom edge (inside the border) on the row bottom and its left edge
		// at x. For y 10, row height 20, view height 28 and handle 4, the top is 10 + 20 - 28 + 4
		// = 6, so the inner bottom is 30.
		setLocation(x - editor.getHandleSize(), y + rowHeight - getHeight() + editor.getHandleSize());
		ready = true;
	}

	/** 设置内容文字 */
	public void setContentText(String text) {
		// The model is synced after the text change so the element holds the new paragraphs.
		setText(text);
		syncToModel();
		repaint();
	}

	/** 水平对齐 */
	public void setAlignment(String align) {
		putProperty("align", align);
	}

	public void addChildView(DocView view) {
		addShape(view);
	}

	/** 设置元素属性并刷新 */
	public void putProperty(String name, Object value) {
		// The view is synced first so pending edits survive the reload that follows; a null value
		// is stored as an empty string.
		syncToModel();
		cell.putAttribute(name, value == null ? "" : value.toString());
		// loadModel rebuilds all paragraphs and child views from the updated element, so any
		// references held to the old ones go stale.
		if (model != null) {
			loadModel(model);
		}
		repaint();
	}

	public void setShapeAttribute(String name, String value) {
		putProperty(name, value);
	}

	public void replaceIn(String match, String substitute, int scope) {
		replaceText(match, substitute, scope);
	}

	/** 底层图形: 位于文字之下 */
	public boolean isBottomAligned() {
		return "bottom".equals(cell.zPosition);
	}

	/** 是否是段落中的内嵌项 */
	public boolean isOverlayChild() {
		// True only when the parent is a DocEditor2 whose overlayShapes contains this view.
		return getParent() instanceof DocEditor2 && ((DocEditor2) getParent()).overlayShapes.contains(this);
	}

	public boolean isEditable() {
		return model != null;
	}

	public DocView getSourceView() {
		return this;
	}

	public void setSelected(boolean b) {
		selected = b;
		if (selectionFrame != null) {
			selectionFrame.setSelected(b);
		}
		repaint();
	}

	// ------------------------------------------------------------------ 样式

	public Color getBorderColor() {
		return cell.color;
	}

	public void setBorderColor(Color c) {
		// Colors are stored as hex text through ColorUtil.
		putProperty("color", ColorUtil.toHex(c));
	}

	public Color getFillColor() {
		return model == null ? null : model.fillColor;
	}

	public void setFillColor(Color c) {
		// A null color is stored as an empty string.
		putProperty("fillColor", c == null ? "" : ColorUtil.toHex(c));
	}

	public void setFillColor2(Color c) {
		putProperty("fillColor2", c == null ? "" : ColorUtil.toHex(c));
	}

	public Color getFontColor() {
		Object item = getCurrentItem();
		// Falls back to black when the current item is not a TextRun.
		return item instanceof TextRun ? ((TextRun) item).getFontColor() : Color.BLACK;
	}

	public String getDashStyle() {
		return cell.dashStyle;
	}

	public void setDashStyle(String s) {
		putProperty("dashStyle", s);
	}

	public double getWeight() {
		return cell.weight;
	}

	public void setWeight(double w) {
		putProperty("weight", String.valueOf(w));
	}

	public String getCaption() {
		return cell.id;
	}

	public String getVerticalAlign() {
		return cell.valign;
	}

	public int getGradual() {
		// Missing or empty gradual text yields 0; otherwise ValueConverter.toIntOrZero parses it.
		return model == null || model.gradual == null || model.gradual.length() == 0 ? 0
				: com.hg.util.ValueConverter.toIntOrZero(model.gradual);
	}

	public void setGradual(int g) {
		putProperty("gradual", String.valueOf(g));
	}

	// ------------------------------------------------------------------ 鼠标

	/** 点中后选中自己 */
	protected void focusEditor(MouseEvent e) {
		// Inside a DocEditor2 parent, selection goes through the parent's selectChildEditor;
		// otherwise the view selects itself.
		if (getParent() instanceof DocEditor2) {
			((DocEditor2) getParent()).selectChildEditor(this);
		} else {
			setSelected(true);
		}
		requestFocus();
	}

	/** 在空白处按下: 选中本图形(ctrl 时追加) */
	protected void onBackgroundSelect(boolean select, boolean add) {
		// Without add, the parent's other shape selections are cleared first.
		if (getParent() instanceof DocEditor2 && !add) {
			((DocEditor2) getParent()).clearShapeSelection();
		}
		setSelected(select);
	}

	/**
	 * Returns 1 to 8 for the handles, clockwise from top-left (top-left, top, top-right, right,
	 * bottom-right, bottom, bottom-left, left). It returns 9 inside the outer band two handle
	 * sizes wide and 0 further in. For a 100x60 view with hs 4, (2,3) gives 1, (50,1) gives 2,
	 * (5,30) gives 9 and (50,30) gives 0.
	 */
	private int handleAt(int x, int y) {
		// The handle size is floored at 2 so handles stay hittable when the editor reports a
		// smaller size.
		int hs = Math.max(editor.getHandleSize(), 2);
		int w = getWidth();
		int h = getHeight();
		int[][] pts = {{0, 0}, {w / 2, 0}, {w - 1, 0}, {w - 1, h / 2}, {w - 1, h - 1}, {w / 2, h - 1}, {0, h - 1}, {0, h / 2}};
		for (int i = 0; i < pts.length; i++) {
			if (Math.abs(x - pts[i][0]) <= hs && Math.abs(y - pts[i][1]) <= hs) {
				return i + 1;
			}
		}
		if (x < hs * 2 || y < hs * 2 || x > w - hs * 2 || y > h - hs * 2) {
			return 9;
		}
		return 0;
	}

	/**
	 * Indexed by the result of handleAt: 0 is the default cursor, 1 to 8 are resize cursors in the
	 * same clockwise order, and 9 is the move cursor.
	 */
	private static final int[] CURSORS = {Cursor.DEFAULT_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR,
			Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR,
			Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.MOVE_CURSOR};

	protected void updateCursor(MouseEvent e) {
		// Handles only count on selected views, and a non-movable view treats the move band as the
		// interior, where text shows a text cursor.
		int h = selected ? handleAt(e.getX(), e.getY()) : 0;
		if (h == 9 && !movable) {
			h = 0;
		}
		if (h == 0 && paragraphs.size() > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(CURSORS[h]));
		}
	}

	protected void handlePress(int x, int y, MouseEvent e) {
		dragStart = new Point(x, y);
		pressPoint = new Point(x, y);
		handle = selected ? handleAt(x, y) : 0;
		if (handle == 9 && !movable) {
			handle = 0;
		}
		// Press bounds and the parent-relative press point are recorded before any selection
		// change, so drag deltas start from here.
		pressBounds = getBounds();
		pressParent = new Point(getX() + x, getY() + y);
		// A first press on an unselected view selects it and starts a move (when movable) wherever
		// it landed, so click-and-drag moves an element at once.
		if (!selected) {
			focusEditor(e);
			handle = movable ? 9 : 0;
		}
		requestFocus();
		editor.setActiveObject(this);
		// The caret moves only when no handle is active and lines exist; with shift held, the old
		// anchor stays and the selection extends.
		if (handle == 0 && lines.size() > 0) {
			caret = pointToPosition(new Point(x, y));
			if (!e.isShiftDown()) {
				anchor = (Position) caret.clone();
			}
			applySelection();
			syncCaret();
		}
	}

	/**
	 * 拖动移动或缩放(按父容器坐标计算); 宽高不小于两倍控制点.
	 */
	protected void handleDrag(int x, int y, MouseEvent e) {
		pressPoint = new Point(x, y);
		if (handle == 0) {
			super.handleDrag(x, y, e);
			return;
		}
		// Deltas use parent coordinates because the view moves during the drag. For example, a
		// press at parent point (120,80) and a drag to (130,75) give dx 10 and dy -5.
		int dx = getX() + x - pressParent.x;
		int dy = getY() + y - pressParent.y;
		Rectangle r = new Rectangle(pressBounds);
		if (handle == 9) {
			r.translate(dx, dy);
		} else {
			// Left-side handles (1, 7, 8) move the left edge and shrink the width by the same
			// amount, and right-side handles (3, 4, 5) only grow it; handles 1, 2, 3 and 5, 6, 7
			// do the same for the top and bottom.
			if (handle == 1 || handle == 7 || handle == 8) {
				r.x += dx;
				r.width -= dx;
			}
			if (handle == 3 || handle == 4 || handle == 5) {
				r.width += dx;
			}
			if (handle == 1 || handle == 2 || handle == 3) {
				r.y += dy;
				r.height -= dy;
			}
			if (handle == 5 || handle == 6 || handle == 7) {
				r.height += dy;
			}
		}
		// Results narrower or shorter than two handle sizes plus 2 are not applied and the
		// previous bounds stay; with handle 4 the minimum is 10 pixels.
		int min = editor.getHandleSize() * 2 + 2;
		if (r.width >= min && r.height >= min) {
			setBounds(r);
		}
		// The parent is repainted so the area the view left is redrawn.
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	protected void handleRelease(int x, int y, MouseEvent e) {
		// Only a handle drag that really changed the bounds is written to the model and marked as
		// changed; a click with no movement leaves the model untouched.
		if (handle != 0 && pressBounds != null && !pressBounds.equals(getBounds())) {
			syncToModel();
			markChanged();
			editor.setActiveObjectAndRefresh(this, true);
		}
		// Reset so that later drags without a handle press go to text handling.
		handle = 0;
		super.handleRelease(x, y, e);
	}

	// ------------------------------------------------------------------ 绘制

	protected void paintComponent(Graphics g) {
		// Drawing uses a copy of the Graphics so translations and strokes don't leak into the
		// caller's context.
		Graphics2D g2 = (Graphics2D) g.create();
		paintContent(g2);
		// The dashed frame shows for selected or focused views; paintSelection adds handles only
		// when selected.
		if (selected || hasFocus()) {
			paintSelection(g2);
		}
		g2.dispose();
	}

	/** 绘制元素: 元素位于控制点边框之内, 按比例缩放 */
	protected void paintContent(Graphics g) {
		if (model == null) {
			return;
		}
		int hs = editor.getHandleSize();
		Graphics2D mg = (Graphics2D) g.create();
		// The origin moves past the handle border, then logical units are scaled to pixels.
		mg.translate(hs, hs);
		mg.scale(editor.getScale(), editor.getScale());
		// The model's size and children are refreshed from the view before painting, leaving its
		// position alone.
		syncToModelQuiet();
		// 元素自身绘制时位于原点
		int left = model.left;
		// The element paints relative to its own left and top, so these are zeroed for the call
		// and restored in finally even if painting throws.
		int top = model.top;
		model.left = 0;
		model.top = 0;
		try {
			model.paint2(mg);
		} catch (Exception e) {
			// A failing paint leaves a gray outline of the element's size instead of propagating
			// the exception.
			mg.setColor(Color.GRAY);
			mg.drawRect(0, 0, model.width, model.height);
		} finally {
			model.left = left;
			model.top = top;
		}
		mg.dispose();
	}

	/** 鼠标按下 */
	protected void mousePressed(MouseEvent e) {
		handlePress(e.getX(), e.getY(), e);
	}

	/**
	 * Like syncToModel but without the position, and it clears layoutCache so no cached layout is
	 * reused after a size change.
	 */
	private void syncToModelQuiet() {
		int hs = editor.getHandleSize();
		model.width = editor.toLogical(getWidth() - hs * 2);
		model.height = editor.toLogical(getHeight() - hs * 2);
		model.layoutCache = null;
		model.children.clear();
		for (int i = 0; i < paragraphs.size(); i++) {
			model.children.add(((TextFlow) paragraphs.get(i)).getData());
		}
		for (int i = 0; i < shapes.size(); i++) {
			model.children.add(((DocView) shapes.get(i)).syncToModel());
		}
	}

	/** 选中时绘制虚线框与八个控制点 */
	public void paintSelection(Graphics2D g) {
		int hs = editor.getHandleSize();
		// The dashed rectangle follows the element's edge inside the border, while handles are
		// centered on the outer view edge at the same points handleAt tests.
		Rectangle r = new Rectangle(hs, hs, getWidth() - hs * 2 - 1, getHeight() - hs * 2 - 1);
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{2, 2}, 0));
		g.draw(r);
		if (selected) {
			paintCorners(g, new Rectangle(0, 0, getWidth() - 1, getHeight() - 1), Math.max(hs, 2));
		}
	}

	/** 在矩形四角与四边中点绘制控制点 */
	public void paintCorners(Graphics2D g, Rectangle r, int size) {
		// Each handle is a square of the given size centered on its point, filled white with a
		// blue outline.
		g.setStroke(new BasicStroke(1));
		int[][] pts = {{r.x, r.y}, {r.x + r.width / 2, r.y}, {r.x + r.width, r.y}, {r.x + r.width, r.y + r.height / 2},
				{r.x + r.width, r.y + r.height}, {r.x + r.width / 2, r.y + r.height}, {r.x, r.y + r.height}, {r.x, r.y + r.height / 2}};
		for (int i = 0; i < pts.length; i++) {
			g.setColor(Color.WHITE);
			g.fillRect(pts[i][0] - size / 2, pts[i][1] - size / 2, size, size);
			g.setColor(Color.BLUE);
			g.drawRect(pts[i][0] - size / 2, pts[i][1] - size / 2, size, size);
		}
	}

	// ------------------------------------------------------------------ 拖放

	public void dragGestureRecognized(DragGestureEvent dge) {
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		dragOverActive = true;
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
		dragOverActive = false;
	}

	public void drop(DropTargetDropEvent dtde) {
		dragOverActive = false;
		// Drops onto a view are always rejected; only the hover flag is tracked.
		dtde.rejectDrop();
	}
}
