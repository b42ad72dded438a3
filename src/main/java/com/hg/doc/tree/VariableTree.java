/*
 * Shows the document's items in a Swing tree built on a DocTreeModel, loading a node's children
 * just before it expands and letting the user drag the selected items out as text. A right click
 * opens a popup whose single action reloads the selected node, and a double click makes the editor
 * behind an editor node the current one. The tree is its own drag gesture and drag source
 * listener: dragGestureRecognized turns each selected node into its label or its expression and
 * hands the list to the drag.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocEditor2;
import com.hg.doc.DragState;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ListTransferable;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/***
 * 用于查找数据项目的树型显示,可以显示ItemTreeNode,并可拖动数据项
 */
public class VariableTree extends JTree implements DragSourceListener, DragGestureListener
{
    /**
     * Decides whether dragged items carry labels or expressions, and whether expressions are
     * wrapped as references.
     */
    private TreeOptions viewOptions;
    private DocBuilder document;
    private JPopupMenu popupMenu;
    
    DragSource dragSource = DragSource.getDefaultDragSource ();
    
    public VariableTree (DocBuilder document, TreeOptions viewOptions)
    {
        super (new DocTreeModel (document));
        this.document = document;
        this.viewOptions = viewOptions;
        
        // Children are loaded when a node is about to expand, not when the tree is built; a load
        // failure is shown to the user, and because no veto is thrown the node still expands.
        addTreeWillExpandListener (new TreeWillExpandListener(){
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException { }
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
            {
                ItemTreeNode node = (ItemTreeNode)(event.getPath ().getLastPathComponent());
                try
                {
                    node.loadChildren ();
                }
                catch (Exception e)
                {
                    ErrorHandler.showError (e);
                }
            }
        }); 
        
        popupMenu = new JPopupMenu ();
        popupMenu.add (new ObjectAction("刷新",Resource.getIcon("refresh"), this){
            public void actionPerformed(ActionEvent e)
            {
                refreshSelected ();
            }
        });

        addMouseListener (new MouseListener() {
            public void mouseExited (MouseEvent arg0) { }
            public void mouseEntered (MouseEvent arg0) { }
            public void mouseReleased (MouseEvent arg0) { }
            public void mousePressed (MouseEvent arg0) { }
 
            public void mouseClicked (MouseEvent event)
            {
                // A single click acts only for the right button (BUTTON3); a double click with any
                // button opens the item.
                if (event.getClickCount () == 1)
                {
                    if (event.getButton () == MouseEvent.BUTTON3)
                        showPopup (event.getX (), event.getY ());
                }
                else if (event.getClickCount () == 2)
                {
                    openItem (event);
                }
            }
        });
        
        // Registers this tree as the gesture listener, so a copy or move gesture calls
        // dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer (this, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }
    

    /**
     * 激活数据项对应的编辑器
     */
    protected void openItem (MouseEvent event)
    {
        // Works from the selection, not the click position, so it returns when nothing is
        // selected; a node whose user object is not an EditorNode is ignored.
        if (getSelectionPath () == null) return;
        ItemTreeNode node = (ItemTreeNode)getLastSelectedPathComponent ();
        Object obj = node.getUserObject ();
        if (obj instanceof EditorNode)
        {
            // The previous current editor is kept so it can be repainted after the node's shape
            // becomes current, selected and focused.
            DocEditor2 vbEditor = document.getCurrentEditor ();
            document.setCurrentEditor ((DocEditor2) ((EditorNode)obj).shape);
            ((EditorNode)obj).shape.setSelected (true);
            ((EditorNode)obj).shape.requestFocus ();
            vbEditor.repaint ();
        }
    }
    
    /**
     * 刷新选定的节点
     */
    protected void refreshSelected ()
    {
        // Right-click does not change the selection, so this reloads the last selected node; with
        // no selection there is nothing to reload.
        if (getSelectionPath () == null) return;
        try
        {
            ((ItemTreeNode)getSelectionPath ().getLastPathComponent ()).reloadChildren ();
        }
        catch (HgException e)
        {
            ErrorHandler.showError (e);
        }
        // updateUI makes the tree redraw with the reloaded children, and it also runs after a
        // reload error.
        updateUI ();
    }
    
    /**
     *  显示树弹出菜单
     */
    protected void showPopup (int x, int y)
    {
        popupMenu.show (this, x,y);
    }
    
    /**
     * 开始拖动选定的数据项
     */
    public void dragGestureRecognized (DragGestureEvent dge)
    {
    	// The drag kind is set before the selection check, so it is set even when no drag starts.
    	DragState.dragKind = "varTree";
        ListTransferable list = new ListTransferable ();
        TreePath [] paths = this.getSelectionPaths ();
        
        if (paths == null) return;
        
        // size counts only nodes that gave content, so list indices stay consecutive when some
        // nodes give null.
        int size = 0;
        boolean hasContent = false;
        for (int i=0;i<paths.length;i++)
        {
            ItemNode node= ((ItemNode)((ItemTreeNode)(paths[i].getLastPathComponent())).getUserObject ());
            String content = viewOptions.isLabelChecked() ? node.toString() : node.getExpression();
            
            if (content != null)
            {
                hasContent = true;
                // With labels off and references on, content is wrapped as {%...%} unless the node
                // is an ExpressionNode whose value has no "(" after position 0; for example, a
                // value of "sum(x)" is wrapped and a value of "x" is not.
                if (!viewOptions.isLabelChecked() &&  viewOptions.isRefChecked ())
                    if (!(node instanceof ExpressionNode) || ((ExpressionNode)node).value.indexOf("(") >0)
                        content = "{%"+ content + "%}";
                list.add (size++, content); 
            }
         }
        
        // When every selected node gave null content, no drag is started.
        if (hasContent)
             dge.startDrag (DragSource.DefaultMoveDrop, list, this);
    }
    
    /**
     * These drag source callbacks are needed for DragSourceListener and do nothing.
     */
    public void dragEnter (DragSourceDragEvent arg0) {}
    public void dragOver (DragSourceDragEvent arg0) {}
    public void dropActionChanged (DragSourceDragEvent arg0) {}
    public void dragExit (DragSourceEvent arg0) {}
    public void dragDropEnd (DragSourceDropEvent arg0) {}
}
