/*
 * Groups an array of table cells under one tree node labelled with a one-based row number, and
 * builds one RowItemNode child, wrapped in an ItemTreeNode, for each cell in array order.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.TableCell;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RowGroupNode extends ItemNode
{
    public TableCell [] rows;
        
    public RowGroupNode  (DocBuilder editor, int index, TableCell [] rows)
    {
    	// index is zero-based, so index 0 gives the label for row 1 and index 4 the label for row
    	// 5.
    	super (editor, "第"+ (index+1)+"行");
        this.rows = rows;
    }
    
    /**
     * 创建Children
     */
    public ArrayList children() throws HgException
    {
        ArrayList children = new ArrayList();
        
        // An empty array gives a node with no children.
        for (int i=0; i<rows.length;i++)
        {
           children.add (new ItemTreeNode (new RowItemNode (this.doc, rows[i])));
        }
        
        return children;
    }

}
