/*
 * Renders each tree cell with the default look but an element or attribute icon chosen by the
 * node's user object.
 */
package com.hg.swing.tree;

import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

//显示图标
class IconTreeCellRenderer extends javax.swing.tree.DefaultTreeCellRenderer
{
    public IconTreeCellRenderer()
    {
        super();
    }
   
	public Component getTreeCellRendererComponent(JTree tree, Object val,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The superclass sets text, colours and default icons first; the icon is then replaced
        // only for element and attribute items, so placeholder nodes keep the default.
        super.getTreeCellRendererComponent(tree, val, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) val;
        Object obj = node.getUserObject();
        DefaultTreeCellRenderer renderer = this;                
        if (obj instanceof ElementItem)
        {
            // 元素结点
            renderer.setIcon(Resource.getIcon("xmlele"));
            // The disabled icon is set to the same image so a disabled tree shows the same icons.
            renderer.setDisabledIcon(Resource.getIcon("xmlele"));
        }
        else if (obj instanceof AttributeItem)
        {
            // 属性结点
            renderer.setIcon(Resource.getIcon("xmlatt"));
            renderer.setDisabledIcon(Resource.getIcon("xmlatt"));
        }
        return renderer;
    }    
}
