/*
 * Builds and runs one Swing input control placed over a document page, configured from a map of
 * string options. The constructor parses the options into choice rows, a default value and font
 * and colour settings; getComponent2 lazily creates the widget for the annotation type, and layout
 * positions and scales it on a parent. setValue and getValue convert between the widget state and
 * a string form: comma-joined stored values for multi-choice widgets, and name plus encoded
 * content for files. checkValue validates against the notNull, length and dataType options and
 * marks failures with a red border. When a format option is set, the widget shows formatted text
 * while rawValue keeps the unformatted text, the focus handlers swap between the two, and static
 * helpers format dates, numbers, Chinese numerals and amounts.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * 批注.
 */
public class Annotation implements ActionListener, FocusListener {
    public String name; // 名称
    /**
     * Selects the widget kind in every branch below; the constructor rewrites "image" to
     * "fileimg", and any type starting with "file" gets the file picker.
     */
    public String type; // 类型
    /**
     * Position and size in unscaled page units; layout multiplies each by the scale and adds the
     * page offset.
     */
    public Rectangle bounds; // 区域
    /**
     * When non-empty, the widget displays formatValue output while rawValue holds what was typed
     * or set, and getValue returns rawValue.
     */
    public String format; // 格式化模式
    /**
     * Option names map to values that getOrDefault casts to String.
     */
    private Map options; // 配置参数
    /**
     * Default from the "value" option, with placeholders resolved at construction; for file types,
     * setValue and the open action overwrite it with the name, newline, content form or with an
     * empty string.
     */
    private String value; // 默认值

    /**
     * Created on the first call to getComponent2 and reused afterwards; most methods assume it
     * already exists.
     */
    private JComponent component; // UI组件
    /**
     * One entry per option line, holding the stored value at index 0 and the displayed label at
     * index 1.
     */
    private String[][] rows; // 行定义
    private Color foreground; // 文字颜色
    private Color background; // 背景颜色
    private String fontName; // 字体名
    private int fontStyle; // 字体式样
    private int fontSize; // 字体大小
    /**
     * Set to 1 only when the file widget is built and stays 0 for every other type;
     * actionPerformed uses it to choose between link handling and the file dialogs.
     */
    private int mode = 0; // 0按钮 1文件

    /**
     * Unformatted text, kept only while a format is configured.
     */
    private String rawValue = ""; // 原始值
    /**
     * Last validation message, or null after a passing check; focusGained shows it again.
     */
    private String error = null; // 错误提示

    public static final String DATE_PATTERN = "yyyy-MM-dd"; // 日期模式
    public static final String TIME_PATTERN = "HH:mm:ss"; // 时间模式
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss"; // 日期时间模式

    /**
     * 格式化当前日期时间.
     * 
     * @param format 模式
     * @return 格式化日期
     */
    public static String formatNow(String format) {
        // Creates a new SimpleDateFormat on each call, so the pattern may be any one that class
        // accepts, such as the three constants above.
        return new SimpleDateFormat(format).format(Calendar.getInstance().getTime());
    }

