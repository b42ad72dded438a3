package com.hg.doc.tree;

import com.hg.doc.DocEditor;
import com.hg.doc.RowData;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * One row of a row group; the label is 1-based, so index 0 shows as row 1.
 */
public class RowGroupNode extends ItemNode
{
    public RowData [] rows;
        
    public RowGroupNode  (DocEditor editor, int index, RowData [] rows)
    {
    	super (editor, "第"+ (index+1)+"行");
        this.rows = rows;
    }
    
    /**
     * 创建Children
     */
    public ArrayList getChildren() throws HgException
    {
        ArrayList children = new ArrayList();
        
        // An empty rows array gives a node with no children; a null array throws.
        for (int i=0; i<rows.length;i++)
        {
           children.add (new ItemTreeNode (new RowItemNode (this.editor, rows[i])));
        }
        
        return children;
    }

}
