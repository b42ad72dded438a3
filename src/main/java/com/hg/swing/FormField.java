/*
 * One entry of a form: a field name, a display label and the Swing component that holds its value.
 * getValue2 and setValue2 convert that value to and from a String by testing the component's
 * concrete type in turn, so each supported component type has to be handled in both. FormPanel
 * fills in checkBox when it lays fields out with check boxes, and uses weight as the field's
 * vertical grid weight.
 */
package com.hg.swing;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

public class FormField {
    public String name, label; //表单的字段名,label显示标题
    public JComponent component;
    public JCheckBox checkBox;
    public int weight = 0; //越大越高,default=0
    public boolean required = false; // 是否设置为必填

    public FormField(String name, String label, JComponent component) {
        this.name = name;
        this.label = label;
        this.component = component;
    }

    /**
     * The instanceof tests run in order and the first match wins, so subclasses come before their
     * parents: FileChooserField is tested before PathField, and the catch-all JTextComponent comes
     * last. Check boxes give "true" or "false", sliders give their integer as text, password
     * fields are read through getPassword, and unknown component types give an empty string.
     */
    public String getValue2() {
        if (component instanceof  SearchTextField)
            return ( (SearchTextField) component).getText();
        else
        if (component instanceof  ChoiceBox) {
            // A ChoiceItem yields its key rather than its shown text, any other item yields
            // toString, and no selection yields an empty string.
            Object item = ( (ChoiceBox) component).getSelectedItem();
            String result = "";
            if (item != null)
            	if (item instanceof ChoiceItem) {
            		result = ((ChoiceItem) item).key;
                } else {
                	result = item.toString();
                }
            return result;
        }
        else
        if (component instanceof JPasswordField)
            return String.valueOf( ( (JPasswordField) component).getPassword());
        else if (component instanceof  FileChooserField)
            return ( (FileChooserField) component).getText();
        else if (component instanceof  ColorField)
            return ( (ColorField) component).getText();
        else if (component instanceof  PathField)
            return ( (PathField) component).getText();
        else if (component instanceof  ScrollTextArea)
            return ( (ScrollTextArea) component).getText();
        else if (component instanceof  TextArea) {
            return ( (TextArea) component).getText();
        }
        else if (component instanceof  JCheckBox)
            return String.valueOf( ( (JCheckBox) component).isSelected());
        else if (component instanceof  com.hg.doc.DocEditor2)
            return ( (com.hg.doc.DocEditor2) component).getText();
        else if (component instanceof  JSlider)
            return	String.valueOf( ((JSlider) component).getValue());
        else if (component instanceof  com.hg.docviewer.DatePicker)
            return ( (com.hg.docviewer.DatePicker) component).getText();
        else if (component instanceof  OptionGroup)
            return ( (OptionGroup) component).getValue();
        else if (component instanceof  JTextComponent)
            return ( (JTextComponent) component).getText();
        else
            return "";
    }

    /**
     * Uses the same type order as getValue2; a component of an unhandled type is left unchanged.
     */
    public void setValue2(String value) {
        if (component instanceof   SearchTextField) {
            ( (SearchTextField) component).setText(value);
        }
        else if (component instanceof  ChoiceBox) {
            ChoiceBox cb = (ChoiceBox) component;
            // When the box holds ChoiceItems, the value is matched against item keys. For example,
            // "2" selects the item whose key is "2" even if its text differs. An empty box skips
            // this search.
            if (cb.getItemCount() > 0)
            	if (cb.getItemAt(0) instanceof ChoiceItem) {
            		//从ChoiceItem的key中找，有则选项
            		for (int i = 0; i < cb.getItemCount(); i++) {
            			// An item that is not a ChoiceItem, or whose key is null, throws inside
            			// this try and is skipped by the empty catch.
            			try {
            				if (((ChoiceItem) cb.getItemAt(i)).key.equals(value)) {
            					cb.setSelectedIndex(i);
            					break; //找到即停止
            				}
            			}
            			catch (Exception e) {};
            		}
            	}
                else
                    ( (ChoiceBox) component).setSelectedItem(value);

            ( (ChoiceBox) component).setSelectedItem(value);
        }
        else if (component instanceof  JPasswordField)
            ( (JPasswordField) component).setText(value);
        else if (component instanceof  FileChooserField)
            ( (FileChooserField) component).setText(value);
        else if (component instanceof  ColorField)
            ( (ColorField) component).setText(value);
        else if (component instanceof  PathField)
            ( (PathField) component).setText(value);
        else if (component instanceof  ScrollTextArea)
            ( (ScrollTextArea) component).setText(value);
        else if (component instanceof  TextArea)
            ( (TextArea) component).setText(value);
        else if (component instanceof  JCheckBox)
            ( (JCheckBox) component).setSelected( com.hg.util.ValueConverter.toBooleanOrFalse(value));
        else if (component instanceof  com.hg.doc.DocEditor2)
            ( (com.hg.doc.DocEditor2) component).setText(value);
        else if (component instanceof  JSlider)
        	((JSlider) component).setValue(com.hg.util.ValueConverter.toIntOrZero(value));
        else if (component instanceof  OptionGroup)
            ( (OptionGroup) component).setValue(value);
        else if (component instanceof  com.hg.docviewer.DatePicker)
            ( (com.hg.docviewer.DatePicker) component).setText(value);
        else if (component instanceof  JTextComponent)
            ( (JTextComponent) component).setText(value);
    }

    /**
     * Returns the label, so the field shows as its label wherever toString is used.
     */
    public String toString() {
        return label;
    }
}
