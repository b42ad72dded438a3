/*
 * Form dialog that creates or edits a DocParam. showCreate and showEdit set the mode, title and
 * button visibility and then show the modal dialog; in edit mode the form is first filled from
 * param, which the caller must set beforehand. confirm checks and validates the name, then builds
 * a new DocParam or updates param in place from the form values. An extra save-new button runs
 * confirm and then sets saved to true.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.FormField;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class ParamDialog extends BaseDialog {

    private DocBuilder docManager;
    /**
     * Result of confirm in create mode and the input for showEdit; in edit mode confirm changes
     * this object itself rather than replacing it.
     */
    public DocParam param;
    private JButton saveNewButton;
    /**
     * Set to true only by the save-new button and reset to false by showCreate.
     */
    public boolean saved = false;
    /** 0 new, 1 edit */
    private int editMode = 0;

    public ParamDialog(DocBuilder docManager) {
        this.docManager = docManager;
        initFields();
        setModal(true);
    }

    /**
     * Registers the form fields in display order, then builds the panel and buttons; the first
     * argument of each FormField is the key later used with getValue, setValue and findItem.
     */
    public void initFields() {
        items.add(new FormField("name", "名称", new SearchTextField()));
        items.add(new FormField("caption", "标题", new SearchTextField()));
        ChoiceBox box = new ChoiceBox();
        box.addItem(new ChoiceItem("text", "文本"));
        box.addItem(new ChoiceItem("list", "下拉框"));
        box.addItem(new ChoiceItem("radio", "单选框"));
        box.addItem(new ChoiceItem("check", "复选框"));
        box.addItem(new ChoiceItem("textarea", "大文本"));
        box.addItem(new ChoiceItem("hidden", "隐藏"));
        box.addItem(new ChoiceItem("password", "密码"));
        box.addItem(new ChoiceItem("file", "文件"));
        box.addItem(new ChoiceItem("date", "日期"));

        items.add(new FormField("inputType", "输入类型", box));
        ScrollTextArea area = new ScrollTextArea();
        items.add(new FormField("value", "缺省值", new SearchTextField()));
        FormField fd = new FormField("option", "可选值", area);
        fd.weight = 100;
        items.add(fd);
        items.add(new FormField("notNull", "非空", new JCheckBox("", false)));
        items.add(new FormField("order", "排序", new SearchTextField()));
        getContentPane().add(createPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(380, 240);
        centerOnScreen();
    }

    /**
     * Only create mode makes the name field editable and shows the save-new button; saved is
     * cleared so a value from an earlier run is not reported again.
     */
    public void showCreate() {
        editMode = 0;
        ((SearchTextField) findItem("name").component).setEditable(true);
        setTitle("创建参数");
        saveNewButton.setVisible(true);
        saved = false;
        setVisible(true);
    }

    /**
     * Returns without closing when the name is empty or AppPaths.validateName throws. Otherwise the
     * name is replaced by what validateName returns. Create mode builds a new param; edit mode
     * changes the existing one in place.
     */
    public void confirm() {
        if (getValue("name").length() == 0) {
            return;
        }
        try {
            setValue("name", AppPaths.validateName(docManager, getValue("name")));
        }
        catch (Exception e) {
            return;
        }
        if (editMode == 0) {
            param = new DocParam(getValue("name"), getValue("value"));
        }
        else {
            param.name = getValue("name");
            param.value = getValue("value");
        }
        param.inputType = getValue("inputType");
        param.optionId = getValue("option");
        param.caption = getValue("caption");
        // notNull and order travel through the form as text, written by showEdit with
        // String.valueOf, and are converted back here through ValueConverter.
        param.notNull = ValueConverter.toBooleanOrFalse(getValue("notNull"));
        param.order = ValueConverter.toIntOrZero(getValue("order"));
        super.confirm();
    }

    /**
     * Requires param to be set before the call. Title and button visibility are set for edit mode,
     * but the name field's editability is left as the last call set it.
     */
    public void showEdit() {
        editMode = 1;
        setTitle("编辑参数");
        saveNewButton.setVisible(false);
        setValue("name", param.name);
        setValue("caption", param.caption);
        setValue("value", param.value);
        setValue("option", param.optionId);
        setValue("inputType", param.inputType);
        setValue("notNull", String.valueOf(param.notNull));
        setValue("order", String.valueOf(param.order));
        setVisible(true);
    }

    /**
     * Puts the save-new button first, before the buttons returned by the base dialog; showCreate
     * and showEdit rely on saveNewButton having been created here.
     */
    protected ArrayList createButtons() {
        ArrayList buttons = super.createButtons();
        saveNewButton = new JButton("保存新建");
        saveNewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm();
                saved = true;
            }
        });
        buttons.add(0, saveNewButton);
        return buttons;
    }
}
