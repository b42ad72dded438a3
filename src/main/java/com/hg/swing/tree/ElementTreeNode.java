/*
 * Tree node for an element or attribute whose children are read from the dom4j element only when
 * load is called, once per node.
 */
package com.hg.swing.tree;

import com.hg.util.HgException;

import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ElementTreeNode extends javax.swing.tree.DefaultMutableTreeNode
{
    private boolean loaded = false;

    public ElementTreeNode(ElementItem element)
    {
        super(element);
        // A blank placeholder child gives an element with children or attributes an expand handle
        // before its real children are read.
        if(element.element.elements().size() > 0 
        	|| element.element.attributes().size() > 0)
        {           
            add(new DefaultMutableTreeNode());
        }
    }

    public ElementTreeNode(AttributeItem element)
    {
        super(element);        
    }
    
    public boolean isLoaded()
    {
    	return loaded;
    }

    public void load() throws HgException
    {
	    if (!loaded)
	    {
	    	loadChildren();	    	
	        // Set only after loadChildren succeeds, so a failed load is tried again at the next
	        // expansion.
	        loaded = true;
	    }
    }

    public void loadChildren() throws HgException
    {
        Element parentElement = ((ElementItem) getUserObject()).element;
        // Clearing first drops the placeholder; child elements are added before attributes, each
        // in document order.
        removeAllChildren();
        List list = parentElement.elements();
        HashMap idElementMap = new HashMap();
        //查询子元素结点列表
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element) list.get(i);
            add(new ElementTreeNode(new ElementItem(element)));
        }
        idElementMap.clear();
        //查询选定节点所有属性列表
        list = parentElement.attributes();
        for (int i = 0; i < list.size(); i++)
        {
            Attribute attribute = (Attribute) list.get(i);
            add(new AttributeTreeNode(new AttributeItem(attribute)));
        }
    }
}
