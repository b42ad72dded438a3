/*
 * Acts as a table cell template that either draws itself as a block box or hands its attributes,
 * bounds and painting to a wrapped inner element. When bound to an SQL statement, populate expands
 * it into a grid whose positions each hold a list of instances, one per result row; without SQL
 * each position holds a single instance. layoutRows and layoutColumns then assign row, col and
 * spans to those instances, and the count, height, width and position queries read the expanded
 * sizes back. findRow and findColumn map a flat index back to x_, y_ and listIndex, which
 * getFieldValue, getRowSet and getResolved read, so those must be set before any field lookup.
 * Every grid method needs populate to have run first, because cells is null until then.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A cell of a <code>Table</code>.
 * A cell may wrap an inner element that is drawn in its place.
 * If the cell is bound to an SQL statement, it is expanded into one
 * instance per row of the result, kept as a list at each cell position.
 */
public class TableCell extends BlockBox
{  
  /**
   * When non-null, attribute reads and writes, positioning and painting go to this element, and
   * the cell's own children are cleared.
   */
  private DocElement drawn = null; // inner element drawn in place of this cell
  public String connection;
  public String sql;
  /**
   * Only read together with a non-empty sql; setAttributes only ever stores 1 or 0.
   */
  public int direction; // 1: horizontal, 0: vertical
  /**
   * After populate, each entry is a single TableCell when sql is empty, otherwise an ArrayList of
   * TableCell instances, one per result row.
   */
  public Object[][] cells; // indexed by row, column; a cell or a list of cells each
  public int columns; // column count of cells, kept also when cells has no row
  /**
   * Chooses which result row getFieldValue and getResolved read; populate sets it per instance,
   * and findRow and findColumn set it from a flat index.
   */
  public int listIndex = 0;
  /**
   * One result set per cell position, if the cell is bound to an SQL statement.
   */
  public RowSet[][] rowSets;
  /**
   * Together with y_, the grid position (index into cells and rowSets) that lookups use.
   */
  public int x_ = 0;
  public int y_ = 0;
  public boolean flag;
  public TableCell parent;  
  
  
  public TableCell(XDoc doc, HashMap map)
  {
    super(doc, map);
    // getAttributes stores the drawn element under this key, so a cell rebuilt from those
    // attributes gets its own copy of the inner element; a failed copy is only printed and leaves
    // the cell without one.
    if(map.containsKey("$innerRect$"))
    {
      try
      {
        setInnerRect((DocElement) ElementLayout.copyTree(doc, (DocElement) map.get("$innerRect$")));
      }
      catch (HgException e)
      {
        e.printStackTrace();
      }
    }
  }

  public TableCell(XDoc doc)
  {
    super(doc);
  }    

  /**
   * A TableCell's attributes and children are taken over; any other element becomes the drawn
   * element, and its bounds are copied onto this cell, the reverse of setInnerRect.
   */
  public TableCell(DocElement inner)
  {
    super(inner.document);
    if(inner instanceof TableCell)
    {
      setAttributes(inner.getAttributes());
      children.addAll(inner.children);
    }
    else
    {
      this.drawn = inner;
      typeName = inner.typeName;
      top = inner.top;
      height = inner.height;
      left = inner.left;
      width = inner.width;
    }
  }

  public void setInnerRect(DocElement inner)
  {
    // Wrapping itself would make paint2 and setAttributes call themselves without end.
    if(inner == this) return;

    if(inner instanceof TableCell)
    {
      typeName = "cell";
      drawn = null;
      // drawn is cleared before setAttributes so the attributes land on this cell instead of being
      // forwarded.
      setAttributes(inner.getAttributes());
      children.clear();
      children.addAll(inner.children);
    }
    else
    {
      typeName = inner.typeName;
      drawn = inner;
      children.clear();
      // Offsets are reset so the inner element is placed only by the left and top copied next and
      // later updated by setPosition.
      if (inner instanceof BlockBox)
      {
        ((BlockBox) inner).offsetX = 0;
        ((BlockBox) inner).offsetY = 0;
      }
      inner.left = left;
      inner.top = top;
      inner.width = width;
      inner.height = height;
    }
  }

