/*
 * Wraps a dom4j attribute so that a tree or list shows it by its qualified name through toString.
 */
package com.hg.swing.tree;

import org.dom4j.Attribute;

public class AttributeItem
{
    public Attribute attribute;

    public AttributeItem(Attribute attribute)
    {
        this.attribute = attribute;
    }

    public String toString()
    {
        return attribute.getQualifiedName();
    }
}
