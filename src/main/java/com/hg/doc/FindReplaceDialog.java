/*
 * A non-modal dialog that finds and replaces text in the DocBuilder's active editor. The find
 * button searches onward from the caret and, if nothing turns up, starts over from the top once,
 * unless the search already began there. replaceNext swaps the current selection for the
 * replacement text, then calls find to select the next match. Replace-all sets the replacing flag,
 * selects the first match with findFirst and loops replaceNext until it returns false, reporting
 * the count in the status bar.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * 查找替换对话框
 */
public class FindReplaceDialog extends BaseDialog {
    private DocBuilder docEditor;
    /**
     * True only while replace-all runs; find then neither wraps to the top nor shows messages, and
     * replaceNext leaves the caret after the inserted text, so the loop stops at the document end
     * instead of cycling.
     */
    private boolean replacing = false;
    
    public FindReplaceDialog(DocBuilder editor) {
        this.docEditor = editor;
        initUi();
        setModal(false);
        setTitle("查找替换");
    }
    
    public void initUi() {
        items.add(new FormField("str", "查找", new SearchTextField()));
        items.add(new FormField("replace", "替换", new SearchTextField()));
        items.add(new FormField("ignoreCase", "", new JCheckBox("忽略大小写", false)));
        this.getContentPane().add(createPanel(), java.awt.BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
        this.setSize(300, 140);
        centerOnScreen();
    }
    
    protected ArrayList createButtons() {
        ArrayList buttons = new ArrayList();
        JButton findButton = new JButton("查找");
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                find();
            }
        });
        buttons.add(findButton);
        
        JButton replaceButton = new JButton("替换");
        replaceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replaceNext();
            }
        });
        buttons.add(replaceButton);
        
        JButton rplAllButton = new JButton("全部替换");
        rplAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replacing = true;
                DocEditor2 editor = docEditor.getActiveEditor();
                // findFirst selects the first match; if there is none the loop is skipped and the
                // count stays 0.
                boolean valid = editor.findFirst(getValue("str"), getValue("ignoreCase").equals("true"));
                int replacedCount = 0;
                if (valid) {
                    // Each pass counts the match already selected, then replaceNext replaces it
                    // and looks for the next; with three matches the count goes 1, 2, 3 and the
                    // third replaceNext finds nothing, so 3 is reported.
                    do
                        replacedCount++;
                    while (replaceNext());
                }
                docEditor.showStatus(replacedCount + "个被替换");
                // Cleared so later find calls wrap and report "not found" again.
                replacing = false;
            }
        });
        buttons.add(rplAllButton);
        buttons.add(createCancelButton());
        return buttons;
    }
    
    /**
     * 查找文档中的字符串
     * 
     * @return 是否找到
     */
    protected boolean find() {
        DocEditor2 editor = docEditor.getActiveEditor();
        // Read before findNext moves the caret, so the test below knows whether this search began
        // at the very start.
        DocEditor2.Position lastMatch = editor.caret;
        boolean ignoreCase = getValue("ignoreCase").equals("true");
        boolean found = editor.findNext(getValue("str"), ignoreCase);
        // 已搜索完毕,从头开始搜索
        if (!found && !replacing) {
            // Position 0/0/0 means the search already covered the whole document, so starting over
            // would only repeat it.
            if (lastMatch.lineIndex == 0 && lastMatch.itemIndex == 0 && lastMatch.offset == 0) {
                // 原来已经是从头开始搜索
                ErrorHandler.showMessage("未找到");
            } else {
                found = editor.findFirst(getValue("str"), ignoreCase);
                if (!found) {
                    ErrorHandler.showMessage("未找到");
                }
            }
        }
        requestFocus();
        return found;
    }
    
    /**
     * 替换下一个
     * 
     * @return 是否找到下一个
     */
    protected boolean replaceNext() {
        DocEditor2 editor = docEditor.getActiveEditor();
        if (editor.hasSelection()) {
            // Cloned before deleteSelection so it keeps where the match began.
            DocEditor2.Position paraIndex = (DocEditor2.Position) editor.getSelectionStart().clone();
            editor.deleteSelection();
            String replace = getValue("replace");
            // An empty replacement only deletes the match, and the caret stays where the deletion
            // left it.
            if (replace.length() > 0) {
                editor.insertText(replace);
                // Outside "replace all", the caret moves back to the start of the inserted text, so
                // the next findNext starts from there; during "replace all" it stays after it.
                if (!replacing) {
                    editor.caret = paraIndex;
                    editor.updateCaret();
                }
            }
        }
        // With no selection nothing is replaced; this just finds the next match.
        return this.find();
    }
    
    public void prefillSearch() {
        DocEditor2 editor = docEditor.getActiveEditor();
        // The selected text, trimmed, becomes the search string before the dialog is shown.
        setValue("str", editor.getSelectedText().trim());
        this.setVisible(true);
    }
}
