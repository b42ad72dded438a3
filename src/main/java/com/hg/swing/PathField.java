/*
 * A path input made of a text field and a trailing icon button, which report edits to a single
 * ChangeListener. The text is recorded when the field gains focus, and a change event fires when
 * the user presses Enter, when focus leaves the field, or when the button runs reset. Subclasses
 * set the button icon through getIconName and the button's effect through onReset. The listener is
 * called on each of these triggers whether or not the text actually changed.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * 路径选择面板
 * </p>
 * 
 * 
 */
public class PathField extends JPanel implements FocusListener {
    protected SearchTextField textField;
    protected JButton actionButton;
    /** 焦点检测变更判断 */
    protected String lastText = "";
    /** 控件整个面板字符串内容变化时触发事件 */
    public ChangeListener changeListener;

    public PathField() {
        this("");
    }

    /**
     * @param strLocalPath
     *            初始路径
     */
    public PathField(String strLocalPath) {
        super();
        this.setLayout(new BorderLayout());

        // A preferred width of 0 keeps long initial text from widening the panel's preferred size,
        // while the height stays the field's natural height.
        textField = new SearchTextField(strLocalPath);
        // 限制高度
        textField.setPreferredSize(new Dimension(0, (int) textField
                .getPreferredSize().getHeight()));
        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                commitEdit();
            }
        });
        textField.addFocusListener(this);

        // getIconName runs during construction, before subclass fields are initialized, so
        // overrides must not depend on them.
        actionButton = new JButton(Resource.getIcon(getIconName()));
        actionButton.setBorder(BorderFactory.createEmptyBorder());
        // The button runs reset, which saves the text, lets onReset change it, then fires the
        // change event.
        actionButton.addActionListener(new ReferencedActionListener(this) {
            public void actionPerformed(ActionEvent event) {
                reset();
            }
        });

        this.add(textField, BorderLayout.CENTER);
        this.add(actionButton, BorderLayout.EAST);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    /** 提供子类更改按钮图片 */
    protected String getIconName() {
        return "three";
    }

    /** 重置逻辑 */
    protected void onReset() {
    }

    /**
     * 记录字符串用来检测是否发生改变
     */
    private void saveText() {
        lastText = textField.getText();
    }

    /**
     * (提交当前编辑内容，就是触发变更事件)
     */
    private void commitEdit() {
        fireChanged();
    }

    // ////////////FocusListener////////////////
    public void focusGained(FocusEvent e) {
        saveText();
    }

    public void focusLost(FocusEvent e) {
        commitEdit();
    }

    protected void fireChanged() {
        // Without a listener set, change events are dropped; the panel holds at most one listener,
        // in the public field.
        if (changeListener != null)
            changeListener.stateChanged(new ChangeEvent(this));
    }

    public SearchTextField getTextField() {
        return textField;
    }

    public JButton getButton() {
        return actionButton;
    }

    /**
     * Puts the same tip on both child components; the panel itself gets no tip.
     */
    public void setToolTipText(String text) {
        textField.setToolTipText(text);
        this.actionButton.setToolTipText(text);
    }

    /**
     * Order matters: the text is saved before onReset so lastText holds the value from before the
     * reset, and the event fires last so the listener sees the new text.
     */
    protected void reset() {
        saveText();
        onReset();
        commitEdit();
    }

}// class
