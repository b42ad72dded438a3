/*
 * Edits a table element as an on-screen grid of cells. It builds a matrix of TableCell objects,
 * plus pixel row heights and column widths, from the Table model's comma-separated size strings.
 * The user can select cell ranges, drag grid lines to resize, merge and split cells, insert and
 * delete rows or columns, edit a cell in a child view, and copy, paste or drop content into cells.
 * rowHeights, columnWidths and cells must stay the same size on each axis: recalcLayout rescales
 * the sizes to fit the component, and updateCellPositions writes each cell's grid index and
 * logical bounds. syncToModel writes sizes back as logical units and refills the model's children
 * row by row.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ExtensionFileFilter2;
import com.hg.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** 单元格组织在矩阵中,保存在RowData数组和element的children列表中.
 */
public class TableEditor extends DocView
{
	/**
	 * Pixel height of each row, one entry per row of cells; after recalcLayout every entry is at
	 * least the handle size and the entries add up to the content height.
	 */
	public int[] rowHeights;
	/**
	 * Pixel width of each column, one entry per column of cells, kept by recalcLayout under the
	 * same minimum and sum rules as rowHeights.
	 */
	public int[] columnWidths;
	/**
	 * Indexed [row][col]. A cell covered by a merge has parent set to the merge's top-left cell,
	 * and only that owner carries rowSpan and colSpan.
	 */
	public TableCell[][] cells;
	/**
	 * View for the cell being edited; it is a child component only between startEditing and
	 * commitEditor.
	 */
	private DocView cellEditor;
	/**
	 * Document scale at the last setupGrid; paintComponent rebuilds the grid when the current
	 * scale differs from it.
	 */
	private double lastScale=1.0;
	/**
	 * Set by updateCursor when the pointer lies within one handle size of an inner grid line; drag
	 * and release then move that line instead of selecting cells.
	 */
	private boolean resizing=false;

	/**
	 * x is the column and y is the row. Besides marking the selection, it is the insertion and
	 * paste point for insertRows, insertColumns and pasteTransferable.
	 */
	public Point selectionStart=new Point(0,0);
	private Point selectionEnd=new Point(0,0);
	private TableCell editingCell=null;//null=未进入编辑状态
	/**
	 * Last counts accepted by the insert dialogs, offered as the default the next time a dialog
	 * opens.
	 */
	private int insertRowCount=2,insertColumnCount=2;

	public TableEditor(DocBuilder ed, Table element)
	{
		// setupGrid runs after the superclass is built, so editor and the component size are
		// available when the pixel sizes are derived.
		super(ed,element);
		setupGrid(element);
		movable=false;
	}

