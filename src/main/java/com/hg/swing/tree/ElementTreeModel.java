/*
 * Builds a tree model rooted at the given element and fills in the root's direct children at once;
 * if that load fails the root is left without children.
 */
package com.hg.swing.tree;

import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Element;

public class ElementTreeModel extends DefaultTreeModel
{
    public ElementTreeModel(Element root)
    {
        super(new ElementTreeNode(new ElementItem(root)));
        ElementTreeNode rootNode = (ElementTreeNode) getRoot();
        rootNode.removeAllChildren();
        try
        {
            rootNode.loadChildren();
        }
        catch (HgException e)
        {
            ;
        }
    }
}
