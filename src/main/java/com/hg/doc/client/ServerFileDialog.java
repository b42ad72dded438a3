/*
 * A modal dialog that shows the server's files in a FileTree filtered by the given extensions and
 * lets the user pick one. The constructor selects the first row, loads that node's children and
 * expands it; confirm accepts only a selected node that is a file, stores its path in selectedPath
 * and only then calls the base confirm.
 */
package com.hg.doc.client;

import com.hg.doc.MainFrame;
import com.hg.doc.client.tree.FileInfo;
import com.hg.doc.client.tree.FileNode;
import com.hg.doc.client.tree.FileTree;
import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorHandler;
import com.hg.util.HgException;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 从服务器中选取文件的对话框
 */
public class ServerFileDialog extends BaseDialog {
    private FileTree fileTree;
    /**
     * Set only when confirm accepts a file; otherwise it stays null.
     */
    public String selectedPath;
    
    public ServerFileDialog(MainFrame f, String[] extensions) {
        fileTree = new FileTree(f, extensions);
        fileTree.setSelectionRow(0);
        FileNode root;
        // If selecting row 0 left no selection, the first child of the model root is loaded
        // instead.
        if (fileTree.getSelectionPath() != null)
            root = (FileNode) fileTree.getSelectionPath().getLastPathComponent();
        else
            root = (FileNode) ((DefaultMutableTreeNode) fileTree.getModel().getRoot()).getChildAt(0);
        try {
            // A load failure is shown, but the dialog is still built around the unexpanded tree.
            root.loadChildren();
            fileTree.expandRow(0);
            fileTree.updateUI();
        } catch (HgException ex) {
            ErrorHandler.showError(ex);
        }
        
        this.getContentPane().add(new JScrollPane(fileTree), BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        this.setSize(300, 400);
        centerOnScreen();
        this.setTitle("从服务器中选择");
        setModal(true);
    }
    
    public void confirm() {
        if (fileTree.getSelectionPath() != null) {
            FileInfo fi = (FileInfo) ((FileNode) fileTree.getSelectionPath().getLastPathComponent()).getUserObject();
            // Folders are refused with a message, as is an empty selection.
            if (fi.isFile) {
                this.selectedPath = fi.path;
                super.confirm();
            } else
                ErrorHandler.showMessage(this, "请选择文件");
        } else
            ErrorHandler.showMessage(this, "请选择文件");
    }
    
}
