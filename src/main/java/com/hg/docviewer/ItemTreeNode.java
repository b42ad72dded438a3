/*
 * Wraps an OutlineItem as a Swing tree node. For a non-leaf item, each entry of its children list,
 * which must already be a MutableTreeNode, is added as a child.
 */
package com.hg.docviewer;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 代表 tree 的 treenode
 */
public class ItemTreeNode extends DefaultMutableTreeNode
{
  /**
   * 构造函数
   * @param obj OutlineItem
   */
  public ItemTreeNode(OutlineItem obj)
  {
    super(obj);

    if (!obj.isLeaf())	//树枝
    {
      ArrayList al = obj.getChildren();

      for (int i = 0;i < al.size();i ++)
      {
        add((MutableTreeNode)al.get(i));
      }
    }
  }
}
