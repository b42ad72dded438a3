/*
 * Builds the fixed root of the item guide tree: a node with a constant label whose children are
 * seven item nodes, each wrapped in an ItemTreeNode.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

public class GuideRootNode extends ItemNode
{
    public GuideRootNode (DocBuilder editor )
    {
        super (editor, "数据项向导");
    }

    /**
     * Builds new wrappers on every call, in a fixed order; the column, list, condition, order and
     * group nodes get this.doc, while the summary and extra nodes take no arguments.
     */
    public ArrayList children ()  throws HgException
    {
        ArrayList children = new ArrayList();

        children.add (new ItemTreeNode (new SummaryNode()));
        children.add (new ItemTreeNode (new ColumnNode (this.doc)));
        children.add (new ItemTreeNode (new ListNode (this.doc)));
        children.add (new ItemTreeNode (new ConditionNode (this.doc)));
        children.add (new ItemTreeNode (new OrderNode (this.doc)));
        children.add (new ItemTreeNode (new GroupNode (this.doc)));
        children.add (new ItemTreeNode (new ExtraNode()));

        return children;
    }
}
