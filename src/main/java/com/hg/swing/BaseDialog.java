/*
 * Dialog base that keeps a list of FormField items, lays them out in a FormPanel and supplies
 * confirm and cancel buttons. Subclasses fill items and build their content with createPanel and
 * createButtonPanel. After the dialog hides, the caller reads the confirmed flag and the field
 * values by name. Confirm and cancel both only hide the dialog; they differ just in the flag they
 * set.
 */
package com.hg.swing;

import com.hg.util.HgException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class BaseDialog extends JDialog {
    /** 缺省的对话框字段列表 */
    public ArrayList items = new ArrayList();
    
    /** 字段排列的列数 */
    protected int columnCount = 1;
    
    /**
     * Copied to FormPanel.enabledFlag in createPanel.
     */
    protected boolean editable = false;

    /**
     * Copied to FormPanel.withCheckBoxes in createPanel; isChecked depends on fields having check
     * boxes when this is set.
     */
    protected boolean required = false;

    /** 是否由确定键关闭 */
    public boolean confirmed = false;

    /**
     * 创建对话框
     * 
     * @param frame
     *            主框架
     */
    public BaseDialog(Frame frame) {
        super(frame);
    }

    public BaseDialog() {
        this(PopupUtil.frame);

        // The shared icon is set on the dialog itself only when there is no parent frame.
        // setIconImage is called through reflection, and any failure is ignored, which leaves the
        // dialog without that icon.
        if (PopupUtil.frame == null && PopupUtil.iconImage != null) {
            try {
            	Class dialogClass = getClass();
            	Class[] paramTypes = new Class[1];
            	// The Image Class object is resolved once and kept in the static imageClass field
            	// for later dialogs.
            	Class imageType = imageClass;
            	if (imageType == null) {
	            	try {
	            		imageType = Class.forName("java.awt.Image");
	            	} catch (ClassNotFoundException x) {
	            		throw new NoClassDefFoundError(x.getMessage());
	            	}
	            	imageClass = imageType;
            	}
            	paramTypes[0] = imageType;
            	
                dialogClass.getMethod("setIconImage", paramTypes)
                        .invoke(this, new Object[]{PopupUtil.iconImage});
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 初始化界面
     */
    protected void initialize() throws HgException {
    }

    /**
     * 创建字段面板
     */
    protected JPanel createPanel() {
        // The panel is given this dialog's own items list, so findItem, getValue and setValue work
        // on the same FormField objects the panel shows.
        FormPanel pn = new FormPanel();

        pn.items = items;
        pn.columns = columnCount;
        pn.enabledFlag = editable;
        pn.withCheckBoxes = required;
        pn.layoutFields();

        return pn;
    }

    /**
     * 根据字段名取得字段值
     */
    public String getValue(String name) {
        // A missing field gives an empty string rather than null.
        FormField field = findItem(name);

        if (field != null) {
            return field.getValue2();
        } else {
            return "";
        }
    }

    public boolean isChecked(String name) {
        // Unlike getValue, this requires the field to exist and to have a check box.
        return findItem(name).checkBox.isSelected();
    }

    /**
     * 设置字段值
     */
    public void setValue(String name, String value) {
        FormField obj = findItem(name);
        if (obj != null) {
            obj.setValue2(value);
        }
    }

    /**
     * 根据名称找到相应的字段
     */
    public FormField findItem(String name) {
        // Linear search by exact name; when names repeat, the first match wins.
        for (int i = 0; i < items.size(); i++) {
            FormField obj = (FormField) items.get(i);
            if (obj.name.equals(name)) {
                return obj;
            }
        }

        return null;
    }

    public void showMessage(String message) {
        JOptionPane.showMessageDialog(this, message);
    }

    public void showError(Exception e) {
        ErrorHandler.showError(this, e);
    }

    public void centerOnScreen() {
        // Uses the current width and height, so call it after the dialog is sized. For example, a
        // 400x300 dialog on a 1920x1080 screen is placed at (760, 390).
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((size.width - this.getWidth()) / 2,
                (size.height - this.getHeight()) / 2);
    }

    protected ArrayList createButtons() {
        ArrayList buttons = new ArrayList();

        JButton btConfirm = new JButton("确定");
        // The listener holds the dialog as its target and casts it back to call confirm.
        btConfirm.addActionListener(new ReferencedActionListener(this) {
            public void actionPerformed(ActionEvent e) {
                ((BaseDialog) target).confirm();
            }
        });
        buttons.add(btConfirm);

        JButton btCancel = createCancelButton();
        buttons.add(btCancel);

        return buttons;
    }

    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel();

        ArrayList buttons = createButtons();

        for (int i = 0; i < buttons.size(); i++) {
            panel.add((Component) buttons.get(i));
        }

        return panel;
    }

    protected JButton createCancelButton() {
        final JButton btn = new JButton("取消");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        Action escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };

        // Esc键取消对话框
        KeyStroke keyStroke = KeyStroke.getKeyStroke('\u001b');
        // Binding Esc in the button's WHEN_IN_FOCUSED_WINDOW map lets Esc cancel from anywhere in
        // the window that contains the button.
        InputMap inputMap = btn.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = btn.getActionMap();
        if (inputMap != null && actionMap != null) {
          inputMap.put(keyStroke, "cancel");
          actionMap.put("cancel", escapeAction);
        }

        return btn;
    }

    /**
     * Callers check confirmed after the dialog hides to tell confirm apart from cancel or Esc.
     */
    public void confirm() {
        this.confirmed = true;
        this.setVisible(false);
    }

    public void cancel() {
        this.confirmed = false;
        this.setVisible(false);
    }

    /**
     * Lazily filled cache of the Image class, used by the no-argument constructor.
     */
    static Class imageClass;
}
