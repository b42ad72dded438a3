/*
 * Builds and drives the property editor beside the document designer. For the selected view, text
 * run or paragraph, it shows a form of fields, fills them from the element's attributes and writes
 * each edited field back to the element. showObject picks the form, typeIndexOf maps the element
 * to one of 25 type indices, and ensurePropList builds that index's field list and panel the first
 * time it is needed; a null selection shows a form of document-level settings instead. Field edits
 * arrive through the focus, action and change listeners wired in bindListeners and all go to
 * setPropValue, which does nothing while showObject fills the form under the updating flag. The
 * inherited items list is shared state: findField, getValue, setValue and buildPanel work on
 * whichever list was assigned last, so each path assigns items before using them.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.PathField;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.TableDialog;
import com.hg.util.RowSetFormatter;
import java.awt.GridLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.table.TableColumn;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.xdoc.XImgFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.dom4j.Element;

public class ElementPropertyPanel extends com.hg.swing.FormPanel implements FocusListener,
        ChangeListener, ActionListener {
    /**
     * Owning designer; it supplies the document pane, the text pane, dialogs, page views and the
     * modified mark used throughout.
     */
    DocBuilder docEditor;
    private JButton queryDesignButton, resultSetButton;
    private JButton layoutGuideButton;
    private JButton toInnerButton;
    JButton editButton;
    private JButton paramButton;
    public JToolBar toolBar;
    /**
     * The object now shown, null for the document itself; findBaseElement derives the element
     * model from it, and the nested actions cast it to the view type they expect.
     */
    public Object currentObject;
    /**
     * Kept between refreshQuery calls and rebuilt only when the connection needed differs from the
     * one its session already holds.
     */
    private com.hg.swing.QueryHelper queryHelper = null;
    /**
     * The name at index i belongs to the type index that typeIndexOf returns and that the i-th
     * branch of ensurePropList builds, so the three must stay in the same order; the name becomes
     * the caption of that form's first group header.
     */
    public String[] typeNames = new String[]{"段落", "文字", "线",
            "椭圆", "方框", "图片", "判断", "计数循环", "记录集循环", "字段循环", "条件循环",
            "图表", "子文档", "扩展组件",
            "交叉表", "分组表", "分页记录集", "组合图形", "表格", "单元格", "图形文本", "多边形",
            "路径", "HTML", "输入项"};

    /**
     * Filled one slot at a time by ensurePropList; a null slot means that type's form has not been
     * built yet.
     */
    public ArrayList[] propLists = new ArrayList[typeNames.length];
    /**
     * Panel built from the field list at the same index; showObject puts it into scrollPane.
     */
    JPanel[] typePanels = new JPanel[typeNames.length];
    public JPanel panel;
    /**
     * One table model per extension component definition, in the same order as the entries of
     * componentCombo, so the combo's selected index picks the table.
     */
    com.hg.swing.RowSetTableModel[] xattrTables;
    /**
     * A single editor shared by every VALUE cell of xattrTable; editCellAt reloads its items for
     * the row being edited.
     */
    com.hg.swing.ChoiceBox extraCombo = new com.hg.swing.ChoiceBox();
    JTable xattrTable;
    com.hg.swing.ChoiceBox componentCombo;
    private JPanel documentPanel = null;
    /**
     * Field list of the document form, built once by getDocumentPanel.
     */
    private ArrayList documentProps;
    /**
     * Kept so refreshFontCombos can refill the font lists later; both stay null until their forms
     * are built, and fillFontNames skips null.
     */
    private com.hg.swing.ChoiceBox textFontCombo;
    private com.hg.swing.ChoiceBox fontNameCombo;

    /**
     * Parallel to metaLabels: the document meta key at each index is labelled by the entry at the
     * same index there.
     */
    private static final String[] metaNames = new String[]{"title",
            "author", "organization", "description", "createDate", "modifyDate"};
    private static final String[] metaLabels = new String[]{"标题", "作者", "单位",
            "描述", "创建日期", "修改日期"};
    /**
     * True while showObject fills fields; setPropValue then returns at once, so loading a value
     * into a field never writes it back to the element.
     */
    private boolean updating = false;
    /**
     * Value of the focused field when it gained focus, or after its last action commit; focusLost
     * and showObject compare against it to skip unchanged values.
     */
    protected String lastValue = "";
    /**
     * Name of the field that holds focus, null when none; showObject uses it to commit a pending
     * edit before switching objects.
     */
    private String focusedName = null;
    private JScrollPane scrollPane = new JScrollPane();
    /**
     * Type index of the form now shown; the setBounds override and the rename rule in setPropValue
     * read it.
     */
    int currentType = 0;

    /**
     * Builds only the outer panel and the toolbar here; each per-type form is built later, the
     * first time showObject needs it.
     */
    public ElementPropertyPanel(DocBuilder docEditor) {
        this.docEditor = docEditor;
        buildUi();
    }

    /**
     * Creates the six toolbar buttons. Each action keeps a reference to this panel, and showObject
     * decides which buttons are visible for the current type.
     */
    protected void createToolBar() {
        toolBar = new JToolBar("属性");
        toolBar.setRollover(true);
        editButton = new JButton(Resource.getIcon("edit"));
        editButton.addActionListener(new EditAction(this, this));
        editButton.setToolTipText("编辑");
        toolBar.add(editButton);
        queryDesignButton = new JButton(Resource.getIcon("qrybld"));
        queryDesignButton.addActionListener(new QueryAction(this, this));
        queryDesignButton.setToolTipText("查询设计");
        toolBar.add(queryDesignButton);
        layoutGuideButton = new JButton("", Resource.getIcon("guide"));
        layoutGuideButton.addActionListener(new GuideAction(this, this));
        layoutGuideButton.setToolTipText("布局向导");
        toolBar.add(layoutGuideButton);
        resultSetButton = new JButton("", Resource.getIcon("table"));
        resultSetButton.addActionListener(new ResultSetAction(this, this));
        resultSetButton.setToolTipText("查看结果集");
        toolBar.add(resultSetButton);
        paramButton = new JButton(Resource.getIcon("param"));
        paramButton.setToolTipText("设置参数");
        paramButton.addActionListener(new ParamAction(this, this));
        toolBar.add(paramButton);
        toInnerButton = new JButton(Resource.getIcon("insert"));
        toInnerButton.addActionListener(new ToInnerAction(this, this));
        toInnerButton.setToolTipText("转为内置");
        toolBar.add(toInnerButton);
    }

    /**
     * Runs the query designer for the form's "conn" and "sql" fields. With a connection name it
     * uses that named connection of the document; without one it uses a local connection over a
     * document connection created from null. Before execute runs the current SQL, the helper's XML
     * source is pointed at the designer's XML data root. The edited SQL is written back to the sql
     * field only when a result is ready. A SQLException from the local connection is rethrown
     * wrapped in HgException.
     */
    final void refreshQuery() throws HgException {
        String connName = getValue("conn");
        // An empty connection name takes the local-connection branch below.
        if (connName.length() > 0) {
            Connection conn = docEditor.getDocPane().getDocument().getConn(null, connName).getConnection();
            // A new session is made only when no helper exists yet or its session holds a
            // different Connection object; otherwise the cached helper is reused.
            if (queryHelper == null || !conn.equals(queryHelper.session.getConnection())) {
                com.hg.swing.DbSession session = new com.hg.swing.DbSession(conn);
                queryHelper = new com.hg.swing.QueryHelper(session);
            }
        } else {
            try {
                // An existing helper is kept only if its session already runs on a
                // LocalConnection, so switching from a named connection back to none rebuilds it.
                if (queryHelper == null || !(queryHelper.session.getConnection() instanceof com.hg.jdbc.LocalConnection)) {
                    queryHelper = new com.hg.swing.QueryHelper(new com.hg.swing.DbSession(
                            new com.hg.jdbc.LocalConnection(TextUtil.createDocConnection((XDoc) null))));
                }
            } catch (SQLException ex) {
                throw new HgException(ex);
            }
        }
        // The root is cleared with null when there is no XML data, so a root set by an earlier
        // call does not stay on the cached helper.
        if (docEditor.xmlEditor.doc.xdata != null) {
            queryHelper.xmlSource.setRootElement(docEditor.xmlEditor.doc.xdata.getRootElement());
        } else {
            queryHelper.xmlSource.setRootElement((Element) null);
        }
        // The SQL text comes from the "sql" field of the current items, so this relies on a
        // data-bound form being shown.
        queryHelper.execute(getValue("sql"));
        if (queryHelper.resultReady) {
            setValue("sql", queryHelper.getResultText());
        }
    }

    /**
     * Fills the last type slot with the component form and builds its panel. Unlike
     * ensurePropList, it neither appends a spacer nor binds listeners. Because the slot is no
     * longer null afterwards, ensurePropList will not rebuild it.
     */
    public void initLastPanel() {
        propLists[propLists.length - 1] = componentProps();
        items = propLists[propLists.length - 1];
        typePanels[propLists.length - 1] = buildPanel();
    }

    /**
     * Creates the outer panel with the toolbar on top and, in the centre, the scroll pane whose
     * viewport showObject swaps between forms.
     */
    public void buildUi() {
        panel = new JPanel() {
            public void paint(Graphics g) {
                // For a DocView selection, draws a raised outline one tenth of the view's size at
                // (5,5) before the children paint; a 400x200 view gives a 40x20 rectangle.
                if (currentObject instanceof DocView) {
                    Rectangle r = ((JComponent) currentObject).getBounds();
                    g.setColor(Color.lightGray);
                    g.draw3DRect(5, 5, r.width / 10, r.height / 10, true);
                }
                super.paint(g);
            }

            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                // After each resize, the current form's preferred width is reset to 0 while its
                // height is kept. A JPanel inside a JScrollPane is then stretched to the viewport
                // width instead of asking for horizontal scrolling. The slot may still be null
                // before the first form is built.
                if (typePanels[currentType] != null) {
                    typePanels[currentType].setPreferredSize(new Dimension(0, typePanels[currentType].getPreferredSize().height));
                }
            }
        };
        panel.setLayout(new BorderLayout());
        createToolBar();
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Puts the fields every element form shares in front of the given list. First comes a group
     * header naming "name", "class" and every field of the list, then the name and class text
     * fields, then the list itself. A list of 3 fields gives a header over 5 names; a null list
     * gives only the header and the two common fields. The header is always element 0, which
     * ensurePropList relabels with the type name.
     */
    private ArrayList addCommonProps(ArrayList list) {
        ArrayList result = new ArrayList();
        String[] gNames = null;
        if (list != null) {
            // The first two slots are kept for "name" and "class", so field i of the list lands at
            // i + 2.
            gNames = new String[list.size() + 2];
            for (int i = 0; i < list.size(); i++) {
                gNames[i + 2] = ((com.hg.swing.FormField) list.get(i)).name;
            }
        } else {
            gNames = new String[2];
        }
        gNames[0] = "name";
        gNames[1] = "class";
        result.add(createGroupProp("", gNames));
        result.add(new com.hg.swing.FormField("name", "名称", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("class", "样式", new com.hg.swing.SearchTextField()));

        if (list != null) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Editable combo of paragraph prefixes. It starts with an empty entry for no prefix, followed
     * by each bullet or numbering pattern padded with two trailing spaces; listeners that test an
     * entry must compare against the padded text.
     */
    public static com.hg.swing.ChoiceBox createBulletCombo() {
        com.hg.swing.ChoiceBox ch = new com.hg.swing.ChoiceBox();
        String[] bullets = new String[]{"●", "○", "◆", "◇",
                "■", "□", "★", "☆", "※", "√",
                "图标", "{1.}", "{1}", "{一}", "{壹}", "{a}", "{A}", "{Ⅰ}", "{ⅰ}", "{①}", "{⑴}", "{㈠}"};
        ch.setEditable(true);
        ch.addItem("");
        for (int i = 0; i < bullets.length; i++) {
            ch.addItem(bullets[i] + "  ");
        }
        return ch;
    }

    /**
     * Paragraph form with heading level, alignment, line spacing, indent, prefix, background
     * colour and page break, wrapped by addCommonProps.
     */
    private ArrayList paragraphProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox heading = new com.hg.swing.ChoiceBox();
        heading.addItem(new com.hg.swing.ChoiceItem("0", "正文"));
        // Keys "1" to "9" are heading levels; key "0" is plain body text.
        for (int i = 1; i < 10; i++) {
            heading.addItem(new com.hg.swing.ChoiceItem(String.valueOf(i),
                    "标题" + i));
        }
        heading.setPreferredSize(new Dimension(50, 26));
        com.hg.swing.ChoiceBox align = new com.hg.swing.ChoiceBox();
        align.addItem(new com.hg.swing.ChoiceItem("left", "左对齐"));
        align.addItem(new com.hg.swing.ChoiceItem("center", "居中"));
        align.addItem(new com.hg.swing.ChoiceItem("right", "右对齐"));

        // Editable, so a spacing missing from the list can be typed in.
        com.hg.swing.ChoiceBox heightCombo = new com.hg.swing.ChoiceBox();
        heightCombo.setEditable(true);
        heightCombo.addItem("0");
        heightCombo.addItem("1");
        heightCombo.addItem("2");
        heightCombo.addItem("3");
        heightCombo.addItem("4");
        heightCombo.addItem("5");
        heightCombo.addItem("6");
        heightCombo.addItem("8");
        heightCombo.addItem("9");
        heightCombo.addItem("10");
        heightCombo.addItem("11");
        heightCombo.addItem("12");
        heightCombo.addItem("14");
        heightCombo.addItem("16");
        heightCombo.addItem("18");
        heightCombo.addItem("20");
        heightCombo.addItem("22");
        heightCombo.addItem("24");
        heightCombo.addItem("26");
        heightCombo.addItem("28");
        heightCombo.addItem("36");
        heightCombo.addItem("48");
        heightCombo.addItem("72");

        // Also editable; the listed indents are only suggestions.
        com.hg.swing.ChoiceBox indentCombo = new com.hg.swing.ChoiceBox();
        indentCombo.setEditable(true);
        indentCombo.addItem("0");
        indentCombo.addItem("10");
        indentCombo.addItem("20");
        indentCombo.addItem("30");
        indentCombo.addItem("40");
        indentCombo.addItem("50");
        indentCombo.addItem("100");
        com.hg.swing.ChoiceBox prefixCombo = createBulletCombo();
        // Choosing the icon entry opens the icon chooser and replaces the selection with "{:" plus
        // the chosen name, "}" and the two padding spaces. If the chooser returns null, the empty
        // prefix is selected instead. The replacement no longer equals the icon entry, so the
        // action event it fires does not reopen the chooser.
        prefixCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                com.hg.swing.ChoiceBox cb = (com.hg.swing.ChoiceBox) e.getSource();
                // The two padding spaces are part of the compared text because createBulletCombo
                // appends them to every entry.
                if (cb.getSelectedItem().equals("图标  ")) {
                    String default_ = docEditor.getIconChooser().showDialog();
                    if (default_ != null) {
                        default_ = "{:" + default_ + "}  ";
                    } else {
                        default_ = "";
                    }
                    cb.setSelectedItem(default_);
                }
            }
        });
        com.hg.swing.ColorField bgColor = new com.hg.swing.ColorField(null);
        JCheckBox breakPage = new JCheckBox("", false);
        result.add(new com.hg.swing.FormField("heading", "标题", heading));
        result.add(new com.hg.swing.FormField("align", "排列", align));
        result.add(new com.hg.swing.FormField("lineSpacing", "行间距", heightCombo));
        result.add(new com.hg.swing.FormField("indent", "缩进", indentCombo));
        result.add(new com.hg.swing.FormField("prefix", "前缀", prefixCombo));
        result.add(new com.hg.swing.FormField("backColor", "背景色", bgColor));
        result.add(new com.hg.swing.FormField("breakPage", "换页", breakPage));
        return addCommonProps(result);
    }

    /**
     * Editable format combo shared by the text and input forms. Plain strings are stored as typed
     * patterns with a prefix such as "n:", "d:" or "map:". ChoiceItem entries store a short key
     * and show a label.
     */
    public static com.hg.swing.ChoiceBox createFormatCombo() {
        com.hg.swing.ChoiceBox combo = new com.hg.swing.ChoiceBox();
        combo.setEditable(true);
        combo.addItem("");
        combo.addItem(new com.hg.swing.ChoiceItem("n", "数字"));
        combo.addItem(new com.hg.swing.ChoiceItem("c", "货币"));
        combo.addItem(new com.hg.swing.ChoiceItem("p", "百分比"));
        combo.addItem(new com.hg.swing.ChoiceItem("u", "大写字母"));
        combo.addItem(new com.hg.swing.ChoiceItem("l", "小写字母"));
        combo.addItem(new com.hg.swing.ChoiceItem("t", "修剪空格"));
        combo.addItem(new com.hg.swing.ChoiceItem("cn", "中文数字"));
        combo.addItem(new com.hg.swing.ChoiceItem("cbn", "中文大写数字"));
        combo.addItem(new com.hg.swing.ChoiceItem("rmb", "大写人民币"));
        combo.addItem("n:###########0.00");
        combo.addItem("n:###########0.00%");
        combo.addItem("d:yyyy年MM月dd日");
        combo.addItem("d:yyyy-MM-dd");
        combo.addItem("d:yyyy/MM/dd");

        // The label of this entry is computed when the combo is built, by formatting an empty
        // value with the "cd" key.
        combo.addItem(new com.hg.swing.ChoiceItem("cd", com.hg.util.Base64Codec.formatValue("", "cd")));
        combo.addItem("d:yyyy年MM月dd日 hh时mm分ss秒");
        combo.addItem("d:hh时mm分ss秒");
        combo.addItem("d:yyyy-MM-dd hh:mm:ss");
        combo.addItem("d:yyyy/MM/dd hh:mm:ss");
        combo.addItem(new com.hg.swing.ChoiceItem("繁", "繁体"));
        combo.addItem(new com.hg.swing.ChoiceItem("简", "简体"));
        combo.addItem("map:1=男;2=女;其它");
        return combo;
    }

    /**
     * Text run form with font name, size, colours, style, tool tip, link and format, wrapped by
     * addCommonProps.
     */
    private ArrayList textProps() {
        ArrayList result = new ArrayList();

        // Stored in a field so refreshFontCombos can reload the names; the selection starts empty,
        // meaning no explicit font.
        fontNameCombo = new com.hg.swing.ChoiceBox();
        fontNameCombo.setEditable(true);
        fillFontNames(fontNameCombo);
        fontNameCombo.setSelectedItem("");
        result.add(new com.hg.swing.FormField("fontName", "字体名", fontNameCombo));

        // The default size comes from the "fontSize" setting, or "14" when it is unset.
        result.add(new com.hg.swing.FormField("fontSize", "字体大小",
                com.hg.swing.ChoiceBox.create(
                        new String[]{
                                "6", "8", "9", "10", "11", "12", "14",
                                "16", "18", "20", "22", "24", "26", "28", "36",
                                "48", "72"
                        }, Config.getSettingOr("fontSize", String.valueOf(14)))));

        result.add(new com.hg.swing.FormField("fontColor", "前景色", new com.hg.swing.ColorField(Color.black)));

        result.add(new com.hg.swing.FormField("backColor", "背景色", new com.hg.swing.ColorField(Color.white)));

        // The font style is edited through FontStyleField's popup of toggle buttons and stored as
        // a comma-joined keyword list.
        result.add(new com.hg.swing.FormField("fontStyle", "字体样式",
                new FontStyleField(this)));
        result.add(new com.hg.swing.FormField("toolTip", "工具提示",
                new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("href", "超链接", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("format", "格式",
                createFormatCombo()));
        return addCommonProps(result);
    }

    /**
     * Filler appended as the last field of each form, with weight 100. Its empty name and label
     * keep it out of getVariableList.
     */
    private com.hg.swing.FormField createSpacerProp() {
        com.hg.swing.FormField result = new com.hg.swing.FormField("", "", new JLabel());
        result.weight = 100;
        return result;
    }

    /**
     * Common fields followed by the shape groups, with the box variant of the position fields
     * (top, left, width, height).
     */
    private ArrayList addPositionProps(ArrayList list) {
        return buildShapeProps(list, "");
    }

    /**
     * Appends the shared shape groups after the common fields: position, border line, fill,
     * filter, animation and other. Each group starts with a header naming its fields, followed by
     * the fields themselves. The type "line" switches the position fields to start and end points;
     * any other value uses box fields. Every per-type form except paragraph, text run and table
     * cell passes through here.
     */
    private ArrayList buildShapeProps(ArrayList list, String type) {
        ArrayList result = addCommonProps(list);
        // The header names both the point fields and the box fields, although only one of the two
        // sets is added below.
        result.add(createGroupProp("位置", new String[]{"startX", "startY",
                "endX", "endY", "top", "left", "width", "height", "padding", "margin", "layoutFlow",
                "rotate", "srotate", "distort", "sizeType", "align", "zPosition"}));

        com.hg.swing.ChoiceBox sizeTypeCombo = new com.hg.swing.ChoiceBox();
        sizeTypeCombo.addItem(new com.hg.swing.ChoiceItem("normal", "固定"));
        sizeTypeCombo.addItem(new com.hg.swing.ChoiceItem("autosize", "自动大小"));
        sizeTypeCombo.addItem(new com.hg.swing.ChoiceItem("autowidth", "自动宽度"));
        sizeTypeCombo.addItem(new com.hg.swing.ChoiceItem("autoheight", "自动高度"));

        com.hg.swing.ChoiceBox alignCombo = new com.hg.swing.ChoiceBox();
        alignCombo.addItem(new com.hg.swing.ChoiceItem("top", "顶部"));
        alignCombo.addItem(new com.hg.swing.ChoiceItem("center", "中间"));
        alignCombo.addItem(new com.hg.swing.ChoiceItem("bottom", "底部"));

        // A new line runs from (0,0) to (60,20); a new box sits at the origin with size 60x20, so
        // a fresh element has a visible size either way.
        if (type.equals("line")) {
            result.add(new com.hg.swing.FormField("startX", "开始点X", new com.hg.swing.SearchTextField("0")));
            result.add(new com.hg.swing.FormField("startY", "开始点Y", new com.hg.swing.SearchTextField("0")));
            result.add(new com.hg.swing.FormField("endX", "结束点X", new com.hg.swing.SearchTextField("60")));
            result.add(new com.hg.swing.FormField("endY", "结束点Y", new com.hg.swing.SearchTextField("20")));
        } else {
            result.add(new com.hg.swing.FormField("top", "顶部", new com.hg.swing.SearchTextField("0")));
            result.add(new com.hg.swing.FormField("left", "左边", new com.hg.swing.SearchTextField("0")));
            result.add(new com.hg.swing.FormField("width", "宽度", new com.hg.swing.SearchTextField("60")));
            result.add(new com.hg.swing.FormField("height", "高度", new com.hg.swing.SearchTextField("20")));
        }
        // Padding defaults to 4 and margin to 0; both combos come from ChoiceBox.create with the
        // listed choices and default.
        result.add(new com.hg.swing.FormField("padding", "边距",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "4", "8", "10", "20", "40"}, "4")));

        result.add(new com.hg.swing.FormField("margin", "外边距",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "4", "8", "10", "20", "40"}, "0")));
        // Index 0 makes "top" the default position relative to the text.
        com.hg.swing.ChoiceBox zPositionCombo = new com.hg.swing.ChoiceBox();
        zPositionCombo.addItem(new com.hg.swing.ChoiceItem("top", "文字上方"));
        zPositionCombo.addItem(new com.hg.swing.ChoiceItem("embed", "文字中"));
        zPositionCombo.addItem(new com.hg.swing.ChoiceItem("bottom", "文字下方"));
        zPositionCombo.setSelectedIndex(0);
        result.add(new com.hg.swing.FormField("zPosition", "相对文字", zPositionCombo));

        // Index 0 makes horizontal flow ("h") the default.
        com.hg.swing.ChoiceBox layoutFlowCombo = new com.hg.swing.ChoiceBox();
        layoutFlowCombo.addItem(new com.hg.swing.ChoiceItem("h", "横排"));
        layoutFlowCombo.addItem(new com.hg.swing.ChoiceItem("v", "竖排"));
        layoutFlowCombo.setSelectedIndex(0);
        result.add(new com.hg.swing.FormField("layoutFlow", "排版方向", layoutFlowCombo));

        com.hg.swing.ChoiceBox rotateCombo = new com.hg.swing.ChoiceBox();
        rotateCombo.setEditable(true);
        result.add(new com.hg.swing.FormField("rotate", "旋转",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "90", "180", "270", "45", "-45"}, "0")));

        result.add(new com.hg.swing.FormField("srotate", "图形旋转",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "90", "180", "270", "45", "-45"}, "0")));

        result.add(new com.hg.swing.FormField("distort", "变形",
                new DistortEditor()));

        result.add(new com.hg.swing.FormField("sizeType", "尺寸类型", sizeTypeCombo));
        result.add(new com.hg.swing.FormField("align", "垂直对齐", alignCombo));

        // Border group: dash style, line width, stroke image, line colour, corner arc and the
        // border pattern.
        result.add(createGroupProp("边线", new String[]{"dashStyle",
                "weight", "strokeImg", "color", "arc", "line"}));
        com.hg.swing.ChoiceBox dashStyleCombo = new com.hg.swing.ChoiceBox();
        dashStyleCombo.setEditable(true);
        dashStyleCombo.addItem("0");
        dashStyleCombo.addItem("1");
        dashStyleCombo.addItem("2");
        dashStyleCombo.addItem("5");
        // Editable, so any other dash spec can be typed next to these samples.
        dashStyleCombo.addItem("@abc");
        dashStyleCombo.addItem("#abc");
        dashStyleCombo.addItem("$abc");
        result.add(new com.hg.swing.FormField("dashStyle", "线型", dashStyleCombo));

        com.hg.swing.ChoiceBox weightCombo = new com.hg.swing.ChoiceBox();
        weightCombo.setEditable(true);
        weightCombo.addItem("0.5");
        weightCombo.addItem("0.8");
        weightCombo.addItem("1");
        weightCombo.addItem("2");
        weightCombo.addItem("5");
        weightCombo.addItem("10");
        weightCombo.addItem("20");
        weightCombo.addItem("40");
        result.add(new com.hg.swing.FormField("weight", "线宽度", weightCombo));

        result.add(new com.hg.swing.FormField("strokeImg", "线图片",
                new ImageChooser(docEditor)));

        result.add(new com.hg.swing.FormField("color", "线颜色",
                new com.hg.swing.ColorField(Color.black)));

        // Editable corner arc; 0 is the first choice.
        com.hg.swing.ChoiceBox arcCombo = new com.hg.swing.ChoiceBox();
        arcCombo.setEditable(true);
        arcCombo.addItem("0");
        arcCombo.addItem("5");
        arcCombo.addItem("10");
        arcCombo.addItem("15");
        arcCombo.addItem("20");
        result.add(new com.hg.swing.FormField("arc", "角弧长", arcCombo));

        result.add(new com.hg.swing.FormField("line", "边框线", new PatternPanel()));

        // Fill group: fill colour, fill image, gradient type and second gradient colour.
        result.add(createGroupProp("填充", new String[]{"fillColor", "fillImg", "fillColor2", "gradual"}));
        result.add(new com.hg.swing.FormField("fillColor", "填充色",
                new com.hg.swing.ColorField(Color.white)));

        result.add(new com.hg.swing.FormField("fillImg", "填充图片", new ImageChooser(docEditor)));

        result.add(new com.hg.swing.FormField("gradual", "渐变类型", new ColorPickerButton()));

        result.add(new com.hg.swing.FormField("fillColor2", "渐变填充色",
                new com.hg.swing.ColorField(Color.white)));

        // The filter group goes between the fill and animation groups, so the form order follows
        // this call.
        addFilterProps(result);

        // Animation group: effect, order, repeat count and duration in seconds.
        result.add(createGroupProp("动画", new String[]{
                "animate", "animateOrder", "animateTimes", "animateLength"
        }));
        com.hg.swing.ChoiceBox animateCombo = new com.hg.swing.ChoiceBox();
        animateCombo.addItem(new com.hg.swing.ChoiceItem("none", "无"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("random", "随机"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("left", "从左展开"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("right", "从右展开"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("top", "从上展开"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("bottom", "从下展开"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("box", "盒子展开"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("shutterx", "横向百叶窗"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("shuttery", "纵向百叶窗"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("convolute1", "轮转1"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("convolute2", "轮转2"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("convolute3", "轮转3"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("convolute4", "轮转4"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("convolute8", "轮转8"));

        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveLeft", "从左进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveRight", "从右进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveTop", "从上进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveBottom", "从下进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveLeftTop", "从左上进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveRightTop", "从右上进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveLeftBottom", "从左下进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("moveRightBottom", "从右下进入"));
        animateCombo.addItem(new com.hg.swing.ChoiceItem("rotate", "旋转"));
        result.add(new com.hg.swing.FormField("animate", "动画类型", animateCombo));

        result.add(new com.hg.swing.FormField("animateOrder", "动画顺序",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"1", "2", "3", "4", "5"}, "1")));

        // Editable; the key "-1" stands for looping, and the other keys are repeat counts.
        com.hg.swing.ChoiceBox animateTimes = new com.hg.swing.ChoiceBox();
        animateTimes.setEditable(true);
        animateTimes.addItem(new com.hg.swing.ChoiceItem("1", "1"));
        animateTimes.addItem(new com.hg.swing.ChoiceItem("2", "2"));
        animateTimes.addItem(new com.hg.swing.ChoiceItem("3", "3"));
        animateTimes.addItem(new com.hg.swing.ChoiceItem("4", "4"));
        animateTimes.addItem(new com.hg.swing.ChoiceItem("-1", "循环"));
        result.add(new com.hg.swing.FormField("animateTimes", "动画次数", animateTimes));

        result.add(new com.hg.swing.FormField("animateLength", "动画时长(秒)",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"1", "2", "3", "4", "5"}, "1")));

        // Other group: link, tool tip, visibility and column count.
        result.add(createGroupProp("其它", new String[]{
                "href", "toolTip", "visible", "column"}));

        result.add(new com.hg.swing.FormField("toolTip", "工具提示",
                new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("href", "超链接", new com.hg.swing.SearchTextField()));
        com.hg.swing.ChoiceBox visibleCombo = new com.hg.swing.ChoiceBox();
        visibleCombo.setEditable(true);
        visibleCombo.addItem("true");
        visibleCombo.addItem("false");
        result.add(new com.hg.swing.FormField("column", "分栏",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"1", "2", "3", "4", "5"}, "1")));
        result.add(new com.hg.swing.FormField("visible", "可见", visibleCombo));
        return result;
    }

    /**
     * Image form with draw mode, image path or URL and a free-text shape area with weight 100,
     * then the position groups.
     */
    private ArrayList imageProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox colorMode = new com.hg.swing.ChoiceBox();
        colorMode.addItem(new com.hg.swing.ChoiceItem(ImageElement.DRAW_ZOOM, "拉伸"));
        colorMode.addItem(new com.hg.swing.ChoiceItem(ImageElement.DRAW_REPEAT, "重复"));
        colorMode.addItem(new com.hg.swing.ChoiceItem(ImageElement.DRAW_CENTER, "居中"));
        colorMode.addItem(new com.hg.swing.ChoiceItem(ImageElement.DRAW_FACT, "实际"));
        result.add(new com.hg.swing.FormField("drawType", "绘图类型",
                colorMode));
        com.hg.swing.PathField pathfield = new ImageChooser(docEditor);
        result.add(new com.hg.swing.FormField("url", "路径/url", pathfield));
        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("shape", "图形", ta);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Builds the built-in filter keys with their labels, then one entry per filter in
     * FilterRegistry.imageFilters, keyed by the filter's name and labelled with its description.
     * When that list is null, only the built-in entries appear.
     */
    public static com.hg.swing.ChoiceBox createFilterCombo() {
        com.hg.swing.ChoiceBox ch = new com.hg.swing.ChoiceBox();
        ch.addItem(new com.hg.swing.ChoiceItem("", ""));
        ch.addItem(new com.hg.swing.ChoiceItem("transparent", "半透明"));
        ch.addItem(new com.hg.swing.ChoiceItem("gradual", "渐变"));
        ch.addItem(new com.hg.swing.ChoiceItem("gray", "灰度"));
        ch.addItem(new com.hg.swing.ChoiceItem("bin", "二值化"));

        ch.addItem(new com.hg.swing.ChoiceItem("contrast", "对比度"));
        ch.addItem(new com.hg.swing.ChoiceItem("invert", "底片"));
        ch.addItem(new com.hg.swing.ChoiceItem("fliph", "水平反转"));
        ch.addItem(new com.hg.swing.ChoiceItem("flipv", "垂直反转"));
        ch.addItem(new com.hg.swing.ChoiceItem("rotate", "旋转"));
        ch.addItem(new com.hg.swing.ChoiceItem("shear", "平移"));
        ch.addItem(new com.hg.swing.ChoiceItem("perspective", "透视图"));

        ch.addItem(new com.hg.swing.ChoiceItem("mirror", "镜子"));
        ch.addItem(new com.hg.swing.ChoiceItem("twirl", "扭曲"));
        ch.addItem(new com.hg.swing.ChoiceItem("circle", "半圆环"));
        ch.addItem(new com.hg.swing.ChoiceItem("kaleidoscope", "万花筒"));

        ch.addItem(new com.hg.swing.ChoiceItem("glow", "发光"));
        ch.addItem(new com.hg.swing.ChoiceItem("3d", "3D"));
        ch.addItem(new com.hg.swing.ChoiceItem("light", "光照"));
        ch.addItem(new com.hg.swing.ChoiceItem("glint", "闪烁"));

        ch.addItem(new com.hg.swing.ChoiceItem("shadow", "阴影"));
        ch.addItem(new com.hg.swing.ChoiceItem("blur", "模糊"));
        ch.addItem(new com.hg.swing.ChoiceItem("sharpen", "锐化"));
        ch.addItem(new com.hg.swing.ChoiceItem("edge", "边缘"));

        ch.addItem(new com.hg.swing.ChoiceItem("emboss", "浮雕"));
        ch.addItem(new com.hg.swing.ChoiceItem("feedback", "反馈环"));
        ch.addItem(new com.hg.swing.ChoiceItem("chrome", "铬金属"));
        ch.addItem(new com.hg.swing.ChoiceItem("weave", "编织网"));
        ch.addItem(new com.hg.swing.ChoiceItem("crystallize", "彩色玻璃"));
        ch.addItem(new com.hg.swing.ChoiceItem("oil", "油画"));

        // Registered filters are appended after the built-ins, so the built-ins keep their
        // positions.
        if (FilterRegistry.imageFilters != null) {
            for (int j = 0; j < FilterRegistry.imageFilters.size(); j++) {
                XImgFilter filter = (XImgFilter) FilterRegistry.imageFilters.get(j);
                ch.addItem(new com.hg.swing.ChoiceItem(filter.getName(), filter.getDescription()));
            }
        }
        return ch;
    }

    /**
     * Adds the filter group header and its two fields, a filter choice and a free-text parameter,
     * to result in place.
     */
    private void addFilterProps(ArrayList result) {
        result.add(createGroupProp("滤镜", new String[]{
                "filter", "filterParam"
        }));

        result.add(new com.hg.swing.FormField("filter", "滤镜",
                createFilterCombo()));
        result.add(new com.hg.swing.FormField("filterParam", "滤镜参数",
                new com.hg.swing.SearchTextField()));
    }

    /**
     * Extension component form: a combo of component definitions and a table of the chosen
     * definition's attributes. Each definition gets its own RowSet with NAME, COMMENT and VALUE
     * columns and one row per child attribute, so switching the combo only swaps the table model.
     * If loading the definitions throws HgException, the error is logged and the form still gets
     * the combo and the table field.
     */
    private ArrayList componentProps() {
        // Editable, so a value outside a definition's choices can be typed into a VALUE cell.
        extraCombo.setEditable(true);
        ArrayList result = new ArrayList();
        componentCombo = new com.hg.swing.ChoiceBox();
        try {
            ArrayList docInfos = ExtEleElement.getDefinitions();
            xattrTables = new com.hg.swing.RowSetTableModel[docInfos.size()];
            ArrayList fields = new ArrayList();
            {
                fields.add(new Field("NAME"));
                fields.add(new Field("COMMENT"));
                fields.add(new Field("VALUE"));
            }
            // Aliases supply the column headers the table model shows for each field.
            HashMap aliases = new HashMap();
            aliases.put("NAME", "属性");
            aliases.put("COMMENT", "属性");
            aliases.put("VALUE", "值");
            // Custom table in which editCellAt reloads the shared combo for the VALUE column and
            // editingStopped writes the edited value straight to the element.
            xattrTable = new JTable() {
                {
                    setRowHeight(20);
                }

                public boolean editCellAt(int row, int column, java.util.EventObject event) {
                    // Column 2 is VALUE. The child at the same row of the selected definition
                    // supplies the combo's name and choices; a child with no items list gives an
                    // empty editable combo. Any failure in this lookup is ignored and editing
                    // continues.
                    if (column == 2) {
                        extraCombo.removeAllItems();
                        try {
                            NamedList entry = (NamedList) ((DocInfo) ExtEleElement.getDefinitions().get(componentCombo.getSelectedIndex())).children.get(row);
                            extraCombo.setName(entry.name);
                            ArrayList items = entry.items;
                            if (items != null) {
                                for (int i = 0; i < items.size(); ++i) {
                                    extraCombo.addItem(items.get(i));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    return super.editCellAt(row, column, event);
                }

                // Stores the edited value in the model, then writes it as a string to the current
                // element under the row's NAME. This path does not go through setPropValue, so
                // neither the updating flag nor the modified mark takes part. A failed row lookup
                // skips only the element write.
                public void editingStopped(ChangeEvent e) {
                    TableCellEditor editor = getCellEditor();
                    Object value = editor.getCellEditorValue();
                    setValueAt(value, editingRow, editingColumn);
                    try {
                        RowSet rowSet = ((com.hg.swing.RowSetTableModel) getModel()).rowSet;
                        Row row = rowSet.get(editingRow);
                        findBaseElement(currentObject).putAttribute(row.getString("NAME"), String.valueOf(value));
                    } catch (HgException e1) {
                    }
                    removeEditor();
                    repaint();
                }
            };
            // Combo entry i and xattrTables[i] are created in the same pass, which keeps their
            // indexes aligned.
            for (int i = 0; i < docInfos.size(); i++) {
                DocInfo docInfo = (DocInfo) docInfos.get(i);
                componentCombo.addItem(new com.hg.swing.ChoiceItem(docInfo.title, docInfo.key));
                RowSet rowSet = new RowSet(fields);
                com.hg.swing.RowSetTableModel tableModel = new com.hg.swing.RowSetTableModel(rowSet);
                // Column 1 (COMMENT) is read-only; only VALUE is edited through extraCombo.
                tableModel.noEditColumns = new int[]{1};
                tableModel.aliases = aliases;
                if (docInfo.children != null) {
                    for (int j = 0; j < docInfo.children.size(); j++) {
                        NamedList namedList = (NamedList) docInfo.children.get(j);
                        Row row = rowSet.add();
                        row.set("NAME", namedList.name);
                        row.set("COMMENT", namedList.type);
                    }
                }
                xattrTables[i] = tableModel;
            }
        } catch (HgException ce) {
            com.hg.util.Log.error(ce.getStackTraceMsg());
        }
        result.add(new com.hg.swing.FormField("xname", "组件", componentCombo));

        // This local scroll pane holds the attribute table and is given 100 pixels of preferred
        // height.
        JScrollPane scrollPane = new JScrollPane(xattrTable);
        scrollPane.setPreferredSize(new Dimension(0, 100));
        // The "$xatts$" name marks the table field; getVariableList looks for it by that name.
        com.hg.swing.FormField field = new com.hg.swing.FormField("$xatts$", "", scrollPane);
        field.weight = 100;
        result.add(field);
        // The listener is attached after all items are added, so filling the combo does not fire
        // it. Selecting index 0 afterwards fires an action that lets ComponentSwitchAction install
        // the first table model.
        componentCombo.addActionListener(new ComponentSwitchAction(this, this));
        if (componentCombo.getItemCount() > 0) {
            componentCombo.setSelectedIndex(0);
        }
        return addPositionProps(result);
    }

    /**
     * Sub-document form with the document path (ImageChooser built with false), a parameter area
     * of name=value lines and the target type, then the position groups.
     */
    private ArrayList urlParamProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.PathField pathfield = new ImageChooser(docEditor, false);
        result.add(new com.hg.swing.FormField("url", "路径/url", pathfield));

        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("param", "参数", ta);
        f.weight = 100;
        result.add(f);
        com.hg.swing.ChoiceBox tarType = new com.hg.swing.ChoiceBox();
        tarType.addItem(new com.hg.swing.ChoiceItem("rect", "方框"));
        tarType.addItem(new com.hg.swing.ChoiceItem("text", "文本"));
        result.add(new com.hg.swing.FormField("tarType", "目标类型", tarType));
        return addPositionProps(result);
    }

    /**
     * Inline markup form with target type, markup language and the markup text, then the position
     * groups.
     */
    private ArrayList htmlProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox tarType = new com.hg.swing.ChoiceBox();
        tarType.addItem(new com.hg.swing.ChoiceItem("rect", "方框"));
        tarType.addItem(new com.hg.swing.ChoiceItem("text", "文本"));
        result.add(new com.hg.swing.FormField("tarType", "目标类型", tarType));
        com.hg.swing.ChoiceBox language = new com.hg.swing.ChoiceBox();
        language.addItem(new com.hg.swing.ChoiceItem("xdoc", "XDOC"));
        language.addItem(new com.hg.swing.ChoiceItem("html", "HTML"));
        result.add(new com.hg.swing.FormField("language", "语言", language));
        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("text", "标记文本", ta);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Builds the document settings form once and reuses it. items is set to documentProps before
     * bindListeners, buildPanel and findField, because all three read that list. It is set again
     * on every call, so later getValue and setValue calls address the document fields.
     */
    private JPanel getDocumentPanel() {
        if (documentPanel == null) {
            documentProps = new ArrayList();
            documentProps.add(createGroupProp("文档", metaNames));
            // The description key gets a text area 100 pixels high; every other meta key gets a
            // single-line text field.
            for (int i = 0; i < metaNames.length; i++) {
                if (metaNames[i].equals("description")) {
                    com.hg.swing.ScrollTextArea sta = new com.hg.swing.ScrollTextArea();
                    sta.setPreferredSize(new Dimension(0, 100));
                    documentProps.add(new com.hg.swing.FormField(metaNames[i],
                            metaLabels[i], sta));
                } else {
                    documentProps.add(new com.hg.swing.FormField(metaNames[i],
                            metaLabels[i], new com.hg.swing.SearchTextField()));
                }
            }
            documentProps.add(createGroupProp("排版", new String[]{
                    "layoutFlow", "column", "excursion", "styleLib"
            }));

            com.hg.swing.ChoiceBox layoutFlowCombo = new com.hg.swing.ChoiceBox();
            layoutFlowCombo.addItem(new com.hg.swing.ChoiceItem("h", "横排"));
            layoutFlowCombo.addItem(new com.hg.swing.ChoiceItem("v", "竖排"));
            layoutFlowCombo.setSelectedIndex(0);
            documentProps.add(new com.hg.swing.FormField("layoutFlow", "排版方向", layoutFlowCombo));

            documentProps.add(new com.hg.swing.FormField("column", "分栏",
                    com.hg.swing.ChoiceBox.create(
                            new String[]{"1", "2", "3", "4", "5"}, "1")));
            documentProps.add(new com.hg.swing.FormField("excursion", "奇偶偏移",
                    com.hg.swing.ChoiceBox.create(
                            new String[]{"0", "10", "20", "30", "40", "50", "100"}, "0")));
            documentProps.add(createSpacerProp());

            items = documentProps;
            bindListeners();
            // The two date fields are then made read-only, so they only show what showObject loads
            // from the document meta.
            documentPanel = buildPanel();
            ((com.hg.swing.SearchTextField) findField("createDate").component).setEditable(false);
            ((com.hg.swing.SearchTextField) findField("modifyDate").component).setEditable(false);
        }
        items = documentProps;
        return documentPanel;
    }

    /**
     * Line form with arrow types for both ends and the line style. It is built with the "line"
     * variant, so the position group uses start and end points.
     */
    private ArrayList lineProps() {
        ArrayList result = new ArrayList();
        result.add(new com.hg.swing.FormField("startArrow", "开始箭头", createArrowCombo()));
        result.add(new com.hg.swing.FormField("endArrow", "结束箭头", createArrowCombo()));
        com.hg.swing.ChoiceBox lineStyle = new com.hg.swing.ChoiceBox();
        lineStyle.addItem(new com.hg.swing.ChoiceItem("line", "直线"));
        lineStyle.addItem(new com.hg.swing.ChoiceItem("broken", "折线"));
        lineStyle.addItem(new com.hg.swing.ChoiceItem("arc", "弧线"));
        lineStyle.addItem(new com.hg.swing.ChoiceItem("arc2", "双弧线"));
        result.add(new com.hg.swing.FormField("lineStyle", "线样式", lineStyle));
        return buildShapeProps(result, "line");
    }

    /**
     * Arrow keys "0" to "4", where "0" means no arrow; a new combo is made for each end.
     */
    private com.hg.swing.ChoiceBox createArrowCombo() {
        com.hg.swing.ChoiceBox ch = new com.hg.swing.ChoiceBox();
        ch.addItem(new com.hg.swing.ChoiceItem("0", "无"));
        ch.addItem(new com.hg.swing.ChoiceItem("1", "斜线"));
        ch.addItem(new com.hg.swing.ChoiceItem("2", "三角"));
        ch.addItem(new com.hg.swing.ChoiceItem("3", "圆"));
        ch.addItem(new com.hg.swing.ChoiceItem("4", "菱形"));
        return ch;
    }

    /**
     * Arc form with start angle, extent (default 360) and arc type taken from the DocSource
     * constants.
     */
    private ArrayList arcProps() {
        ArrayList result = new ArrayList();
        result.add(new com.hg.swing.FormField("angleStart", "开始角度",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "90", "180", "270", "360"}, "0")));
        result.add(new com.hg.swing.FormField("angleExtent", "角度数",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "90", "180", "270", "360"}, "360")));
        com.hg.swing.ChoiceBox arcType = new com.hg.swing.ChoiceBox();
        arcType.addItem(new com.hg.swing.ChoiceItem(DocSource.ARC_OPEN, "圆弧"));
        arcType.addItem(new com.hg.swing.ChoiceItem(DocSource.ARC_CHORD, "弓形"));
        arcType.addItem(new com.hg.swing.ChoiceItem(DocSource.ARC_PIE, "扇形"));
        result.add(new com.hg.swing.FormField("arcType", "弧类型", arcType));
        return addPositionProps(result);
    }

    /**
     * Replaces the combo's items with an empty entry, meaning no font, followed by every name from
     * FontLoader; a null combo is skipped.
     */
    private void fillFontNames(JComboBox fontNameCombo) {
        if (fontNameCombo != null) {
            String[] fonts = FontLoader.getFontNames();
            fontNameCombo.removeAllItems();
            fontNameCombo.addItem("");
            for (int i = 0; i < fonts.length; i++) {
                fontNameCombo.addItem(fonts[i]);
            }
        }
    }

    /**
     * Refills both font combos; one whose form has not been built yet is still null and is
     * skipped.
     */
    public void refreshFontCombos() {
        fillFontNames(textFontCombo);
        fillFontNames(fontNameCombo);
    }

    /**
     * Text-shape form with the text (edited through CharField's character picker), font, bold,
     * italic and spacing, then the position groups.
     */
    private ArrayList textFontProps() {
        ArrayList result = new ArrayList();

        com.hg.swing.PathField pathField = new CharField(this);
        result.add(new com.hg.swing.FormField("text", "文本", pathField));

        textFontCombo = new com.hg.swing.ChoiceBox();
        textFontCombo.setEditable(true);
        fillFontNames(textFontCombo);
        textFontCombo.setSelectedItem("");
        // Previews the text in the chosen font at 12 points. If any non-space character cannot be
        // shown in that font, the field falls back to the default font so the text stays readable.
        // Example: text "AB" with a font lacking "B" is shown in the default font.
        textFontCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Font font = FontLoader.getFont(getValue("fontName"), Font.PLAIN, 12);
                com.hg.swing.SearchTextField tf = ((com.hg.swing.PathField) findField("text").component).getTextField();
                String text = getValue("text");
                for (int i = 0; i < text.length(); i++) {
                    if (!Character.isSpaceChar(text.charAt(i)) && !font.canDisplay(text.charAt(i))) {
                        tf.setFont(FontLoader.getFont("", Font.PLAIN, 12));
                        return;
                    }
                }
                tf.setFont(font);
            }
        });
        textFontCombo.setPreferredSize(new Dimension(0, textFontCombo.getPreferredSize().height));
        result.add(new com.hg.swing.FormField("fontName", "字体", textFontCombo));

        result.add(new com.hg.swing.FormField("bold", "粗体",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"true", "false"}, "false")));

        result.add(new com.hg.swing.FormField("italic", "斜体",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"true", "false"}, "false")));

        result.add(new com.hg.swing.FormField("spacing", "字间距",
                com.hg.swing.ChoiceBox.create(
                        new String[]{"0", "25", "50", "75", "100", "150"}, "0")));
        return addPositionProps(result);
    }

    /**
     * Path form: one large text area with the path data, then the position groups.
     */
    private ArrayList pathProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ScrollTextArea stf = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("path", "路径", stf);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Polygon form with a point list and an editable curve flag, then the position groups.
     */
    private ArrayList polylineProps() {
        ArrayList result = new ArrayList();
        result.add(new com.hg.swing.FormField("points", "点", new com.hg.swing.SearchTextField()));
        com.hg.swing.ChoiceBox curve = new com.hg.swing.ChoiceBox();
        curve.setEditable(true);
        curve.addItem("true");
        curve.addItem("false");
        result.add(new com.hg.swing.FormField("curve", "曲线", curve));
        return addPositionProps(result);
    }

    /**
     * Group shape form: a group name field plus the position groups.
     */
    private ArrayList gnameProps() {
        ArrayList result = new ArrayList();
        result.add(new com.hg.swing.FormField("gname", "图形名称", new com.hg.swing.SearchTextField()));
        return addPositionProps(result);
    }

    /**
     * Table form, with only the common and position fields.
     */
    private ArrayList emptyProps() {
        ArrayList result = new ArrayList();
        return addPositionProps(result);
    }

    /**
     * Form used for table cells (type 19) with expansion direction, connection name and query SQL,
     * then the position groups. showObject refills its connection combo.
     */
    private ArrayList extensionProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox direction = new com.hg.swing.ChoiceBox();
        direction.addItem(new com.hg.swing.ChoiceItem("v", "纵向"));
        direction.addItem(new com.hg.swing.ChoiceItem("h", "横向"));
        result.add(new com.hg.swing.FormField("direction", "扩展方向", direction));
        com.hg.swing.ChoiceBox connCombo = new com.hg.swing.ChoiceBox();
        connCombo.setEditable(true);
        result.add(new com.hg.swing.FormField("conn", "数据库连接", connCombo));
        ConditionValueEditor sp = new ConditionValueEditor(docEditor);
        com.hg.swing.FormField f = new com.hg.swing.FormField("sql", "查询SQL", sp);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Condition form with target type and a condition text area with weight 100, then the position
     * groups.
     */
    private ArrayList conditionProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox tarType = new com.hg.swing.ChoiceBox();
        tarType.addItem(new com.hg.swing.ChoiceItem("rect", "方框"));
        tarType.addItem(new com.hg.swing.ChoiceItem("text", "文本"));
        result.add(new com.hg.swing.FormField("tarType", "目标类型", tarType));

        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("condition", "条件", ta);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Shared start for repeating elements: the expansion direction, where the key "" means in
     * place. It returns a bare list; callers add the common and position fields.
     */
    private ArrayList directionProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox direction = new com.hg.swing.ChoiceBox();
        direction.addItem(new com.hg.swing.ChoiceItem("v", "纵向"));
        direction.addItem(new com.hg.swing.ChoiceItem("h", "横向"));
        direction.addItem(new com.hg.swing.ChoiceItem("t", "文本"));
        direction.addItem(new com.hg.swing.ChoiceItem("", "原地"));
        result.add(new com.hg.swing.FormField("direction", "扩展方向", direction));
        return result;
    }

    /**
     * Conditional loop form: direction plus a condition text area.
     */
    private ArrayList conditionDirProps() {
        ArrayList result = directionProps();
        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("condition", "条件", ta);
        f.weight = 100;
        result.add(f);
        return addPositionProps(result);
    }

    /**
     * Counting loop form: direction plus start and end values, defaulting to 1 and 10.
     */
    private ArrayList rangeProps() {
        ArrayList result = directionProps();
        result.add(new com.hg.swing.FormField("from", "开始值", new com.hg.swing.SearchTextField("1")));
        result.add(new com.hg.swing.FormField("to", "结束值", new com.hg.swing.SearchTextField("10")));
        return addPositionProps(result);
    }

    /**
     * Group header field. The CollapseButton receives the names of the fields it groups, and the
     * field is named after the group with an empty label.
     */
    private com.hg.swing.FormField createGroupProp(String name, String[] nameList) {
        com.hg.swing.CollapseButton cb = new com.hg.swing.CollapseButton(name, nameList);
        com.hg.swing.FormField field = new com.hg.swing.FormField(name, "", cb);
        return field;
    }

    /**
     * Data-source fields used by several forms: direction, named row set, connection and SQL. It
     * returns an unwrapped list; each caller adds the common and position fields once.
     */
    private ArrayList recordSetProps() {
        ArrayList result = directionProps();
        result.add(new com.hg.swing.FormField("rowset", "记录集", new com.hg.swing.ChoiceBox()));
        com.hg.swing.ChoiceBox connCombo = new com.hg.swing.ChoiceBox();
        connCombo.setEditable(true);
        result.add(new com.hg.swing.FormField("conn", "数据库连接", connCombo));
        ConditionValueEditor sp = new ConditionValueEditor(docEditor);
        com.hg.swing.FormField f = new com.hg.swing.FormField("sql", "查询SQL", sp);
        f.weight = 100;
        result.add(f);
        return result;
    }

    /**
     * Cross table form: the data-source fields plus left and top grouping items and statistic
     * items.
     */
    private ArrayList crossTabProps() {
        ArrayList result = recordSetProps();
        result.add(new com.hg.swing.FormField("leftGroupItems", "左分组项", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("topGroupItems", "上分组项", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("statItems", "统计项", new com.hg.swing.SearchTextField()));
        return addPositionProps(result);
    }

    private ArrayList groupTableProps() {
        ArrayList result = recordSetProps();
        result.add(new com.hg.swing.FormField("groupItems", "分组项", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("statItems", "统计项", new com.hg.swing.SearchTextField()));
        return addPositionProps(result);
    }

    /**
     * Rows per page offers 5, 10, … 50 (i * 5 for i from 1 to 10).
     */
    private ArrayList pagedRecordProps() {
        ArrayList result = recordSetProps();
        com.hg.swing.ChoiceBox rowsPerPage = new com.hg.swing.ChoiceBox();
        for (int i = 1; i < 11; i++) {
            rowsPerPage.addItem(String.valueOf(i * 5));
        }
        result.add(new com.hg.swing.FormField("rowsPerPage", "每页记录数", rowsPerPage));
        return addPositionProps(result);
    }

    private ArrayList fieldLoopProps() {
        ArrayList result = recordSetProps();
        return addPositionProps(result);
    }

    /**
     * Chart form with chart type, titles, legend and data text, followed by the data-source fields
     * with the direction field removed.
     */
    private ArrayList chartProps() {
        ArrayList result = new ArrayList();
        result.add(new com.hg.swing.FormField("type", "类型", com.hg.swing.ChartTypes.createChartTypeBox()));
        result.add(new com.hg.swing.FormField("title", "标题", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("labelX", "X轴标签", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("labelY", "Y轴标签", new com.hg.swing.SearchTextField()));
        com.hg.swing.ChoiceBox legend = new com.hg.swing.ChoiceBox();
        legend.addItem(new com.hg.swing.ChoiceItem("", "自动"));
        legend.addItem(new com.hg.swing.ChoiceItem("visible", "显示"));
        legend.addItem(new com.hg.swing.ChoiceItem("hidden", "隐藏"));
        result.add(new com.hg.swing.FormField("legend", "图例", legend));
        com.hg.swing.ScrollTextArea ta = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("data", "数据", ta);
        f.weight = 100;
        result.add(f);
        result.addAll(recordSetProps());
        removeProp(result, "direction");
        return addPositionProps(result);
    }

    /**
     * Removes only the first field with the given name; a name that is not present leaves the list
     * unchanged.
     */
    private void removeProp(ArrayList list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (((com.hg.swing.FormField) list.get(i)).name.equals(name)) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Maps a selection to its element model: a DocView gives its cell, a TextFlow its paragraph
     * data and a TextRun its style. Anything else, including null, gives null.
     */
    private ElementLayout findBaseElement(Object currentObject) {
        ElementLayout baseElement = null;
        if (currentObject instanceof DocView) {
            baseElement = ((DocView) currentObject).cell;
        } else if (currentObject instanceof TextFlow) {
            baseElement = ((TextFlow) currentObject).paragraphData;
        } else if (currentObject instanceof TextRun) {
            baseElement = ((TextRun) currentObject).style;
        }
        return baseElement;
    }

    /**
     * Commits the value of the field that still has focus, if it changed, before switching
     * objects. Otherwise it would be written to the new object when focus is lost later. While updating is true,
     * setPropValue ignores the change events that the setValue calls below fire.
     */
    public void showObject(Object obj) {
        // This still reads the previous form's items, because items is only switched further down.
        if (focusedName != null && !getValue(focusedName).equals(lastValue)) {
            String value = getValue(focusedName);
            setPropValue(focusedName, value);
        }
        // Everything below fires field events; updating makes setPropValue ignore them, and the
        // finally block clears it even when filling fails.
        updating = true;
        try {
            currentObject = obj;
            if (currentObject == null) {
                XDoc doc = docEditor.getDocPane().getDocument();
                // Called first so items points at the document fields before the setValue calls.
                getDocumentPanel();
                for (int i = 0; i < metaNames.length; i++) {
                    // Each meta key is loaded from the document's meta values; layout flow, column
                    // count and odd-even offset follow as strings.
                    setValue(metaNames[i], doc.getMeta(metaNames[i]));
                }
                setValue("layoutFlow", doc.layoutFlow);
                setValue("column", String.valueOf(doc.column));
                setValue("excursion", String.valueOf(doc.excursion));
                getDocumentPanel().setPreferredSize(new Dimension(0, getDocumentPanel().getPreferredSize().height));
                scrollPane.setViewportView(getDocumentPanel());
                queryDesignButton.setVisible(false);
                toInnerButton.setVisible(false);
                layoutGuideButton.setVisible(false);
                resultSetButton.setVisible(false);
                // Re-attaches the toolbar and scroll pane when the toolbar has been taken out of
                // the panel.
                if (toolBar.getParent() == null) {
                    panel.add(toolBar, BorderLayout.NORTH);
                    panel.add(scrollPane, BorderLayout.CENTER);
                }
                // The document form has no edit action; only the parameter button is left
                // untouched here.
                editButton.setVisible(false);
                return;
            }
            ElementLayout baseElement = findBaseElement(currentObject);
            currentType = typeIndexOf(baseElement);
            items = propLists[currentType];
            // Data-bound types (record-set loop, field loop, chart, cross table, grouped table,
            // paged record set and cell) get their connection combo refilled from the document's
            // named connections and the cached ones. The list starts with an empty entry, which
            // refreshQuery treats as the local connection.
            if (currentType == 8 || currentType == 9 || currentType == 11
                    || currentType == 14 || currentType == 15 || currentType == 16 || currentType == 19) {
                com.hg.swing.ChoiceBox connCombo = (com.hg.swing.ChoiceBox) findField("conn").component;
                connCombo.removeAllItems();
                connCombo.addItem("");
                for (Object key : baseElement.document.connMap.keySet()) {
                    connCombo.addItem(key);
                }
                for (Object key : DocCache2.getCache().keySet()) {
                    connCombo.addItem(key);
                }
                // Only some of these forms have a rowset field; when present, it is refilled from
                // the document's named row sets after an empty entry.
                if (findField("rowset") != null) {
                    com.hg.swing.ChoiceBox rowsetCombo = (com.hg.swing.ChoiceBox) findField("rowset").component;
                    rowsetCombo.removeAllItems();
                    rowsetCombo.setEditable(true);
                    rowsetCombo.addItem("");
                    for (Object key : baseElement.document.rowSetMap.keySet()) {
                        rowsetCombo.addItem(key);
                    }
                }
                queryDesignButton.setVisible(true);
                resultSetButton.setVisible(true);
            } else {
                queryDesignButton.setVisible(false);
                resultSetButton.setVisible(false);
            }
            // Embedding is offered only for a sub-document whose url is not empty; the edit button
            // covers sub-documents and charts, and the parameter button covers sub-documents only.
            toInnerButton.setVisible(currentType == 12 && ((SubDocElement) baseElement).url.length() > 0);
            layoutGuideButton.setVisible(currentType == 8 || currentType == 14 || currentType == 15 || currentType == 16 || currentType == 19);
            editButton.setVisible(currentType == 12 || currentType == 11);
            paramButton.setVisible(currentType == 12);
            // Each attribute of the element is pushed into the field with the same name.
            HashMap attrs = baseElement.getAttributes();
            for (String key : (Set<String>) attrs.keySet()) {
                setValue(key, (String) attrs.get(key));
            }
            // For an extension component, the VALUE column of the selected definition's table is
            // loaded from the element's attributes, with "" for attributes the element lacks.
            if (currentType == 13 && componentCombo.getSelectedIndex() >= 0) {
                RowSet rowSet = xattrTables[componentCombo.getSelectedIndex()].rowSet;
                for (int i = 0; i < rowSet.size(); i++) {
                    try {
                        Row row = rowSet.get(i);
                        row.set("VALUE", com.hg.util.MapValues.getString(attrs, row.getString("NAME"), ""));
                    } catch (HgException e) {
                    }
                }
            }
            // The viewport switches to the type's panel only after all values are loaded.
            scrollPane.setViewportView(typePanels[currentType]);
            if (toolBar.getParent() == null) {
                panel.add(toolBar, BorderLayout.NORTH);
                panel.add(scrollPane, BorderLayout.CENTER);
            }
        } finally {
            // The toolbar is shown only when at least one of these five buttons is visible.
            toolBar.setVisible(queryDesignButton.isVisible() || resultSetButton.isVisible()
                    || layoutGuideButton.isVisible() || toInnerButton.isVisible() || editButton.isVisible());
            updating = false;
        }
    }

    /**
     * Returns the type index for an element and makes sure that type's form exists. The tests run
     * in order and the first match wins, so for an element that matches several tests the order
     * decides its form. The tag names "if", "for", "while" and "html" are matched through
     * typeName. A null or unmatched element falls back to 0, the paragraph form.
     */
    private int typeIndexOf(ElementLayout baseElement) {
        int index = 0;
        if (baseElement instanceof TextParagraph) {
            index = 0;
        } else if (baseElement instanceof TextRun2) {
            index = 1;
        } else if (baseElement instanceof ChartPainter) {
            index = 2;
        } else if (baseElement instanceof DocSource) {
            index = 3;
        } else if (baseElement instanceof ImageElement) {
            index = 5;
        } else if (baseElement != null && "if".equals(baseElement.typeName)) {
            index = 6;
        } else if (baseElement != null && "for".equals(baseElement.typeName)) {
            index = 7;
        } else if (baseElement instanceof FieldElement) {
            index = 9;
        } else if (baseElement instanceof CrossTable) {
            index = 14;
        } else if (baseElement instanceof RollupGroup) {
            index = 15;
        } else if (baseElement instanceof PageSetData) {
            index = 16;
        } else if (baseElement instanceof GroupShape) {
            index = 17;
        } else if (baseElement instanceof Table) {
            index = 18;
        } else if (baseElement instanceof TableCell) {
            // A text shape whose typeName is "html" skips this branch and is left to the later
            // tests, which include the html one.
            index = 19;
        } else if (baseElement instanceof TextShape && !"html".equals(baseElement.typeName)) {
            index = 20;
        } else if (baseElement instanceof PolygonElement) {
            index = 21;
        } else if (baseElement instanceof PathElement2) {
            index = 22;
        } else if (baseElement != null && "html".equals(baseElement.typeName)) {
            index = 23;
        } else if (baseElement instanceof InputField) {
            index = 24;
        } else if (baseElement instanceof DocData) {
            index = 8;
        } else if (baseElement != null && "while".equals(baseElement.typeName)) {
            index = 10;
        } else if (baseElement instanceof LayoutUnits) {
            index = 11;
        } else if (baseElement instanceof SubDocElement) {
            index = 12;
        } else if (baseElement instanceof ExtEleElement) {
            index = 13;
        } else if (baseElement instanceof BlockBox) {
            index = 4;
        }
        // The form is built here, so any caller of typeIndexOf can index propLists and typePanels
        // straight away.
        ensurePropList(index);
        return index;
    }

    /**
     * Builds the form for a type index the first time it is needed. The counter i advances once
     * per branch tested, so branch k builds index k, and the order must match typeNames and
     * typeIndexOf. Afterwards, the first field's header button is relabelled with the type name
     * and a spacer is appended. The panel is then built, listeners are bound, and its preferred
     * width is set to 0 as in the setBounds override. An index outside 0 to 24 throws from the
     * array access.
     */
    public void ensurePropList(int index) {
        int i = 0;
        if (propLists[index] == null) {
            if (index == i++) {
                propLists[index] = paragraphProps();
            } else if (index == i++) {
                propLists[index] = textProps();
            } else if (index == i++) {
                propLists[index] = lineProps();
            } else if (index == i++) {
                propLists[index] = arcProps();
            } else if (index == i++) {
                propLists[index] = addPositionProps(null);
            } else if (index == i++) {
                propLists[index] = imageProps();
            } else if (index == i++) {
                propLists[index] = conditionProps();
            } else if (index == i++) {
                propLists[index] = rangeProps();
            } else if (index == i++) { //recordset
                propLists[index] = addPositionProps(recordSetProps());
            } else if (index == i++) { //field
                propLists[index] = fieldLoopProps();
            } else if (index == i++) { //while
                propLists[index] = conditionDirProps();
            } else if (index == i++) { // chart
                propLists[index] = chartProps();
            } else if (index == i++) { // subdoc
                propLists[index] = urlParamProps();
            } else if (index == i++) { // extele
                propLists[index] = componentProps();
            } else if (index == i++) { // crosstab
                propLists[index] = crossTabProps();
            } else if (index == i++) { // grouptable
                propLists[index] = groupTableProps();
            } else if (index == i++) { // pagedrecord
                propLists[index] = pagedRecordProps();
            } else if (index == i++) { // gname
                propLists[index] = gnameProps();
            } else if (index == i++) { // table
                propLists[index] = emptyProps();
            } else if (index == i++) { // cell
                propLists[index] = extensionProps();
            } else if (index == i++) { // text
                propLists[index] = textFontProps();
            } else if (index == i++) { // polygon
                propLists[index] = polylineProps();
            } else if (index == i++) { // path
                propLists[index] = pathProps();
            } else if (index == i++) { // html
                propLists[index] = htmlProps();
            } else if (index == i++) { // input
                propLists[index] = inputProps();
            }
            ((JButton) ((com.hg.swing.FormField) propLists[index].get(0)).component).setText(typeNames[index]);
            // items must point at the new list before buildPanel and bindListeners, which both
            // read it.
            items = propLists[index];
            items.add(createSpacerProp());
            typePanels[index] = buildPanel();
            bindListeners();
            // Width 0 with the built height, so the scroll pane stretches the panel to the
            // viewport width.
            typePanels[index].setPreferredSize(new Dimension(0,
                    typePanels[index].getPreferredSize().height));
        }
    }

    /**
     * Remembers which field gained focus and its value at that moment, so focusLost and showObject
     * can tell whether it was edited.
     */
    public void focusGained(FocusEvent e) {
        focusedName = ((JComponent) e.getSource()).getName();
        lastValue = getValue(focusedName);
    }

    /**
     * Commits the field when focus leaves, only if it changed; an unchanged commit would mark the
     * document modified and drop the redo entries.
     */
    public void focusLost(FocusEvent e) {
        String propName = ((Component) e.getSource()).getName();
        String propValue = getValue(propName);
        if (!propValue.equals(lastValue)) {
            setPropValue(propName, propValue);
        }
        focusedName = null;
    }

    /**
     * Writes one field value to the model. With no selection it updates a document meta key, the
     * layout flow, the column count (followed by a relayout) or the odd-even offset. Otherwise it
     * writes the attribute and updates bounds for geometry fields. It carries renames through the
     * document text, marks the document modified, and repaints the view or commits the text pane.
     */
    public void setPropValue(String propName, String propValue) {
        if (updating) {
            return;
        }
        // A meta key goes into the meta map and returns at once; a name not handled below changes
        // nothing.
        if (currentObject == null) {
            XDoc doc = docEditor.getDocPane().getDocument();
            for (int i = 0; i < metaNames.length; i++) {
                if (propName.equals(metaNames[i])) {
                    doc.metaMap.put(metaNames[i], propValue);
                    return;
                }
            }
            if (propName.equals("layoutFlow")) {
                doc.layoutFlow = propValue;
            } else if (propName.equals("column")) {
                doc.column = com.hg.util.ValueConverter.toIntOrZero(propValue);
                docEditor.getDocPane().relayout();
            } else if (propName.equals("excursion")) {
                doc.excursion = com.hg.util.ValueConverter.toIntOrZero(propValue);
            }
            return;
        }
        ElementLayout baseElement = findBaseElement(currentObject);
        // A name rejected by validateName aborts the whole update; an accepted one is shown back
        // in the name field.
        if (propName.equals("name")) {
            try {
                String newName = AppPaths.validateName(docEditor, propValue);
                setValue("name", newName);
            } catch (Exception ex) {
                return;
            }
        }
        // The id is read before the write, so a rename can replace the old id in the document
        // afterwards.
        String oldName = baseElement.id;
        // For a text run, the value is applied to the paragraph data of every selected line, not
        // to the run's style.
        if (baseElement instanceof TextRun2) {
            ArrayList runs = docEditor.getTextPane().getSelectedLines();
            for (int i = 0; i < runs.size(); i++) {
                TextFlow run = (TextFlow) runs.get(i);
                run.paragraphData.putAttribute(propName, propValue);
            }
        } else {
            baseElement.putAttribute(propName, propValue);
            if (currentObject instanceof DocView) {
                DocView ds = (DocView) currentObject;
                // Only geometry fields change the view's bounds; a view placed in a PageEditor is
                // then snapped to its grid.
                String[] nameList = new String[]{"top", "left", "width", "height", "startX", "startY", "endX", "endY"};
                for (int i = 0; i < nameList.length; i++) {
                    if (propName.equals(nameList[i])) {
                        ds.updateBounds();
                        if (ds.getParent() instanceof PageEditor) {
                            ((PageEditor) ds.getParent()).placeOnGrid(ds);
                        }
                        break;
                    }
                }
            }
        }
        String newName = baseElement.id;
        if (propName.equals("name")) {
            // The view's tool tip follows the new id.
            if (currentObject instanceof DocView) {
                ((DocView) currentObject).setToolTipText(newName);
            }
            // data-bound elements rename their references with scope 4, all others with scope 3
            if (currentType == 8 || currentType == 9 || currentType == 11
                    || currentType == 14 || currentType == 15 || currentType == 16 || currentType == 19) {
                docEditor.getDocPane().replaceText(oldName, newName, 4);
            } else {
                docEditor.getDocPane().replaceText(oldName, newName, 3);
            }
        }
        // Every change that gets this far marks the document modified, whether or not any text
        // replacement happened.
        docEditor.markModified();
        // Text edits are committed and repainted. For a text run, the form is then rebuilt from
        // the current selection; focusedName is cleared first so that showObject does not commit
        // the same field a second time.
        if (currentObject instanceof DocView) {
            ((DocView) currentObject).repaint();
        } else if (baseElement instanceof TextParagraph || baseElement instanceof TextRun2) {
            docEditor.getTextPane().commitEdit();
            docEditor.getTextPane().repaint();
            if (baseElement instanceof TextRun2) {
                focusedName = null;
                showObject(docEditor.getTextPane().getSelectedObject());
            }
        }
    }

    /**
     * Wires every field of items to this panel. Buttons and labels get nothing. Text fields and
     * combos report through actionPerformed, and path fields through stateChanged. Text fields,
     * path fields, text areas (through their inner area) and any other component also get the
     * focus listener and the field name, which the listeners read back with getName.
     */
    private void bindListeners() {
        for (int i = 0; i < items.size(); i++) {
            com.hg.swing.FormField f = (com.hg.swing.FormField) items.get(i);
            Component component = f.component;
            if ((f.component instanceof JButton) || (f.component instanceof JLabel)) {
                component = null;
            } else if (f.component instanceof com.hg.swing.SearchTextField) {
                ((com.hg.swing.SearchTextField) f.component).addActionListener(this);
            } else if (f.component instanceof com.hg.swing.ChoiceBox) {
                ((com.hg.swing.ChoiceBox) f.component).addActionListener(this);
                // Combos get only the action listener here; no focus listener and no name are set
                // on them in this method.
                component = null;
            } else if (f.component instanceof com.hg.swing.PathField) {
                ((com.hg.swing.PathField) f.component).changeListener = this;
            } else if (f.component instanceof com.hg.swing.ScrollTextArea) {
                // A text area reports focus from its inner area, so that is where the name and the
                // focus listener go.
                component = ((com.hg.swing.ScrollTextArea) f.component).textArea;
            }
            if (component != null) {
                component.addFocusListener(this);
                component.setName(f.name);
            }
        }
    }

    /**
     * Input field form with input type, value, options, data type, length, disabled and not-null
     * flags (where "" means unset), font and format, then the position groups.
     */
    private ArrayList inputProps() {
        ArrayList result = new ArrayList();
        com.hg.swing.ChoiceBox typeCombo = new com.hg.swing.ChoiceBox();
        typeCombo.setEditable(true);
        typeCombo.addItem("");
        typeCombo.addItem(new com.hg.swing.ChoiceItem("text", "文本框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("textarea", "大文本"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("date", "日期"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("password", "密码框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("combo", "组合框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("select", "下拉框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("list", "列表"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("radio", "单选框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("check", "复选框"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("image", "图片"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("file", "文件"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("button", "按钮"));
        typeCombo.addItem(new com.hg.swing.ChoiceItem("hidden", "隐藏"));
        result.add(new com.hg.swing.FormField("type", "输入类型", typeCombo));
        com.hg.swing.ScrollTextArea value = new com.hg.swing.ScrollTextArea();
        result.add(new com.hg.swing.FormField("value", "值", value));
        com.hg.swing.ScrollTextArea option = new com.hg.swing.ScrollTextArea();
        com.hg.swing.FormField f = new com.hg.swing.FormField("option", "可选值", option);
        f.weight = 100;
        result.add(f);
        com.hg.swing.ChoiceBox dataType = new com.hg.swing.ChoiceBox();
        dataType.addItem("");
        dataType.setEditable(true);
        dataType.addItem(new com.hg.swing.ChoiceItem("str", "字符串"));
        dataType.addItem(new com.hg.swing.ChoiceItem("int", "整数"));
        dataType.addItem(new com.hg.swing.ChoiceItem("number", "数字"));
        dataType.addItem(new com.hg.swing.ChoiceItem("date", "日期"));
        dataType.addItem(new com.hg.swing.ChoiceItem("time", "时间"));
        dataType.addItem(new com.hg.swing.ChoiceItem("datetime", "日期时间"));
        result.add(new com.hg.swing.FormField("dataType", "数据类型", dataType));
        result.add(new com.hg.swing.FormField("length", "长度", new com.hg.swing.SearchTextField()));
        com.hg.swing.ChoiceBox disabledCombo = new com.hg.swing.ChoiceBox();
        disabledCombo.setEditable(true);
        disabledCombo.addItem("");
        disabledCombo.addItem(new com.hg.swing.ChoiceItem("true", "是"));
        disabledCombo.addItem(new com.hg.swing.ChoiceItem("false", "否"));
        result.add(new com.hg.swing.FormField("disabled", "禁用", disabledCombo));
        com.hg.swing.ChoiceBox nullCombo = new com.hg.swing.ChoiceBox();
        nullCombo.setEditable(true);
        nullCombo.addItem("");
        nullCombo.addItem(new com.hg.swing.ChoiceItem("true", "是"));
        nullCombo.addItem(new com.hg.swing.ChoiceItem("false", "否"));
        result.add(new com.hg.swing.FormField("notNull", "非空", nullCombo));

        result.add(new com.hg.swing.FormField("font", "字体", new com.hg.swing.SearchTextField()));
        result.add(new com.hg.swing.FormField("format", "格式", createFormatCombo()));
        return addPositionProps(result);
    }

    /**
     * Lists [name, label] pairs that can be referenced for a component. These are every labelled
     * field of its form, the attribute rows of its extension component definition, loop variables
     * for repeating views, and "text", which is always added. Calling it builds the form through
     * typeIndexOf when needed.
     */
    public ArrayList getVariableList(Object component) {
        ArrayList fields = propLists[typeIndexOf(findBaseElement(component))];
        ArrayList vars = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            com.hg.swing.FormField field = (com.hg.swing.FormField) fields.get(i);
            // The attribute table field expands into the rows of the definition whose key equals
            // the component's "xname" attribute; the component is cast to ExtElement here.
            if (field.name.equals("$xatts$")) {
                for (int j = 0; j < componentCombo.getItemCount(); j++) {
                    if (((com.hg.swing.ChoiceItem) componentCombo.getItemAt(j)).key.equals(((ExtEleElement) ((ExtElement) component).cell).getAttribute("xname"))) {
                        RowSet rowSet = xattrTables[j].rowSet;
                        for (int k = 0; k < rowSet.size(); k++) {
                            try {
                                Row row = rowSet.get(k);
                                vars.add(new String[]{row.getString("NAME"), row.getString("COMMENT")});
                            } catch (HgException e) {
                            }
                        }
                    }
                }
            } else if (field.label.length() > 0) {
                // Fields with an empty label, such as group headers and the spacer, are left out.
                vars.add(new String[]{field.name, field.label});
            }
        }
        // Total width and height are offered to these four view types.
        if (component instanceof TableDocItem || component instanceof ColumnPanel
                || component instanceof WhileElement || component instanceof ForBlock) {
            vars.add(new String[]{"totalWidth", "总宽度"});
            vars.add(new String[]{"totalHeight", "总高度"});
        }
        if (component instanceof TableDocItem || component instanceof ColumnPanel
                || component instanceof WhileElement || component instanceof ForBlock
                || component instanceof PageSetView || component instanceof TextQuery
                || component instanceof CrossTableDoc) {
            vars.add(new String[]{"i", "循环计数"});
            // A WhileElement gets the counter i but not the total n.
            if (!(component instanceof WhileElement)) {
                vars.add(new String[]{"n", "循环总数"});
            }
        }
        // "text" is added to every component's list.
        vars.add(new String[]{"text", "文本"});
        return vars;
    }

    /**
     * Change events, which come from path fields, commit at once.
     */
    public void stateChanged(ChangeEvent e) {
        String propName = ((JComponent) e.getSource()).getName();
        String propValue = getValue(propName);
        setPropValue(propName, propValue);
    }

    /**
     * Action events commit at once; lastValue is updated so a following focusLost sees no change
     * and does not commit again.
     */
    public void actionPerformed(ActionEvent e) {
        String propName = ((JComponent) e.getSource()).getName();
        String propValue = getValue(propName);
        setPropValue(propName, propValue);
        lastValue = propValue;
    }

    /**
     * Renders each cell of its column as a new JButton labelled with the cell's text.
     */
    static class ButtonCellRenderer extends DefaultTableCellRenderer {
        final ElementPropertyPanel owner;

        ButtonCellRenderer(ElementPropertyPanel owner) {
            this.owner = owner;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A new button is created on every call.
            return new JButton(value.toString());
        }
    }

    static final class EditAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       EditAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          // A sub-document whose url is empty is embedded: its source document is created if
          // missing and opened in the designer. A sub-document with a url is opened from that url
          // instead.
          if (this.panel.currentObject instanceof XDocEditor)
          {
             SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;

             try
             {
                if (subDoc.url.length() == 0)
                {
                   if (subDoc.sourceDoc == null)
                   {
                      subDoc.sourceDoc = new XDoc();
                   }

                   // an embedded sub document is addressed by ":" followed by its element id
                   subDoc.sourceDoc.url = new StringBuffer(":").append(subDoc.id).toString();
                   this.panel.docEditor.setDocument(subDoc.sourceDoc);
                }
                else
                {
                   this.panel.docEditor.openDocument(subDoc.url, false);
                }
             }
             catch (HgException e)
             {
                ErrorHandler.showError(null, e);
             }
          }
          else if (this.panel.currentObject instanceof DocLeaf)
          {
             // confirmed is read right after setData. When it is set, the rows are formatted to
             // text and stored both in the "data" field and on the element.
             LayoutUnits units = (LayoutUnits)((DocLeaf)this.panel.currentObject).model;
             DataEditDialog.getInstance().setData(units.rowSet);

             if (DataEditDialog.getInstance().confirmed)
             {
                try
                {
                   String data = RowSetFormatter.format(DataEditDialog.getInstance().getData());
                   this.panel.setValue("data", data);
                   this.panel.setPropValue("data", data);
                }
                catch (HgException e)
                {
                   ErrorHandler.showError(null, e);
                }
             }
          }
       }
    }

    static final class QueryAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       QueryAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          try
          {
             // Any HgException from refreshQuery is shown in an error dialog.
             this.panel.refreshQuery();
          }
          catch (HgException e)
          {
             ErrorHandler.showError(null, e);
          }
       }
    }

    static final class GuideAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       GuideAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          // Opens the layout guide page for the selected view: page 2 for cross tables, 1 for text
          // queries, 3 for paged sets, 4 for query panels and 0 for any other view.
          if (this.panel.currentObject instanceof CrossTableDoc)
          {
             this.panel.docEditor.getPageView(2).showFor((DocView)this.panel.currentObject);
          }
          else if (this.panel.currentObject instanceof TextQuery)
          {
             this.panel.docEditor.getPageView(1).showFor((DocView)this.panel.currentObject);
          }
          else if (this.panel.currentObject instanceof PageSetView)
          {
             this.panel.docEditor.getPageView(3).showFor((DocView)this.panel.currentObject);
          }
          else if (this.panel.currentObject instanceof DocumentQueryPanel)
          {
             this.panel.docEditor.getPageView(4).showFor((DocumentQueryPanel)this.panel.currentObject);
          }
          else
          {
             this.panel.docEditor.getPageView(0).showFor((DocView)this.panel.currentObject);
          }
       }
    }

    static final class ResultSetAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       ResultSetAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          try
          {
             // The active view is synced into the document before querying, so the preview
             // reflects the current edits. Each branch queries through a new connection created
             // from the view's document.
             this.panel.docEditor.getActiveView().syncDocument();
             XDoc doc = ((DocView)this.panel.currentObject).getDocument();

             if (this.panel.currentObject instanceof TableDocItem)
             {
                TableDialog.showTable(((TableDocItem)this.panel.currentObject).queryRows(TextUtil.createDocConnection(doc)));
             }
             else if (this.panel.currentObject instanceof DocLeaf)
             {
                TableDialog.showTable(((LayoutUnits)((DocView)this.panel.currentObject).model).getRowSet(TextUtil.createDocConnection(doc)));
             }
             else if (this.panel.currentObject instanceof CrossTableDoc)
             {
                TableDialog.showTable(((CrossTableDoc)this.panel.currentObject).fetchRows(TextUtil.createDocConnection(doc)));
             }
             else if (this.panel.currentObject instanceof DocumentQueryPanel)
             {
                TableDialog.showTable(((DocumentQueryPanel)this.panel.currentObject).query(TextUtil.createDocConnection(doc)));
             }
          }
          catch (HgException e)
          {
             ErrorHandler.showError(null, e);
          }
       }
    }

    static final class ParamAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       ParamAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          try
          {
             // Resolves the sub-document as EditAction does: an embedded one is created if missing
             // and given a ":"-prefixed url, and an external one is opened by its url.
             SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;
             XDoc doc;

             if (subDoc.url.length() == 0)
             {
                if (subDoc.sourceDoc == null)
                {
                   subDoc.sourceDoc = new XDoc();
                }

                subDoc.sourceDoc.url = new StringBuffer(":").append(subDoc.id).toString();
                doc = subDoc.sourceDoc;
             }
             else
             {
                doc = DocLoader2.openDocument(subDoc.url);
             }

             // Without parameters, only a message is shown.
             if (doc.params.size() > 0)
             {
                ArrayList params = doc.getOrderParams();
                ParamInputDialog dialog = new ParamInputDialog(params, doc);
                dialog.setTitle("\u8bbe\u7f6e\u53c2\u6570");

                // An empty paramVals map is replaced with a new HashMap before parseParams
                // combines it with the lines in the "param" field to prefill the dialog.
                if (doc.paramVals.size() == 0)
                {
                   doc.setParamVals(new HashMap());
                }

                dialog.setParamValues(SubDocElement.parseParams(doc.paramVals, this.panel.getValue("param")));
                // The dialog is placed next to the edit button.
                dialog.setLocationRelativeTo(this.panel.editButton);
                dialog.setVisible(true);

                if (dialog.confirmed)
                {
                   // one "name=value" pair per line
                   StringBuffer buffer = new StringBuffer();
                   // Lines follow the order of getOrderParams. For example, params a and b
                   // answered with 1 and 2 give "a=1\nb=2", and a name missing from the map is
                   // written as "name=null".
                   HashMap values = dialog.getParamValues();

                   for (int i = 0; i < params.size(); ++i)
                   {
                      DocParam param = (DocParam)params.get(i);

                      if (i > 0)
                      {
                         buffer.append("\n");
                      }

                      buffer.append(param.name).append("=").append(values.get(param.name));
                   }

                   // The text goes both into the param field and onto the element.
                   this.panel.setValue("param", buffer.toString());
                   this.panel.setPropValue("param", buffer.toString());
                }
             }
             else
             {
                ErrorHandler.showMessage(this.panel.editButton, "\u5b50\u6587\u6863\u6ca1\u6709\u5b9a\u4e49\u53c2\u6570");
             }
          }
          catch (Exception e)
          {
             ErrorHandler.showError(null, e);
          }
       }
    }

    static final class ToInnerAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       ToInnerAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       public void actionPerformed(ActionEvent event)
       {
          // Turns a reference into an embedded copy: an image loses its url, and a sub-document
          // loads its url into sourceDoc. The shape is refreshed in every case.
          if (this.panel.currentObject instanceof ImageComponent)
          {
             ((ImageElement)((DocView)this.panel.currentObject).model).imageUrl = "";
          }
          else if (this.panel.currentObject instanceof XDocEditor)
          {
             SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;

             if (subDoc.url.length() > 0)
             {
                try
                {
                   // The url is cleared only after loading succeeds; if loading fails, the
                   // reference stays in place.
                   subDoc.sourceDoc = DocLoader2.loadDocument(subDoc.url);
                   subDoc.url = "";
                }
                catch (HgException e)
                {
                   ErrorHandler.showError(null, e);
                }
             }
          }

          this.panel.docEditor.refreshShape((DocView)this.panel.currentObject, true);
       }
    }

    static final class FontStyleField extends PathField
    {
       private JPopupMenu popupMenu;
       private JToggleButton[] toggleButtons;
       final ElementPropertyPanel panel;

       FontStyleField(ElementPropertyPanel outer)
       {
          this.panel = outer;
       }

       /**
        * Opens the style popup under the fontStyle field and builds it on first use: eight toggle
        * buttons named by style keyword plus an OK button, nine cells in the 3x3 grid. Each button
        * is preselected when its keyword occurs anywhere in the current text.
        */
       protected void reset()
       {
          int i;

          if (this.popupMenu == null)
          {
             // icon name, tool tip, style keyword
             String[][] styles = new String[][] {{"bold", "\u7c97\u4f53", "bold"}, {"italic", "\u659c\u4f53", "italic"}, {"underline", "\u4e0b\u5212\u7ebf", "underline"}, {"through", "\u5220\u9664\u7ebf", "throughline"}, {"shadow", "\u9634\u5f71", "shadow"}, {"outline", "\u63cf\u8fb9", "outline"}, {"stress", "\u7740\u91cd\u53f7", "stress"}, {"circle", "\u5e26\u5708\u5b57\u7b26", "circle"}};
             JPanel buttonPanel = new JPanel(new GridLayout(3, 3));
             this.toggleButtons = new JToggleButton[styles.length];

             for (i = 0; i < styles.length; ++i)
             {
                this.toggleButtons[i] = new JToggleButton(Resource.getIcon(styles[i][0]));
                this.toggleButtons[i].setToolTipText(styles[i][1]);
                // The button's name holds the keyword that applySelection writes and the
                // preselection searches for.
                this.toggleButtons[i].setName(styles[i][2]);
                buttonPanel.add(this.toggleButtons[i]);
             }

             JButton okButton = new JButton(Resource.getIcon("ok"));
             okButton.setToolTipText("\u786e\u5b9a");
             okButton.addActionListener(new ActionListener()
             {
                public void actionPerformed(ActionEvent event)
                {
                   FontStyleField.this.applySelection();
                }
             });
             buttonPanel.add(okButton);
             this.popupMenu = new JPopupMenu();
             this.popupMenu.add(buttonPanel);
          }

          String text = this.textField.getText();

          for (i = 0; i < this.toggleButtons.length; ++i)
          {
             // This is a substring test; text "bold,italic" selects the bold and italic buttons
             // and clears the rest.
             this.toggleButtons[i].setSelected(text.indexOf(this.toggleButtons[i].getName()) >= 0);
          }

          // The anchor is looked up in the current items, so the text form must be the one shown.
          JComponent anchor = this.panel.findField("fontStyle").component;
          this.popupMenu.show(anchor, 0, anchor.getHeight());
       }

       /**
        * Joins the selected keywords with commas; bold and underline give "bold,underline", and
        * nothing selected gives an empty string. It then hides the popup and fires the change that
        * bindListeners routes to stateChanged.
        */
       protected void applySelection()
       {
          StringBuffer buffer = new StringBuffer();

          for (int i = 0; i < this.toggleButtons.length; ++i)
          {
             if (this.toggleButtons[i].isSelected())
             {
                if (buffer.length() > 0)
                {
                   buffer.append(",");
                }

                buffer.append(this.toggleButtons[i].getName());
             }
          }

          this.textField.setText(buffer.toString());
          this.popupMenu.setVisible(false);
          this.fireChanged();
       }
    }

    static final class ComponentSwitchAction extends ReferencedActionListener
    {
       final ElementPropertyPanel panel;

       ComponentSwitchAction(ElementPropertyPanel outer, Object source)
       {
          super(source);
          this.panel = outer;
       }

       /**
        * Installs the table model of the chosen definition and repeats the column setup each time,
        * because JTable rebuilds its columns from a new model by default. NAME is hidden, COMMENT
        * is drawn as buttons, and VALUE is edited with the shared extraCombo.
        */
       public void actionPerformed(ActionEvent event)
       {
          this.panel.xattrTable.setModel(this.panel.xattrTables[this.panel.componentCombo.getSelectedIndex()]);
          this.panel.xattrTable.setRowHeight(22);
          // the first column is kept but hidden
          TableColumn hiddenColumn = this.panel.xattrTable.getColumnModel().getColumn(0);
          // Column 0 (NAME) gets zero width but stays in the model, where editingStopped still
          // reads it.
          hiddenColumn.setMaxWidth(0);
          hiddenColumn.setMinWidth(0);
          hiddenColumn.setPreferredWidth(0);
          this.panel.xattrTable.getColumnModel().getColumn(1).setCellRenderer(new ElementPropertyPanel.ButtonCellRenderer(this.panel));
          this.panel.xattrTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(this.panel.extraCombo));
          // Refreshes the table after the model and column changes.
          this.panel.xattrTable.updateUI();
       }
    }

    static final class CharField extends PathField
    {
       final ElementPropertyPanel panel;

       CharField(ElementPropertyPanel outer)
       {
          this.panel = outer;
       }

       /**
        * Opens the character picker for the current font. A picked text replaces the text field
        * and is written to the element; a null result leaves both unchanged.
        */
       protected void onReset()
       {
          String text = CharMapDialog.pickChar(this.panel.getValue("fontName"));

          if (text != null)
          {
             this.panel.setValue("text", text);
             this.panel.setPropValue("text", text);
          }
       }
    }
}