  public DocElement getContent()
  {
    return drawn == null ? this : drawn;
  }

  public void setPosition(int offsetX, int offsetY, int left, int top)
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.left = left;
    this.top = top;
    // Keeps the drawn element at the cell's place, since painting goes to it.
    if(drawn != null)
    {
      if (drawn instanceof BlockBox)
      {
        ((BlockBox) drawn).offsetX = offsetX;
        ((BlockBox) drawn).offsetY = offsetY;
      }
      drawn.left = left;
      drawn.top = top;
    }
  }

  protected void initDefaults()
  {
    super.initDefaults();
    typeName = "cell";    
    height = 1;
    width = 1;
    sql = "";
    connection = "";
  }
  
  public void setAttributes(HashMap map)
  {
    // The cell's own conn, sql and direction stay unchanged while an inner element is drawn.
    if(drawn != null)
    {
      drawn.setAttributes(map);
      return;
    }
    super.setAttributes(map);
    connection = MapValues.getString(map, "conn", connection);
    sql = MapValues.getString(map, "sql", sql);
    // Without the key, direction keeps its previous value; any value other than "h" gives vertical
    // (0).
    if(!map.containsKey("direction")) return;
    String s = MapValues.getString(map, "direction", "h");
    if(s.equals("h")) direction = 1;
    else direction = 0;
  }


  public HashMap getAttributes()
  {
    HashMap map;
    if(drawn == null)
    {
      map = super.getAttributes();   
      map.put("conn", connection);
      map.put("sql", sql);
      String s = "";
    
      if(direction == 1) s = "h";
      else
        if(direction == 0) s = "v";

      map.put("direction", s);
    }
    else
    {
      // Pushes the cell's current bounds into the inner element first, so the saved attributes
      // carry the cell's geometry.
      drawn.top = top;
      drawn.height = height;
      drawn.left = left;
      drawn.width = width;
      map = drawn.getAttributes();
      map.put("$innerRect$", drawn);
    }
    // A cell rebuilt from this map, as in clone, cloneFor and copyCells, does not take over this
    // cell's position and size.
    map.remove("left");
    map.remove("top");
    map.remove("width");
    map.remove("height");
    return map;
  }

  public Object clone()
  {
    return new TableCell(document, getAttributes());
  }
  
  
  /**
   * In horizontal expansion each template column counts as its longest list; for example, with two
   * columns whose lists have sizes 3 and 1, then 2 and 2, the count is 3 + 2 = 5.
   */
  public int getColumnCount()
  {
    int count = 0;
    if(sql.length() > 0 && direction == 1)
    {
      for(int j = 0; j < columns; j++)
      {
        int h = 0;
        for(int i = 0; i < cells.length; i++)
          if(((ArrayList) cells[i][j]).size() > h) h = ((ArrayList) cells[i][j]).size();
        count += h;
      }
      return count;
    }
    else return columns;
  }  
  
  /**
   * In vertical expansion each template row counts as its longest list; an empty result adds
   * nothing.
   */
  public int getRowCount()
  {
    int count = 0;
    if(sql.length() > 0 && direction == 0)
    {
      for(int i = 0; i < cells.length; i++)
      {
        int w = 0;
        for(int j = 0; j < cells[i].length; j++)
          if(((ArrayList) cells[i][j]).size() > w) w = ((ArrayList) cells[i][j]).size();
        count += w;
      }  
      return count;
    }
    else return cells.length;
  }


  /**
   * In vertical expansion it picks the longest list in row i, the first on ties because of the
   * strict comparison, and sums the rowSpan values layoutRows gave its instances; otherwise it is
   * the rowSpan of the first cell of the row.
   */
  public int getRowHeight(int i) 
  {
    int h = 0;   
    if(sql.length() > 0 && direction == 0)
    {
      int k = 0;
      for(int j = 0; j < cells[i].length; j++)
        if(((ArrayList) cells[i][j]).size() > h) { h = ((ArrayList) cells[i][j]).size(); k = j; }
      ArrayList list = (ArrayList) cells[i][k];
      h = 0;
      for(int j = 0; j < list.size(); j++)
        h += ((TableCell) list.get(j)).rowSpan;
    }
    else     
      if(cells[i][0] instanceof BlockBox)
      {
        h = ((TableCell) cells[i][0]).rowSpan;       
      }
      else
      {
        h = ((TableCell) ((ArrayList) cells[i][0]).get(0)).rowSpan;
      }

    return h;
  }
  
  /**
   * Returns the row that layoutRows assigned to the first cell, or the first instance of its list,
   * in template row i.
   */
  public int getRowY(int i)
  {
    int y = 0;
    if(cells[i][0] instanceof TableCell) return ((TableCell) cells[i][0]).row;
    else return ((TableCell) ((ArrayList) cells[i][0]).get(0)).row;
  }


  /**
   * Mirror of getRowHeight for columns: the longest list in column i, summing colSpan in
   * horizontal expansion, otherwise the colSpan of the top cell.
   */
  public int getColumnWidth(int i) 
  {
    int w = 0;   
    if(sql.length() > 0 && direction == 1)
    {
      int k = 0;
      for(int j = 0; j < cells.length; j++)
        if(((ArrayList) cells[j][i]).size() > w) { w = ((ArrayList) cells[j][i]).size(); k = j; }
      ArrayList list = (ArrayList) cells[k][i];
      w = 0;
      for(int j = 0; j < list.size(); j++)
        w += ((TableCell) list.get(j)).colSpan;
    }    
    else     
      if(cells[0][i] instanceof BlockBox)
      {
        w = ((TableCell) cells[0][i]).colSpan;       
      }
      else
      {
        w = ((TableCell) ((ArrayList) cells[0][i]).get(0)).colSpan;
      }

    return w;
  }
  
  
  public int getColumnX(int i)
  {
    int x = 0;
    if(cells[0][i] instanceof TableCell) return ((TableCell) cells[0][i]).col;
    else return ((TableCell) ((ArrayList) cells[0][i]).get(0)).col;
  }


  /**
   * The table's propagateRight runs before x_ is set for row i, and propagateUp after y_ is set
   * for each column, so each sees the position in that order.
   */
  public void populate(Session ses, int ni, int nj, TableCell cells[][], Table ref) 
    throws HgException 
  {
    this.cells = new Object[ni][nj];
    this.columns = nj;
    if (sql.length() > 0)
      rowSets = new RowSet[ni][nj];

    for (int i = 0; i < ni; i++) 
    {
      ref.propagateRight(cells, this.row, this.col - 1, i);
      this.x_ = i;
      for (int j = 0; j < nj; j++) 
      {
        this.y_ = j;
        ref.propagateUp(cells, this.row - 1, this.col, j);
        
        if (sql.length() > 0) 
        {
          // Each grid position runs the statement anew; the result is kept so later lookups at
          // (x_, y_) read it.
          rowSets[i][j] = this.document.getRowSet(ses, this.connection, this.sql);
          
          // With a single field named $XPATH, each row's value is pushed on the document's
          // xpathStack while that row's instance is built and popped right after, keeping the
          // stack balanced.
          boolean isXPath = rowSets[i][j].fieldSize() == 1 
            && rowSets[i][j].fieldAt(0).name.equals("$XPATH");

          ArrayList list = new ArrayList();
          for (int k = 0; k < rowSets[i][j].size(); k++) 
          {
            if (isXPath)
              this.document.xpathStack.add(rowSets[i][j].getCellValue(k, 0));
            
            // listIndex is set to k first, so field lookups during instantiation read row k.
            this.listIndex = k;
            list.add((TableCell) this.instantiate(ses));
            
            if (isXPath)
              this.document.xpathStack.remove(this.document.xpathStack.size() - 1);            
          }
          
          // An empty result stores an empty list.
          this.cells[i][j] = list;
        } 
        else
          this.cells[i][j] = this.instantiate(ses);
      }
    }
  }

  /**
   * Without an inner element, the resolved instance gets an empty sql, so the grid methods and
   * getResolved treat it as a plain cell; with one, the resolved inner element is wrapped in a new
   * TableCell.
   */
  public ElementLayout instantiate(Session ses) throws HgException
  {
    if(drawn == null)
    {
      ElementLayout inst = super.resolve(ses);
      ((TableCell) inst).sql = "";
      return inst;
    }
    return new TableCell((DocElement) drawn.resolve(ses));
  }

  protected ElementLayout cloneFor(XDoc doc)
  {
    TableCell copy = new TableCell(doc, getAttributes());
    return copy;
  }    
  
  /**
   * b gives the height of each expanded row, or null for height 1; the result holds one height per
   * template row, and every instance gets row and rowSpan starting at y.
   */
  public int[] layoutRows(int b[], int y)
  {
    int[] result = new int[cells.length];
    
    int k = 0;
    
    if(sql.length() > 0 && direction == 0)
    {
      for(int i = 0; i < cells.length; i++)
      {
        result[i] = 0;
        for(int j = 0; j < cells[i].length; j++)
          if(((ArrayList) cells[i][j]).size() > result[i]) result[i] = ((ArrayList) cells[i][j]).size();
  
        // Instances of each list take consecutive entries of b from k, each placed below the
        // previous one. For b = {2, 1, 3} with lists of sizes 2 and 1 in row 0 and y = 0, the
        // first list gets rows 0 (span 2) and 2 (span 1), the second gets row 0 (span 2),
        // result[0] = 3 and k becomes 2.
        if(b != null)
        {
          for(int j = 0; j < cells[i].length; j++)
          {
            ArrayList list = (ArrayList) cells[i][j];
            for(int k2 = 0; k2 < list.size(); k2++)
            {         
              ((TableCell) list.get(k2)).rowSpan = b[k + k2];
                    
              if(k2 == 0) ((TableCell) list.get(k2)).row = y;
              else ((TableCell) list.get(k2)).row = ((TableCell)list.get(k2-1)).row + ((TableCell)list.get(k2-1)).rowSpan;                                          
            }
          }
          
          int n = result[i];
          result[i] = 0;
          for(int k2 = 0; k2 < n; k2++) result[i] += b[k + k2];
          k += n;
        }
        else
        {
          // With no heights given, each instance is one row high, stacked from y.
          for(int j = 0; j < cells[i].length; j++)
          {
            ArrayList list = (ArrayList) cells[i][j];
            for(int k2 = 0; k2 < list.size(); k2++)
            {
              ((TableCell) list.get(k2)).rowSpan = 1;
              ((TableCell) list.get(k2)).row = y + k2;
            }
          }
        }

        y += result[i];
      }
      
      return result;
    }

    // Here all instances in grid row i share one row and rowSpan b[i] (or 1); in horizontal
    // expansion layoutColumns spreads them across columns.
    for(int i = 0; i < cells.length; i++)
    {
      for(int j = 0; j < cells[i].length; j++)
      {
        if(b != null) result[i] = b[i];
        else result[i] = 1;

        if(!(cells[i][j] instanceof TableCell))
        {
          ArrayList v = (ArrayList) cells[i][j];
          for(int k2 = 0; k2 < v.size(); k2++)
          {
            ((TableCell) v.get(k2)).rowSpan = result[i];
            ((TableCell) v.get(k2)).row = y;       
          }
        }
        else
        {
          ((TableCell) cells[i][j]).rowSpan = result[i];
          ((TableCell) cells[i][j]).row = y;
        }        
      }

      y += result[i];
    }

    return result;
  }


  /**
   * Mirror of layoutRows for columns: i holds expanded column widths or null, and the result holds
   * one width per template column.
   */
  public int[] layoutColumns(int i[], int x)
  {
    int[] result = new int[columns];
    
    int k = 0;    
    
    if(sql.length() > 0 && direction == 1)
    {
      for(int i2 = 0; i2 < columns; i2++)
      {
        result[i2] = 0;
        for(int j = 0; j < cells.length; j++)
          if(((ArrayList) cells[j][i2]).size() > result[i2]) result[i2] = ((ArrayList) cells[j][i2]).size();
  
        if(i != null)
        {
          for(int j = 0; j < cells.length; j++)
          {
            ArrayList list = (ArrayList) cells[j][i2];
            for(int l = 0; l < list.size(); l++)
            {         
              ((TableCell) list.get(l)).colSpan = i[k + l];
                    
              if(l == 0) ((TableCell) list.get(l)).col = x;
              else ((TableCell) list.get(l)).col = ((TableCell)list.get(l-1)).col + ((TableCell)list.get(l-1)).colSpan;                                          
            }
          }
          
          int n = result[i2];
          result[i2] = 0;
          for(int l = 0; l < n; l++) result[i2] += i[k + l];
          k += n;
        }
        else
        {
          for(int j = 0; j < cells.length; j++)
          {
            ArrayList list = (ArrayList) cells[j][i2];
            for(int l = 0; l < list.size(); l++)
            {
              ((TableCell) list.get(l)).colSpan = 1;
              ((TableCell) list.get(l)).col = x + l;
            }
          }
        }

        x += result[i2];
      }
      
      return result;
    }    

    // All instances in grid column i2 share one col and colSpan, taken from the given widths or 1.
    for(int i2 = 0; i2 < columns; i2++)
    {
      if(i != null) result[i2] = i[i2];
      else result[i2] = 1;
      for(int j = 0; j < cells.length; j++)
      {    
        if(!(cells[j][i2] instanceof TableCell))
        {
          ArrayList v = (ArrayList) cells[j][i2];
          for(int k2 = 0; k2 < v.size(); k2++)
          {
            ((TableCell) v.get(k2)).colSpan = result[i2];
            ((TableCell) v.get(k2)).col = x;
          }
        }
        else
        {
          ((TableCell) cells[j][i2]).colSpan = result[i2];
          ((TableCell) cells[j][i2]).col = x;
        }
      }
      
      x += result[i2];
    }
    
    return result;    
  }


  /**
   * Reads the field from row listIndex of the result at (x_, y_); any exception, including missing
   * results or an index out of range, yields "".
   */
  public Object getFieldValue(String field_name)
  {
    try
    {
      return getRowValue(rowSets[x_][y_].get(this.listIndex), field_name);
    } catch (Exception e) 
    { 
      return ""; 
    }
  }
    

  /**
   * Only a cell with no parent adds its instances, flattening each list into the table's children.
   */
  public void addChildrenTo(Table table)
  {
    if(this.parent == null)
    {
      for(int j = 0; j < cells.length; j++)
        for(int k = 0; k < cells[j].length; k++) 
          if(cells != null)
          {
            if(cells[j][k] instanceof BlockBox)
              table.children.add(cells[j][k]);
            else
              table.children.addAll((ArrayList) cells[j][k]);
          }
    } 
  }

  /**
   * Without a stored result for (x_, y_), as before populate, it runs the query again.
   */
  public RowSet getRowSet(Session ses) throws HgException
  {
    try
    {
      return rowSets[x_][y_];
    } catch (Exception e) 
    {
      return document.getRowSet(ses, this.connection, this.sql);
    }    
  }
  

  /**
   * Maps an expanded row index to a template row and a list index. With longest lists of 2 and 3
   * and i = 3, the first row covers 0 to 1 and the second 2 to 4, so x_ = 1 and listIndex = 1; an
   * index past the end leaves x_ = i.
   */
  public int findRow(TableCell[][] grid, int i)
  {
    int count = 0;

    x_ = i;
    listIndex = 0;
        
    if(sql.length() > 0 && direction == 0)
    {
      for(int j = 0; j < cells.length; j++)
      {
        int h = 0;
        for(int w = 0; w < cells[j].length; w++)
          if(((ArrayList) cells[j][w]).size() > h) h = ((ArrayList) cells[j][w]).size();
        if(count + h > i) { x_ = j; listIndex = i - count; break; }
        count += h;
      }      
    }
    return x_;
  }
  

  /**
   * Mirror of findRow for columns, setting y_ and listIndex.
   */
  public int findColumn(TableCell[][] grid, int j)
  {
    int count = 0;

    y_ = j;
    listIndex = 0;
        
    if(sql.length() > 0 && direction == 1)
    {
      for(int i = 0; i < columns; i++)
      {
        int h = 0;
        for(int w = 0; w < cells.length; w++)
          if(((ArrayList) cells[w][i]).size() > h) h = ((ArrayList) cells[w][i]).size();
        if(count + h > j) { y_ = i; listIndex = j - count; break; }
        count += h;
      }      
    }
    
    return y_;
  }
  

  /**
   * Each instance is rebuilt through cloneFor, so copies keep the single-or-list shape but not
   * positions and sizes.
   */
  public Object[][] copyCells()
  {
    Object[][] copy = new Object[cells.length][columns];
    for(int i = 0; i < cells.length; i++)
      for(int j = 0; j < cells[i].length; j++)
        if(!(cells[i][j] instanceof TableCell))
        {
          ArrayList list = (ArrayList) cells[i][j], copies = new ArrayList();
          for(int k = 0; k < list.size(); k++) 
          {
            TableCell cell = (TableCell) list.get(k);
            copies.add(cell.cloneFor(cell.document));  
          }
          copy[i][j] = copies;
        }
        else 
        {
          TableCell cell = (TableCell) cells[i][j];
          copy[i][j] = (TableCell) cell.cloneFor(cell.document);      
        }
    
    return copy;
  }

  /**
   * n is the current result's row count, and i, ri and ci are 1-based listIndex, x_ and y_; text
   * and any other name are read from the instance at the current position when populated.
   */
  protected Object getResolved(String name) 
  {
    if (name.equals("n")) // number of list items
      try 
      {
        return String.valueOf(rowSets[x_][y_].size());
      } 
      catch (Exception e) 
      {
        return "0";
      }    
    else if(name.equals("i"))
    {
      return new Long(listIndex + 1);
    }
    else if(name.equals("ri"))
    {
      return new Long(x_ + 1);
    }
    else if(name.equals("ci"))
    {
      return new Long(y_ + 1);
    }
    else if(name.equals("text"))
    {
      if(sql.length() > 0)
      {
        if(cells != null)
          return ((TableCell)((ArrayList)cells[x_][y_]).get(listIndex)).toString();      
      }
      else
      {
        if(cells != null)
          return ((TableCell)cells[x_][y_]).toString();      
      }
      return toString();
    }

    else
    {
      // The current instance's attributes override this template's attributes of the same name.
      HashMap map = this.getAttributes();
      
      if(sql.length() > 0)
      {
        if(cells != null)
          map.putAll(((TableCell)((ArrayList)cells[x_][y_]).get(listIndex)).getAttributes());      
      }
      else
      {
        if(cells != null)
          map.putAll(((TableCell)cells[x_][y_]).getAttributes());      
      }
      
      return map.get(name);
    }     
    
  }
  
  
  public void paint2(Graphics2D g)
  {
    if(drawn != null)
    {
      // The drawn element takes the cell's current position before painting, so moves after
      // setPosition still apply.
      drawn.left = left;
      drawn.top = top;      
      drawn.paint2(g);
      return;
    }
    
    super.paint2(g);
  
  }
}
