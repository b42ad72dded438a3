/*
 * Callbacks through which ElementTree hands its drag gesture, drag-over and drop events to outside
 * code, along with the tree itself.
 */
package com.hg.swing.tree;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * 拖放接口
 */
public interface DragDropHandler
{
    public void onDragGesture(ElementTree tree, DragGestureEvent evt);
    public void onDragOver(ElementTree tree, DropTargetDragEvent arg0);
    public void onDrop(ElementTree tree, DropTargetDropEvent event);
}
