/*
 * Provides the shared property panel that a tree node shows in the main area: a toolbar, a table
 * of the node's rows and a status line with the row count. createPanel builds the toolbar from the
 * insertable, copyable, deletable and queryable flags plus extraActions, then fills the table from
 * queryRows. Subclasses supply the data and the work through overridable hooks such as queryRows,
 * getWhereCondition, addNew, copyRow and revokeRole, whose base versions return empty results or
 * do nothing. getPanel caches the built panel unless alwaysRebuild is set. The query dialog stores
 * its condition in extraWhere, and buildWhereClause combines that with getWhereCondition for
 * subclasses to use in queryRows.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.FieldValueSetter;
import com.hg.swing.ObjectAction;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * 节点的面板。
 * 每个节点在展开和选中时时，都显示在同一个主要面板中。这个主面板显示的
 * 内容是由BasePanel决定的，它主要包括一个表格，该表格内是节点的
 * 子项列表。BasePanel还负责支持工具条、查询、删除、修改、新建等
 * 事件和调用相应的节点来调用。
 */
public class BasePanel implements FieldValueSetter {
    /**
     * 查询所使用的where条件，它所保存的字符串应不包含where关键字
     * 这个变量不使用
     */
    public String whereText;
    /** 节点显示的名称 */
    public String userName = "";
    /** 数据库链接 */
    protected DbSession connection;
    /** 是否能修改 */
    protected boolean editable = true;
    /** 是否可删除 */
    protected boolean deletable = true;
    /** 是否可新建 */
    protected boolean insertable = true;
    /** 是否可复制 */
    protected boolean copyable = false;   
    /** 是否可查询 */
    protected boolean queryable = true;
    /**
     * 查询条件，当用户查询某行时，查询条件被设置，该字符串与
     * getWhereCondition()返回的内容一起组成查询条件
     */
    protected String extraWhere = "";
    /**
     * 是否可选
     */
    protected boolean selectable = false;
    /** 属性面板上的数据表 */
    public JTable dataTable;
    /**
     * 是否总是重新创建面板，这通常在用户影响面板的内容时采取,该
     * 值应该被BasePanel的子类重新设置
     */
    protected boolean alwaysRebuild = false;
    /**
     * 创建过的面板缓冲池
     */
    protected Component cachedPanel;
    /** 数据表的状态标记，用来显示查询返回的项个数*/
    protected EtchedLabel statusLabel;
    /**
     * 查询对话框
     */
    protected ConditionDialog queryDialog;
    /** 节点是否可展开，为false时是树的叶子 */
    protected boolean expanded = true;

    /**
     * 合成查询条件
     * @return String
     */
    protected String buildWhereClause() {
        // Both parts must be non-null because length() is called on each. Example: cond
        // "user_name='U1'" with extraWhere "x=1" gives " where user_name='U1' and x=1"; cond alone
        // gives " where user_name='U1'"; two empty strings give "", so the caller's select has no
        // filter. The leading space lets callers append the result directly to a select text.
        String cond = getWhereCondition();
        StringBuffer sql = new StringBuffer();
        if (cond.length() > 0 && extraWhere.length() > 0) {
            sql.append(" where ").append(cond).append(" and ")
                .append(extraWhere);
        } else if (cond.length() > 0) {
            sql.append(" where ").append(cond);
        } else if (extraWhere.length() > 0) {
            sql.append(" where ").append(extraWhere);
        }
        return sql.toString();
    }

    /**
     * Leaves connection null and every flag at its default, so a subclass using this constructor
     * must assign connection itself, as UserRef does.
     */
    public BasePanel() {
        super();
    }

    /**
     * Constructor for BasePanel.
     */
    public BasePanel(DbSession conn) {
        // Uses an empty display name and a non-selectable node.
        this(conn, "", false);
    }

    /**
     * Constructor for BasePanel.
     * @param conn 数据库链接
     * @param n 节点显示的名称
     * @param selectable 是否可选
     */
    public BasePanel(DbSession conn, String n, boolean selectable) {
        super();
        connection = conn;
        userName = n;
        this.selectable = selectable;
    }

    public String toString() {
        return userName;
    }

