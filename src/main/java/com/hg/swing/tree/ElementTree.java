/*
 * Tree over a dom4j document that reads each node's children just before the node expands and
 * draws element and attribute icons. The tree is its own drop target and drag gesture listener,
 * and passes gesture, drag-over and drop events to the public handler, doing nothing for them
 * while no handler is set.
 */
package com.hg.swing.tree;

import com.hg.swing.ErrorHandler;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import org.dom4j.Element;

/**
 * 可拖放的ElementTree控件
 */
public class ElementTree extends JTree implements DragSourceListener,DragGestureListener, DropTargetListener
{
    /**
     * Set after construction; ElementTreePanel copies its dragHandler here when it builds a tree.
     */
    public DragDropHandler handler;

    public ElementTree(Element root)
    {
        super(new ElementTreeModel(root));
        // 在展开树节点之前加载其孩子节点.
        this
                .addTreeWillExpandListener(new TreeWillExpandListener()
                {
                    public void treeWillExpand(
                            TreeExpansionEvent event)
                            throws ExpandVetoException
                    {
                        // A load failure is shown to the user but does not veto the expansion.
                        try
                        {
	                        Object lastPathComponent = event.getPath()
		                            .getLastPathComponent();
		                    if (lastPathComponent instanceof ElementTreeNode)
		                    {
		                    	// 读入孩子节点
		                    	((ElementTreeNode) lastPathComponent).load();
		                    }
	                    }
                        catch(Exception e)
                        {
                            ErrorHandler.showError(e);
                        }
                    }
                    
                    public void treeWillCollapse(
                            TreeExpansionEvent event)
                            throws ExpandVetoException
                    {
                    	//ignore
                    }
                	
                });

        this.setCellRenderer(new IconTreeCellRenderer());
        // The DropTarget registers itself on this component, so no reference to it needs to be
        // kept.
        new DropTarget(this, this);//在Tree容器对象上放置DropTarget
      //在Tree容器对象上放置拖放事件监视器
        DragSource dragSource = DragSource.getDefaultDragSource();
        // The recognizer reports copy or move gestures to dragGestureRecognized; starting the drag
        // is left to the handler.
        dragSource.createDefaultDragGestureRecognizer(
                this,
                DnDConstants.ACTION_COPY_OR_MOVE,
                this);//在Tree容器对象上放置拖动事件监视器
    }
    
  //当拖放对象被激活后，并且当用户开始拖动鼠标时发生的事件
    public void dragGestureRecognized(DragGestureEvent evt)
    {
        if (handler != null)
            handler.onDragGesture(this, evt);
        
    }

    /**
     * The drag-source callbacks run only if a handler passes this tree as the listener when it
     * starts the drag.
     */
    public void dragEnter(DragSourceDragEvent evt)
    {
    }

    public void dragOver(DragSourceDragEvent evt)
    {
    }

    public void dragExit(DragSourceEvent evt)
    {
    }

    public void dragDropEnd(DragSourceDropEvent arg0) 
    {
    }

    public void dropActionChanged(DragSourceDragEvent arg0)
    {
    }

    public void dragEnter(DropTargetDragEvent arg0)
    {
        ;
    }

    // 对拖动经过的响应
    public void dragOver(DropTargetDragEvent arg0)
    {
        // Called repeatedly while the pointer moves over the tree, so the handler can accept or
        // reject the drag at the current spot.
        if (handler != null)
        	handler.onDragOver(this, arg0);
    } 

    public void dropActionChanged(DropTargetDragEvent arg0)
    {

    }

    public void dragExit(DropTargetEvent arg0)
    {   
    }    

    //交给处理程序执行放置
    public void drop(DropTargetDropEvent arg0)
    {
    	// Accepting or rejecting the drop and completing it is up to the handler.
    	if (handler != null)
    		handler.onDrop(this, arg0);
    	
    	
    }
    
}
