/*
 * Turns each page of a document into a grid. Every element, text run and table cell gets a
 * rectangle in scaled page coordinates. All distinct left and right edges become column boundaries
 * and all top and bottom edges become row boundaries, and each element is then mapped to the rows
 * and columns it covers. Results go out only through protected hooks, empty here, in a fixed order
 * per page: onPageStart, onRowDone, onGapAdded per column, onGapSet per row, then per element
 * onItemCell, onBoxAdded, onItemLabel and onItemPlaced as they apply, then onPageDone, with
 * onLayoutDone once at the end.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

public class DocLayout extends DocPrinter
{
	public DocLayout(XDoc doc)
	{
		super(doc);
	}
	/**
	 * Shared scratch graphics from FileFormats, used here only to measure text runs and lay out
	 * element lines.
	 */
	private java.awt.Graphics2D getGraphics()
	{
		return FileFormats.scratchGraphics;
	}
	//排版全部页并扩大排版单元
	public void layoutAllPages() throws java.lang.Exception
	{
		java.util.HashSet xSet=new java.util.HashSet();
		java.util.HashSet ySet=new java.util.HashSet();
		java.util.ArrayList xs=new java.util.ArrayList();
		java.util.ArrayList ys=new java.util.ArrayList();
		java.util.ArrayList placed=new java.util.ArrayList();
		for(int p=0;p<doc.pageCount;p++)
		{
			// pageNo is one-based while p indexes pages from zero.
			doc.pageNo=p+1;
			onPageStart(p);
			// The sets and lists are reused for every page, so each page starts them empty.
			xSet.clear();
			ySet.clear();
			xs.clear();
			ys.clear();
			placed.clear();
			DocElement parent=(DocElement)pages.get(p);
			java.util.ArrayList lines=parent.getLines();
			for(int l=0;l<lines.size();l++)
			{
				LineBox line=(LineBox)lines.get(l);
				// Line coordinates are divided by the scale back to document units;
				// collectItemRects scales them again when it builds the rectangle.
				int x=(int)(line.x/doc.scale);
				for(int k=0;k<line.items.size();k++)
				{
					Object item=line.items.get(k);
					//文本生成一个外框,放在独立的排版单元
					if(item instanceof TextRun2)
					{
						java.awt.geom.Rectangle2D bounds=((TextRun2)item).measure(getGraphics());
						DocElement box = new BlockBox(doc);
						box.left=x;
						box.top=(int)(line.y/doc.scale);
						box.width=(int)(bounds.getWidth()*1.20);
						box.height=(int)(bounds.getHeight());
						box.fillColor=((TextRun2)item).backColor;
						TextParagraph   paragraph= new TextParagraph(doc);
						paragraph.children.add(item);
						box.children.add(paragraph);
						x+=bounds.getWidth();
						collectItem(placed,xSet,ySet,box);
					}
					else if(item instanceof DocElement)
					{
						DocElement box=(DocElement)item;
						// Overwrites the element's own left and top with its place in the line.
						box.left=x;
						box.top=(int)(line.y/doc.scale);
						x+=box.width;
						collectItem(placed,xSet,ySet,box);
					}
				}
			}
			//收集排版单元,表格按单元格收集
			for(int c=0;c<parent.children.size();c++)
			{
				if(parent.children.get(c) instanceof Table)
				{
					DocElement box=(DocElement)parent.children.get(c);
					int paperHeight = doc.getPaper().getHeight();
					// y0 is the negated scaled table top, which lets collectTable drop rows lying
					// above the page or past the paper height.
					collectTable(placed,xSet,ySet,box,0,0,-doc.intScale(box.top),paperHeight);
				}
				else if(parent.children.get(c) instanceof DocElement)
				{
					collectItemRects(placed,xSet,ySet,(DocElement)parent.children.get(c),0,0);
				}
			}
			//把单元坐标放到坐标表
			xs.addAll(xSet);
			ys.addAll(ySet);
			java.util.Collections.sort(xs);
			java.util.Collections.sort(ys);
			// Passes the counts of distinct row and column edges, taken before a 0 is prepended
			// below.
			onRowDone(ys.size(),xs.size());
			int prev=0;
			// Prepending 0 makes the first gap measure from the page edge; e.g. edges 10, 50, 80
			// become 0, 10, 50, 80 and give column widths 10, 40 and 30 at indices 0, 1 and 2.
			if(xs.size()>0 && !xs.get(0).equals(new Integer(0)))
			{
				xs.add(0,new Integer(0));
			}
			for(int g=0;g<xs.size();g++)
			{
				if(g>0)
				{
					onGapAdded(g-1,(((Integer)xs.get(g)).intValue() - prev));
					prev=((Integer)xs.get(g)).intValue();
				}
			}
			prev=0;
			if(ys.size()>0 && !ys.get(0).equals(new Integer(0)))
			{
				ys.add(0,new Integer(0));
			}
			// Rows work the same way, each onGapSet passing row index g-1 and its height.
			for(int g=0;g<ys.size();g++)
			{
				if(g>0)
				{
					onGapSet(g-1,(((Integer)ys.get(g)).intValue() - prev));
					prev=((Integer)ys.get(g)).intValue();
				}
			}
			// Reused for every element, cell holds grid indices: x and y are the first column and
			// row, width and height the column and row just past the element, so an onItemPlaced
			// override that keeps it must copy it.
			java.awt.Rectangle cell=new java.awt.Rectangle();
			for(int i=0;i<placed.size();i+=2)
			{
				DocElement box=(DocElement) placed.get(i);
				java.awt.Rectangle rect=(java.awt.Rectangle) placed.get(i+1);
				// Column k spans xs[k] to xs[k+1]; with xs 0, 10, 50, 80 a rectangle from 10 to 80
				// gets cell.x 1 and cell.width 3, so it covers columns 1 and 2.
				for(int k=0;k<xs.size();k++)
				{
					if(rect.x==((Integer)xs.get(k)).intValue())
					{
						cell.x=k;
					}
					if(rect.width==((Integer)xs.get(k)).intValue())
					{
						cell.width = k;
						break;
					}
				}
				for(int k=0;k<ys.size();k++)
				{
					if(rect.y==((Integer)ys.get(k)).intValue())
					{
						cell.y=k;
					}
					if(rect.height==((Integer)ys.get(k)).intValue())
					{
						cell.height = k;
						break;
					}
				}
				//多个单元的排版是否允许合并,有图片的不合并
				boolean allowMerge=true;
				// Merging is considered only when the element spans more than one column or row.
				if( (cell.width-cell.x)>1 || (cell.height-cell.y)>1)
				{
					for(int c=0;c<box.children.size();c++)
					{
						if(box.children.get(c) instanceof ImageElement)
						{
							allowMerge=false;
							break;
						}
					}
				}
				else
				{
					allowMerge=false;
				}
				// Only elements whose children are all paragraphs of text runs are merged, so a
				// spanning element with other content is reported at its top-left cell alone.
				if(allowMerge && !hasOnlyTextRuns(box))
				{
					allowMerge=false;
				}
				if(allowMerge==false)
				{
					onItemCell(box,cell.y,cell.x);
				}
				else
				{
					// Each covered cell is reported, then the whole span with inclusive bottom row
					// and right column.
					for(int r=cell.y;r<cell.height;r++)
					{
						for(int cl=cell.x;cl<cell.width;cl++)
						{
							onItemCell(box,r,cl);
						}
					}
					onBoxAdded(cell.y,(short)cell.x,cell.height-1,(short)(cell.width-1));
				}
				if(hasOnlyTextRuns(box))
				{
					onItemLabel(box,cell.y,cell.x,box.toString());
				}
				// These element types, or a filter, a gradient other than "0" on a fill colour, a
				// fill image, a line other than "1,1,1,1" or a positive arc, also go to
				// onItemPlaced with the grid cell.
				if(box instanceof ImageElement
				 || box instanceof LayoutUnits
				 || box instanceof DocSource
				 || box instanceof ExtEleElement
				 || box instanceof TextShape
				 || box instanceof PolygonElement
				 || box instanceof PathElement2
				 || (box.filter!=null && box.filter.length()>0)
				 || (box.fillColor!=null && box.gradual.length()>0 && !box.gradual.equals("0"))
				 || (box.fillImage!=null && box.fillImage.length()>0)
				 || (box.line!=null && box.line.length()>0 && !box.line.equals("1,1,1,1"))
				 || box.arc>0)
				{
					onItemPlaced(box,cell);
				}
			}
			onPageDone(p);
		}
		onLayoutDone();
	}
	/**
	 * Empty hooks; a subclass overrides those it needs, and only onItemPlaced may throw.
	 */
	protected void onRowDone(int rows,int cols)
	{
	}
	protected void onLayoutDone()
	{
	}
	protected void onPageDone(int pageIndex)
	{
	}
	protected void onGapSet(int index,int gap)
	{
	}
	protected void onGapAdded(int index,int gap)
	{
	}
	protected void onBoxAdded(int top,int left,int bottom,int right)
	{
	}
	protected void onPageStart(int pageIndex)
	{
	}
	protected void onItemPlaced(DocElement box,Rectangle cellRect) throws java.lang.Exception
	{
	}
	/**
	 * layoutAllPages passes the top row as x and the left column as y.
	 */
	protected void onItemLabel(DocElement box,int x,int y,String text)
	{
	}
	protected void onItemCell(DocElement box,int top,int left)
	{
	}
	/**
	 * Collects a page-level element with zero offset.
	 */
	private void collectItem(java.util.ArrayList list,java.util.HashSet xSet,java.util.HashSet ySet,DocElement parent)
	{
		collectItemRects(list,xSet,ySet,parent,0,0);
	}
	/**
	 * Returns the unscaled rectangle of a non-null cell, with spans cut at the table edge; e.g.
	 * rows 20, 30, 40 and a cell at row 1 with rowSpan 5 give y 20 and height 30+40=70.
	 */
	private java.awt.Rectangle cellRect(int rows[],int cols[],TableCell cells[][],int rowIndex,int colIndex)
	{
		java.awt.Rectangle rect=new java.awt.Rectangle();
		int x=0,y=0,w=0,h=0;
		for(int i=0;i<rowIndex;i++) y+=rows[i];
		for(int i=0;i<colIndex;i++) x+=cols[i];
		for(int i=0;i<cells[rowIndex][colIndex].rowSpan;i++)
		{
			if(rowIndex+i < rows.length)
				h+=rows[rowIndex+i];
		}
		for(int i=0;i<cells[rowIndex][colIndex].colSpan;i++)
		{
			if(colIndex+i < cols.length)
				w+=cols[colIndex+i];
		}
		rect.setFrame(x,y,w,h);
		return rect;
	}
	/**
	 * Like the table branch of collectItemRects, but keeps only rows whose scaled span lies within
	 * y0 to y0+maxHeight; e.g. with a scaled table top of -40, y0 is 40, rows starting at 0 or 30
	 * are skipped and a row starting at 60 is kept if it ends by 40 plus the paper height.
	 */
	private void collectTable(java.util.ArrayList list,java.util.HashSet xSet,java.util.HashSet ySet,DocElement parent,int deltaX,int deltaY,int y0,int maxHeight)
	{
		Table table=(Table)parent;
		deltaX+=doc.intScale(table.left);
		deltaY+=doc.intScale(table.top);
		// Both size lists must be comma-separated integers, otherwise parseInt throws.
		String hh[]=table.rowHeights.split(",");
		String ww[]=table.colWidths.split(",");
		int rows[]=new int[hh.length];
		int cols[]=new int[ww.length];
		for(int i=0;i<rows.length;i++) rows[i]=Integer.parseInt(hh[i]);
		for(int i=0;i<cols.length;i++) cols[i]=Integer.parseInt(ww[i]);
		TableCell cells[][]=new TableCell[rows.length][cols.length];
		for(int i=0;i<table.children.size();i++)
		{
			TableCell cell=(TableCell)table.children.get(i);
			// Cells outside the declared rows and columns are skipped, and a later cell at the
			// same position replaces an earlier one.
			if(cell.row<rows.length && cell.col<cols.length)
			{
				cells[cell.row][cell.col]=cell;
			}
		}
		int y=0;
		for(int j=0;j<rows.length;j++)
		{
			if(y>=y0 && (y+doc.intScale(rows[j]))<=(y0+maxHeight))
			{
				for(int i=0;i<cols.length;i++)
				{
					if(cells[j][i]!=null)
					{
						java.awt.Rectangle src=cellRect(rows,cols,cells,j,i);
						// Start and end edges are scaled separately, so a shared edge of
						// neighbouring cells becomes one integer and one grid line; the rectangle
						// stores the right and bottom edges in width and height.
						java.awt.Rectangle dest=new java.awt.Rectangle(
							doc.intScale(src.x)+deltaX,
							doc.intScale(src.y)+deltaY,
							doc.intScale(src.x+src.width)+deltaX,
							doc.intScale(src.y+src.height)+deltaY
							);
						xSet.add(new Integer(dest.x));
						xSet.add(new Integer(dest.width));
						ySet.add(new Integer(dest.y));
						ySet.add(new Integer(dest.height));
						// list holds element and rectangle pairs in turn, which layoutAllPages
						// reads two at a time.
						list.add(cells[j][i]);
						list.add(dest);
					}
				}
			}
			y+=doc.intScale(rows[j]);
		}
	}
	/**
	 * Recursively collects an element and its descendants, with deltaX and deltaY the scaled
	 * corner of the enclosing element; nested tables are collected cell by cell without any page
	 * bounds.
	 */
	private void collectItemRects(java.util.ArrayList list,java.util.HashSet xSet,java.util.HashSet ySet,DocElement parent,int deltaX,int deltaY)
	{
		if(parent instanceof Table)
		{
			Table table=(Table)parent;
			deltaX+=doc.intScale(table.left);
			deltaY+=doc.intScale(table.top);
			String hh[]=table.rowHeights.split(",");
			String ww[]=table.colWidths.split(",");
			int rows[]=new int[hh.length];
			int cols[]=new int[ww.length];
			for(int i=0;i<rows.length;i++) rows[i]=Integer.parseInt(hh[i]);
			for(int i=0;i<cols.length;i++) cols[i]=Integer.parseInt(ww[i]);
			TableCell cells[][]=new TableCell[rows.length][cols.length];
			for(int i=0;i<table.children.size();i++)
			{
				TableCell cell=(TableCell)table.children.get(i);
				if(cell.row<rows.length && cell.col<cols.length)
				{
					cells[cell.row][cell.col]=cell;
				}
			}
			for(int j=0;j<rows.length;j++)
			{
				for(int i=0;i<cols.length;i++)
				{
					if(cells[j][i]!=null)
					{
						java.awt.Rectangle src=cellRect(rows,cols,cells,j,i);
						java.awt.Rectangle dest=new java.awt.Rectangle(
							doc.intScale(src.x)+deltaX,
							doc.intScale(src.y)+deltaY,
							doc.intScale(src.x+src.width)+deltaX,
							doc.intScale(src.y+src.height)+deltaY
							);
						xSet.add(new Integer(dest.x));
						xSet.add(new Integer(dest.width));
						ySet.add(new Integer(dest.y));
						ySet.add(new Integer(dest.height));
						list.add(cells[j][i]);
						list.add(dest);
					}
				}
			}
			return;
		}
		// An element with zero or negative size is dropped together with its children.
		if(parent.width<=0||parent.height<=0) return;
		java.awt.Rectangle rect=new java.awt.Rectangle(
			doc.intScale(parent.left)+deltaX,
			doc.intScale(parent.top)+deltaY,
			doc.intScale(parent.left+parent.width)+deltaX,
			doc.intScale(parent.top+parent.height)+deltaY);
		xSet.add(new Integer(rect.x));
		xSet.add(new Integer(rect.width));
		ySet.add(new Integer(rect.y));
		ySet.add(new Integer(rect.height));
		// Children and laid-out items are placed relative to this element's scaled corner.
		deltaX=rect.x;
		deltaY=rect.y;
		list.add(parent);
		list.add(rect);
		// An element holding only text runs stays one box; any other element also has its laid-out
		// lines collected item by item, as on the page.
		if(!hasOnlyTextRuns(parent))
		{
			ArrayList laidLines = parent.getLayoutLines(getGraphics());
			for(int l=0;l<laidLines.size();l++)
			{
				LineBox line=(LineBox)laidLines.get(l);
				int x=(int)(line.x/doc.scale);
				for(int k=0;k<line.items.size();k++)
				{
					Object item=line.items.get(k);
					//文本生成一个外框,放在独立的排版单元
					if(item instanceof TextRun2)
					{
						java.awt.geom.Rectangle2D bounds=((TextRun2)item).measure(getGraphics());
						DocElement box = new BlockBox(doc);
						box.left=x;
						box.top=(int)(line.y/doc.scale);
						box.width=(int)(bounds.getWidth());
						box.height=(int)(bounds.getHeight());
						box.fillColor=((TextRun2)item).backColor;
						TextParagraph   paragraph= new TextParagraph(doc);
						paragraph.children.add(item);
						box.children.add(paragraph);
						x+=bounds.getWidth();
						collectItemRects(list,xSet,ySet,box,deltaX,deltaY);
					}
					else if(item instanceof DocElement)
					{
						DocElement box=(DocElement)item;
						box.left=x;
						box.top=(int)(line.y/doc.scale);
						x+=box.width;
						collectItemRects(list,xSet,ySet,box,deltaX,deltaY);
					}
				}
			}
		}
		for(int i=0;i<parent.children.size();i++)
		{
			if(parent.children.get(i) instanceof DocElement)
			{
				collectItemRects(list,xSet,ySet,(DocElement)parent.children.get(i),deltaX,deltaY);
			}
		}
	}
	/**
	 * True only when there is at least one child and every child is a TextParagraph whose children
	 * are all TextRun2; an empty paragraph passes, an empty box does not.
	 */
	private boolean hasOnlyTextRuns(DocElement box)
	{
		for(int i=0;i<box.children.size();i++)
		{
			if(!(box.children.get(i) instanceof TextParagraph))
			{
				return false;
			}
			TextParagraph para=(TextParagraph)box.children.get(i);
			for(int k=0;k<para.children.size();k++)
			{
				if(!(para.children.get(k) instanceof TextRun2))
					return false;
			}
		}
		return box.children.size()!=0;
	}
}