    /**
     * 构建批注.
     * 
     * @param name 名称
     * @param bounds 区域
     * @param type 类型
     * @param options 配置
     */
    public Annotation(String name, Rectangle bounds, String type, Map options) {
        this.name = name;
        this.bounds = bounds;
        this.type = type;
        // Image annotations share the file widget, so they are renamed here and later matched by
        // the fileimg checks.
        if (type.equals("image")) {
            this.type = "fileimg";
        }
        this.options = options;
        String option = getOption("option");
        value = getOption("value");
        // Placeholders are resolved once here, so a %date% default records when the annotation was
        // built, not when the widget is shown or reset.
        if (value.equals("%date%")) {
            value = formatNow(DATE_PATTERN);
        } else if (value.equals("%time%")) {
            value = formatNow(TIME_PATTERN);
        } else if (value.equals("%datetime%")) {
            value = formatNow(DATETIME_PATTERN);
        } else if (value.equals("%user%")) {
            value = System.getProperty("user.name", "");
        }
        // Without an option list the default value doubles as the list, so an empty value still
        // yields one row of two empty strings.
        if (option.length() == 0) {
            option = value;
        }

        // Each line is split at its first comma: "M,Male" stores M and shows Male, while a line
        // without a comma uses the same text for both. Any later commas stay in the label.
        String[] lines = option.split("\n");
        rows = new String[lines.length][2];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf(",") >= 0) {
                rows[i][0] = lines[i].substring(0, lines[i].indexOf(","));
                rows[i][1] = lines[i].substring(lines[i].indexOf(",") + 1);
            } else {
                rows[i][0] = lines[i];
                rows[i][1] = lines[i];
            }
        }

        // The "color" option sets the background, with white passed as the fallback.
        background = ColorUtil.parseColor(getOption("color"), Color.WHITE);
        this.format = getOption("format");
        String font = getOption("font");
        // The font option is a semicolon-separated list of key=value pairs, so
        // "name=Serif;size=14;style=bi" gives 14-point bold italic Serif. Pairs without a value
        // after '=' and unknown keys are ignored.
        String[] p = font.split(";");
        fontName = "";
        fontSize = 12;
        foreground = Color.BLACK;
        fontStyle = 0;
        for (int i = 0; i < p.length; i++) {
            String[] q = p[i].split("=");
            if (q.length > 1) {
                if (q[0].equals("name")) {
                    fontName = q[1];
                } else if (q[0].equals("size")) {
                    try {
                        // A non-numeric size leaves the 12-point default.
                        fontSize = Integer.parseInt(q[1]);
                    } catch (Exception ex) {
                    }
                } else if (q[0].equals("color")) {
                    // White is also the fallback passed for the text colour, while black is the
                    // initial foreground set above.
                    foreground = ColorUtil.parseColor(q[1], Color.WHITE);
                } else if (q[0].equals("style")) {
                    // Style letters are matched anywhere in the text, so both "bi" and "ib" add
                    // both flags.
                    if (q[1].indexOf("i") >= 0) {
                        fontStyle = fontStyle | Font.ITALIC;
                    }
                    if (q[1].indexOf("b") >= 0) {
                        fontStyle = fontStyle | Font.BOLD;
                    }
                }
            }
        }
    }

    /**
     * 获得配置参数.
     * 
     * @param name 名称
     * @return 配置参数
     */
    private String getOption(String name) {
        // A missing option becomes the empty string, so callers compare with equals and length
        // without null checks.
        return getOrDefault(name, "");
    }

    /**
     * 获得配置参数, 参数不存在时返回缺省.
     * 
     * @param name 名称
     * @param defValue 缺省值
     */
    private String getOrDefault(String name, String defValue) {
        return (String) (options.containsKey(name) ? options.get(name) : defValue);
    }

    /**
     * 获得UI组件, 还未初始化时自动初始化.
     * 
     * @return UI组件
     */
    public JComponent getComponent2() {
        // The widget is built once. setValue, getValue and checkValue all call back into this
        // method; on those calls it returns the cached instance, because component is assigned
        // before setValue runs below.
        if (component == null) {
            String tooltip = getOrDefault("tooltip", "");

            // An empty tooltip becomes null so that no tooltip is shown.
            if (tooltip.length() == 0) {
                tooltip = null;
            }

            if (type.equals("check")) { // 复选框
                // With rows, each row gets its own checkbox in a left-aligned flow panel. They are
                // added in row order, so child index i matches rows[i], which getValue and
                // setValue rely on.
                if (rows != null) {
                    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    for (int i = 0; i < rows.length; i++) {
                        JCheckBox c = new JCheckBox(rows[i][1]);
                        c.setBackground(background);
                        c.setToolTipText(tooltip);
                        c.setForeground(foreground);
                        p.add(c);
                    }
                    component = p;
                } else {
                    component = new JCheckBox();
                }
            } else if (type.equals("radio")) { // 单选框
                if (rows != null) {
                    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    // The button group keeps at most one radio button selected, which setValue
                    // relies on because it never clears the others.
                    ButtonGroup group = new ButtonGroup();
                    for (int i = 0; i < rows.length; i++) {
                        JRadioButton c = new JRadioButton(rows[i][1]);
                        c.setBackground(background);
                        c.setToolTipText(tooltip);
                        c.setForeground(foreground);
                        group.add(c);
                        p.add(c);
                    }
                    component = p;
                } else {
                    component = new JRadioButton();
                }
            } else if (type.equals("combo") || type.equals("select")) { // 下拉框
                JComboBox c2 = new JComboBox();
                if (rows != null) {
                    for (int i = 0; i < rows.length; i++) {
                        c2.addItem(rows[i][1]);
                    }
                }
                // Only combo is editable, and its focus listener sits on the editor component, so
                // focus events for combos arrive from that editor.
                if (type.equals("combo")) {
                    c2.setEditable(true);
                    c2.getEditor().getEditorComponent().addFocusListener(this);
                }
                component = c2;
            } else if (type.equals("textarea")) { // 多行文本
                JTextArea area = new JTextArea();
                area.setLineWrap(true);
                area.setToolTipText(tooltip);
                area.setBackground(background);
                area.setForeground(foreground);
                area.addFocusListener(this);
                // The text area is wrapped in a scroll pane, so every later access goes through
                // the viewport's first child.
                component = new JScrollPane(area);
            } else if (type.equals("list")) { // 列表框
                JList f = null;
                if (rows != null) {
                    String[] a = new String[rows.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = rows[i][1];
                    }
                    f = new JList(a);
                } else {
                    f = new JList();
                }
                f.setToolTipText(tooltip);
                f.setBackground(background);
                f.setForeground(foreground);
                // As with textarea, the list is later reached through the scroll pane's viewport.
                component = new JScrollPane(f);
            } else if (type.equals("password")) { // 密码框
                component = new JPasswordField();
            } else if (type.equals("button")) { // 按钮
                JButton b2 = new JButton();
                b2.addActionListener(this);
                component = b2;
            } else if (type.startsWith("file")) { // 文件
                JPanel p = new JPanel(new BorderLayout());
                JTextField f = new JTextField();
                f.setBorder(null);
                f.setBackground(background);
                f.setForeground(foreground);
                p.add(f, BorderLayout.CENTER);
                JButton b = new JButton(Resource.getIcon("open"));
                b.setBorder(null);
                b.setBackground(background);
                b.addActionListener(this);
                p.add(b, BorderLayout.EAST);
                JButton b3 = new JButton(Resource.getIcon("save"));
                b3.setBorder(null);
                b3.setBackground(background);
                p.add(b3, BorderLayout.WEST);
                // The save button stays hidden until setValue stores file content.
                b3.setVisible(false);
                b3.addActionListener(this);
                JPanel p2 = new JPanel(new BorderLayout());
                p2.add(p, BorderLayout.SOUTH);
                ImagePanel i = new ImagePanel();
                i.setBackground(background);
                p2.add(i, BorderLayout.CENTER);
                // Marks this annotation so that the buttons' action events are handled as file
                // open and save.
                mode = 1;
                component = p2;
            } else if (type.equals("hidden")) { // 隐藏域
                JTextArea a2 = new JTextArea();
                // Hidden fields keep a text area only as a value holder; layout never adds them to
                // a page.
                a2.setVisible(false);
                component = a2;
            } else if (type.equals("date")) { // 日期
                component = new DatePicker(this);
            } else { // 文本框
                JTextField f2 = new JTextField();
                f2.addFocusListener(this);
                component = f2;
            }
            component.setToolTipText(tooltip);
            component.setBackground(background);
            component.setForeground(foreground);
            component.setBorder(null);
            // The default goes through setValue, so it is validated and formatted like any other
            // value. An invalid default is dropped, leaving the new widget empty with a red
            // border.
            if (value.length() > 0) {
                setValue(value);
            }
            // Only the exact text "true" in the disabled option disables the widget.
            setEnabled2(!getOption("disabled").equals("true"));
        }
        return component;
    }

    /**
     * 设置控件状态.
     * 
     * @param b true/false
     */
    public void setEnabled2(boolean b) {
        // Must run after getComponent2 has built the widget. Composite widgets pass the flag to
        // their children, because a Swing container's enabled state does not reach what it holds;
        // the final call on component covers every type.
        if (type.equals("check")) { // 复选框
            // A lone JCheckBox is handled by the final setEnabled call.
            if (!(component instanceof JCheckBox)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JCheckBox c = (JCheckBox) component.getComponent(i);
                    c.setEnabled(b);
                }
            }
        } else if (type.equals("radio")) { // 单选框
            if (!(component instanceof JRadioButton)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JRadioButton c = (JRadioButton) component.getComponent(i);
                    c.setEnabled(b);
                }
            }
        } else if (type.equals("textarea")) { // 多行文本
            JTextArea area = (JTextArea) ((JScrollPane) component).getViewport().getComponent(0);
            area.setEnabled(b);
        } else if (type.equals("list")) { // 列表框
            JList f = (JList) ((JScrollPane) component).getViewport().getComponent(0);
            f.setEnabled(b);
        } else if (type.equals("password")) { // 密码框
            ((JPasswordField) component).setEnabled(b);
        } else if (type.equals("date")) { // 日期
            ((DatePicker) component).setEnabled(b);
        } else if (type.startsWith("file")) { // 文件
            // Enables the text field and both buttons in the bottom strip; the image panel is not
            // changed here.
            JComponent c2 = (JComponent) component.getComponent(0);
            for (int i = 0; i < c2.getComponentCount(); i++) {
                c2.getComponent(i).setEnabled(b);
            }
        }
        component.setEnabled(b);
    }

    /**
     * 获得值.
     * 
     * @return 值
     */
    protected String getValue() {
        // With a format, the widget holds the formatted text, so the unformatted rawValue is
        // returned instead of reading the widget; setValue and focusLost fill rawValue.
        if (format.length() > 0) {
            return rawValue;
        }
        component = getComponent2();
        String s = "";
        // Multiple checkboxes return the stored values of the ticked rows joined by commas: rows
        // A/Apple and B/Banana with both ticked give "A,B", and none ticked gives an empty string.
        // A single checkbox returns "true" or "false".
        if (type.equals("check")) { // 复选框
            if (!(component instanceof JCheckBox)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JCheckBox c = (JCheckBox) component.getComponent(i);
                    if (c.isSelected()) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(rows[i][0]);
                    }
                }
                s = sb.toString();
            } else {
                s = String.valueOf(((JCheckBox) component).isSelected());
            }
        } else if (type.equals("radio")) { // 单选框
            // Returns the stored value of the selected radio button, or an empty string when none
            // is selected.
            if (!(component instanceof JRadioButton)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JRadioButton c = (JRadioButton) component.getComponent(i);
                    if (c.isSelected()) {
                        s = rows[i][0];
                    }
                }
            } else {
                s = String.valueOf(((JRadioButton) component).isSelected());
            }
        } else if (type.equals("combo") || type.equals("select")) { // 下拉框
            // A select returns the stored value of the chosen row by index, so an item must be
            // selected.
            if (type.equals("select")) {
                if (rows != null) {
                    s = rows[((JComboBox) component).getSelectedIndex()][0];
                }
            } else {
                // An editable combo returns the stored value when a listed row is selected, and
                // otherwise the text typed into it, so free text passes through unchanged.
                if (rows != null && ((JComboBox) component).getSelectedIndex() >= 0) {
                    s = rows[((JComboBox) component).getSelectedIndex()][0];
                } else {
                    s = (String) ((JComboBox) component).getSelectedItem();
                }
            }
        } else if (type.equals("textarea")) { // 多行文本
            JTextArea area = (JTextArea) ((JScrollPane) component).getViewport().getComponent(0);
            s = area.getText();
        } else if (type.equals("list")) { // 列表框
            // Selected list rows are returned as stored values, joined by commas in index order.
            if (rows != null) {
                JList f = (JList) ((JScrollPane) component).getViewport().getComponent(0);
                int[] a = f.getSelectedIndices();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < a.length; i++) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(rows[a[i]][0]);
                }
                s = sb.toString();
            }
        } else if (type.equals("password")) { // 密码框
            s = String.valueOf(((JPasswordField) component).getPassword());
        } else if (type.equals("button")) { // 按钮
            s = ((JButton) component).getText();
        } else if (type.equals("hidden")) { // 隐藏域
            s = ((JTextArea) component).getText();
        } else if (type.equals("date")) { // 日期
            s = ((DatePicker) component).getText();
        } else if (type.startsWith("file")) { // 文件
            // A non-empty value already holds the name, newline, content form loaded through
            // setValue, so it is returned as is. Picking a file in the open dialog clears value,
            // so the chosen path is read instead.
            if (value.length() > 0) {
                s = value;
            } else {
                JTextField f = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
                s = f.getText();
                // Reads the whole file at the typed path and returns its bare file name, a newline
                // and the StreamUtil encoding of its bytes. Any failure becomes an
                // IllegalArgumentException with an empty message.
                if (s.length() > 0) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = null;
                    try {
                        in = new FileInputStream(s);
                        StreamUtil.copy(in, out);
                        s = new File(s).getName() + "\n" + StreamUtil.encode(out.toByteArray());
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("");
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        } else { // 文本框
            JTextField f2 = (JTextField) component;
            s = f2.getText();
        }
        // getSelectedItem on an editable combo with nothing selected yields null, so null is
        // turned into an empty string.
        if (s == null) {
        	s = "";
        }
        return s;
    }

    /**
     * 检查值.
     * 
     * @return
     * true 值合法
     * 
     * false 值非法, 控件会变更边框颜色提示用户
     */
    public boolean validate() {
        // Reads the current value, including the file read for file types, and runs the same
        // checks that setValue and focusLost use. A failed file read throws from getValue before
        // any check runs.
        return checkValue(getValue());
    }

    /**
     * 检查值.
     * 
     * @param value 值
     * @return 是否合法
     */
    private boolean checkValue(String value) {
        // Checks run in a fixed order, notNull, then length, then dataType, and the first
        // failure's message is shown. Each failure is raised as an exception and caught below, so
        // the method itself only returns true or false.
        try {
            if (getOption("notNull").equals("true")) {
                if (value.length() == 0) {
                    throw new IllegalArgumentException(Resource.getString("notNull"));
                }
            }

            // An absent or non-numeric length option leaves len at 0, meaning no limit. With
            // length 5, "abcdef" fails with the maxLength message followed by ":5".
            int len = 0;
            try {
                len = Integer.parseInt(getOption("length"));
            } catch (Exception ex) {
            }
            if (len > 0) {
                if (value.length() > len) {
                    throw new IllegalArgumentException(Resource.getString("maxLength") + ":" + len);
                }
            }

            // Without a dataType, only the two checks above apply. An empty string also reaches
            // these parses here, so with dataType int an empty field fails in Integer.parseInt
            // when checked from validate or focusLost.
            String dataType = getOption("dataType");
            // This local shadows the field and only supplies the expected pattern for the error
            // message.
            String format = "";
            try {
                if (dataType.equals("int")) {
                    Integer.parseInt(value);
                } else if (dataType.equals("number")) {
                    Double.parseDouble(value);
                } else if (dataType.equals("date")) {
                    format = DATE_PATTERN;
                    checkDate(DATE_PATTERN, value);
                } else if (dataType.equals("time")) {
                    format = TIME_PATTERN;
                    checkDate(TIME_PATTERN, value);
                } else if (dataType.equals("datetime")) {
                    format = DATETIME_PATTERN;
                    checkDate(DATETIME_PATTERN, value);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException(Resource.getString("dataType") + ":"
                    + Resource.getString(dataType) + " " + format);
            }
            // On success, the red border and any shown message are cleared.
            getComponent2().setBorder(null);
            showError(null);
            return true;
        } catch (Exception ex) {
            JComponent c = getComponent2();
            // A 2-pixel red border marks the failing widget, and a page view parent is scrolled so
            // that the widget is visible.
            c.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
            if (c.getParent() instanceof PageView2) {
                ((PageView2) c.getParent()).scrollRectToVisible(c.getBounds());
            }
            showError(ex.getMessage());
            return false;
        }
    }

    /**
     * 检查日期时间值.
     * 
     * @param f 格式
     * @param value 值
     * @throws ParseException 解析异常
     */
    private void checkDate(String f, String value) throws ParseException {
        // Throws ParseException when the start of value does not match the pattern; the parsed
        // date is discarded.
        new SimpleDateFormat(f).parse(value);
    }

    /**
     * 设置值.
     * 
     * @param value 值
     */
    public void setValue(String value) {
        // Non-empty values must pass checkValue or are ignored, leaving the widget as it was. An
        // empty value skips the checks, so it can always clear the widget.
        if (value.length() > 0) {
            if (!checkValue(value)) {
                return;
            }
        }
        // With a format, the original is kept in rawValue for getValue and the widget receives the
        // formatted text.
        if (format.length() > 0) {
            rawValue = value;
            value = formatValue(value, format);
        }
        component = getComponent2();
        if (type.equals("check")) { // 复选框
            // Each checkbox is ticked exactly when its stored value appears in the comma list, so
            // "B" against rows A and B unticks A and ticks B.
            if (!(component instanceof JCheckBox)) {
                String[] a = value.split(",");
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JCheckBox c = (JCheckBox) component.getComponent(i);
                    c.setSelected(false);
                    for (int j = 0; j < a.length; j++) {
                        if (a[j].equals(rows[i][0])) {
                            c.setSelected(true);
                            break;
                        }
                    }
                }
            } else {
                ((JCheckBox) component).setSelected(value.equals("true"));
            }
        } else if (type.equals("radio")) { // 单选框
            // Only a matching radio button is selected; with no match the previous selection
            // stays, since nothing is cleared here.
            if (!(component instanceof JRadioButton)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JRadioButton c = (JRadioButton) component.getComponent(i);
                    if (value.equals(rows[i][0])) {
                        c.setSelected(true);
                        break;
                    }
                }
            } else {
                ((JRadioButton) component).setSelected(value.equals("true"));
            }
        } else if (type.equals("combo") || type.equals("select")) { // 下拉框
            // A select accepts only values that match a stored row; any other value leaves the
            // selection unchanged.
            if (type.equals("select")) {
                if (rows != null) {
                    for (int i = 0; i < rows.length; i++) {
                        if (value.equals(rows[i][0])) {
                            ((JComboBox) component).setSelectedIndex(i);
                            break;
                        }
                    }
                }
            } else {
                if (rows != null) {
                    boolean found = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (value.equals(rows[i][0])) {
                            ((JComboBox) component).setSelectedIndex(i);
                            found = true;
                            break;
                        }
                    }
                    // An editable combo falls back to putting the unmatched text into its editor.
                    if (!found) {
                        if (type.equals("combo")) {
                            ((JComboBox) component).setSelectedItem(value);
                        }
                    }
                } else {
                    if (type.equals("combo")) {
                        ((JComboBox) component).setSelectedItem(value);
                    }
                }
            }
        } else if (type.equals("textarea")) { // 多行文本
            JTextArea area = (JTextArea) ((JScrollPane) component).getViewport().getComponent(0);
            area.setText(value);
        } else if (type.equals("list")) { // 列表框
            // Stored values become row indices by first building a comma-joined index string and
            // then parsing it back. Rows A, B, C with value "C,A" give "0,2" and select rows 0 and
            // 2, in row order whatever the order in the value.
            JList f = (JList) ((JScrollPane) component).getViewport().getComponent(0);
            String[] a = value.split(",");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    if (a[j].equals(rows[i][0])) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(i);
                        break;
                    }
                }
            }
            // An empty index string would split into one empty element, so no match gives an empty
            // array instead, which clears the selection.
            a = sb.length() > 0 ? sb.toString().split(",") : new String[0];
            int[] indices = new int[a.length];
            for (int i = 0; i < indices.length; i++) {
                try {
                    indices[i] = Integer.parseInt(a[i]);
                } catch (Exception ex) {
                }
            }
            f.setSelectedIndices(indices);
        } else if (type.equals("password")) { // 密码框
            ((JPasswordField) component).setText(value);
        } else if (type.equals("button")) { // 按钮
            ((JButton) component).setText(value);
        } else if (type.equals("hidden")) { // 隐藏域
            ((JTextArea) component).setText(value);
        } else if (type.equals("date")) { // 日期
            ((DatePicker) component).setText(value);
        } else if (type.startsWith("file")) { // 文件
            // The file value has the form name, newline, encoded content. pos must be above 0, so
            // a value with no name before a newline leaves the text field and image as they were.
            this.value = value;
            int pos = this.value.indexOf("\n");
            if (pos > 0) {
                JTextField f = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
                f.setText(this.value.substring(0, pos));
                if (type.equals("fileimg")) {
                    try {
                        // For images, the encoded part is decoded and shown; a read error is
                        // ignored and the old image stays.
                        loadImage(new ByteArrayInputStream(StreamUtil.decode(this.value.substring(pos + 1))));
                    } catch (IOException ex) {
                    }
                }
            }
            // The save button, child 2 of the bottom strip, is shown whenever content is held.
            JButton b = (JButton) ((JComponent) component.getComponent(0)).getComponent(2);
            b.setVisible(this.value.length() > 0);
        } else { // 文本框
            JTextField f2 = (JTextField) component;
            f2.setText(value);
        }
    }

    /**
     * 设置位置.
     * 
     * @param parent 父容器
     * @param x X坐标
     * @param y Y坐标
     * @param scale 缩放比例
     */
    public void layout(JComponent parent, int x, int y, double scale) {
        // Hidden annotations are never added or sized. Page units become pixels: bounds (10, 20,
        // 100, 30) at scale 1.5 with offset (5, 5) give x 20, y 35, width 150 and height 45, each
        // truncated by the int cast.
        if (!type.equals("hidden")) {
            JComponent c = getComponent2();
            if (parent != null) {
                // The widget is added to a given parent only once, so repeated calls just move and
                // resize it.
                if (c.getParent() != parent) {
                    parent.add(c);
                }
            }
            c.setVisible(true);
            c.setBounds((int) (x + bounds.x * scale), (int) (y + bounds.y * scale), (int) (bounds.width * scale),
                (int) (bounds.height * scale));
            // The font size scales the same way, so 12 points at scale 1.5 become 18.
            Font font = new Font(fontName, fontStyle, (int) (fontSize * scale));
            // Names the single component that should carry the font; composite widgets set the
            // font on their children instead and leave it null.
            JComponent fc = null;
            if (type.equals("check")) { // 复选框
                if (!(c instanceof JCheckBox)) {
                    for (int i = 0; i < c.getComponentCount(); i++) {
                        JCheckBox c2 = (JCheckBox) c.getComponent(i);
                        c2.setFont(font);
                    }
                }
            } else if (type.equals("radio")) { // 单选框
                if (!(c instanceof JRadioButton)) {
                    for (int i = 0; i < c.getComponentCount(); i++) {
                        JRadioButton c2 = (JRadioButton) c.getComponent(i);
                        c2.setFont(font);
                    }
                }
            } else if (type.equals("textarea")) { // 多行文本
                fc = (JTextArea) ((JScrollPane) c).getViewport().getComponent(0);
            } else if (type.equals("list")) { // 列表框
                fc = (JList) ((JScrollPane) c).getViewport().getComponent(0);
            } else if (type.startsWith("file")) { // 文件
                // For file widgets, the text field and both buttons in the bottom strip get the
                // font.
                JComponent c2 = (JComponent) c.getComponent(0);
                for (int i = 0; i < c2.getComponentCount(); i++) {
                    c2.getComponent(i).setFont(font);
                }
            } else {
                fc = c;
            }
            if (fc != null) {
                fc.setFont(font);
            }
        }
    }

    /**
     * In mode 0 the annotation is a button, and a click passes the raw "option" text to the link
     * handler of the page view that holds it; a parent that is not a PageView2 is treated as a
     * PageView. In mode 1 the event source decides: the open button, child 1 of the strip, opens a
     * file chooser, and any other source is handled as the save button.
     */
    public void actionPerformed(ActionEvent e) {
        if (mode == 0) {
            JComponent c = (JComponent) getComponent2().getParent();
            if (c instanceof PageView2) {
                ((PageView2) c).controller.handleLink(getOption("option"));
            } else {
                ((PageView) c).owner.handleLink(getOption("option"));
            }
        } else if (mode == 1) {
            JFileChooser fc = new JFileChooser();
            if (e.getSource() == ((JComponent) component.getComponent(0)).getComponent(1)) {
                JTextField f = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
                String s = f.getText();
                fc.setSelectedFile(new File(s));
                // The chooser starts at the current path. For images the file is loaded first, and
                // the path and cleared value are stored only if loading succeeds; clearing value
                // makes getValue read the chosen file.
                if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
                    if (type.equals("fileimg")) {
                        try {
                            loadImage(new FileInputStream(fc.getSelectedFile().getPath()));
                            f.setText(fc.getSelectedFile().getPath());
                            value = "";
                        } catch (Exception ex) {
                        }
                    } else {
                        f.setText(fc.getSelectedFile().getPath());
                        value = "";
                    }
                }
            } else {
                // Saving writes the decoded content held in value to the chosen file, proposing
                // the stored name, and shows any error in a message dialog. setValue makes the
                // save button visible only when value is non-empty.
                int pos = value.indexOf("\n");
                fc.setSelectedFile(new File(value.substring(0, pos)));
                if (fc.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(fc.getSelectedFile().getPath());
                        StreamUtil.copy(new ByteArrayInputStream(StreamUtil.decode(value.substring(pos + 1))), out);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(component, ex.getMessage());
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载图像.
     * 
     * @param in 输入流
     * @throws IOException I/O异常
     */
    private void loadImage(InputStream in) throws IOException {
        // The image panel is child 1 of the file widget. ImageIO.read returns null for a format it
        // cannot read, and that null is stored as is.
        ImagePanel p = (ImagePanel) component.getComponent(1);
        p.image = ImageIO.read(in);
        p.repaint();
    }

    /**
     * 在指定上下文绘制组件树.
     * 
     * @param g 2D图形上下文
     * @param c 组件
     */
    public static void paintTree(Graphics g, JComponent c) {
        // Lays out and prints the component, then recurses into each JComponent child with a
        // graphics context created at the child's position and size, so each child prints in its
        // own coordinates. Each such context is disposed after use, and children that are not
        // JComponents are laid out but not visited.
        c.doLayout();
        c.print(g);
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component c2 = c.getComponent(i);
            c2.doLayout();
            if (c2 instanceof JComponent) {
                Graphics2D g2 = (Graphics2D) g.create(c2.getX(), c2.getY(), c2.getWidth(), c2.getHeight());
                Annotation.paintTree(g2, (JComponent) c2);
                g2.dispose();
            }
        }
    }

    /**
     * 解析日期时间值.
     * 
     * @param value 值
     * @return 日期对象
     */
    private static Date parseDateTime(String value) {
        // Tries the full date-time pattern, then the date-only pattern, and falls back to the
        // current time when neither matches, so date formatting always has a date to work with.
        Date d;
        try {
            d = new SimpleDateFormat(DATETIME_PATTERN).parse(value);
        } catch (Exception ex) {
            try {
                d = new SimpleDateFormat(DATE_PATTERN).parse(value);
            } catch (Exception ex2) {
                d = new Date();
            }
        }
        return d;
    }

    /**
     * 解析双精度值.
     * 
     * @param value 值
     * @return 双精度值
     */
    private static double parseDouble(String value) {
        // An unparsable number formats as 0 rather than keeping the original text.
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 格式化值.
     * 
     * @param value 值
     * @param format 模式
     * @return 格式化后字符串
     */
    private static String formatValue(String value, String format) {
        // Empty values stay empty for every format.
        if (value.length() == 0) {
            return value;
        }
        // Any exception inside, such as a bad pattern, returns the input unchanged, because value
        // is only reassigned after a branch completes.
        try {
            // The text after "d:" is a SimpleDateFormat pattern applied to the parsed date.
            if (format.startsWith("d:")) { // 日期
                value = new SimpleDateFormat(format.substring(2)).format(parseDateTime(value));
            } else if (format.equals("n")) { // 数字
                // n, c and p use the default locale's number, currency and percent formats; the
                // percent format multiplies by 100, so "0.25" shows as 25 percent.
                value = NumberFormat.getInstance().format(parseDouble(value));
            } else if (format.equals("c")) { // 货币
                value = NumberFormat.getCurrencyInstance().format(parseDouble(value));
            } else if (format.equals("p")) { // 比例
                value = NumberFormat.getPercentInstance().format(parseDouble(value));
            } else if (format.equals("u")) { // 大写
                value = value.toUpperCase();
            } else if (format.equals("l")) { // 小写
                value = value.toLowerCase();
            } else if (format.equals("t")) { // 裁剪空白
                value = value.trim();
            } else if (format.equals("cn")) { // 中文数字
                value = toChineseNumeral(value);
            } else if (format.equals("cd")) { // 中文日期
                // The year is written digit by digit with the digit table, while month and day go
                // through toChineseNumeral, so month 12 becomes 十二 rather than 一二.
                Date d = parseDateTime(value);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                String[] a = new String[] {"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
                String s = String.valueOf(c.get(Calendar.YEAR));
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < s.length(); i++) {
                    sb.append(a[s.charAt(i) - '0']);
                }
                sb.append("年");
                sb.append(toChineseNumeral(String.valueOf(c.get(Calendar.MONTH) + 1))).append("月");
                sb.append(toChineseNumeral(String.valueOf(c.get(Calendar.DAY_OF_MONTH)))).append("日");
                value = sb.toString();
            } else if (format.equals("cbn")) { // 中文大写
                value = toChineseCapital(value);
            } else if (format.equals("rmb")) { // RMB
                value = toRmb(value);
            } else {
                // Any other format drops its first two characters and uses the rest as a
                // DecimalFormat pattern, so "x:0.00" with "3.14159" gives 3.14 in a locale that
                // uses a dot. A one-character unknown format throws in substring, and the value is
                // returned unchanged.
                value = new DecimalFormat(format.substring(2)).format(parseDouble(value));
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * 转中文数字.
     * 
     * @param value 数字
     * @return 中文数字
     */
    private static String toChineseNumeral(String value) {
        return toChineseNumber(value, false);
    }

    /**
     * 转中文大写.
     * 
     * @param value 数字
     * @return 中文大写
     */
    private static String toChineseCapital(String value) {
        return toChineseNumber(value, true);
    }

    /**
     * 转RMB.
     * 
     * @param i 数字
     * @return RMB
     */
    private static String toRmb(String i) {
        // Converts a decimal string to a capital-digit money amount. The integer part uses the
        // same digit-and-place walk as toChineseNumber, and up to three fraction digits each get
        // their own suffix.
        String[] unit = new String[] {"", "万", "亿"};
        String[] num = new String[] {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        String[] gws = new String[] {"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        String n = "负";
        String a = "";
        String b = "";
        // Only the exact text "0" with no fraction takes this shortcut. "0.5" skips it and gives
        // just 伍角, because an empty integer part adds no 元.
        if (i.indexOf(".") >= 0) {
            a = i.substring(0, i.indexOf("."));
            b = i.substring(i.indexOf(".") + 1);
        } else {
            a = i;
            if (a.equals("0")) {
                return num[0] + "元整";
            }
        }
        String result = "";
        // More than 12 integer characters, counting a minus sign, exceed the three 4-digit groups
        // and give an empty string.
        if (a.length() > 12) {
            return "";
        }
        // Digits are walked from the right. Every fourth position prepends a group unit, and
        // non-zero digits get their place unit from gws. A zero is kept only once something is
        // already to its right, so "10" gives 壹拾, and "1005" gives 壹仟零零伍 before zero runs are
        // collapsed below.
        for (int ii = a.length() - 1; ii > -1; ii--) {
            if ((a.length() - ii - 1) % 4 == 0) {
                int ukb = (a.length() - ii - 1) / 4;
                result = unit[ukb] + result;
            }
            if (a.charAt(ii) == '-') {
                result = n + result;
            } else {
                int mk = Integer.parseInt(String.valueOf(a.charAt(ii)));
                if ((a.length() - ii) >= 0 && mk > 0) {
                    result = num[mk] + gws[a.length() - ii - 1] + result;
                } else if (mk > 0 || result.length() > 0) {
                    result = num[mk] + result;
                }
            }
        }
        // Runs of zeros collapse to one, turning 壹仟零零伍 into 壹仟零伍, and a leading zero is then
        // dropped.
        while (result.indexOf(num[0] + num[0]) >= 0) {
            result = result.replaceAll(num[0] + num[0], num[0]);
        }
        if (result.startsWith(num[0])) {
            result = result.substring(1);
        } else if (result.startsWith(n + num[0])) {
            result = result.substring(2);
        }
        // A leading 壹拾 is shortened to 拾, so "10" ends as 拾元整.
        if (result.startsWith(num[1] + gws[1])) {
            result = result.substring(1);
        } else if (result.startsWith(n + num[1] + gws[1])) {
            result = n + result.substring(2);
        }
        // With a fraction, 元 follows a non-empty integer part, and each fraction digit is written
        // with its suffix, zeros included: "1.05" gives 壹元零角伍分. Digits after the third are
        // ignored.
        if (b.length() > 0) {
            if (result.equals(num[0])) {
                result = "";
            } else if (result.equals(n + num[0])) {
                result = n;
            } else if (result.length() > 0) {
                result += "元";
            }
            for (int i2 = 0; i2 < b.length() && i2 < 3; i2++) {
                int mi = Integer.parseInt(String.valueOf(b.charAt(i2)));
                result += num[mi];
                if (i2 == 0) {
                    result += "角";
                } else if (i2 == 1) {
                    result += "分";
                } else if (i2 == 2) {
                    result += "厘";
                }
            }
        } else {
            // Without a fraction, an empty or zero-only integer part gives an empty string;
            // anything else ends in 元整.
            if (result.length() == 0 || result.equals(num[0]) || result.equals(n + num[0])) {
                result = "";
            } else {
                result += "元整";
            }
        }
        // A zero directly before a group unit is removed, so 零万 becomes 万 and 零亿 becomes 亿.
        return result.replaceAll(num[0] + unit[1], unit[1]).replaceAll(num[0] + unit[2], unit[2]);
    }

    /**
     * 转中文数字.
     * 
     * @param i 数字
     * @param capital true:中文大写 false:中文数字
     * @return 中文数字或大写
     */
    private static String toChineseNumber(String i, boolean capital) {
        // Uses toRmb's integer walk but picks the digit and place tables according to capital. A
        // fraction is written as 点 followed by each digit, without place units.
        String[] units = new String[] {"", "万", "亿"};
        String n = "负";
        String[] unit;
        String[] num;
        if (capital) {
            num = new String[] {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
            unit = new String[] {"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        } else {
            num = new String[] {"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
            unit = new String[] {"", "十", "百", "千", "", "十", "百", "千", "", "十", "百", "千"};
        }
        String a = "";
        String b = "";
        if (i.indexOf(".") >= 0) {
            a = i.substring(0, i.indexOf("."));
            b = i.substring(i.indexOf(".") + 1);
        } else {
            a = i;
            // Plain "0" returns the zero digit directly.
            if (a.equals("0")) {
                return num[0];
            }
        }
        String result = "";
        if (a.length() > 12) {
            return "";
        }
        // For "1005" without capital, the walk builds 五, then ○五, ○○五 and finally 一千○○五, which the
        // collapse below turns into 一千○五. "10000" adds only the 万 group unit before the leading 一,
        // giving 一万.
        for (int ii = a.length() - 1; ii > -1; ii--) {
            if ((a.length() - ii - 1) % 4 == 0) {
                int ukb = (a.length() - ii - 1) / 4;
                result = units[ukb] + result;
            }
            // A minus sign is the last character walked, so 负 lands at the front: "-12" reaches
            // 负一十二, and the step below shortens it to 负十二.
            if (a.charAt(ii) == '-') {
                result = n + result;
            } else {
                int mk = Integer.parseInt(String.valueOf(a.charAt(ii)));
                if ((a.length() - ii) >= 0 && mk > 0) {
                    result = num[mk] + unit[a.length() - ii - 1] + result;
                } else if (mk > 0 || result.length() > 0) {
                    result = num[mk] + result;
                }
            }
        }
        while (result.indexOf(num[0] + num[0]) >= 0) {
            result = result.replaceAll(num[0] + num[0], num[0]);
        }
        if (result.startsWith(num[0])) {
            result = result.substring(1);
        } else if (result.startsWith(n + num[0])) {
            result = result.substring(2);
        }
        // A leading 一十 becomes 十, so "12" gives 十二, the form the cd format uses for months and
        // days.
        if (result.startsWith(num[1] + unit[1])) {
            result = result.substring(1);
        } else if (result.startsWith(n + num[1] + unit[1])) {
            result = n + result.substring(2);
        }
        // An integer part that came out empty, as for "0.5", is written as the zero digit, giving
        // ○点五; "3.14" gives 三点一四.
        if (b.length() > 0) {
            if (result.length() == 0) {
                result = num[0];
            }
            if (result.equals(n)) {
                result = n + num[0];
            }
            result += "点";
            for (int i2 = 0; i2 < b.length(); i2++) {
                int mi = Integer.parseInt(String.valueOf(b.charAt(i2)));
                result += num[mi];
            }
        }
        return result.replaceAll(num[0] + units[1], units[1]).replaceAll(num[0] + units[2], units[2]);
    }

    /**
     * Shows any pending validation message again. With a format, it swaps the formatted text back
     * to rawValue so the user edits the unformatted value; focusLost reverses this.
     */
    public void focusGained(FocusEvent e) {
        if (error != null) {
            showError(error);
        }
        if (format.length() > 0) {
            if (e.getSource() instanceof JTextComponent) {
                ((JTextComponent) e.getSource()).setText(rawValue);
            } else if (e.getSource() instanceof JComboBox) {
                ((JComboBox) e.getSource()).setSelectedItem(rawValue);
            }
        }
    }

    /**
     * Validates the text when the field loses focus. With a format, it stores the text as rawValue
     * and displays the formatted form; the check result only affects the border and message, not
     * what is stored.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            JTextComponent t = (JTextComponent) e.getSource();
            checkValue(t.getText());
            if (format.length() > 0) {
                rawValue = t.getText();
                t.setText(formatValue(rawValue, format));
            }
        } else if (e.getSource() instanceof JComboBox) {
            JComboBox t = (JComboBox) e.getSource();
            checkValue(t.getSelectedItem().toString());
            if (format.length() > 0) {
                rawValue = t.getSelectedItem().toString();
                t.setSelectedItem(formatValue(rawValue, format));
            }
        }
    }

    /**
     * 显示提示.
     * 
     * @param s 提示
     */
    private void showError(String s) {
        // The message is kept even when the parent is not a page view, so focusGained can show it
        // later; after a successful check, null is passed on.
        error = s;
        if (component.getParent() instanceof PageView2) {
            ((PageView2) component.getParent()).showTooltip(error, component);
        }
    }

    /**
     * 重置.
     */
    public void reset() {
        // Re-applies value through setValue. For most types that is the resolved default; for file
        // types it is whatever content setValue or the open action last left there.
        setValue(value);
    }
}
