/*
 * Wraps a dom4j element as a tree user object whose label is the element's qualified name.
 */
package com.hg.swing.tree;

import org.dom4j.Element;

public class ElementItem
{
    public Element element;

    public ElementItem(Element element)
    {
        this.element = element;
    }

    public String toString()
    {
        return element.getQualifiedName();
    }
}
