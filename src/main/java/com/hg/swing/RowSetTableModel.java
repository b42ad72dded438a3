/*
 * Adapts a RowSet to Swing's TableModel: row and column counts and cell values come straight from
 * the row set, every column is shown as text, and edits are written back to the row set, first
 * through an optional save handler. Column headers come from field names with optional aliases,
 * and editability is set by the public editable flag and noEditColumns.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** 
 * RowSet到TableModel的适配器
 */
public class RowSetTableModel implements TableModel
{
    public RowSet rowSet;
    public boolean editable = true;
    /**
     * Column indexes that stay read-only while editable is true; null leaves every column
     * editable.
     */
    public int[] noEditColumns;
    /**
 * 列别名，以字段名为key，指定后按此key对应的值显示列名
 */
    public HashMap aliases;
    /**
 * 以这个处理程序进行保存
 */
    public FieldValueSetter saveHandler;
    
    public RowSetTableModel(RowSet rowSet)
    {
        this.rowSet = rowSet;
    }

    public int getColumnCount()
    {
        return rowSet.fieldSize();
    }

    public String getColumnName(int column)
    {
        Field field = rowSet.fieldAt(column);
        String name;
        if (field.name.indexOf(".") >= 0)
        {
            // Only the part after the last dot is shown, so a field named T.NAME appears as NAME,
            // and that short name is also the alias key.
            name = field.name.substring(field.name.lastIndexOf(".") + 1);
        }
        else
        {
            name = field.name;
        }
        if (aliases != null && aliases.get(name) != null)
        	return (String)aliases.get(name);
        // An alias takes precedence, so this fixed label applies only when no alias is set for
        // COMMENT.
        if (name.equals("COMMENT"))
        	name = "备注";
        return name;
    }

    public int getRowCount()
    {
        return this.rowSet.size();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
    	//根据noEditColumns返回
    	if (editable)
    	{
    		// Only the column decides; e.g. with noEditColumns {0, 2}, column 2 is read-only and
    		// column 1 editable in every row.
    		if (noEditColumns != null)
    		{
    			for (int i = 0; i < noEditColumns.length; i++)
    			{
    				if (noEditColumns[i] == columnIndex)
    					return false;
    			}
    			return true;
    		}
    		else
    		{
    			return true;
    		}
    	}
    	else
    	{
    		return false;
    	}
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
    	try
        {
            return ValueConverter.toText(rowSet.getCellValue(rowIndex, columnIndex));
        }
        catch (HgException e)
        {
            // A conversion failure shows as an empty cell rather than an exception in the table.
            return "";
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        Field field = rowSet.fieldAt(columnIndex);         
        String value;
        // A ChoiceItem stores its key, not its display text, so combo-box editors save the
        // underlying code.
        if (aValue != null && aValue instanceof ChoiceItem)
        {
            value = ((ChoiceItem)aValue).key;
        }
        else
        {
            value = ValueConverter.toText(aValue);
        }
        if (saveHandler != null)
        {
            try
            {
                // The handler runs first; if it throws, the row set cell is not changed and the
                // error is shown.
                saveHandler.setFieldValue(rowSet.get(rowIndex), field, value);     
                rowSet.setCellValue(rowIndex, columnIndex, value);
            }
            catch (Exception e)
            {
                ErrorHandler.showError(null, e);
            }
        }
        else
        {
            try
            {
                rowSet.setCellValue(rowIndex, columnIndex, value);
            }
            catch (Exception e)
            {
                ErrorHandler.showError(null, e);
            }
        }
    }

    static Class stringClass;
    
    public void addTableModelListener(TableModelListener l)
    {
        ;
    }

    public Class getColumnClass(int columnIndex)
    {
        if (stringClass == null)
        {
            try
            {
                // Every column reports String, resolved once and kept in the static field.
                stringClass = Class.forName("java.lang.String");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return stringClass;
    }

    public void removeTableModelListener(TableModelListener listener)
    {
        ;
    }

}