	/** 根据element生成二维格式的子单元格列表.
	 * 表格高度超过纸张高度时减为纸张高度的一半. */
	private void setupGrid(Table element)
	{
		// A table taller than the paper is cut to half the paper height. setSize goes through the
		// setBounds override, but the size arrays are rebuilt below in any case.
		if (element.height>element.document.getPaper().height)
		{
			element.height=element.document.getPaper().height/2;
			setSize(editor.toPixels(element.width),editor.toPixels(element.height));
		}
		model=element;
		// Records the scale the pixel sizes are based on, so that a zoom change is caught in
		// paintComponent.
		lastScale=getDocument().scale;
		//生成行高列宽
		String[] rh=element.rowHeights.split(",");
		String[] cw=element.colWidths.split(",");
		rowHeights=new int[rh.length];
		columnWidths=new int[cw.length];
		for(int i=0;i<rowHeights.length;i++)
			rowHeights[i]=editor.toPixels(ValueConverter.toInt(rh[i],20));
		for(int j=0;j<columnWidths.length;j++)
			columnWidths[j]=editor.toPixels(ValueConverter.toInt(cw[j],60));
		//生成单元格矩阵
		cells=new TableCell[rowHeights.length][columnWidths.length];
		// Children are placed by their stored row and col. Ones outside the grid are skipped, and
		// when two share a position the later one wins.
		for(int i=0;i<element.children.size();i++)
		{
			TableCell cell=(TableCell)element.children.get(i);
			if (cell.row>=cells.length || cell.col>=cells[cell.row].length)
				continue;//记录的行列上限比表格大时忽略
			cells[cell.row][cell.col]=cell;
		}
		//补齐遗漏的单元格
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++)
			{
				TableCell cell=cells[i][j];
				if (cell==null)
					cells[i][j]=createCell(columnWidths[j],rowHeights[i]);
			}
		//重新计算单元格的边界
		recalcLayout();
		//恢复合并单元格
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++)
			{
				TableCell cell=cells[i][j];
				if (cell.parent == null && (cell.rowSpan>1 || cell.colSpan>1))
				{
					for(int k=0;k<cell.rowSpan;k++)
						for(int l=0;l<cell.colSpan;l++)
						{
							if (i+k<rowHeights.length && j+l<columnWidths.length)
								cells[i+k][j+l].parent=cell;
						}
					cell.parent=null;
				}
			}//end for
	}

	/**
	 * Builds a blank cell in the table's document; w and h are the pixel sizes passed by the
	 * callers.
	 */
	private TableCell createCell(int w,int h)
	{
		TableCell cell=new TableCell(model.document);
		cell.width=w;
		cell.height=h;
		return cell;
	}

	public void dragOver(DropTargetDragEvent dtde)
	{
		// getCellAt gives the merge owner for a covered position, so the highlighted selection
		// jumps to the owner's top-left index; drop then reads this selection.
		TableCell cell=getCellAt(dtde.getLocation());
		if (cell!=null)
		{
			selectCell(new Point(cell.col,cell.row));
			repaint();
		}
	}

	protected String getIconName()
	{
		return "table2";
	}

	protected void paintComponent(Graphics g)
	{
		// g2d is clipped to the area inside the handle margin so the table fill and border line up
		// with the cell rectangles, which start at the same offset.
		Graphics2D g2=(Graphics2D)g;
		Graphics2D g2d=(Graphics2D)g2.create(editor.getHandleSize(),editor.getHandleSize(),getWidth()-editor.getHandleSize()*2+1,getHeight()-editor.getHandleSize()*2+1);
		paintCorners(g2d,new Rectangle(0,0,getWidth()-editor.getHandleSize()*2,getHeight()-editor.getHandleSize()*2),editor.getHandleSize());
		g2d.scale(editor.getScale(),editor.getScale());
		Shape outline=model.paintFill(g2d);
		// The fill is drawn before this check, and the grid is rebuilt at the new scale before any
		// cells are painted.
		if (getDocument().scale!=lastScale)
			setupGrid((Table)model);
		// Highlight colour for selected cells: the look-and-feel table selection colour, or gray
		// if none is set, with alpha 128 so cell content shows through.
		Color hc=UIManager.getColor("Table.selectionBackground");
		if (hc==null)
			hc=Color.GRAY;
		hc=new Color(hc.getRed(),hc.getGreen(),hc.getBlue(),128);
		//单元格背景和内容
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++)
			{
				// getCellBounds is relative to the inner area, so the handle size is added to
				// place the rectangle in this component's coordinates.
				Rectangle rc=getCellBounds(i,j);
				rc.setLocation(rc.x+editor.getHandleSize(),rc.y+editor.getHandleSize());
				if (cells[i][j].equals(editingCell) || cells[i][j].parent!=null)
					continue;//不显示编辑中的单元格数据,如果单元格被合并则不显示
				// The layout cache is dropped and the cell's document scale set to the editor
				// scale, so each paint lays the cell out again at the current zoom.
				cells[i][j].layoutCache=null;
				cells[i][j].document.scale=editor.getScale();
				if (cells[i][j].rotate==0)
				{
					Graphics2D g2cell = (Graphics2D)g.create(rc.x,rc.y,rc.width+1,rc.height+1);
					paintCorners(g2cell, rc, editor.getHandleSize());
					g2cell.scale(editor.getScale(), editor.getScale());
					cells[i][j].paint2(g2cell);
				}
				else
				{
					// A rotated cell is drawn in a square whose side is the cell's diagonal,
					// rounded up, so that no rotation clips it. Example: a 30×40 cell gives side
					// 50, the square starts 10 left and 5 above the cell, the drawing turns about
					// (25,25) and is shifted back by (10,5).
					int sideLen=(int)Math.ceil(Math.pow(Math.pow(rc.width, 2)+Math.pow(rc.height, 2), 0.5));
					Graphics2D g2cell = (Graphics2D)g.create(rc.x-(sideLen-rc.width)/2,rc.y-(sideLen-rc.height)/2,sideLen,sideLen);
					g2cell.transform(AffineTransform.getRotateInstance(Math.toRadians(cells[i][j].rotate),sideLen/2,sideLen/2));
					g2cell.translate((sideLen-rc.width)/2, (sideLen-rc.height)/2);
					g2cell.scale(editor.getScale(), editor.getScale());
					cells[i][j].paint2(g2cell);
				}
				// Cells with a non-empty sql show an arrow icon at their outer corner: "down" when
				// direction is 0, "right" otherwise.
				if (cells[i][j].sql.length()>0)
					g.drawImage(Resource.getIcon(cells[i][j].direction==0?"down":"right").getImage(), rc.x-editor.getHandleSize(), rc.y-editor.getHandleSize(), null);
				// Cells flagged by selectRange get the translucent highlight on top of their
				// content.
				if (cells[i][j].flag)
				{
					g.setColor(hc);
					g.fillRect(rc.x , rc.y, rc.width, rc.height);
				}
			}
		if (cellEditor!=null && editingCell!=null)
		{
			// The cell editor is painted into its own bounds here as part of this component's
			// paint.
			Graphics g2d2=g.create(cellEditor.getBounds().x,cellEditor.getBounds().y,
				cellEditor.getBounds().width,cellEditor.getBounds().height);
			cellEditor.paint(g2d2);
		}
		//外框
		model.paintBorder(g2d,outline);
		//选中时覆盖半透明选中色
		if (selected)
			paintSelection(g2);
		//拖动效果框
		selectionFrame.drawFrame(g);
		// The table icon is drawn last at the top-left corner so it stays above the cells and the
		// selection frame.
		g.drawImage(Resource.getIcon("table2").getImage(), 0, 0, null);
	}

	/** 返回指定行列的单元格的实际像素位置和尺寸,包括合并单元格 */
	public Rectangle getCellBounds(int row,int col)
	{
		Rectangle frame=new Rectangle();
		int x=(int)model.weight+model.margin;
		int y=(int)model.weight+model.margin;
		int w=0;
		int h=0;
		for(int r=0;r<row;r++)
			y+=rowHeights[r];
		for(int c=0;c<col;c++)
			x+=columnWidths[c];
		for(int i=0;i<cells[row][col].rowSpan;i++) {
			if (row+i<rowHeights.length)
				h+=rowHeights[row+i];
		}
		for(int i=0;i<cells[row][col].colSpan;i++) {
			if(col+i<columnWidths.length)
				w+=columnWidths[col+i];
		}
		frame.setFrame(x,y,w,h);
		return frame;
	}

	/** 返回像素位置所在的单元格,如果单元格被合并则返回合并单元格 */
	public TableCell getCellAt(Point p)
	{
		// Points within two handle sizes of any edge give null, so the frame and the resize
		// handles never count as cells.
		if (p.x<=editor.getHandleSize()*2 || p.y<=editor.getHandleSize()*2 || p.x>=getWidth()-editor.getHandleSize()*2 || p.y>=getHeight()-editor.getHandleSize()*2)
			return null;
		int row=-1,col=-1;
		//y
		int y=editor.getHandleSize()+(int)model.weight+model.margin;
		for(int i=0;i<rowHeights.length;i++)
		{
			if (y+rowHeights[i]>p.y)
			{
				row=i;
				break;
			}
			y+=rowHeights[i];
		}
		//x
		int x=editor.getHandleSize()+(int)model.weight+model.margin;
		for(int i=0;i<columnWidths.length;i++)
		{
			if (x+columnWidths[i]>p.x)
			{
				col=i;
				break;
			}
			x+=columnWidths[i];
		}
		if (row<0 || col<0)
			return null;
		else
			return cells[row][col].parent==null ? cells[row][col] : cells[row][col].parent;
	}

	public TableEditor(DocBuilder ed, XDoc doc)
	{
		// Starts a new editor on an empty Table element of the given document.
		this(ed,new Table(doc));
	}

	protected void initComponent()
	{
		// A null layout lets the cell editor be positioned by setBounds in startEditing.
		setLayout(null);
		setFocusable(true);
		addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e)
			{
				// Gaining focus makes this view the editor's active object, so toolbar and menu
				// actions act on the table.
				editor.setActiveObject((DocEditor2)e.getSource());
			}

			public void focusLost(FocusEvent e)
			{
			}
		});
		selectionFrame=new SelectionFrame(this,false);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount()==1)
				{
					// A first click on an unselected table selects the table view itself before
					// the click goes on to a cell.
					if (!selected)
						focusEditor(e);
					if (e.getButton()==MouseEvent.BUTTON3)
						showContextMenu(e);
					else
						handleClick(e.getX(),e.getY(),e);
				}
				else if(e.getClickCount()==2)
					onDoubleClick(e);

			}
			public void mousePressed(MouseEvent e)
			{
				// Right-button presses and releases are ignored here, so opening the context menu
				// never starts a selection drag or a grid resize.
				if (e.getButton()!=MouseEvent.BUTTON3)
					handlePress(e.getX(), e.getY(), e);
			}
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton()!=MouseEvent.BUTTON3)
					handleRelease(e.getX(), e.getY(), e);
			}
			public void mouseEntered(MouseEvent e)
			{
			}
			public void mouseExited(MouseEvent e)
			{
			}
		});
		addMouseMotionListener(new MouseMotionListener(){
			public void mouseDragged(MouseEvent e) {
				handleDrag(e.getX(), e.getY(), e); }
			public void mouseMoved(MouseEvent e) {
				updateCursor(e); }
		});
		addKeyListener(new KeyListener(){
			public void keyTyped(KeyEvent e)
			{
				handleKeyTyped(e);
			}
			public void keyPressed(KeyEvent e)
			{
				handleKeyPressed(e);
			}
			public void keyReleased(KeyEvent e)
			{
			}});
		// Lets a drag gesture on the table start a drag-and-drop copy or move, with this view as
		// the gesture listener.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
			DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	protected void showContextMenu(MouseEvent e)
	{
		editor.toolMenu.show(this, e.getX(), e.getY());
	}

	protected void handleKeyTyped(KeyEvent e)
	{
		char ch=e.getKeyChar();
		// Enter opens the editor on the cell at selectionStart without typing into it.
		if (ch=='\n')
		{
			startEditing(cells[selectionStart.y][selectionStart.x]);
		}
		else if (ch!='\t' && !e.isControlDown() && !e.isAltDown() && ch!=KeyEvent.VK_ESCAPE
			&& ch!=KeyEvent.VK_BACK_SPACE && ch!=KeyEvent.VK_DELETE)
		{
			startEditing(cells[selectionStart.y][selectionStart.x]);
			cellEditor.handleKeyTyped(e);
		}
	}

	protected void updateCursor(MouseEvent evt)
	{
		// Each mouse move records dragStart, so a later resize release measures the distance from
		// where the pointer sat on the grid line.
		dragStart=new Point(evt.getX(),evt.getY());
		super.updateCursor(evt);
		resizing=false;
		// Grid-line detection runs only when the superclass left the default cursor, so its own
		// handles take priority.
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)))
		{
			int x=editor.getHandleSize()+(int)model.weight+model.margin;
			boolean flag=false;
			// Only inner column lines are checked (the loop stops before the last column); a hit
			// band is one handle size wide on each side, and columns are checked before rows.
			for(int i=0;i<columnWidths.length-1;i++)
			{
				x+=columnWidths[i];
				if (evt.getX()>=x-editor.getHandleSize() && evt.getX()<x+editor.getHandleSize())
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					resizing=true;
					flag=true;
					break;
				}
			}
			if (!flag)
			{
				int y=editor.getHandleSize()+(int)model.weight+model.margin;
				for(int i=0;i<rowHeights.length-1;i++)
				{
					y+=rowHeights[i];
					if (evt.getY()>=y-editor.getHandleSize() && evt.getY()<y+editor.getHandleSize())
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						resizing=true;
						return;
					}
				}//end for
			}//end if
		}
	}

	protected void handleDrag(int x,int y,MouseEvent me)
	{
		pressPoint=new Point(x,y);
		if (resizing)
		{
			// While resizing, the selection frame is shown as a guide: a vertical line at x for a
			// column, a horizontal line at y for a row, or a rectangle from the inner corner for a
			// corner resize.
			if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)))
			{
				selectionFrame.setSelected(true);
				selectionFrame.setBounds(editor.getHandleSize(),editor.getHandleSize(),x-editor.getHandleSize(),y-editor.getHandleSize());
			}
			else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
			{
				selectionFrame.setSelected(true);
				selectionFrame.setBounds(x,editor.getHandleSize(),0,getHeight()-editor.getHandleSize()*2);
			}
			else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)))
			{
				selectionFrame.setSelected(true);
				selectionFrame.setBounds(editor.getHandleSize(),y,getWidth()-editor.getHandleSize()*2,0);
			}
		}
		else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
			|| getCursor().equals(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)))
		{
			// The drag start and the current point are put in top-left and bottom-right order.
			// Example: dragging from (120,80) to (40,30) gives rst (40,30) and red (120,80), so a
			// drag in any direction selects a range.
			Point rst=new Point(dragStart.x<x?dragStart.x:x,dragStart.y<y?dragStart.y:y);
			Point red=new Point(rst.x+Math.abs(dragStart.x-x),rst.y+Math.abs(dragStart.y-y));
			TableCell c1=getCellAt(rst);
			TableCell c2=getCellAt(red);
			if (c1!=null && c2!=null)
				selectRange(new Point(c1.col,c1.row), new Point(c2.col,c2.row));
		}
		else
			onBackgroundSelect(true, me.isControlDown());
		repaint();
	}

	/**
	 * Sets flag on exactly the cells inside the inclusive rectangle and clears all others. pStart
	 * must not be right of or below pEnd, or no cell is flagged.
	 */
	private void selectRange(Point pStart,Point pEnd)
	{
		selectionStart=pStart;
		selectionEnd=pEnd;
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++)
				cells[i][j].flag=(i>=pStart.y && i<=pEnd.y && j>=pStart.x && j<=pEnd.x);
	}

	/**
	 * A one-cell range, used by keyboard, click and drag-over navigation.
	 */
	void selectCell(Point p)
	{
		selectRange(p,new Point(p.x,p.y));
	}

	public boolean hasContent()
	{
		// A table always counts as having content, empty or not.
		return true;
	}

	protected void handlePress(int x,int y,MouseEvent evt)
	{
		dragStart=new Point(x,y);
		requestFocus();
		// A table inside an overlay parent asks the parent to make it the selected child.
		if (isOverlayChild())
			((DocEditor2)getParent()).selectChildEditor((DocEditor2)this);
		if (!selected)
			focusEditor(evt);
		// A press anywhere on the table ends any open cell edit, writing it back before the press
		// goes further, and focus returns to the table for keyboard navigation.
		if (editingCell!=null)
		{
			commitEditor();
			requestFocus();
		}
	}

	/**
	 * Needs editingCell and cellEditor to be non-null.
	 */
	protected void commitEditor()
	{
		// Content that is not a plain "cell" is rebuilt from the editor and set as the cell's
		// inner element; its layout cache is cleared so the next paint lays it out again.
		if (!editingCell.typeName.equals("cell"))
		{
			DocElement ele=(DocElement)cellEditor.syncToModel();
			ele.layoutCache=null;//清除布局缓存强制重算
			cells[editingCell.row][editingCell.col].setInnerRect(ele);
		}
		else
			cellEditor.syncToModel();
		// The editor leaves the component tree but stays in shapes, the list handleRelease scans
		// for selection-frame hits.
		remove(cellEditor);
		shapes.add(cellEditor);
		boolean rebuild=false;
		// Only an unmerged cell passes a resized editor back to the grid. The editor is two handle
		// sizes larger than the cell, as startEditing makes it, so those are subtracted before
		// comparing.
		if (editingCell.rowSpan<=1 && editingCell.colSpan<=1)
		{
			if (rowHeights[editingCell.row]!=cellEditor.getHeight()-editor.getHandleSize()*2)
			{
				rowHeights[editingCell.row]=cellEditor.getHeight()-editor.getHandleSize()*2;
				rebuild=true;
			}
			if (columnWidths[editingCell.col]!=cellEditor.getWidth()-editor.getHandleSize()*2)
			{
				columnWidths[editingCell.col]=cellEditor.getWidth()-editor.getHandleSize()*2;
				rebuild=true;
			}
		}
		// The grid is rescaled only when a size actually changed.
		if (rebuild)
			recalcLayout();
		cellEditor=null;
		editingCell=null;
	}

	/** 进入单元格编辑状态 */
	private void startEditing(TableCell cell)
	{
		// Reopening the cell already being edited keeps its editor and only re-applies bounds,
		// focus and selection.
		if (this.editingCell!=cell)
		{
			if (this.editingCell != null) {
				commitEditor();
			}
			this.editingCell = cell;
			this.cellEditor = DocView.createElement(editor, this.editingCell.getContent());
			// While editing, shapes holds only the cell editor.
			shapes.clear();
			shapes.add(cellEditor);
			add(cellEditor);
		}
		// The editor is grown by one handle size on each side so its handles surround the cell;
		// placed at the cell's inner-area offset, its own content then lines up with where
		// paintComponent draws the cell.
		Rectangle rc=getCellBounds(cell.row, cell.col);
		rc.width+=editor.getHandleSize()*2;
		rc.height+=editor.getHandleSize()*2;
		cellEditor.setBounds(rc);
		cellEditor.requestFocus();
		selectCell(new Point(cell.col,cell.row));
	}

	protected void onDoubleClick(MouseEvent evt)
	{
		// Double-clicks over a grid line or a frame handle do not open a cell editor.
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)))
		{
			TableCell cell=getCellAt(new Point(evt.getX(),evt.getY()));
			if (cell!=null)
				startEditing(cell);
		}
	}

	protected void handleRelease(int x, int y, MouseEvent evt)
	{
		pressPoint=new Point(x,y);
		DocView sf=null;
		// With a ruler step of 0, the release ends a selection or a resize. Otherwise the dragged
		// source view's model becomes the inner element of the cell under the pointer.
		if (editor.getRulerStep()==0)
		{
			if (!resizing)
			{
				if (isEditable() && !evt.isControlDown())
				{
					// Shapes fully inside the selection frame toggle their selection, and the
					// first one newly selected loads the footer panel. Others are cleared unless
					// Shift is held, which extends the selection.
					boolean firstSelected = true;
					for (int i = 0; i < shapes.size(); i++)
					{
						DocView view = (DocView) shapes.get(i);
						if (selectionFrame.getBounds().contains(view.getBounds()))
						{
							if (firstSelected && !view.selected)
							{
								firstSelected = false;
								editor.footerPanel.loadFrom(view);
							}
							//控制多选,toggle切换
							view.selected = !view.selected;
							view.repaint();
						}
						else if (!evt.isShiftDown() && view.selected)
						{
							view.selected = false;
							view.repaint();
						}
					}
					sf = null;
					editor.setActiveObjectAndRefresh(this, true);
				}
				else
				{
					onBackgroundSelect(false, evt.isControlDown());
					editor.refreshView();
				}
			}
			else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
			{
				// Finds the column line dragStart sat on and moves it by the drag distance. The
				// left column grows and the right one shrinks, each rounded down to a multiple of
				// the handle size and kept at least one handle size. Example: handle 4, widths 40
				// and 50, drag +7 gives 44 and 40. recalcLayout then rescales to fill the width.
				int x0=editor.getHandleSize()+(int)model.weight+model.margin;
				for(int i=0;i<columnWidths.length;i++)
				{
					x0+=columnWidths[i];
					if (dragStart.x>=x0-editor.getHandleSize() && dragStart.x<x0+editor.getHandleSize())
					{
						if (columnWidths[i]+pressPoint.x-dragStart.x>editor.getHandleSize())//限制最小列宽
						{
							columnWidths[i]+=pressPoint.x-dragStart.x;
							//强制在栅格上对齐
							columnWidths[i]=columnWidths[i]/editor.getHandleSize()*editor.getHandleSize();
						}
						else
							columnWidths[i]=editor.getHandleSize();
						if (i+1<columnWidths.length)
						{
							if (columnWidths[i+1]-(pressPoint.x-dragStart.x)>editor.getHandleSize())
							{
								columnWidths[i+1]-=pressPoint.x-dragStart.x;
								//强制在栅格上对齐
								columnWidths[i+1]=columnWidths[i+1]/editor.getHandleSize()*editor.getHandleSize();
							}
							else
								columnWidths[i+1]=editor.getHandleSize();
						}
						break;
					}
				}//end for
				recalcLayout();
				editor.refreshView();
			}
			else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)))
			{
				// Same line move for rows: the row above the line takes the drag distance, the row
				// below gives it up, with the same rounding and minimum.
				int y0=editor.getHandleSize()+(int)model.weight+model.margin;
				for(int i=0;i<rowHeights.length;i++)
				{
					y0+=rowHeights[i];
					if (dragStart.y>=y0-editor.getHandleSize() && dragStart.y<y0+editor.getHandleSize())
					{
						if (rowHeights[i]+pressPoint.y-dragStart.y>editor.getHandleSize())
						{
							rowHeights[i]+=pressPoint.y-dragStart.y;
							//强制在栅格上对齐
							rowHeights[i]=rowHeights[i]/editor.getHandleSize()*editor.getHandleSize();
						}
						else
							rowHeights[i]=editor.getHandleSize();
						if (i+1<rowHeights.length)
						{
							if (rowHeights[i+1]-(pressPoint.y-dragStart.y)>editor.getHandleSize())
							{
								rowHeights[i+1]-=pressPoint.y-dragStart.y;
								//强制在栅格上对齐
								rowHeights[i+1]=rowHeights[i+1]/editor.getHandleSize()*editor.getHandleSize();
							}
							else
								rowHeights[i+1]=editor.getHandleSize();
						}
						break;
					}
				}
				recalcLayout();
				editor.refreshView();
			}
		}
		else
		{
			TableCell cell=getCellAt(evt.getPoint());
			if (cell!=null)
				cell.setInnerRect((DocElement)getSourceView().syncToModel());
		}
		selectionFrame.setSelected(false);
		repaint();
	}

	public ElementLayout syncToModel()
	{
		// Sizes are written back in logical units through editor.toLogical, and the model's
		// children are refilled row by row with every cell, including covered ones, so setupGrid
		// can place them and restore merges later.
		syncBounds();
		model.children.clear();
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<rowHeights.length;i++)
		{
			if (sb.length()>0) sb.append(",");
			sb.append(editor.toLogical(rowHeights[i]));
		}
		((Table)model).rowHeights=sb.toString();
		sb.setLength(0);
		for(int j=0;j<columnWidths.length;j++)
		{
			if (sb.length()>0) sb.append(",");
			sb.append(editor.toLogical(columnWidths[j]));
		}
		((Table)model).colWidths=sb.toString();
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++)
			{
				model.children.add(cells[i][j]);
			}
		return model;
	}

	/** 根据表格矩阵的尺寸重新计算表格线位置 */
	private void updateCellPositions()
	{
		// Bounds are logical units measured from the content origin, without border or margin. x
		// moves on one column at a time even past a merged cell, so the cell after a merge still
		// starts at its own column.
		int x,y,w,h;
		x=y=w=h=0;
		for(int i=0;i<rowHeights.length;i++)
		{
			x=0;
			for(int j=0;j<columnWidths.length;j++)
			{
				TableCell sp=cells[i][j];
				// Rewrites each cell's row and column to its current grid index. Insert, delete
				// and paste rely on this to keep TableCell positions in step with the matrix. Width
				// and height are summed over the span and converted to logical units.
				sp.row=i;
				sp.col=j;
				w=0;
				for(int k=0;k<sp.colSpan;k++)
					if (k+j<columnWidths.length)
						w+=editor.toLogical(columnWidths[k+j]);
				h=0;
				for(int k=0;k<sp.rowSpan;k++)
					if (k+i<rowHeights.length)
						h+=editor.toLogical(rowHeights[k+i]);
				sp.setBounds(x,y,w,h);
				x+=editor.toLogical(columnWidths[j]);
			}
			y+=editor.toLogical(rowHeights[i]);
		}
	}

	/**
	 * Acts only when the selection spans more than one cell. Every cell in the range points at the
	 * top-left cell, which then gets parent null and the range's span. Example: start (x1,y0) and
	 * end (x2,y1) give cells[0][1] rowSpan 2 and colSpan 2; content of the covered cells is kept
	 * but not painted.
	 */
	public void mergeSelection()
	{
		if (selectionEnd.x>selectionStart.x || selectionEnd.y>selectionStart.y)
		{
			TableCell cell=cells[selectionStart.y][selectionStart.x];
			for(int i=selectionStart.y;i<=selectionEnd.y;i++)
				for(int j=selectionStart.x;j<=selectionEnd.x;j++)
				{
					cells[i][j].parent=cell;
				}
			cell.parent=null;
			cell.rowSpan=selectionEnd.y-selectionStart.y+1;
			cell.colSpan=selectionEnd.x-selectionStart.x+1;
			updateCellPositions();
		}
		repaint();
	}

	/**
	 * Merges rows row1..row2 and columns col1..col2 as given, with arguments in (row, col) order,
	 * then puts the user's selection points back. Cell flags are left alone.
	 */
	public void selectRegion(int row1, int col1, int row2, int col2) {
		Point p1 = selectionStart;
		Point p2 = selectionEnd;
		selectionStart = new Point(col1, row1);
		selectionEnd = new Point(col2, row2);
		mergeSelection();
		selectionStart = p1;
		selectionEnd = p2;
	}

	public void splitMergedCells()
	{
		// Splits the merge owned by the cell at selectionStart, using that cell's own row, col and
		// spans. Cells that were covered lose their sql, and the owner keeps it.
		TableCell rd=cells[selectionStart.y][selectionStart.x];
		for(int i=0;i<rd.rowSpan;i++)
			for(int j=0;j<rd.colSpan;j++)
			{
				cells[rd.row+i][rd.col+j].parent=null;
				if (i>0 || j>0)
					cells[rd.row+i][rd.col+j].sql="";//所属单元格被合并,清除SQL属性
			}
		rd.rowSpan=1;
		rd.colSpan=1;
		updateCellPositions();
		repaint();
	}

	public void addRow()
	{
		insertRows(1);
	}

	/**
	 * Inserts count empty rows before row selectionStart.y and shifts the later rows down; the row
	 * arrays are moved as references. New rows take the default height, then recalcLayout rescales
	 * every row to the unchanged component height. Example: content height 100, rows {50,50},
	 * inserting one row of 20 at 0 gives 16, 41, 41 and then 43 for the last row from the
	 * remainder.
	 */
	private void insertRows(int count)
	{
		if (count<=0) return;
		TableCell[][] rowsN=new TableCell[cells.length+count][cells[0].length];
		System.arraycopy(cells, 0, rowsN, 0, selectionStart.y);
		// The copy length still uses the old cells array, since cells is only replaced below.
		System.arraycopy(cells, selectionStart.y, rowsN
			,selectionStart.y+count, cells.length-selectionStart.y);
		int[] rowHeightsN=new int[rowHeights.length+count];
		System.arraycopy(rowHeights, 0, rowHeightsN, 0, selectionStart.y);
		System.arraycopy(rowHeights, selectionStart.y, rowHeightsN
			, selectionStart.y+count, cells.length-selectionStart.y);
		cells=rowsN;
		rowHeights=rowHeightsN;
		//将增加的行的行高设定为默认行高,直接从按钮尺寸参数取.
		for(int k=0;k<count;k++)
		{
			rowHeights[selectionStart.y+k]=getDefaultHeight();
			for(int j=0;j<columnWidths.length;j++)
				cells[selectionStart.y+k][j]=createCell(columnWidths[j],rowHeights[selectionStart.y+k]);
		}
		recalcLayout();
		repaint();
	}

	/**
	 * Moves the insertion point down one so the new row goes under the selected row; the same
	 * Point object is moved back afterwards.
	 */
	public void insertRowBelow()
	{
		selectionStart.y++;
		addRow();
		selectionStart.y--;
	}

	/**
	 * Column counterpart of insertRowBelow: the new column goes to the right of the selected one.
	 */
	public void insertColumnRight()
	{
		selectionStart.x++;
		addColumn();
		selectionStart.x--;
	}

	public void showInsertRowsDialog()
	{
		String value=JOptionPane.showInputDialog(this,"插入行数",String.valueOf(insertRowCount));
		// Cancel returns null and does nothing. Text that is not a number throws and is shown
		// through ErrorHandler, and the count is stored only after the insert returned.
		if (value==null)
			return;
		try
		{
			insertRows(Integer.parseInt(value));
			insertRowCount=Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			ErrorHandler.showError(this, ex);
		}
	}

	public void addColumn()
	{
		insertColumns(1);
	}

	public void showInsertColumnsDialog()
	{
		String value=JOptionPane.showInputDialog(this,"插入列数",String.valueOf(insertColumnCount));
		if (value==null)
			return;
		try
		{
			insertColumns(Integer.parseInt(value));
			insertColumnCount=Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			ErrorHandler.showError(this, ex);
		}
	}

	/**
	 * Each row gets a new array with count new cells at selectionStart.x, sized from the default
	 * width and that row's height; the width array is widened the same way, then recalcLayout
	 * rescales the widths to fit.
	 */
	private void insertColumns(int count)
	{
		if(count<=0) return;
		for(int i=0;i<cells.length;i++)
		{
			TableCell[] arrN=new TableCell[cells[i].length+count];
			System.arraycopy(cells[i],0,arrN,0,selectionStart.x);
			System.arraycopy(cells[i],selectionStart.x,arrN,selectionStart.x+count,
				cells[i].length-selectionStart.x);
			for(int k=0;k<count;k++)
				arrN[selectionStart.x+k]=createCell(getDefaultWidth(),rowHeights[i]);
			cells[i]=arrN;
		}
		int[] cwN=new int[columnWidths.length+count];
		System.arraycopy(columnWidths,0,cwN,0,selectionStart.x);
		System.arraycopy(columnWidths,selectionStart.x,cwN,selectionStart.x+count,
			columnWidths.length-selectionStart.x);
		columnWidths=cwN;
		//将增加的列的列宽设定为默认列宽,直接从按钮尺寸参数取.
		for(int k=0;k<count;k++)
			columnWidths[selectionStart.x+k]=getDefaultWidth();
		recalcLayout();
		repaint();
	}

	private int getDefaultWidth()
	{
		// The default new-column width and row height are the editor's button size in pixels.
		return editor.getButtonSize().width;
	}

	private int getDefaultHeight()
	{
		return editor.getButtonSize().height;
	}

	/**
	 * Removes rows selectionStart.y through selectionEnd.y inclusive. If none remain, one row of
	 * new cells at the default height is created so the grid keeps at least one row, and the
	 * selection is clamped to the last row.
	 */
	public void deleteRows()
	{
		TableCell[][] rowsn=new TableCell[cells.length-(selectionEnd.y-selectionStart.y)-1][cells[0].length];
		System.arraycopy(cells,0,rowsn,0,selectionStart.y);
		System.arraycopy(cells,selectionEnd.y+1,rowsn,selectionStart.y,
			cells.length-selectionEnd.y-1);
		int[] hsn=new int[cells.length-(selectionEnd.y-selectionStart.y)-1];
		System.arraycopy(rowHeights,0,hsn,0,selectionStart.y);
		System.arraycopy(rowHeights,selectionEnd.y+1,hsn,selectionStart.y,
			cells.length-selectionEnd.y-1);
		cells=rowsn;
		rowHeights=hsn;
		if (cells.length==0)
		{
			rowHeights=new int[]{getDefaultHeight()};
			cells=new TableCell[1][columnWidths.length];
			for(int i=0;i<columnWidths.length;i++)
				cells[0][i]=createCell(columnWidths[i],getDefaultHeight());
		}
		selectionStart.y=Math.min(selectionStart.y,rowHeights.length-1);
		selectionEnd.y=Math.min(selectionEnd.y,rowHeights.length-1);
		recalcLayout();
		repaint();
	}

	/**
	 * Column counterpart of deleteRows: removes the inclusive column range, recreates a single
	 * default column if none remain, and clamps the selection.
	 */
	public void deleteColumns()
	{
		for(int i=0;i<cells.length;i++)
		{
			TableCell[] arr=new TableCell[cells[i].length-(selectionEnd.x-selectionStart.x)-1];
			System.arraycopy(cells[i],0,arr,0,selectionStart.x);
			System.arraycopy(cells[i],selectionEnd.x+1,arr,selectionStart.x,
				cells[i].length-selectionEnd.x-1);
			cells[i]=arr;
		}
		int[] hsn=new int[columnWidths.length-(selectionEnd.x-selectionStart.x)-1];
		System.arraycopy(columnWidths,0,hsn,0,selectionStart.x);
		System.arraycopy(columnWidths,selectionEnd.x+1,hsn,selectionStart.x,
			columnWidths.length-selectionEnd.x-1);
		columnWidths=hsn;
		if (cells[0].length==0)
		{
			columnWidths=new int[]{getDefaultWidth()};
			for(int i=0;i<cells.length;i++)
				cells[i]=new TableCell[]{createCell(getDefaultWidth(),rowHeights[i])};
		}
		selectionStart.x=Math.min(selectionStart.x,columnWidths.length-1);
		selectionEnd.x=Math.min(selectionEnd.x,columnWidths.length-1);
		recalcLayout();
		repaint();
	}

	public void setCellText(int row,int col, String value)
	{
		try
		{
			// Failures from setting the text are ignored, leaving the cell unchanged.
			DocElement.setText(cells[row][col],value);
		}
		catch (Exception e) {}
	}

	/** 将属性设置到所有选中的单元格 */
	public void setSelectedProperty(String name,Object value)
	{
		// Cell attributes are set only while this table is the active view and has a cell
		// selection; otherwise the property goes to the table element through the superclass.
		if (editor.getActiveOrView().equals(this) && hasSelectedShapes())
		{
			for(int j=selectionStart.x;j<=selectionEnd.x;j++)
				for(int i=selectionStart.y;i<=selectionEnd.y;i++)
				{
					TableCell rd=cells[i][j];
					// "lineWeight" is stored as the cell attribute "weight".
					if (name.equals("lineWeight"))
						name="weight";
					// "$translate$" wraps non-empty text not yet a template in a t() call, with
					// single quotes doubled. Example: It's becomes {%t('It''s')%}.
					if (name.equals("$translate$"))
					{
						String text=rd.toString();
						if (text.length()>0 && !text.startsWith("{%"))
							DocElement.setText(rd,new StringBuffer("{%t('").append(text.replace("'", "''")).append("')%}").toString());
					}
					else
					{
						String valStr;
						// Values are stored as strings: null as empty, Color as hex through
						// ColorUtil, anything else by toString; a leading colon is removed from
						// the name.
						if (value==null)
							valStr="";
						else if (value instanceof Color)
							valStr=ColorUtil.toHex((Color)value);
						else
							valStr=value.toString();
						if (name.startsWith(":"))
							name=name.substring(1);
						rd.putAttribute(name,valStr);
					}
				}
		}
		else
			super.setSelectedProperty(name,value);
		repaint();
	}

	/**
	 * Looks for a cell whose id equals name and wraps it in a DocumentQueryPanel. Returns null
	 * when none matches, which drop uses to test whether a named table exists here.
	 */
	public DocView findShapeByName(String name) {
		for(int i=0;i<rowHeights.length;i++)
			for(int j=0;j<columnWidths.length;j++) {
				TableCell rd = cells[i][j];
				if (rd.id.equals(name))
					return new DocumentQueryPanel(editor,rd);
			}
		return null;
	}

	/** 对所有选中的单元格设置填充色 */
	public void setFillColor(String value)
	{
		for(int j=selectionStart.x;j<=selectionEnd.x;j++)
			for(int i=selectionStart.y;i<=selectionEnd.y;i++)
			{
				TableCell rd=cells[i][j];
				rd.putAttribute("fillColor",value);
			}
	}

	/** 复制区域到剪切板 */
	public void copySelectionToClipboard()
	{
		// Builds a new Table from the selected range: sizes in logical units, width and height as
		// their sums, and each cell's content deep-copied into a new TableCell with row and col
		// counted from the range corner. Cells whose copy throws are left out.
		Table te=new Table(getDocument());
		StringBuffer sbh=new StringBuffer();
		StringBuffer sbw=new StringBuffer();
		int wn=0,hn=0;
		for(int i=selectionStart.y;i<=selectionEnd.y;i++)
		{
			if (i>selectionStart.y) sbh.append(",");
			sbh.append(editor.toLogical(rowHeights[i]));
			hn+=editor.toLogical(rowHeights[i]);
		}
		for(int j=selectionStart.x;j<=selectionEnd.x;j++)
		{
			if (j>selectionStart.x) sbw.append(",");
			sbw.append(editor.toLogical(columnWidths[j]));
			wn+=editor.toLogical(columnWidths[j]);
		}
		te.width=wn;
		te.height=hn;
		te.rowHeights=sbh.toString();
		te.colWidths=sbw.toString();
		StringBuffer sb=new StringBuffer();
		for(int i=selectionStart.y;i<=selectionEnd.y;i++)
		{
			if (i>selectionStart.y) sb.append("\r\n");
			for(int j=selectionStart.x;j<=selectionEnd.x;j++)
			{
				if (j>selectionStart.x) sb.append("\t");
				sb.append(cells[i][j].toString());
				try
				{
					TableCell rd=new TableCell((DocElement)ElementLayout.copyTree(getDocument(), cells[i][j].getContent()));
					rd.row=i-selectionStart.y;
					rd.col=j-selectionStart.x;
					te.children.add(rd);
				}
				catch(HgException he)
				{
				}
			}
		}
		// The table is wrapped in a fresh white container element as wide as this view and 200
		// high. pasteTransferable looks for this shape, a view whose first shape is a TableEditor,
		// under the rect flavor.
		DocView view=new DocView(editor,new DocElement(new XDoc()));
		view.paragraphs.clear();
		view.setSize(getViewWidth(),200);
		view.model.color=Color.WHITE;
		DocElement ele=(DocElement)view.syncToModel();
		ele.children.add(te);
		DocClipboard.copy(ele);
	}

	protected void deleteForward()
	{
		deleteSelected();
	}

	protected void handleClick(int x,int y,MouseEvent me)
	{
		// A click outside every cell moves the selection to (0,0) and unflags it, which
		// hasSelectedShapes reads as no selection. A click inside the current selection opens the
		// editor on that cell, and any other click selects it.
		TableCell cell=getCellAt(new Point(me.getX(),me.getY()));
		if (cell==null)
		{
			selectCell(new Point(0,0));
			cells[0][0].flag=false;
		}
		else if (isInSelection(cell))
			startEditing(cell);
		else
			selectCell(new Point(cell.col,cell.row));
	}

	private boolean isInSelection(TableCell cell)
	{
		if (cell.col>=selectionStart.x && cell.col<=selectionEnd.x
			&& cell.row>=selectionStart.y && cell.row<=selectionEnd.y)
			return true;
		else
			return false;
	}

	/**
	 * Clears each selected cell's content children and sql, keeping its attributes and spans. With
	 * no cell selection the delete goes to the parent view.
	 */
	public void deleteSelected()
	{
		if (hasSelectedShapes())
		{
			for(int row=selectionStart.y;row<=selectionEnd.y;row++)
				for(int col=selectionStart.x;col<=selectionEnd.x;col++)
				{
					cells[row][col].getContent().children.clear();
					cells[row][col].sql="";
				}
			repaint();
		}
		else
			((DocEditor2)super.getParent()).deleteSelected();
	}

	public void cutSelection()
	{
		// Copies before clearing, so the clipboard holds the content that is then removed.
		copySelectionToClipboard();
		deleteSelected();
	}

	/** 从剪切板粘贴 */
	public void pasteFromClipboard()
	{
		Transferable t=Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		pasteTransferable(t);
	}

	/**
	 * Accepts three kinds of data. A copied table block, under the rect flavor, is pasted cell by
	 * cell from selectionStart. Plain text is split into rows and items. Anything else is pasted
	 * into the selected cell through a temporary cell editor. Errors are logged.
	 */
	public void pasteTransferable(Transferable transf)
	{
		try
		{
			boolean found=false;
			DataFlavor[] flavors=transf.getTransferDataFlavors();
			for(int i=0;i<flavors.length;i++)
			{
				if (flavors[i].getHumanPresentableName()
					.equals(DocClipboard.rectFlavor.getHumanPresentableName()))
				{
					DocView view=new DocView(editor,(DocElement)transf.getTransferData(flavors[i]));
					if (view.shapes.size()>0 && view.shapes.get(0) instanceof TableEditor)
					{
						TableEditor te=(TableEditor)view.shapes.get(0);
						// The grid grows at its end so a pasted block of r×c cells fits from
						// selectionStart; each deep-copied cell gets its new row and col, and
						// cells whose copy throws keep their old content.
						ensureRows(selectionStart.y+te.rowHeights.length);
						ensureColumns(selectionStart.x+te.columnWidths.length);
						for(int r=0;r<te.rowHeights.length;r++)
						{
							for(int c=0;c<te.columnWidths.length;c++)
							try
							{
								cells[selectionStart.y+r][selectionStart.x+c]=
									(TableCell)ElementLayout.copyTree(getDocument(), te.cells[r][c]);
								cells[selectionStart.y+r][selectionStart.x+c].row=selectionStart.y+r;
								cells[selectionStart.y+r][selectionStart.x+c].col=selectionStart.x+c;
							}
							catch (Exception ex) {}
						}//end for
						found=true;
					}
					// Scanning stops at the rect flavor even if it held no table.
					break;
				}
				else if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor))
				{
					String source=(String)transf.getTransferData(flavors[i]);
					if (source.length()>0)
					{
						found=true;
						// The delimiter comes from the first line: a comma after its first
						// character, else a space, else a tab. Example: "a,b\nc,d" pasted at (1,1)
						// needs 3 rows and 3 columns, and each item is set as cell text.
						String[] lines=source.split("\n");
						ensureRows(selectionStart.y+lines.length);
						String dl=null;
						if (lines[0].indexOf(",")>0)
							dl=",";
						else if (lines[0].indexOf(" ")>0)
							dl=" ";
						else
							dl="\t";
						for(int r=0;r<lines.length;r++)
						{
							String[] items=lines[r].split(dl);
							ensureColumns(selectionStart.x+items.length);
							for(int c=0;c<items.length;c++)
							try
							{
								DocElement.setText(cells[selectionStart.y+r][selectionStart.x+c], items[c]);
							}
							catch (Exception e) {}
						}//end for
					}
				}
			}//end for
			if (!found)
			{
				//其他格式交给单元格编辑器粘贴
				DocumentQueryPanel rce=new DocumentQueryPanel(editor,
					new TableCell(getDocument(),cells[selectionStart.y][selectionStart.x].getAttributes()));
				rce.pasteFromClipboard();
				cells[selectionStart.y][selectionStart.x]=(TableCell)rce.syncToModel();
			}
			repaint();
		}
		catch (Exception ex)
		{
			Log.error(HgException.getStackTraceMsg(ex));
		}
	}

	/** 保证表格的行数足够,必要时自动增加.始终从行尾扩展 */
	public void ensureRows(int count)
	{
		if (count>rowHeights.length)
		{
			int pos=selectionStart.y;
			selectionStart.y=rowHeights.length;
			insertRows(count-rowHeights.length);
			selectionStart.y=pos;
		}
	}

	/**
	 * Column counterpart of ensureRows: count is the total columns required, and new columns go at
	 * the end.
	 */
	public void ensureColumns(int count)
	{
		if (count>columnWidths.length)
		{
			int pos=selectionStart.x;
			selectionStart.x=columnWidths.length;
			insertColumns(count-columnWidths.length);
			selectionStart.x=pos;
		}
	}

	/** 选中所有单元格 */
	public void selectAll()
	{
		selectRange(new Point(0,0),new Point(columnWidths.length-1,rowHeights.length-1));
		repaint();
	}

	protected void handleKeyPressed(KeyEvent evt)
	{
		int key=evt.getKeyCode();
		if (key==KeyEvent.VK_LEFT || key==KeyEvent.VK_RIGHT || key==KeyEvent.VK_UP
			|| key==KeyEvent.VK_DOWN || key==KeyEvent.VK_HOME || key==KeyEvent.VK_END)
		{
			// Arrow keys move a single-cell selection from selectionStart and stop at the grid
			// edges; Home and End jump to the first or last column of the current row.
			if (key==KeyEvent.VK_LEFT)
			{
				if (selectionStart.x>0)
					selectCell(new Point(selectionStart.x-1,selectionStart.y));
			}
			else if (key==KeyEvent.VK_RIGHT)
			{
				if (selectionStart.x<columnWidths.length-1)
					selectCell(new Point(selectionStart.x+1,selectionStart.y));
			}
			else if (key==KeyEvent.VK_UP)
			{
				if (selectionStart.y>0)
					selectCell(new Point(selectionStart.x,selectionStart.y-1));
			}
			else if (key==KeyEvent.VK_DOWN)
			{
				if (selectionStart.y<rowHeights.length-1)
					selectCell(new Point(selectionStart.x,selectionStart.y+1));
			}
			else if (key==KeyEvent.VK_HOME)
				selectCell(new Point(0,selectionStart.y));
			else if (key==KeyEvent.VK_END)
				selectCell(new Point(columnWidths.length-1,selectionStart.y));
			repaint();
		}
		else if (key==KeyEvent.VK_BACK_SPACE)
		{
			deleteForward();
			repaint();
		}
		else if (key==KeyEvent.VK_DELETE)
		{
			// Ctrl+Delete passes the delete to the parent view; plain Delete and Backspace clear
			// the selected cells' content.
			if (evt.isControlDown())
				((DocEditor2)getParent()).deleteForward();
			else
				deleteForward();
		}
	}

	public void applyBlockProperty(String name,Object value)
	{
		// j walks rows and k columns. Each selected cell is wrapped in a DocumentQueryPanel, all
		// its text selected, the property applied, and the cell replaced by the synced result.
		for(int j=selectionStart.y;j<=selectionEnd.y;j++)
			for(int k=selectionStart.x;k<=selectionEnd.x;k++)
			{
				DocumentQueryPanel rce=new DocumentQueryPanel(editor,cells[j][k]);
				rce.selectAll();
				rce.applyBlockProperty(name,value);
				cells[j][k]=(TableCell)rce.syncToModel();
			}
		repaint();
	}

	/** 对选中的每一个单元格设置属性 */
	public void applyPropertyToSelection(String propKey,Object value)
	{
		// Same wrap, apply and replace pattern as applyBlockProperty, without selecting text
		// first.
		for(int j=selectionStart.y;j<=selectionEnd.y;j++)
			for(int k=selectionStart.x;k<=selectionEnd.x;k++)
			{
				DocumentQueryPanel rce=new DocumentQueryPanel(editor,cells[j][k]);
				rce.putProperty(propKey,value);
				cells[j][k]=(TableCell)rce.syncToModel();
			}
		repaint();
	}

	public boolean hasSelectedShapes()
	{
		// A selection exists when selectionStart is off the origin or the origin cell is flagged;
		// handleClick clears both to mean no selection.
		return !selectionStart.equals(new Point(0,0)) || cells[0][0].flag;
	}

	public Object clone()
	{
		try
		{
			// The clone edits a deep copy of the model, so changes do not reach this table; if the
			// copy fails the superclass clone is used.
			return new TableEditor(editor,(Table)ElementLayout.copyTree(getDocument(),model));
		}
		catch (HgException e)
		{
			return super.clone();
		}
	}

	/** 读取Excel文件 */
	public void importExcel()
	{
		JFileChooser fc=new JFileChooser();
		fc.setFileFilter(new ExtensionFileFilter2("xls","Excel文档"));
		fc.setDialogTitle("打开");
		if (fc.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			// The library named "poi" is required before the sheet is read. The imported table
			// then replaces the grid and the model through setupGrid.
			FeatureCheck.requireLibrary("poi");
			Table table=ExcelImporter.importSheet(getDocument(),fc.getSelectedFile().getPath());
			setupGrid(table);
		}
		catch(Exception ex)
		{
			ErrorHandler.showError(null, ex);
		}
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
		// Marks the table selected and under a drag, so a repaint can show it as a drop target.
		selected=true;
		dragOverActive=true;	
		repaint();
	}

	public void drop(DropTargetDropEvent dtde)
	{
		// The drop is handled only when it lands on a cell; dragOver has already moved the
		// selection to that cell.
		TableCell cell=getCellAt(dtde.getLocation());
		if (cell!=null)
		{
			dragOverActive=false;
			Transferable trans=dtde.getTransferable();
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			DataFlavor[] flavors=trans.getTransferDataFlavors();
			String source=DragState.dragKind;
			// A view dragged from within the editor is synced to its model. A wrapper with one
			// element child is unwrapped, and the result becomes the selected cell's inner
			// element.
			if (source.equals("editor") || source.equals("editor_rect"))
			{
				DocElement ele=(DocElement)((DocView)DragState.view).syncToModel();
				if (ele.children.size()==1 && ele.children.get(0) instanceof DocElement)
					ele=(DocElement)ele.children.get(0);
				cells[selectionStart.y][selectionStart.x].setInnerRect(ele);
				editor.refreshView();
			}
			else if (!source.equals(""))
			{
				for(int i=0;i<flavors.length;i++)
				{
					Object obj=null;
					try
					{
						obj=trans.getTransferData(flavors[i]);
					}
					catch(Exception ex){}
					if (obj!=null)
					{
						// Each later transfer item goes one row lower, below the previous one,
						// growing the table when needed, so several dropped items fill a column
						// downward.
						if (i>0)
						{
							//多项的情况下,从单元格的位置开始向下粘贴,所以只检查行
							ensureRows(cell.row+2);//+1代表新的一行
							cell=cells[cell.row+1][cell.col];
						}
						DocView view=null;
						if (source.equals("varTree"))
						{
							if (obj instanceof String)
							{
								String t=(String)obj;
								// Numbering templates open NumberingDialog with the text between
								// the two-character delimiters and are replaced by the built
								// pattern if confirmed.
								if (t.startsWith("{%$a.") && t.endsWith(".i%}")
									|| t.startsWith("{%a(") && t.endsWith("'i')%}"))
								{
									NumberingDialog nd=new NumberingDialog();
									nd.showWith(t.substring(2,t.length()-2));
									if (nd.confirmed)
									{
										t=nd.buildPattern();
										obj=t;
									}
								}
								// When the editor has data items, a {%$...%} path is rewritten
								// into a v() call and passed through AggregateDialog. Example:
								// {%$order.amount%} becomes {%v('order','amount')%}.
								if (editor.hasDataItems() && t.startsWith("{%"))
								{
									if (t.startsWith("{%$"))
										t=new StringBuffer("{%v('")
											.append(StringUtil.replace(t.substring(3,t.length()-2),".","','"))
											.append("')%}").toString();								
									AggregateDialog ad=new AggregateDialog();
									ad.parseExpression(t);
									t=ad.toTemplateText();
								}
								DocElement.setText(cell, t);
							}
						}
						else if (source.equals("gShapeLib"))
						{
							// A group shape refers to the library element by name and takes its
							// size.
							GroupShape gs=new GroupShape(getDocument());
							gs.groupName=obj.toString();
							DocElement ele=DocLoader2.findElement(getDocument(), obj.toString());
							gs.width=ele.width;
							gs.height=ele.height;
							view=new ShapeField(editor,gs);
						}
						else if (source.equals("compLib"))
						{
							view=DocView.createElement(editor,DocLoader2.findElement(getDocument(), obj.toString()));
						}
						else if (source.equals("styleLib"))
						{
							try
							{
								view=editor.styleLib.createStyledView(getDocument(), obj.toString());
							}
							catch (Exception e) {ErrorHandler.showError(new HgException("格式"+obj.toString()+"复制失败",e));}
						}
						else if (source.equals("style"))
						{
							try
							{
								view=editor.formatPanel.loadStyle(getDocument(), obj.toString());
							}
							catch (Exception e) {ErrorHandler.showError(new HgException("格式"+obj.toString()+"复制失败",e));}
						}
						else if (source.equals("xml"))
						{
							if (editor.xmlEditor.isTextType())
							{
								DocElement.setText(cell, obj.toString());
							}
							else
							{
								view=editor.xmlEditor.createDropComponent(getDocument(),obj.toString(),dtde);
								// An XML table item gives the cell its sql and the {%xv()%} text;
								// HTML and text items stay views; any other view is kept only as
								// its text.
								if (view instanceof TableDocItem)
								{
									cell.sql=((DocData)view.model).sqlText;
									DocElement.setText(cell, "{%xv()%}");
									view=null;
								}
								else if ((view instanceof HtmlPanel) || (view instanceof TextDocItem))
									;
								else
								{
									DocElement.setText(cell, view.getText());
									view=null;
								}
							}//end inline
						}
						// A resulting view is placed at the cell origin and set as the cell's
						// inner element; the footer panel loads it except for style and component
						// library drops.
						if (view!=null)
						{
							view.selected=true;
							view.setLocation(0,0);
							if (!source.equals("styleLib") && !source.equals("compLib"))
								editor.footerPanel.loadFrom(view);
							cell.setInnerRect(view.model);
							if (source.equals("varTree") && obj instanceof String)
							{
								String t=(String)obj;
								if (editor.hasDataItems() && t.startsWith("{%"))
								{
									if (t.startsWith("{%$"))
										t=new StringBuffer("{%v('")
											.append(StringUtil.replace(t.substring(3,t.length()-2),".","','"))
											.append("')%}").toString();
									String tableName=t.substring(4,t.length()-3).split(",")[0];
									if (findShapeByName(tableName)!=null)
										view.model.putAttribute("top", new StringBuffer("{%a(")
											.append(tableName).append(",'top')+a(").append(tableName)
											.append(",'totalHeight')%}").toString());
									AggregateDialog ad=new AggregateDialog();
									ad.parseExpression(t);
									t=ad.toTemplateText();
								}//end varTree table item
								DocElement.setText(cell, t);
							}
						}
					}//end if
				}//end for
				editor.refreshView();
			}//end from other source
			else
				pasteTransferable(trans);
			selectionFrame.setSelected(false);
			repaint();
			dtde.getDropTargetContext().dropComplete(true);
			// The drag kind is cleared after a handled drop.
			DragState.dragKind="";
		}//end dropping a cell
	}

	/**
	 * Needs a cell edit to be open. It commits the edit, retypes the selected cells, then reopens
	 * the editor on the same cell so it shows the new element. Always returns null.
	 */
	public DocView replaceShapeWithType(DocView oldView,String shapeType)
	{
		TableCell rd=editingCell;
		commitEditor();
		changeElementType(shapeType);
		startEditing(rd);
		return null;
	}

	/** 对所有选中的表格单元格的实现类进行替换,保留原有属性和子元素. */
	public void changeElementType(String shapeType)
	{
		// shapeType is matched against this list, and its index picks the element class to build.
		// A name not in the list leaves the cells unchanged.
		String[] names=new String[]{"ellipse","rectangle","polygon","path","text","if","for",
			"while","table","column","pageset","crosstable","group","table2","img","chart","xdoc"
			,"extele","gshape","html","input","cross"};
		DocElement nv=null;
		for(int i=selectionStart.y;i<=selectionEnd.y;i++)
		{
			for(int j=selectionStart.x;j<=selectionEnd.x;j++)
			{
				// Each new element is built from the old content's attributes and takes over its
				// children before it replaces the cell's inner element.
				DocElement ele=cells[i][j].getContent();
				HashMap oldProps=ele.getAttributes();
				for(int k=0;k<names.length;k++)
				{
					if (names[k].equals(shapeType))
					{
						if (k==0)
							nv=new DocSource(getDocument(),oldProps);
						else if (k==1)
							nv=new DocElement(getDocument(),oldProps);
						else if (k==2)
							nv=new PolygonElement(getDocument(),oldProps);
						else if (k==3)
						{
							// For "path" the old element's base shape becomes a path string,
							// closed with "Z".
							Shape shape=ele.getBaseShape((Graphics2D)getGraphics());
							nv=new PathElement2(getDocument(),oldProps);
							nv.putAttribute("path",new StringBuffer(String.valueOf(ShapeFactory.pathToString(shape))).append("Z").toString());
						}
						else if (k==4)
							nv=new TextShape(getDocument(),oldProps);
						else if (k==5)
							nv=new TextShape(getDocument(),oldProps);
						else if (k==6)
							nv=new DocData(getDocument(),oldProps);
						else if (k==7)
							nv=new DocData(getDocument(),oldProps);
						else if (k==8)
							nv=new DocData(getDocument(),oldProps);
						else if (k==9)
							nv=new FieldElement(getDocument(),oldProps);
						else if (k==10)
							nv=new PageSetData(getDocument(),oldProps);
						else if (k==11)
							nv=new CrossTable(getDocument(),oldProps);
						else if (k==12)
							nv=new RollupGroup(getDocument(),oldProps);
						else if (k==13)
						{
							nv=new Table(getDocument(),oldProps);
							((Table)nv).setDimensions(1,1);
						}
						else if (k==14)
							nv=new ImageElement(getDocument(),oldProps);
						else if (k==15)
							nv=new LayoutUnits(getDocument(),oldProps);
						else if (k==16)
							nv=new SubDocElement(getDocument(),oldProps);
						else if (k==17)
							nv=new ExtEleElement(getDocument(),oldProps);
						else if (k==18)
						{
							// For "gshape" the old element's XML is kept as the group name.
							nv=new GroupShape(getDocument(),oldProps);
							((GroupShape)nv).groupName=XmlReader.toElement(ele).asXML();
						}
						else if (k==19)
							nv=new TextShape(getDocument(),oldProps);
						else if (k==20)
							nv=new InputField(getDocument(),oldProps);
						else if (k==21)
							nv=new TableCell(getDocument(),oldProps);
						nv.children.addAll(ele.children);
						cells[i][j].setInnerRect(nv);//设置元素属性和子元素
						break;
					}//end if
				}//end for
			}//end for
		}//end for
		editor.refreshView();
		repaint();
	}

	public void setBounds(int x, int y, int width, int height)
	{
		int oldw=getWidth();
		int oldh=getHeight();
		int oldx=getX();
		int oldy=getY();
		super.setBounds(x, y, width, height);
		if (columnWidths!=null)//对象解析过程中,构造函数里调用时,rowHeights/columnWidths为空
		{
			// A width-only change is taken from the last column when the left edge stayed put, and
			// from the first column when it moved. Example: width 200 to 180 with x unchanged
			// takes 20 from the last column. Height changes go the same way through rows; a change
			// in both just rescales.
			if (oldw!=getWidth() && oldh==getHeight())
			{
				int dw=oldw-getWidth();
				if (x==oldx)
					columnWidths[columnWidths.length-1]-=dw;
				else
					columnWidths[0]-=dw;
			}
			else if (oldh!=getHeight() && oldw==getWidth())
			{
				int dh=oldh-getHeight();
				if (y==oldy)
					rowHeights[rowHeights.length-1]-=dh;
				else
					rowHeights[0]-=dh;
			}
			if (oldw!=getWidth() || oldh!=getHeight())
				recalcLayout();
		}
	}

	/** 按当前尺寸按比例重新分配行高列宽,并更新单元格位置 */
	private void recalcLayout()
	{
		// Content size is the component minus two handles, two margins and two border weights.
		int ch=getHeight()-editor.getHandleSize()*2-model.margin*2-(int)model.weight*2;
		int cw=getWidth()-editor.getHandleSize()*2-model.margin*2-(int)model.weight*2;
		int wn,hn;
		wn=hn=0;
		for(int j=0;j<columnWidths.length;j++)
		{
			if (columnWidths[j]<editor.getHandleSize())//限制最小列宽
				columnWidths[j]=editor.getHandleSize();
			wn+=columnWidths[j];
		}
		for(int i=0;i<rowHeights.length;i++)
		{
			if (rowHeights[i]<editor.getHandleSize())//限制最小行高
				rowHeights[i]=editor.getHandleSize();
			hn+=rowHeights[i];
		}
		// Each size is scaled by content size over the clamped total and truncated, then clamped
		// again. Example: cw 200 and widths {30,30,30} give 66 each, and the last column takes the
		// missing 2 to reach 68.
		for(int i=0;i<rowHeights.length;i++)
			rowHeights[i]=(int)((double)rowHeights[i]/hn*ch);
		for(int j=0;j<columnWidths.length;j++)
			columnWidths[j]=(int)((double)columnWidths[j]/wn*cw);
		int wa,ha;
		wa=ha=0;
		for(int j=0;j<columnWidths.length;j++)
		{
			if (columnWidths[j]<editor.getHandleSize())//限制最小列宽
				columnWidths[j]=editor.getHandleSize();
			wa+=columnWidths[j];
		}
		for(int i=0;i<rowHeights.length;i++)
		{
			if (rowHeights[i]<editor.getHandleSize())//限制最小行高
				rowHeights[i]=editor.getHandleSize();
			ha+=rowHeights[i];
		}
		// The remainder keeps the sums equal to the content size unless clamping pushes them over.
		// Both arrays must be non-empty.
		rowHeights[rowHeights.length-1]+=ch-ha;
		if (rowHeights[rowHeights.length-1]<editor.getHandleSize())
			rowHeights[rowHeights.length-1]=editor.getHandleSize();
		columnWidths[columnWidths.length-1]+=cw-wa;
		if (columnWidths[columnWidths.length-1]<editor.getHandleSize())
			columnWidths[columnWidths.length-1]=editor.getHandleSize();
		updateCellPositions();
	}

	 
}
