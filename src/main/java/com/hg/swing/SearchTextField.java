/*
 * A JTextField that installs the shared edit pop-up menu and enables dragging, whichever
 * constructor is used.
 */
package com.hg.swing;

import javax.swing.JTextField;

/**
 * <p>
 * 查询输入框
 * </p>
 * 
 * 
 */
public class SearchTextField extends JTextField {
    /**
     * The second argument is the JTextField column count; 0 lets the preferred width follow the
     * text.
     */
    public SearchTextField(String strText,int MaxLen) {
        super(strText,MaxLen);
        EditPopupMenu.install(this);
        this.setDragEnabled(true);
    }

    public SearchTextField() {
        this("",0);
    }

    /**
     * 
     * @param strText
     *            String
     */
    public SearchTextField(String strText) {
        this(strText,0);
    }

}//class
