/*
 * Modal dialog that walks the user through choosing a data source (an XML address or a named
 * database connection), writing or designing a query, picking a display type and previewing its
 * layout. It then inserts the built component into the active page. Each step is a card in
 * cardPanel keyed by the same string held in currentStep. goNext and goPrevious change that key,
 * updateStep refreshes the buttons and title, and the card is then shown. The component is created
 * on leaving the compType step and placed by finish, which sets confirmed; cancel clears it.
 */
package com.hg.doc;

import com.hg.jdbc.LocalConnection;
import com.hg.sql.Session;
import com.hg.swing.ChartTypes;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.FormPanel;
import com.hg.swing.Resource;
import com.hg.swing.SQLPanel;
import com.hg.swing.SearchTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * 创建图表、列表等显示组件的向导
 */
public class DataSourceWizard extends JDialog {
    /**
     * Each panel is one wizard card; layoutPanel is emptied and refilled with a fresh preview
     * every time the compType step is left.
     */
    private JPanel cardPanel, dataSourcePanel, xmlPanel, connPanel, sqlPanel,
            compTypePanel, layoutPanel;
    /**
     * Chart settings form shown on the layout card when the chart type is picked; finish copies
     * its values into the component's model attributes.
     */
    private FormPanel chartOptionsEditor;
    /**
     * The first two radios share one group and pick the source; the rest share another group and
     * pick the display type, which goNext and finish both branch on.
     */
    private JRadioButton dbSourceRadio, xmlSourceRadio, cardListRadio,
            groupDetailRadio, crossTabRadio, chartRadio, pagedListRadio,
            listTableRadio, groupDetailTableRadio, crossTabTableRadio;
    private CardLayout cardLayout;
    private ChoiceBox connectionCombo;
    private ConditionValueEditor sqlEditor;
    
    /**
     * Maps each card key to the caption updateStep puts in the header; a step key with no entry
     * leaves the title label with null text.
     */
    private HashMap stepCaptions = new HashMap();
    private XDoc xdoc;
    private DocBuilder docContext;
    private Point dialogLocation = new Point(0,0); // 显示在文档中的位置
    private JLabel titleLabel;
    private JButton prevButton, nextButton;
    
    public JCheckBox showOnNewCheck;
    
    /** 向导配置步骤: 数据源类型,URL地址,连接,查询,图表类型,图表选项 */
    private String currentStep = "dsType";
    /**
     * Built when leaving the compType step; applyCurrentComponent and finish work on it, so finish
     * relies on goNext having created it first.
     */
    private DocView currentComponent;
    