    /**
     * 返回节点的子节点(BrowserTreeNode)列表，在树上展开节点时调用，
     * 由子类重写
     */
    public ArrayList getChildren() throws HgException {
        // The base node has no children, so expanding it adds nothing until a subclass overrides
        // this.
        return new ArrayList();
    }

    /**
     * 返回当前对象的拷贝相关的动作列表
     */
    public ArrayList getCopyActions() throws HgException {
        return new ArrayList();
    }

    /**
     * 属性面板上的表格数据模式，由该表格显示,它应该被子类重写
     * 该实现返回「空」的数据
     * @return RowSet
     * @throws HgException
     */
    public RowSet queryRows() throws HgException {
        // With this default, createPanel builds an empty table, and the status line reports a
        // count of 0.
        return new RowSet();
    }

    /**
     * 是否可选
     * @return boolean
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * 返回节点的属性面板。如果alwaysRebuild为true，每次都重新创建；
     * 否则如果该面板被创建过，则直接返回上次的面板
     */
    public Component getPanel() throws HgException {
        // A forced rebuild skips the cache check, but createPanel still stores its result in
        // cachedPanel.
        if (alwaysRebuild) {
            return createPanel();
        }
        // If createPanel throws, cachedPanel stays null, so the next call tries to build again.
        if (cachedPanel == null) {
            cachedPanel = createPanel();
        }
        return cachedPanel;
    }

