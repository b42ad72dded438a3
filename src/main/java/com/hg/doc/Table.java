/*
 * A table element keeps its row heights and column widths as comma-separated integer lists and
 * holds its cells as TableCell children addressed by row and col. resolve places the children in a
 * grid, fills gaps with blank cells, marks every cell covered by a span with the spanning cell as
 * parent, and populates each cell from the session. It then expands the size lists by how many
 * rows and columns each source row and column grew to, rewrites spans and list-entry positions,
 * and moves the cells' children into a new table. computeSizes grows rows and columns to fit
 * unspanned cells, and paintRange scales the stored sizes to the current box before painting each
 * root cell. propagateRight and propagateUp walk left or up through the grid, passing each cell's
 * found index on to the next.
 */
package com.hg.doc;

import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A box which is composed of a set of TableCells.
 */
public class Table extends BlockBox {
	/**
	 * Row heights, one integer per row, stored under the attribute key "rows"; an empty string
	 * means unknown, and ensureSizes then derives it from the children.
	 */
	public String rowHeights;
	/**
	 * Column widths, one integer per column, stored under the attribute key "cols"; empty works
	 * the same way as rowHeights.
	 */
	public String colWidths;

	public Table(XDoc doc, HashMap map) {
		super(doc, map);
	}
	public Table(XDoc doc) {
		super(doc);
	}
	/**
	 * Both lists start empty, so a new table gets its sizes from ensureSizes or setDimensions.
	 */
	protected void initDefaults() {
		super.initDefaults();
		typeName = "table";
		rowHeights = "";
		colWidths = "";
	}
	protected ElementLayout cloneFor(XDoc doc) {
		return new Table(doc, getAttributes());
	}
	/**
	 * Uses 20 for each row and 60 for each column; for example, (2, 3) gives "20,20" and
	 * "60,60,60".
	 */
	public void setDimensions(int rows, int columns) {
		setUniformSizes(rows, columns, 20, 60);
	}
	/**
	 * Writes one entry per row and per column with no trailing comma; a count of zero leaves that
	 * list empty.
	 */
	public void setUniformSizes(int rows, int columns, int height, int width) {
		StringBuffer buffer = new StringBuffer();
		for(int i= 0; i < rows; i++) {
			if(i > 0) {
				buffer.append(",");
			}
			buffer.append(height);
		}
		rowHeights = buffer.toString();		
		buffer.setLength(0);
		for(int i= 0; i < columns; i++) {
			if(i > 0) {
				buffer.append(",");
			}
			buffer.append(width);
		}
		colWidths = buffer.toString();		
	}
	/**
	 * If "rows" or "cols" is missing from the map, the current value is kept.
	 */
	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		rowHeights= MapValues.getString(map, "rows", rowHeights);
		colWidths= MapValues.getString(map, "cols", colWidths);
	}
	public HashMap getAttributes() {
		HashMap map= super.getAttributes();
		map.put("rows", rowHeights);
		map.put("cols", colWidths);
		// extraAttributes is put last, so it overrides "rows" or "cols" if it holds the same keys.
		map.putAll(extraAttributes);
		return map;
	}
	/**
	 * Works on a grid of the source cells, sized by the source lists, and builds a new table whose
	 * lists and spans describe the expanded layout.
	 */
	public ElementLayout resolve(Session session) throws HgException {
		Table result = new Table(TextUtil.getResDoc(session),super.resolve(session).getAttributes());

		// After ensureSizes, a list is empty only when no child gives a row or column, and then
		// the result has no cells.
		ensureSizes();
		if(rowHeights.length() == 0 || colWidths.length() == 0) {
			return result;
		}

		// These entries go through Integer.parseInt, so each must be a plain integer.
		String[] rows = rowHeights.split(",");
		String[] cols= colWidths.split(",");

		int[] heights= new int[rows.length];
		int[] widths= new int[cols.length];
		for(int i= 0; i < heights.length; i++) {
			heights[i]=Integer.parseInt(rows[i]);
		}
		for(int i= 0; i < widths.length; i++) {
			widths[i]=Integer.parseInt(cols[i]);
		}
		// Each child's row and col must lie inside the lists; a later child at the same position
		// replaces an earlier one.
		TableCell[][] cells= new TableCell[heights.length][widths.length];
		for(int i= 0; i < children.size(); i++) {
			TableCell cell = (TableCell) children.get(i);
			cells[cell.row][cell.col]= cell;
		}
		// Every empty position gets a blank cell, so the loops below never meet null.
		for(int i= 0; i < heights.length; i++) {
			for(int j= 0; j < widths.length; j++) {
				if(cells[i][j] == null) {
					cells[i][j]= new TableCell(document);
				}
			}
		}
		// here, we have to propagate 'parent' to all cells covered by a span
		for(int i= 0; i < heights.length; i++) {
			for(int j= 0; j < widths.length; j++) {
				TableCell cell = cells[i][j];
				// Only a cell not yet covered can start a span. Its whole block, itself included,
				// gets it as parent, and the block must fit in the grid. For example, a cell at
				// (0,0) with rowSpan 2 marks (0,0) and (1,0).
				if(cell.parent == null && (cell.rowSpan > 1 || cell.colSpan > 1)) {
					for(int k= 0; k < cell.rowSpan; k++) {
						for(int m= 0; m < cell.colSpan; m++) {
							cells[i+k][j+m].parent= cell;
						}
					}
					// Clears the spanning cell's own parent so it stays a root cell while the rest
					// of its block points to it.
					cell.parent= null;
				}
			}
		}
		// Row-major order is needed because layoutCell reads the cell to the left and the cell
		// above, which are populated first.
		for(int i= 0; i < heights.length; i++) {
			for(int j= 0; j < widths.length; j++) {
				layoutCell(session, cells, i, j);
			}
		}

		StringBuffer buffer= new StringBuffer();
		int totalHeight= 0;
		int index= 0;
		for(int i= 0; i < heights.length; i++) {
			// collectWidths lays out the row from its right end and returns in result_[0] how many
			// rows it expands to. The row's height is repeated that many times; for example,
			// heights {20,30} expanding to 3 and 1 give "20,20,20,30".
			int[] result_= collectWidths(cells, widths.length, i, 0, index);
			index+= result_[0];
			for(int j= 0; j < result_[0]; j++) {
				if(buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(heights[i]);
				totalHeight+= heights[i];
			}
		}
		result.rowHeights= buffer.toString();
		int totalWidth= 0;
		buffer.setLength(0);
		index= 0;
		for(int i= 0; i < widths.length; i++) {
			// Same for columns: each width is repeated by the number of columns its column expands
			// to, and index is the running start.
			int[] result_= collectHeights(cells, heights.length, 0, i, index);
			index+= result_[0];
			for(int j= 0; j < result_[0]; j++) {
				if(buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(widths[i]);
				totalWidth+= widths[i];
			}
		}
		result.colWidths= buffer.toString();
		// Needs result.rowHeights and result.colWidths in their expanded form, because it indexes
		// them with expanded positions.
		resolveSpans(result, cells, heights, widths);
		for(int i= 0; i < heights.length; i++) {
			for(int j= 0; j < widths.length; j++) {
				// Children are added in grid order, row by row.
				cells[i][j].addChildrenTo(result);
			}
		}
		// Grows rows and columns of the result to fit the cells' content and sets the table's own
		// size.
		result.computeSizes();
		return result;
	}
	/**
	 * For each root cell with a span, sets the span of the cells it produced to the number of
	 * expanded rows or columns it covers. List cells also have their entries moved, and the size
	 * arrays rearranged, so that each entry's rows or columns lie together.
	 */
	private void resolveSpans(Table target, TableCell[][] cells, int[] heights, int[] widths) {
		// because the row/col span is still not known, we have to resolve it
		String[] tRows = target.rowHeights.split(",");
		String[] tCols= target.colWidths.split(",");
		int[] tHeights= new int[tRows.length];
		int[] tWidths= new int[tCols.length];
		for(int i= 0; i < tHeights.length; i++) {
			tHeights[i]=Integer.parseInt(tRows[i]);
		}
		for(int i= 0; i < tWidths.length; i++) {
			tWidths[i]=Integer.parseInt(tCols[i]);
		}
		for(int i= 0; i < heights.length; i++) {
			for(int j= 0; j < widths.length; j++) {
				TableCell cell = cells[i][j];
				if(cell.parent == null) {
					if(cell.rowSpan > 1) {
						// a vertical list cell: divide the row space among the list entries
						if(cell.sql.length() > 0 && cell.direction == 0) {
							for(int k= 0; k < cell.cells.length; k++) {
								for(int m= 0; m < cell.cells[k].length; m++) {
									ArrayList list= (ArrayList) cell.cells[k][m];
									int sum= 0;
									// The first entry's row is where the rearranged block begins.
									int startrow= ((TableCell)list.get(0)).row;
									// Reads the bottom covered cell's list at this list's last
									// index. Its row plus rowSpan, minus startrow, is the block's
									// size; for example, startrow 2, row 6 and rowSpan 2 give 6.
									int parent2row= ((TableCell) ((ArrayList) cells[cell.row+cell.rowSpan-1][cell.col].cells[0][0]).get(list.size()-1)).row;
									int distance= (parent2row+((TableCell) ((ArrayList) cells[cell.row+cell.rowSpan-1][cell.col].cells[0][0]).get(list.size()-1)).rowSpan) - startrow;
									if(distance >= 0) {
										int[] newHeights= new int[distance];
										int dstIndex= 0;
										ArrayList shiftedChildren = new ArrayList();
										for(int n= 0; n < list.size(); n++) {
											((TableCell) list.get(n)).row= startrow+dstIndex;
											((TableCell) list.get(n)).rowSpan= 0;
											for(int p= 0; p < cell.rowSpan; p++) {
												// each spanned row adds its rows for this entry to the entry's span
												TableCell cell2= cells[cell.row+p][cell.col+1];
												// count is how many expanded rows entry n takes in
												// the cell right of spanned row p, starting at
												// srcIndex; those heights are copied into the
												// entry's part of the block.
												int count= cell2.getRowHeight(n);
												int srcIndex= cell2.getRowY(n);
												System.arraycopy(tHeights, srcIndex, newHeights, dstIndex, count);
												// Moves the produced cells right of the span, in
												// that row's source cells, by the same amount as the
												// heights. shiftedChildren stops a cell from being
												// moved twice.
												shiftCellsRow(cells[cell.row+p], cell.col+1, srcIndex, srcIndex+count-1, dstIndex-srcIndex+startrow, shiftedChildren);
												dstIndex+= count;
												((TableCell) list.get(n)).rowSpan += count;
											}
										}
										// The reordered heights replace the block starting at
										// startrow.
										System.arraycopy(newHeights, 0, tHeights, startrow, newHeights.length);
									}
								}
							}
						}
						else {
							// not a list: the span becomes the number of rows the cells to the right expand to
							int distance= 0;
							// A cell in the last column has nothing to its right, so it keeps its
							// source span.
							if(cell.col+1<widths.length) {
								for(int j2= 0; j2 < cell.rowSpan; j2++) {
									try {
										// If getRowCount fails, the stack trace is printed and
										// that row adds nothing to the span.
										distance+= cells[cell.row+j2][cell.col+1].getRowCount();
									}
									catch(Exception exc) {
										exc.printStackTrace();
									}
								}
							}
							else {
								distance= cell.rowSpan;
							}
							for(int k= 0; k < cell.cells.length; k++) {
								for(int m= 0; m < cell.cells[k].length; m++) {
									((TableCell)cell.cells[k][m]).rowSpan= distance;
								}
							}
						}
					}
					if(cell.colSpan > 1) {
						// a horizontal list cell: divide the column space among the list entries
						if(cell.sql.length() > 0 && cell.direction == 1) {
							for(int k= 0; k < cell.cells.length; k++) {
								for(int m= 0; m < cell.cells[k].length; m++) {
									ArrayList list= (ArrayList) cell.cells[k][m];
									int sum= 0;
									int startcol= ((TableCell)list.get(0)).col;
									// Mirrors the vertical case, reading the rightmost covered
									// cell's list to find where the block of columns ends.
									int parent2col= ((TableCell) ((ArrayList) cells[cell.row][cell.col+cell.colSpan-1].cells[0][0]).get(list.size()-1)).col;
									int distance= (parent2col+((TableCell) ((ArrayList) cells[cell.row][cell.col+cell.colSpan-1].cells[0][0]).get(list.size()-1)).colSpan) - startcol;
									if(distance >= 0) {
										int[] newWidths= new int[distance];
										int dstIndex= 0;
										ArrayList shiftedChildren = new ArrayList();
										for(int n= 0; n < list.size(); n++) {
											((TableCell) list.get(n)).col= startcol+dstIndex;
											((TableCell) list.get(n)).colSpan= 0;
											for(int p= 0; p < cell.colSpan; p++) {
												// each spanned column adds its columns for this entry to the entry's span
												TableCell cell2= cells[cell.row+1][cell.col+p];
												// count is how many expanded columns entry n takes
												// in the cell below spanned column p, starting at
												// srcIndex.
												int count= cell2.getColumnWidth(n);
												int srcIndex= cell2.getColumnX(n);
												System.arraycopy(tWidths, srcIndex, newWidths, dstIndex, count);
												// Moves the produced cells in that column, from the
												// row below the span downwards, so that they follow
												// the moved widths.
												shiftCellsCol(cells, cell.col+p, cell.row+1, srcIndex, srcIndex+count-1, dstIndex-srcIndex+startcol, shiftedChildren);
												dstIndex+= count;
												((TableCell) list.get(n)).colSpan += count;
											}
										}
										System.arraycopy(newWidths, 0, tWidths, startcol, newWidths.length);
									}
								}
							}
						}
						else {
							// not a list: the span becomes the number of columns the cells below expand to
							int distance= 0;
							// A cell in the last row has nothing below it, so it keeps its source
							// span.
							if(cell.row+1<heights.length) {
								for(int j2= 0; j2 < cell.colSpan; j2++) {
									distance+= cells[cell.row+1][cell.col+j2].getColumnCount();
								}
							}
							else {
								distance= cell.colSpan;
							}
							for(int k= 0; k < cell.cells.length; k++) {
								for(int m= 0; m < cell.cells[k].length; m++) {
									((TableCell)cell.cells[k][m]).colSpan= distance;
								}
							}
						}
					}
				}
			}
		}
		// The rearranged arrays are written back to the target's lists.
		StringBuffer buffer= new StringBuffer();
		for(int i= 0; i < tHeights.length; i++) {
			if(i> 0) {
				buffer.append(",");
			}
			buffer.append(tHeights[i]);
		}
		target.rowHeights= buffer.toString();
		buffer.setLength(0);
		for(int i= 0; i < tWidths.length; i++) {
			if(i> 0) {
				buffer.append(",");
			}
			buffer.append(tWidths[i]);
		}
		target.colWidths= buffer.toString();
	}
	/**
	 * Adds offset to the row of every produced cell whose row lies in [from, to], in the row's
	 * source cells from col rightwards. For example, from 4, to 5 and offset -2 move rows 4 and 5
	 * to 2 and 3. An offset of zero changes nothing.
	 */
	private void shiftCellsRow(TableCell[] cells, int col, int from, int to, int offset, ArrayList shiftedChildren) {
		if(offset == 0) {
			return;
		}
		for(int i= col;i < cells.length; i++) {
			for(int j= 0; j < cells[i].cells.length; j++) {
				for(int k=0; k < cells[i].cells[j].length; k++) {
					// A slot in cells holds either a single TableCell or an ArrayList of them, and
					// both kinds are shifted.
					if(cells[i].cells[j][k] instanceof TableCell) {
						TableCell cell= (TableCell) cells[i].cells[j][k];
						if(cell.row >= from && cell.row <= to) {
							if(!shiftedChildren.contains(cell)) {
								cell.row+= offset;
								shiftedChildren.add(cell);
							}
						}
					}
					else {
						ArrayList list= (ArrayList) cells[i].cells[j][k];
						for(int m= 0; m < list.size(); m++) {
							TableCell cell= (TableCell) list.get(m);
							if(cell.row >= from && cell.row <= to) {
								if(!shiftedChildren.contains(cell)) {
									cell.row+= offset;
									shiftedChildren.add(cell);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Same as shiftCellsRow for columns: scans column srcCol from srcRow downwards and moves col
	 * values in [from, to] by offset.
	 */
	private void shiftCellsCol(TableCell[][] cells, int srcCol, int srcRow, int from, int to, int offset, ArrayList shiftedChildren) {
		if(offset == 0) {
			return;
		}
		for(int i= srcRow;i < cells.length; i++) {
			for(int j= 0; j < cells[i][srcCol].cells.length; j++) {
				for(int k=0; k < cells[i][srcCol].cells[j].length; k++) {
					if(cells[i][srcCol].cells[j][k] instanceof TableCell) {
						TableCell cell= (TableCell) cells[i][srcCol].cells[j][k];
						if(cell.col >= from && cell.col <= to) {
							if(!shiftedChildren.contains(cell)) {
								cell.col+= offset;
								shiftedChildren.add(cell);
							}
						}
					}
					else {
						ArrayList list= (ArrayList) cells[i][srcCol].cells[j][k];
						for(int m= 0; m < list.size(); m++) {
							TableCell cell= (TableCell) list.get(m);
							if(cell.col >= from && cell.col <= to) {
								if(!shiftedChildren.contains(cell)) {
									cell.col+= offset;
									shiftedChildren.add(cell);
								}
							}
						}
					}
				}
			}
		}
	}
	// the table is sized from its rows and columns, not from its cells' positions
	public void updateSize() {
		computeSizes();
	}
	/**
	 * Tables with SIZE_NORMAL keep their size. Otherwise each child starts at its row and column
	 * size and is updated; only unspanned cells can grow their row or column to their new size.
	 * Children are handled in list order, so a later cell starts from sizes already grown by
	 * earlier ones.
	 */
	public void computeSizes() {
		if(sizeType.equals(SIZE_NORMAL)) {
			return;
		}
		String[] rowParts= rowHeights.split(",");
		String[] colParts= colWidths.split(",");
		int[] heights= new int[rowParts.length];
		int[] widths= new int[colParts.length];

		for(int k= 0; k < heights.length; k++) {
			// Entries that are not numbers count as zero here.
			heights[k]= ValueConverter.toIntOrZero(rowParts[k]);
		}
		for(int k= 0; k < widths.length; k++) {
			widths[k]= ValueConverter.toIntOrZero(colParts[k]);
		}

		for(int i= 0; i < children.size(); i++) {
			TableCell cell= (TableCell) children.get(i);
			cell.width= widths[cell.col];
			cell.height= heights[cell.row];
			cell.updateSize();
			if(cell.colSpan <=1) {
				widths[cell.col]= Math.max(widths[cell.col], cell.width);
			}
			if(cell.rowSpan <=1) {
				heights[cell.row]= Math.max(heights[cell.row], cell.height);
			}
		}

		StringBuffer buffer= new StringBuffer();
		int sum= 0;
		for(int k= 0; k < heights.length; k++) {
			if(k > 0) {
				buffer.append(",");
			}
			buffer.append(heights[k]);
			sum+= heights[k];
		}
		// The border and the padding are added on both sides, as paintRange subtracts them.
		height= sum + padding*2 + (int) weight*2;
		rowHeights= buffer.toString();
		buffer.setLength(0);

		sum= 0;
		for(int k= 0; k < widths.length; k++) {
			if(k > 0) {
				buffer.append(",");
			}
			buffer.append(widths[k]);
			sum+= widths[k];
		}
		// For example, widths summing to 120 with padding 2 and weight 1 give 126.
		width= sum + padding*2 + (int) weight*2;
		colWidths= buffer.toString();	
	}
	// lays out a column from the given row downwards, each cell getting the result of the cell below it
	private int[] collectHeights(TableCell[][] cells, int total, int index, int col, int startIndex) {
		int[] result;
		// Recursion runs from the last row back up, so the top cell's layout gets the whole column
		// below it; the depth equals the row count.
		if(index == total-1) {
			result= cells[index][col].layoutColumns(null, startIndex);
		}
		else {
			result= cells[index][col].layoutColumns(collectHeights(cells, total, index+1, col, startIndex), startIndex);
		}
		return result;
	}
	// lays out a row from the given column rightwards, each cell getting the result of the cell right of it
	private int[] collectWidths(TableCell[][] cells, int total, int row, int index, int startIndex) {
		int[] result;
		// Recursion runs from the last column back, so the leftmost cell's layout gets the rest of
		// the row.
		if(index == total-1) {
			result= cells[row][index].layoutRows((int[]) null, startIndex);
		}
		else {
			result= cells[row][index].layoutRows(collectWidths(cells, total, row, index+1, startIndex), startIndex);
		}
		return result;
	}
	/**
	 * Lays out one cell. A cell covered by a span takes over the content of the spanning cell;
	 * any other cell is populated using the row count of the cell to its left and the column
	 * count of the cell above it.
	 */
	private void layoutCell(Session session, TableCell[][] cells, int i, int j) throws HgException {
		if(cells[i][j] == null) {
			return;
		}
		// A covered cell gets its own copy of the parent's cells and shares the parent's columns,
		// rowSets, sql and direction. The parent lies above or to the left of it, so it has
		// already been populated.
		if(cells[i][j].parent != null) {
			cells[i][j].cells= cells[i][j].parent.copyCells();
			cells[i][j].columns= cells[i][j].parent.columns;
			cells[i][j].rowSets= cells[i][j].parent.rowSets;
			cells[i][j].sql= cells[i][j].parent.sql;
			cells[i][j].direction= cells[i][j].parent.direction;
		}
		else {
			// Cells in the first row or column have nothing above or left of them, so both counts
			// default to 1.
			int columnHeight= 1;
			int rowWidth= 1;
			if(i > 0) {
				if(cells[i-1][j] != null) {
					columnHeight= cells[i-1][j].getColumnCount();
				}
			}
			if(j > 0) {
				if(cells[i][j-1] != null) {
					rowWidth= cells[i][j-1].getRowCount();
				}
			}
			cells[i][j].populate(session, rowWidth, columnHeight, cells, this);
		}
	}
	public Object clone() {
		return new Table(document, getAttributes());
	}
	/**
	 * Position starts inside padding and border and adds the sizes of earlier rows and columns.
	 * The size sums the spanned rows and columns, stopping at the table edge; for example, padding
	 * 2, weight 1 and rowHeights {20,30} put row 1 at y 23.
	 */
	public Rectangle cellBounds(int[] rowHeights, int[] colWidths, TableCell[][] cells_, int row, int col) {
		int y= 0;
		int x= 0;
		int startY= padding + (int) weight;
		int startX= padding + (int) weight;
		int w= 0;
		int h= 0;
		
		Rectangle cellBounds= new Rectangle();
		// compute the cell's position
		for(int i= 0; i <row; i++) {
			// add previous rows if the row index is > 0
			startY+= rowHeights[i];
		}
		for(int i= 0; i < col; i++) {
			// add previous columns if the column index is > 0
			startX+= colWidths[i];
		}
		// compute the size of the cell
		for(int i= 0; i <cells_[row][col].rowSpan; i++) {
			if(row +i < rowHeights.length) {
				h+= rowHeights[row+i];
			}
		}
		for(int i= 0; i < cells_[row][col].colSpan; i++) {
			if(col+i < colWidths.length) {
				w+= colWidths[col+i];
			}
		}
		cellBounds.setFrame(startX, startY, w, h);
		return cellBounds;
	}
	public void paint2(Graphics2D g) {
		if(TextUtil.checkShapeCondition(this)) {
			// Paints the whole height of the table.
			paintRange(g, 0, height);
		}
	}
	public void ensureSizes() {
		// Gives each row 20 and each column 60, counting rows and columns from the farthest extent
		// of any child; for example, a cell at row 1 with rowSpan 2 gives 3 rows. Both lists are
		// replaced even if only one was empty.
		if(rowHeights.length() == 0 || colWidths.length() == 0) {
			int rows= 0;
			int columns= 0;
			for(int i= 0; i < children.size(); i++) {
				TableCell cell = (TableCell) children.get(i);
				if(cell.row + cell.rowSpan > rows) {
					rows= cell.row + cell.rowSpan;
				}
				if(cell.col + cell.colSpan > columns) {
					columns= cell.col + cell.colSpan;
				}
			}
			setDimensions(rows, columns);
		}
	}
	public void paintRange(Graphics2D g, int first, int height_) {
		Shape clip = applyClip(g);
		ensureSizes();
		
		String[] rowParts= rowHeights.split(",");
		String[] colParts= colWidths.split(",");
		int[] heights= new int[rowParts.length];
		int[] widths= new int[colParts.length];

		for(int k= 0; k < heights.length; k++) {
			// Entries that are not numbers fall back to 20 for rows and 60 for columns.
			heights[k]= ValueConverter.toInt(rowParts[k], 20);
		}
		for(int k= 0; k < widths.length; k++) {
			widths[k]= ValueConverter.toInt(colParts[k], 60);
		}
		// total sizes
		int sumWidths= 0;
		int sumHeights= 0;
		for(int k= 0; k < widths.length; k++) {
			sumWidths+= widths[k];
		}
		for(int k= 0; k < heights.length; k++) {
			sumHeights+= heights[k];
		}
		// size adjustments
		int totalHeight= height - padding*2 - (int) weight*2;
		int totalWidth= width - padding*2 - (int) weight*2;
		
		for(int k= 0; k < heights.length; k++) {
			// Each size is scaled by its share of the total and truncated; for example, heights
			// {20,30} in 100 become 40 and 60.
			heights[k]= (int) ((double) heights[k] / sumHeights * totalHeight);
		}
		for(int k= 0; k < widths.length; k++) {
			widths[k]= (int) ((double) widths[k] / sumWidths * totalWidth);
		}
		// clip the values so that the vertical and horizontal space is really filled
		sumWidths= 0;
		sumHeights= 0;
		for(int k= 0; k < widths.length; k++) {
			if(widths[k] < 0) {
				widths[k]= 0;
			}
			sumWidths+= widths[k];
		}
		for(int k= 0; k < heights.length; k++) {
			if(heights[k] < 0) {
				heights[k]= 0;
			}
			sumHeights+= heights[k];
		}
		// The last row takes the rounding remainder; for example, three rows of 33 in 100 sum to
		// 99, so the last row becomes 34.
		heights[heights.length-1]+= totalHeight-sumHeights;
		if(heights[heights.length-1] < 0) {
			heights[heights.length-1]= 0;
		}
		widths[widths.length-1]+= totalWidth-sumWidths;
		if(widths[widths.length-1] < 0) {
			widths[widths.length-1]= 0;
		}
		
		TableCell[][] cells= new TableCell[heights.length][widths.length];

		for(int k= 0; k < children.size(); k++) {
			TableCell cell = (TableCell) children.get(k);
			// Children outside the grid are not painted.
			if(cell.row < heights.length && cell.col < widths.length) {
				cells[cell.row][cell.col]= cell;
			}
		}
		
		int y= 0;
		for(int i= 0; i < heights.length; i++) {
			// A row is painted only if it lies wholly within first and first+height_.
			if(y >= first && y+heights[i] <= first+height_) {
				for(int j= 0; j < widths.length; j++) {
					if(cells[i][j] != null) {
						// Covered cells are skipped, because their root cell paints the whole
						// spanned area.
						if(cells[i][j].parent == null) {
							Rectangle rect= cellBounds(heights, widths, cells, i, j);
							TableCell cell= cells[i][j];
							cell.setBounds(rect.x, rect.y, rect.width, rect.height);
	
							Graphics2D tempG;
							if(cell.rotate == 0) {
								tempG = (Graphics2D) g.create(rect.x,rect.y, rect.width+1, rect.height+1);
							}
							else {
								// A rotated cell is drawn in a square whose side is the cell's
								// diagonal, centered on the cell. It is rotated about the square's
								// center, then translated so the cell's corner sits inside the
								// square.
								int size= (int) Math.ceil(Math.pow(Math.pow(cell.width, 2) + Math.pow(cell.height, 2), 0.5));
								tempG = (Graphics2D) g.create(cell.left-(size-cell.width)/2,cell.top-(size-cell.height)/2, size, size);
								tempG.transform(AffineTransform.getRotateInstance(Math.toRadians(cell.rotate), size/2, size/2));
								tempG.translate((size-cell.width)/2, (size-cell.height)/2);
							}
							cell.paint2(tempG);
							tempG.dispose();
						}
					}
				}
			}
			y+= heights[i];
		}
		restoreClip(g, clip);
		// The graphics passed in are disposed here, so callers must not use them afterwards.
		g.dispose();
	}
	/**
	 * Walks leftward along rowIndex, giving each cell's findRow result to the cell on its left as
	 * its start. A covered cell also sets x_ of the cells right of every row its parent spans, and
	 * runs findRow on the parent.
	 */
	public void propagateRight(TableCell[][] cells, int rowIndex, int colIndex, int startRowIndex) {
		if(colIndex < 0) {
			return;
		}
		if(cells[rowIndex][colIndex].parent != null) {
			TableCell parent= cells[rowIndex][colIndex].parent;
			for(int i= 0; i < parent.rowSpan; i++) {
				cells[parent.row+i][colIndex+1].x_= startRowIndex;
			}
			cells[rowIndex][colIndex].parent.findRow(cells, startRowIndex);
		}
		int finalIndex= cells[rowIndex][colIndex].findRow(cells, startRowIndex);
		if(colIndex > 0) {
			propagateRight(cells, rowIndex, colIndex-1, finalIndex);
		}
	}
	/**
	 * Walks upward along colIndex, giving each cell's findColumn result to the cell above as its
	 * start. A covered cell sets y_ of the cells in the row below its parent's top row, across the
	 * parent's colSpan, and runs findColumn on the parent.
	 */
	public void propagateUp(TableCell[][] cells, int rowIndex, int colIndex, int startColIndex) {
		if(rowIndex < 0) {
			return;
		}

		if(cells[rowIndex][colIndex].parent != null) {
			if(cells[rowIndex][colIndex].parent != null) {
				TableCell parent= cells[rowIndex][colIndex].parent;
				for(int i= 0; i <parent.colSpan; i++) {
					cells[parent.row+1][parent.col+i].y_= startColIndex;
				}
				cells[rowIndex][colIndex].parent.findColumn(cells, startColIndex);
			}
		}

		int finalIndex= cells[rowIndex][colIndex].findColumn(cells, startColIndex);
		if(rowIndex > 0) {
			propagateUp(cells, rowIndex-1, colIndex, finalIndex);
		}
	}
}