    /** 是否已经确认按钮 */
    public boolean confirmed = false;
    
    
    /**
     * Builds all six cards and registers them under the step keys used by currentStep, then shows
     * the first step; the constructor calls it once the header and button bar exist.
     */
    private void initPages() {
        cardPanel.setBorder(BorderFactory.createEtchedBorder());
        
        //step1:
        dataSourcePanel = new JPanel(new GridLayout(2,1));
        // Source choice: XML is added first and preselected, so by default goNext takes the xmlUrl
        // branch.
        ButtonGroup radioGroup = new ButtonGroup();
        dbSourceRadio = new JRadioButton("数据库");
        xmlSourceRadio = new JRadioButton("XML数据(xml,html,xls,txt)");
        radioGroup.add(dbSourceRadio);
        radioGroup.add(xmlSourceRadio);
        dataSourcePanel.add(xmlSourceRadio);
        xmlSourceRadio.setSelected(true);
        dataSourcePanel.add(dbSourceRadio);
        cardPanel.add(dataSourcePanel, "dsType");
        
        //step2-1:
        xmlPanel = new JPanel(new BorderLayout());
        // Left empty here; showForNewDoc and showForComponent put the XML editor's address bar
        // into it.
        cardPanel.add(xmlPanel, "xmlUrl");
        
        //step2:
        connPanel = new JPanel(new BorderLayout());
        JToolBar connToolBar = new JToolBar();
        connToolBar.setFloatable(false);
        connectionCombo = new ChoiceBox();
        // Blank first entry stands for no chosen connection; testConnection then designs against a
        // local connection built without a document.
        connectionCombo.addItem("");
        JButton connectionButton = new JButton(Resource.getIcon("add"));
        connectionButton.setToolTipText("新建连接...");
        // Opens the connection editor; a confirmed connection whose name is already in the
        // document map is reported and not stored, and in both cases the list is rebuilt and that
        // name selected.
        ActionListener createConnection = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ConnEditDialog dialog = new ConnEditDialog();
                dialog.openNew();
                if(dialog.confirmed) {
                    if(xdoc.connMap.get(dialog.connection.name) != null)
                        JOptionPane.showMessageDialog(null, "数据库连接"+dialog.connection.name+"已经存在");
                    else
                        xdoc.connMap.put(dialog.connection.name, dialog.connection);
                    refreshConnections();
                    connectionCombo.setSelectedItem(dialog.connection.name);
                }
            }
        };
        connectionButton.addActionListener(createConnection);
        connToolBar.add(connectionCombo);
        connToolBar.add(connectionButton);
        connPanel.add(connToolBar, BorderLayout.NORTH);
        cardPanel.add(connPanel, "conn");
        
        //step3:
        sqlPanel = new JPanel(new BorderLayout());
        // goNext refuses to leave the sql step while this editor is empty, and a confirmed
        // designer result replaces its text.
        sqlEditor = new ConditionValueEditor(docContext);
        JButton queryButton = new JButton("设计查询", Resource.getIcon("qrybld"));
        ActionListener createQueryLister = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testConnection();
            }
        };
        queryButton.addActionListener(createQueryLister);
        sqlPanel.add(sqlEditor, BorderLayout.CENTER);
        sqlPanel.add(queryButton, BorderLayout.SOUTH);
        cardPanel.add(sqlPanel, "sql");
        
        //step4:
        compTypePanel = new JPanel(new GridLayout(4,1));
        // Eight display-type radios in one group, so only one type is selected at a time; card
        // list is the default.
        ButtonGroup radioGroup2 = new ButtonGroup();
        
        
        cardListRadio = new JRadioButton("卡片/普通列表");
        listTableRadio = new JRadioButton("列表(表格)");
        pagedListRadio = new JRadioButton("分页列表");
        groupDetailRadio = new JRadioButton("分组明细表");
        groupDetailTableRadio = new JRadioButton("分组明细表(表格)");
        crossTabRadio = new JRadioButton("交叉表");
        crossTabTableRadio = new JRadioButton("交叉表(表格)");
        chartRadio = new JRadioButton("图表");
        
        cardListRadio.setSelected(true);
        radioGroup2.add(cardListRadio);
        radioGroup2.add(groupDetailRadio);
        radioGroup2.add(crossTabRadio);
        radioGroup2.add(chartRadio);
        
        radioGroup2.add(listTableRadio);
        radioGroup2.add(groupDetailTableRadio);
        radioGroup2.add(crossTabTableRadio);
        
        radioGroup2.add(pagedListRadio);
        // The 4x1 grid gets eight components, so GridLayout computes (8 + 4 - 1) / 4 = 2 columns
        // and fills rows left to right: each row pairs a plain type with its table variant, and
        // the last row holds paged list and chart.
        compTypePanel.add(cardListRadio);
        compTypePanel.add(listTableRadio);
        compTypePanel.add(groupDetailRadio);
        compTypePanel.add(groupDetailTableRadio);
        compTypePanel.add(crossTabRadio);
        compTypePanel.add(crossTabTableRadio);
        compTypePanel.add(pagedListRadio);
        compTypePanel.add(chartRadio);
        cardPanel.add(compTypePanel, "compType");
        
        //step5:
        layoutPanel = new JPanel(new BorderLayout());
        cardPanel.add(layoutPanel, "layout");
        
        // Legend choice offering automatic, shown and hidden, used as the legend field of the
        // chart form.
        ChoiceBox legendChoice = new ChoiceBox();
        legendChoice.addItem(new ChoiceItem("", "自动"));
        legendChoice.addItem(new ChoiceItem("visible", "显示"));
        legendChoice.addItem(new ChoiceItem("hidden", "隐藏"));
        
        //chart props
        chartOptionsEditor = new FormPanel();
        // Chart form fields; layoutFields arranges them once all are added.
        chartOptionsEditor.addField(new FormField("type", "类型", ChartTypes.createChartTypeBox()));
        chartOptionsEditor.addField(new FormField("title", "标题", new SearchTextField()));
        chartOptionsEditor.addField(new FormField("labelX", "X轴标签", new SearchTextField()));
        chartOptionsEditor.addField(new FormField("labelY", "Y轴标签", new SearchTextField()));
        chartOptionsEditor.addField(new FormField("legend", "图例", legendChoice));
        chartOptionsEditor.layoutFields();
        
        // Header captions, keyed by the card names registered above.
        stepCaptions.put("dsType", "数据源类型");
        stepCaptions.put("xmlUrl", "XML/HTML URL地址");
        stepCaptions.put("conn", "数据库连接");
        stepCaptions.put("sql", "选择数据");
        stepCaptions.put("compType", "显示方式");
        stepCaptions.put("layout", "布局选项");
        
        // updateStep needs prevButton, nextButton and titleLabel, which the constructor creates
        // before calling initPages.
        cardLayout.show(cardPanel, "dsType");
        updateStep();
    }
    
    /** 单击新建文档时 */
    public void showForNewDoc(XDoc xdoc) {
        // Rebound on each opening, so new connections and data sets go into the document passed
        // in.
        this.xdoc = xdoc;
        // The new component will be placed at the caret of the active view.
        dialogLocation = docContext.getActiveOrView().getCaretPoint();
        
        docContext.xmlEditor.setPromptImport(false);
        xmlPanel.add(docContext.xmlEditor.getAddressBar(), "Center");
        
        // Rebuilt on each opening so connections added to the document or the cache since the last
        // run appear.
        refreshConnections();
        
        // Restarts at the first step on each call, even if an earlier run stopped on another card.
        currentStep = "dsType";
        cardLayout.show(cardPanel, currentStep);
        updateStep();
        setVisible(true);
    }
    /** 单击列表等按钮时 
     * @param location 显示在文档中的位置 */
    public void showForComponent(XDoc xdoc, String wizardType, Point location) {
        // This entry skips the source steps and opens on the display-type card, placing the
        // component at the given location.
        this.xdoc = xdoc;
        dialogLocation = location;
        
        sqlEditor.setText(wizardType);
        
        docContext.xmlEditor.setPromptImport(false);
        xmlPanel.add(docContext.xmlEditor.getAddressBar(), "Center");
        
        currentStep = "compType";
        cardLayout.show(cardPanel, currentStep);
        updateStep();
        setVisible(true);
    }
    
    /**
     * Refills the combo with a blank entry followed by the union of document connections and
     * cached connections, sorted.
     */
    private void refreshConnections() {
        connectionCombo.removeAllItems();
        connectionCombo.addItem("");
        // Copying both maps into one drops duplicate names, so a name present in both sources is
        // listed once.
        HashMap map = new HashMap();
        map.putAll(xdoc.connMap);
        map.putAll(DocCache2.getCache());
        
        Iterator iter = map.keySet().iterator();
        ArrayList list = new ArrayList();
        while(iter.hasNext()) list.add(iter.next());
        // Natural-order sort of the keys; for example b, a, c are listed as a, b, c after the
        // blank entry.
        Collections.sort(list);
        
        for(int i=0; i<list.size(); i++) {
            connectionCombo.addItem(list.get(i));
        }
    }
    
    /**
     * The header and button bar are built before initPages because its updateStep call uses their
     * buttons and title label.
     */
    public DataSourceWizard(DocBuilder builder) {
        super(builder.frame);
        docContext = builder;
        
        // Closing the window goes through cancel, so confirmed is false and the XML editor is
        // reset just as with the Cancel button.
        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {}
            public void windowClosing(WindowEvent e) { cancel(); }
            public void windowClosed(WindowEvent e) {}
            public void windowIconified(WindowEvent e) {}
            public void windowDeiconified(WindowEvent e) {}
            public void windowActivated(WindowEvent e) {}
            public void windowDeactivated(WindowEvent e) {}
        });
        
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        contentPane.add(createHeader(), BorderLayout.NORTH);
        contentPane.add(createButtonBar(), BorderLayout.SOUTH);

        cardPanel = new JPanel();
        // Gaps of 50 pixels around every card.
        cardLayout = new CardLayout(50, 50);
        cardPanel.setLayout(cardLayout);
        contentPane.add(cardPanel, BorderLayout.CENTER);
        
        initPages();

        // Size is set before centring because centerOnScreen uses the current width and height.
        setSize(640,480);
        setTitle("XDOC向导");
        centerOnScreen();
        // Modal, so setVisible(true) in the show methods returns only after finish or cancel hides
        // the dialog, and confirmed is settled by then.
        setModal(true);
    }
    
    /**
     * Prev is disabled only on the first card, and Next reads as finish on the last (layout) card;
     * must run whenever currentStep changes.
     */
    public void updateStep() {
        prevButton.setEnabled(!currentStep.equals("dsType"));
        
        if(currentStep.equals("layout"))
            nextButton.setText("完成");
        else
            nextButton.setText("下一步");
        
        titleLabel.setText((String)stepCaptions.get(currentStep));
    }
    
    private Component createHeader() {
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
        titlePanel.setBackground(Color.WHITE);
        titleLabel = new JLabel("向导");
        titleLabel.setIcon(Resource.getIcon("wiz"));
        Font font = titleLabel.getFont();
        // Keeps the label's font family and style but loads it at 26 points through FontLoader.
        titleLabel.setFont(FontLoader.getFont(font.getName(), font.getStyle(), 26f));
        titlePanel.add(titleLabel);
        
        return titlePanel;
    }

    public void showMessage(String msg) {
        JOptionPane.showMessageDialog(this, msg);
    }
    
    public void showError(Exception e) {
        ErrorHandler.showError(this, e);
    }

    /**
     * Centres from the current size; for example, a 1920x1080 screen and a 640x480 dialog give
     * (1920 - 640) / 2 = 640 and (1080 - 480) / 2 = 300.
     */
    public void centerOnScreen() {
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((size.width - this.getWidth()) / 2, 
                (size.height - this.getHeight()) / 2 );
    }

    /**
     * Right-aligned bar; the blank labels only pad space between the checkbox, the step buttons
     * and the right edge.
     */
    protected JPanel createButtonBar() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        
        showOnNewCheck = new JCheckBox("新建文档时显示");
        bottomPanel.add(showOnNewCheck);
        
        bottomPanel.add(new JLabel("          "));
        
        prevButton = new JButton("上一步", Resource.getIcon("undo"));
        // Prev and Next are wired through listener classes that call back into goPrevious and
        // goNext.
        ActionListener previousStepListener = new PreviousStepAction(this, this);
        prevButton.addActionListener(previousStepListener);
        bottomPanel.add(prevButton);
        
        nextButton = new JButton("下一步", Resource.getIcon("redo"));
        ActionListener nextStepListener = new NextStepAction(this, this);
        nextButton.addActionListener(nextStepListener);
        bottomPanel.add(nextButton);
        
        bottomPanel.add(createCancelButton());
        
        bottomPanel.add(new JLabel("     "));
        
        return bottomPanel;
    }
    
    /**
     * Reverse of goNext: both source cards lead back to dsType, sql goes to conn or xmlUrl, and
     * later steps go back one; on dsType the step stays put.
     */
    protected void goPrevious() {
        if(currentStep.equals("conn") || currentStep.equals("xmlUrl")) {
            currentStep = "dsType";
        } else if(currentStep.equals("sql")) {
            // The source radio picked on the first card decides which branch card the user came
            // from.
            if(dbSourceRadio.isSelected())
                currentStep = "conn";
            else
                currentStep = "xmlUrl";
        } else if(currentStep.equals("compType")) {
            currentStep = "sql";
        } else if(currentStep.equals("layout"))
            currentStep = "compType";
        // The component and preview built for the layout step are kept; the next goNext from
        // compType clears and rebuilds them.
        updateStep();
        cardLayout.show(cardPanel, currentStep);
    }
    
    /**
     * Copies the chosen connection (database source only), the query text and a 400 by 300 box at
     * dialogLocation onto currentComponent.
     */
    private void applyCurrentComponent() {
        if(dbSourceRadio.isSelected())
            currentComponent.putProperty("conn", connectionCombo.getSelectedItem());
        currentComponent.putProperty("sql", sqlEditor.getText());
        currentComponent.setBounds(dialogLocation.x, dialogLocation.y, 400,300);
    }
    
    /**
     * Advances one card after validating input: dsType branches on the source radio, the XML card
     * requires a URL, sql requires query text, compType builds the component and its preview, and
     * layout calls finish.
     */
    protected void goNext() {
        if(currentStep.equals("dsType")) {
            if(dbSourceRadio.isSelected())
                currentStep = "conn";
            else
                currentStep = "xmlUrl";
        } else if(currentStep.equals("conn") || currentStep.equals("xmlUrl")) {
            if(currentStep.equals("xmlUrl")) {
                // Only the XML branch is checked; the database branch may continue with the blank
                // connection selected.
                if(docContext.xmlEditor.getUrl().length() == 0) {
                    JOptionPane.showMessageDialog(this, "请输入XML地址");
                    return;
                }
            }
            currentStep = "sql";
        } else if(currentStep.equals("sql")) {
            // Empty query: the user is told, the query designer opens, and the wizard stays on
            // this card.
            if(sqlEditor.getText().length() == 0) {
                JOptionPane.showMessageDialog(this, "请输入查询SQL");
                testConnection();
                return;
            }
            
            currentStep = "compType";
        } else if(currentStep.equals("compType")) {
            currentStep = "layout";
            // Clears the preview from an earlier pass, since going back and forward again rebuilds
            // it.
            this.layoutPanel.removeAll();
            // Page view index per type: card list 0, group detail 1, cross tab 2, paged list 3,
            // list table 4, group detail table 5, cross tab table 6; finish saves through the same
            // indices, so both lists must stay in step.
            if(cardListRadio.isSelected()) {
                currentComponent = new TableDocItem(docContext, xdoc);
                applyCurrentComponent();
                docContext.getPageView(0).loadData(currentComponent);
                this.layoutPanel.add(docContext.getPageView(0).getContentPanel(), BorderLayout.CENTER);
            } else if(pagedListRadio.isSelected()) {
                this.currentComponent = new PageSetView(docContext, xdoc);
                applyCurrentComponent();
                docContext.getPageView(3).loadData(currentComponent);
                this.layoutPanel.add(docContext.getPageView(3).getContentPanel(), BorderLayout.CENTER);
            } else if(groupDetailRadio.isSelected()) {
                this.currentComponent = new TextQuery(docContext, xdoc);
                applyCurrentComponent();
                docContext.getPageView(1).loadData(currentComponent);
                this.layoutPanel.add(docContext.getPageView(1).getContentPanel(), BorderLayout.CENTER);
            } else if(crossTabRadio.isSelected()) {
                this.currentComponent = new CrossTableDoc(docContext, xdoc);
                applyCurrentComponent();
                docContext.getPageView(2).loadData(currentComponent);
                this.layoutPanel.add(docContext.getPageView(2).getContentPanel(), BorderLayout.CENTER);
            } else if(listTableRadio.isSelected()) {
                // Two by two auto-sized table whose second row carries the connection and query;
                // it is edited through a DocumentQueryPanel loaded into page view 4 rather than
                // through the editor itself.
                Table table = new Table(xdoc);
                table.sizeType = "autosize";
                table.setDimensions(2,2);
                TableEditor tableEditor = new TableEditor(docContext, table);
                currentComponent = tableEditor;
                tableEditor.selectionStart = new Point(1,0); //编辑第二行
                TableCell cell = tableEditor.cells[1][0];
                cell.connection = (String)connectionCombo.getSelectedItem();
                cell.sql = sqlEditor.getText();
                applyCurrentComponent();
                DocumentQueryPanel queryPanel = new DocumentQueryPanel(docContext, cell);
                queryPanel.source = tableEditor;
                docContext.getPageView(4).loadData(queryPanel);
                this.layoutPanel.add(docContext.getPageView(4).getContentPanel(), BorderLayout.CENTER);
                
            } else if(crossTabTableRadio.isSelected()) {
                buildComponentPage(6);
            } else if(groupDetailTableRadio.isSelected()) {
                buildComponentPage(5);
            } else if(chartRadio.isSelected()) {
                // The chart has no preview page; the layout card shows the chart options form
                // instead, read back in finish.
                this.currentComponent = new DocLeaf(docContext, xdoc);
                applyCurrentComponent();
                this.layoutPanel.add(chartOptionsEditor, BorderLayout.CENTER);
            }
        } else if(currentStep.equals("layout")) {
            //保存配置
            finish();
            // Returns before updateStep and the card switch, since finish has hidden the dialog.
            return;
        }
        updateStep();
        cardLayout.show(cardPanel, currentStep);
        // Entering the sql card with no query yet opens the designer straight away.
        if(currentStep.equals("sql")) {
            if(sqlEditor.getText().length() == 0)
                testConnection();
        }
    }
    
    /** 创建多格子的组件 */
    private void buildComponentPage(int viewMode) {
        // Shared by the cross-tab and group-detail table types: a one by one auto-sized table plus
        // a data set over the chosen connection and query, previewed in the given page view.
        Table table = new Table(xdoc);
        table.sizeType = "autosize";
        table.setDimensions(1,1);
        currentComponent = new TableEditor(docContext, table);
        applyCurrentComponent();
        //为重复区域创建数据集
        DataSetRef rowSet = new DataSetRef(xdoc, "dataset", (String)connectionCombo.getSelectedItem(), sqlEditor.getText());
        // Stored under the fixed key dataset, so a later run puts its data set under the same key.
        xdoc.rowSetMap.put("dataset", rowSet);
           
        docContext.getPageView(viewMode).loadData(currentComponent);
        layoutPanel.add(docContext.getPageView(viewMode).getContentPanel(), BorderLayout.CENTER);
    }
    
    /** 打开查询设计器 */
    private void testConnection() {
        // Opens the query designer on a session matching the chosen source and copies its result
        // into the SQL editor if confirmed.
        SQLPanel sqlPanel = null;
        try {
            if(dbSourceRadio.isSelected()) {
                String dataSource = (String)connectionCombo.getSelectedItem();
                // A named connection gives the designer a session on its JDBC connection; the
                // blank entry gives a local connection built without a document.
                if(dataSource != null && dataSource.length() > 0) {
                    DocConn conn = xdoc.getConn(null, dataSource);
                    Connection jdbcConn = conn.getConnection();
                    DbSession session = new DbSession(jdbcConn);
                    sqlPanel = new SQLPanel(session);
                } else {
                    sqlPanel = new SQLPanel(new DbSession(new LocalConnection(TextUtil.createDocConnection((XDoc)null))));
                }
            } else { //XML:
                // XML source: no database session; the designer gets the root element of the XML
                // loaded from the editor's current URL through a document session.
                sqlPanel = new SQLPanel(null);
                Session session = TextUtil.createDocConnection(xdoc);
                sqlPanel.xmlView.setDocument(TextUtil.loadXml(session, docContext.xmlEditor.getUrl()).getRootElement());
            }
            
            sqlPanel.setVisible(true);
            // confirmed is read right after setVisible returns, and only a confirmed result
            // overwrites the editor text.
            if(sqlPanel.confirmed) {
                sqlEditor.setText(sqlPanel.getResult());
            }
        } catch(Exception e) {
            // A failure to connect, load or design is reported and leaves the SQL text unchanged.
            showError(e);
        }
    }

    protected JButton createCancelButton() {
        JButton cancelButton = new JButton("取消", Resource.getIcon("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        
        Action cancelAction = new CancelKeyAction(this);
        
        // Character 27 is Escape; getKeyStroke(char) yields a key-typed stroke.
        KeyStroke keyStroke = KeyStroke.getKeyStroke((char) 27); //esc
        // WHEN_IN_FOCUSED_WINDOW makes the binding fire whichever component in the dialog has
        // focus.
        InputMap inputMap = cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = cancelButton.getActionMap();
        if(inputMap != null && actionMap != null) {
            inputMap.put(keyStroke, "cancel");
            actionMap.put("cancel", cancelAction);
        }
        
        return cancelButton;
    }

    /**
     * Inserts the built component, saves its settings through the page view matching the selected
     * type, sizes table editors to their grid, then marks the run confirmed and hides the dialog.
     */
    protected void finish() {
        // The new component goes on the active page at dialogLocation before it becomes active.
        docContext.getActiveOrView().addShape(currentComponent);
        docContext.setActiveObject(currentComponent);
        // These branches mirror goNext: the index saved must be the one the preview was loaded
        // into.
        if(cardListRadio.isSelected()) {
            this.docContext.getPageView(0).saveItems();
        } else if(pagedListRadio.isSelected()) {
            this.docContext.getPageView(3).saveItems();
        } else if(groupDetailRadio.isSelected()) {
            this.docContext.getPageView(1).saveItems();
        } else if(crossTabRadio.isSelected()) {
            this.docContext.getPageView(2).saveItems();
        } else if(crossTabTableRadio.isSelected()) {
            this.docContext.getPageView(6).saveItems();
        } else if(groupDetailTableRadio.isSelected()) {
            this.docContext.getPageView(5).saveItems();
        } else if(listTableRadio.isSelected()) {
            this.docContext.getPageView(4).saveItems();
        } else if(chartRadio.isSelected()) {
            currentComponent.model.setAttributes(chartOptionsEditor.getValues());
        }
        //自动大小
        if(currentComponent instanceof TableEditor) {
            // Width is columns times button width plus a handle on each side; for example 2
            // columns, 30-pixel buttons and 4-pixel handles give 2 * 30 + 8 = 68.
            TableEditor tableEditor = (TableEditor)currentComponent;
            Dimension butSize = docContext.getButtonSize();
            currentComponent.setSize(new Dimension(0,0));
            currentComponent.setSize(new Dimension(tableEditor.columnWidths.length*butSize.width + docContext.getHandleSize() * 2,
                    tableEditor.rowHeights.length*butSize.height + docContext.getHandleSize() * 2));
        }
        // Set before hiding, so the caller sees it once the modal setVisible returns.
        confirmed = true;
        docContext.xmlEditor.resetTopComponent();
        setVisible(false);
    }
    
    /**
     * Shared exit for the Cancel button, Esc and window closing: clears confirmed, resets the XML
     * editor's top component and hides the dialog.
     */
    protected void cancel() {
        confirmed = false;
        docContext.xmlEditor.resetTopComponent();
        setVisible(false);
    }
    
}