    /**
     * 由子类根据需要重新实现这个面板的创建方法
     */
    public Component createPanel() throws HgException {
        // The toolbar buttons appear in a fixed order: new, copy, delete, query, then the extra
        // actions. Each appears only if its flag is set when the panel is built.
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolbar1 = new JToolBar();
        toolbar1.setRollover(true);
        panel.add(toolbar1, BorderLayout.NORTH);
        if (insertable) {
            JButton addButton = new JButton(Resource.getIcon("new"));
            addButton.setToolTipText("新建");
            // ReferencedActionListener carries this panel as target. refreshTable is inside the
            // try block, so it is skipped when addNew throws, and the error is shown instead.
            addButton.addActionListener(new ReferencedActionListener(this) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        ((BasePanel) target).addNew();
                        refreshTable();
                    } catch (HgException ex) {
                        ErrorHandler.showError(ex);
                    }
                }
            });
            toolbar1.add(addButton);
        }
        if (copyable) {
            JButton copyButton = new JButton(Resource.getIcon("copy"));
            copyButton.setToolTipText("复制");
            copyButton.addActionListener(new ReferencedActionListener(this) {
                public void actionPerformed(ActionEvent e) {
                    BasePanel pnl = (BasePanel) target;
                    JTable tbl = pnl.dataTable;
                    // With no row selected, the button does nothing.
                    if (tbl.getSelectedRows().length <= 0) {
                        return;
                    }
                    int[] arr = tbl.getSelectedRows();
                    RowSet rs = ((RowSetTableModel) tbl.getModel()).rowSet;
                    // Selected view indices are used directly as RowSet indices, which relies on
                    // the table not being sorted or filtered. A failing row shows its error and
                    // the loop goes on with the remaining rows. The completion message and the
                    // refresh always follow.
                    for (int i = 0; i < arr.length; i++) {
                        try {
                            pnl.copyRow(rs.get(arr[i]));
                        } catch (HgException ex) {
                            ErrorHandler.showError(ex);
                        }
                    }
                    JOptionPane.showMessageDialog(null, "复制完毕");
                    refreshTable();
                }
            });
            toolbar1.add(copyButton);
        }
        if (deletable) {
            JButton deleteButton = new JButton(Resource.getIcon("delete"));
            deleteButton.setToolTipText("删除");
            deleteButton.addActionListener(new ReferencedActionListener(this) {
                public void actionPerformed(ActionEvent e) {
                    BasePanel pnl = (BasePanel) target;
                    JTable tbl = pnl.dataTable;
                    if (tbl.getSelectedRows().length <= 0) {
                        return;
                    }
                    int confirm = JOptionPane.showConfirmDialog(null,
                            "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION);
                    // showConfirmDialog returns 0 for Yes. No, or closing the dialog, returns
                    // something else and cancels the delete.
                    if (confirm != 0) {
                        return;
                    }
                    int[] arr = tbl.getSelectedRows();
                    RowSet rs = ((RowSetTableModel) tbl.getModel()).rowSet;
                    for (int i = 0; i < arr.length; i++) {
                        try {
                            // Each selected row is deleted through the revokeRole hook, one row at
                            // a time. The base version does nothing.
                            pnl.revokeRole(rs.get(arr[i]));
                        } catch (HgException ex) {
                            ErrorHandler.showError(ex);
                        }
                    }
                    JOptionPane.showMessageDialog(null, "删除完毕");
                    refreshTable();
                }
            });
            toolbar1.add(deleteButton);
        }
        if (queryable) {
            JButton qryButton = new JButton(Resource.getIcon("query"));
            qryButton.setToolTipText("查询");
            qryButton.addActionListener(new ReferencedActionListener(this) {
                public void actionPerformed(ActionEvent e) {
                    BasePanel pnl = (BasePanel) target;
                    try {
                        // A failure while opening the dialog or re-querying is shown to the user
                        // and leaves the table unchanged.
                        pnl.openQueryDialog();
                    } catch (HgException ex) {
                        ErrorHandler.showError(ex);
                    }
                }
            });
            toolbar1.add(qryButton);
        }
        // 附加动作按钮
        ArrayList al = extraActions();
        // Every element must be an Action; any other type fails with a ClassCastException while
        // the panel is being built.
        for (int j = 0; j < al.size(); j++) {
            toolbar1.add((Action) al.get(j));
        }
        // An exception here leaves the method before a new dataTable exists, so dataTable keeps
        // its earlier value, or null on the first build.
        RowSet rs = queryRows();
        RowSetTableModel resmodel = new RowSetTableModel(rs);
        // The panel registers itself as the model's FieldValueSetter, and the base setFieldValue
        // does nothing. noEditColumns comes from getSelectableColumns and is null by default. The
        // aliases come from getColumnComments.
        resmodel.saveHandler = this;
        resmodel.editable = editable;
        resmodel.noEditColumns = getSelectableColumns();
        resmodel.aliases = getColumnComments();
        dataTable = new JTable(resmodel);
        dataTable.setRowHeight(20);
        // Resizing is off, so columns keep their widths and the scroll pane scrolls horizontally
        // when they are wider than the view.
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollp = new JScrollPane(dataTable);
        panel.add(scrollp, BorderLayout.CENTER);
        // Example: a RowSet of 12 rows gives the text 查询到12条.
        statusLabel =
            new EtchedLabel(new StringBuffer("查询到").append(rs.size())
                .append("条").toString());
        panel.add(statusLabel, BorderLayout.SOUTH);
        // The hook runs after dataTable and statusLabel exist, so overrides can use them.
        onPanelBuilt();
        // Storing the panel here means a direct call to createPanel also replaces what getPanel
        // returns.
        cachedPanel = panel;
        return panel;
    }
    
    /**
     * 创建属性面板之后的事件，子类重写该方法以应用创建后动作
     *
     */
    protected void onPanelBuilt() {
    }

    /**
     * 复制表格中的一行记录，由子类实现
     * @throws HgException
     */
    protected void copyRow(Row row) throws HgException {
    }

    /**
     * 刷新列表数据
     */
    public void refreshTable() {
        // Requires that createPanel has already run, because dataTable and statusLabel are used
        // without null checks.
        try {
            RowSet rs = queryRows();
            ((RowSetTableModel) dataTable.getModel()).rowSet = rs;
            statusLabel.setText(new StringBuffer("查询到").append(rs.size())
                .append("条").toString());
            // After a successful re-query, the main frame is also asked to refresh its node.
            SqlhubFrame.mainFrame.refreshNode();
        } catch (HgException ex) {
            ErrorHandler.showError(ex);
        }
        // The model's rowSet field is assigned directly, and updateUI then redraws the table. It
        // runs even when the query failed, in which case the old rows stay visible.
        dataTable.updateUI();
    }

    /**
     * 返回表格里显示的内容的别名。
     */
    public HashMap getColumnComments() {
        return new HashMap();
    }

    /**
     * 如果支持表格里的行选择，应返回可修改的列的索引数组
     */
    public int[] getSelectableColumns() {
        // Returning null means the model receives no list of column indices.
        return null;
    }

    public JPopupMenu createPopupMenu() {
        // Builds the popup from the same createActions list as createToolBar. Each call creates
        // new action objects.
        JPopupMenu popup = new JPopupMenu();
        ArrayList al = createActions();
        for (int i = 0; i < al.size(); i++) {
            popup.add((Action) al.get(i));
        }
        return popup;
    }

    /**
     * 创建关联于该节点的工具按钮
     * @return JToolBar
     */
    public JToolBar createToolBar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setRollover(true);
        ArrayList al = createActions();
        for (int i = 0; i < al.size(); i++) {
            toolbar.add((Action) al.get(i));
        }
        return toolbar;
    }
    
    /**
     * 创建一个数组，包括了该节点所对应的操作，子类可以重写该方法，
     * 根据属性添加或删除动作列表，在调用基类实现时，先获得父类
     * 返回的列表，然后对它们进行类似action.setEnabled(false)的操作
     * @return ArrayList
     */
    public ArrayList createActions() {
        // The base version offers only "new", and only when insertable is set. Unlike the toolbar
        // button in createPanel, this action does not call refreshTable after addNew.
        ArrayList al = new ArrayList();
        if (insertable) {
            ObjectAction ot = null;
            ot = new ObjectAction("新建", Resource.getIcon("new"), this) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        ((BasePanel) userObject).addNew();
                    } catch (HgException ex) {
                        ErrorHandler.showError(ex);
                    }
                }
            };
            al.add(ot);
        }
        return al;
    }

    /**
     * 增加一个附加动作列表，它主要是节点直接的，而不是相关的rowSet中
     * 包含的动作，子类可重写这个方法，返回的Action被加入工具条
     */
    protected ArrayList extraActions() {
        return new ArrayList();
    }

    /**
     * 对面板上的表格添加记录
     * @throws HgException
     */
    protected void addNew() throws HgException {
    }

    /**
     * 删除表格中的一行记录，由子类实现
     * @param row
     * @throws HgException
     */
    protected void revokeRole(Row row) throws HgException {
    }

    /**
     * @see com.hg.swing.FieldValueSetter#setFieldValue(Row, Field, Object)
     */
    public void setFieldValue(Row row, Field col, Object value)
        throws HgException {
    }

    /**
     * 调出查询窗口，当窗口返回后，提交查询
     * @throws HgException
     */
    protected void openQueryDialog() throws HgException {
        // The dialog is built once and reused, so its label, condition and actions are the ones
        // captured on first use. confirmed is read right after setVisible returns, which relies on
        // the dialog blocking until the user closes it.
        ensureQueryDialog();
        queryDialog.setVisible(true);
        if (queryDialog.confirmed) {
            // The dialog's condition replaces the previous extraWhere rather than adding to it.
            // Unlike refreshTable, this path does not ask the main frame to refresh the node.
            extraWhere = queryDialog.buildWhereClause();
            ((RowSetTableModel) dataTable.getModel()).rowSet =
                queryRows();
            statusLabel.setText(
                    new StringBuffer("查询到").append(
                            ((RowSetTableModel) dataTable.getModel()).rowSet
                                    .size()).append("条").toString());
            dataTable.updateUI();
        }
    }

    /**
     * 首次使用时创建查询对话框
     * @throws HgException
     */
    private void ensureQueryDialog() throws HgException {
        // The where condition and row actions are read only at this point, so later changes to
        // them do not reach an existing dialog.
        if (queryDialog == null) {
            queryDialog =
                new ConditionDialog(connection,
                        getNewLabel(), getWhereCondition(),
                        getRowActions(), getColumnComments());
        }
    }
    
    /** 本节点所标识类型 */
    protected String getNewLabel() {
        // The base node returns an empty label.
        return "";
    }
    
    /** 
     * 返回本节点查询数据的WHERE条件 */
    protected String getWhereCondition() {
        // An empty condition leaves buildWhereClause with only extraWhere.
        return "";
    }
    
    /** 返回传给查询对话框的动作列表 */
    public ArrayList getRowActions() throws HgException {
        return new ArrayList();
    }
}
