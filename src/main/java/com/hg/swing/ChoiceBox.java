/*
 * A JComboBox that, once made editable, gives its text editor the shared edit pop-up menu and drag
 * support; create builds such an editable box from a string array.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * <p>
 * 增强可编辑的选择下拉框，增强了编辑框的快捷键功能并支持拖动
 * </p>
 * 
 * 
 */
public class ChoiceBox extends JComboBox {
    public ChoiceBox() {
        super();
    }

    /**
     * 可编辑
     * 
     * @param flag
     *            boolean
     */
    public void setEditable(boolean flag) {
        super.setEditable(flag);
        // The pop-up and drag setup runs only when editing is switched on and the editor is a text
        // component; switching editing off leaves an earlier install in place.
        if (flag) {
            Component comp = getEditor().getEditorComponent();
            if (comp instanceof JTextComponent) {
                EditPopupMenu.install((JTextComponent) comp);
                ((JTextComponent) comp).setDragEnabled(true);
            }
        }// if
    }

    /**
     * A null array throws NullPointerException; a null selection keeps the box's own default, and
     * text not in the list can still be selected because the box is editable.
     */
    public static ChoiceBox create(String[] strs, String strSelected) {
        ChoiceBox box = new ChoiceBox();
        box.setEditable(true);
        for (int i = 0; i < strs.length; i++) {
            box.addItem(strs[i]);
        }
        if (strSelected != null) {
            box.setSelectedItem(strSelected);
        }
        return box;
    }

} // class
