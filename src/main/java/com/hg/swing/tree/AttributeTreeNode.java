/*
 * Leaf tree node for an attribute, always reported as loaded.
 */
package com.hg.swing.tree;

public class AttributeTreeNode extends ElementTreeNode
{
    public AttributeTreeNode(AttributeItem attribute)
    {
        super(attribute);
    }

	public boolean isLoaded()
	{
		return true;
	}    
}
