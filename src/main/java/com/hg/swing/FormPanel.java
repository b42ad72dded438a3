/*
 * Form panel that keeps FormField entries in insertion order and lays them out on a GridBagLayout,
 * with several fields per row when columns is above one. Values are read and written by field name
 * through each entry's getValue2 and setValue2. Fields must be added before layoutFields or
 * buildPanel runs, because layout reads the list once.
 */
package com.hg.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 表单面板,多列表单.
 */
public class FormPanel extends JPanel {
    /**
     * findField scans this list by name, so with duplicate names the first entry wins.
     */
    public ArrayList items = new ArrayList();
    protected int columns = 1;
    protected boolean enabledFlag = false;
    protected boolean withCheckBoxes = false;

    protected JPanel buildPanel() {
        JPanel result = new JPanel();
        layoutInto(result);
        return result;
    }

    public String getValue(String key) {
        FormField i = findField(key);
        if (i != null)
            return i.getValue2();
        else
            return "";
    }
    
    /**
     * Requires a field with this key that was laid out with withCheckBoxes set, because only
     * layout creates its checkBox.
     */
    public boolean isChecked(String key) {
    	FormField i = findField(key);
    	return i.checkBox.isSelected();
    }

    public void setValue(String key, String value) {
        FormField i = findField(key);
        if (i != null)
            i.setValue2(value);
    }

    public FormField findField(String key) {
        for (int i = 0; i < items.size(); i++) {
            FormField item = (FormField) items.get(i);
            if (item.name.equals(key))
                return item;
        }
        return null;
    }

    public void addField(FormField field) {
        items.add(field);
    }

    // 构建控件表格，此时多列表单是从左到右再从上到下，而不是先从上到下再从左到右
    public void layoutFields() {
        layoutInto(this);
    }

    private void layoutInto(JPanel mainPanel) {
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        for (int i = 0; i < items.size(); i++) {
            FormField field = (FormField) items.get(i);
            if (!field.component.isVisible())
                continue;

            // The row is i / columns by integer division, and each column spans two grid cells, or
            // three with check boxes. With 2 columns, no check boxes and i = 3: gridy is 1, the
            // label goes to gridx 2 and the component to gridx 3. Hidden fields are skipped but
            // still use up their index, leaving their cells empty.
            c.gridy = Integer.parseInt(String
                    .valueOf(Math.round(Math.ceil(i / columns))));
            c.gridx = i % columns * (withCheckBoxes ? 3 : 2);
            // Naming the component and its label "label__" plus the name is what lets
            // CollapseButton find both.
            field.component.setName(field.name);
            // 空标签,则标签和输入同占两列
            if (field.label.length() == 0) {
                c.gridwidth = 2;
            } else {
                c.gridwidth = 1;
                c.weightx = 0;
                c.weighty = field.weight;
                c.fill = GridBagConstraints.CENTER;
                JLabel lab = new JLabel(field.label.length() > 0 ? field.label
                        + ":" : "");
                lab.setName("label__" + field.name);
                mainPanel.add(lab, c);
                c.gridx = i % columns * (withCheckBoxes ? 3 : 2) + 1;
            }
            c.weightx = 100;
            c.weighty = field.weight;
            c.fill = GridBagConstraints.BOTH;

            mainPanel.add(field.component, c);
            if (withCheckBoxes) {
            	c.gridx = i % columns * 3 + 2;
            	c.gridwidth = 1;
                field.checkBox = new JCheckBox("", false);
                c.weightx = 0;
                mainPanel.add(field.checkBox, c);
            }
        }
    }

    /**
     * Collects every field's string value keyed by name, hidden fields included; a later duplicate
     * name overwrites an earlier one.
     */
    public HashMap getValues() {
        HashMap values = new HashMap();
        for (int i = 0; i < items.size(); i++) {
            FormField field = (FormField) items.get(i);
            values.put(field.name, field.getValue2());

        }
        return values;

    }
}
