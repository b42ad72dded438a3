/*
 * Shows a database user as two tabs: the roles granted to the user and the privileges granted to
 * the user. The role tab reuses BasePanel, with queryRows reading sys.v_user_role, addNew granting
 * the roles picked in a selection dialog and revokeRole revoking one role. The privilege tab has
 * its own toolbar, table and status line. Grant and revoke buttons run statements and then
 * re-query through refreshTable2, and editing a privilege row issues a grant. Every statement is
 * built from userName.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * 用户的属性面板。包括二个表格，一是用户被赋予的角色列表，二是用户被授予的
 * 权限列表。
 */
public class UserRef extends BasePanel {
    /**
     * 权限列表
     */
    JTable privilegeTable;
    /** 权限表格的状态标记，显示查询到的记录条数 */
    private EtchedLabel statusLabel2;
    /**
     * 授权窗口
     */
    PrivilegeDialog grantDialog;

    /**
     * Constructor for UserRef.
     */
    public UserRef(String un, DbSession conn) {
        // The no-argument base constructor is used, so the connection is assigned here. selectable
        // is turned on.
        super();
        userName = un;
        connection = conn;
        selectable = true;
    }

    protected String getWhereCondition() {
        // Example: user "U1" gives "user_name='U1'", which buildWhereClause turns into " where
        // user_name='U1'" plus any condition from the query dialog.
        return new StringBuffer("user_name='").append(userName)
            .append("'").toString();
    }

    public RowSet queryRows() throws HgException {
        StringBuffer sql =
            new StringBuffer("select role_name from sys.v_user_role");
        sql.append(buildWhereClause());
        return connection.query(sql.toString());
    }
    
    /**
     * 创建用户的面板，包含角色和权限两个标签页
     */
    public Component createPanel() throws HgException {
        JTabbedPane maintab = new JTabbedPane();
        Component fp = null;
        // A failure in the role tab is shown and replaced by an empty panel, so the privilege tab
        // is still built. Any Exception is caught here, not only HgException.
        try {
            fp = super.createPanel();
        } catch (Exception ex) {
            ErrorHandler.showError(null, ex);
            fp = new JPanel();
        }
        maintab.addTab("角色", Resource.getIcon("role"), fp);
        // Unlike the role tab, an error while building the privilege tab propagates to the caller.
        fp = buildPrivilegePanel();
        maintab.addTab("权限", Resource.getIcon("privilege"), fp);
        // super.createPanel stored the inner role panel in cachedPanel. This overwrites it with
        // the tabbed pane, so getPanel returns both tabs.
        cachedPanel = maintab;
        return maintab;
    }
    
    /**
     * Requires that buildPrivilegePanel has run, since privilegeTable and statusLabel2 are used
     * directly. updateUI runs even after a failed query.
     */
    final void refreshTable2() {
        try {
	        RowSet rs = queryPrivileges();
	        ((RowSetTableModel) privilegeTable.getModel()).rowSet = rs;
	        statusLabel2.setText(new StringBuffer("查询到").append(rs.size())
	            .append("条").toString());
        } catch (HgException ex) {
	         ErrorHandler.showError(null, ex);
        }
        privilegeTable.updateUI();
    }

    private void ensureGrantDialog() {
        // The dialog is created once, with the principal name and kind 0 fixed at that time.
        if (grantDialog == null) {
            grantDialog = new PrivilegeDialog(connection);
            grantDialog.principalName = userName;
            grantDialog.principalKind = 0;
        }
    }

    final void showGrantDialog() {
        ensureGrantDialog();
        grantDialog.setVisible(true);
    }
    
    /**
     * 建立用户的权限面板。它包含了一个工具条、一个表格和下方的一个状态栏。
     * 表格的内容是用户被授予的权限列表。如果在表格里修改一行记
     * 录，将按修改后的记录授权
     */
    private JPanel buildPrivilegePanel() throws HgException {
        JPanel panel2 = new JPanel(new BorderLayout());
	    JToolBar toolbar2 = new JToolBar();
	    toolbar2.setRollover(true);
	    panel2.add(toolbar2, BorderLayout.NORTH);
	    JButton authButton = new JButton(Resource.getIcon("privilege"));
	    authButton.setToolTipText("授权");
	    authButton.addActionListener(new ReferencedActionListener(this) {
	        public void actionPerformed(ActionEvent e) {
	            // The table is re-queried as soon as setVisible returns, so it reflects the grant
	            // only if the dialog blocks until it is closed.
	            showGrantDialog();
	            refreshTable2();
	        }
	    });
	    toolbar2.add(authButton);
	    JButton revokeButton = new JButton(Resource.getIcon("delete"));
	    revokeButton.setToolTipText("回收权限");
	    revokeButton.addActionListener(new ReferencedActionListener(this) {
	        public void actionPerformed(ActionEvent e) {
	            if (privilegeTable.getSelectedRows().length <= 0) {
	                return;
	            }
	            int confirm = JOptionPane.showConfirmDialog(null, "确实要回收权限吗?"
	                            , "回收权限", JOptionPane.YES_NO_OPTION);
	            if (confirm != 0) {
	                return;
	            }
	            int itemArr[] = privilegeTable.getSelectedRows();
	            RowSet rs = ((RowSetTableModel) privilegeTable.getModel()).rowSet;
	            // All selected privileges are revoked in one statement. Example: rows P1 and P2
	            // for user U1 give "revoke P1,P2 from user U1". A row that cannot be read shows an
	            // error, and its name is left out.
	            StringBuffer buff = new StringBuffer("revoke ");
	            for (int i = 0; i < itemArr.length; i++) {
	                try {
	                    Row row = rs.get(itemArr[i]);
	                    if (i > 0) {
	                        buff.append(",");
	                    }
	                    buff.append(row.get("PRIVILEGE_NAME"));
	                } catch (HgException ex) {
	                    ErrorHandler.showError(ex);
	                }
	            }
	            buff.append(" from user ").append(userName);
	            try {
	                connection.execute(buff.toString());
	                JOptionPane.showMessageDialog(null, "回收权限完成");
	            } catch (HgException ex) {
	                ErrorHandler.showError(ex);
	            }
	            refreshTable2();
	        }
	    });
	    toolbar2.add(revokeButton);
	    RowSet rs = queryPrivileges();
	    RowSetTableModel resmodel = new RowSetTableModel(rs);
	    // The header labels for the table come from the column comments of SYS.V_USER_PRIVILEGE,
	    // keyed by column name.
	    RowSet labels = connection.query("select column_name, column_comment from sys.v_dic_column "
	        + "where schema_name='SYS' and table_name='V_USER_PRIVILEGE'");
	    HashMap arr = new HashMap();
	    for (int i = 0; i < labels.size(); i++) {
	        Row row = labels.get(i);
	        arr.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
	    }
	    resmodel.aliases = arr;
	    resmodel.noEditColumns = new int[] { 0, 1, 3 };
	    // When the model saves an edit, the statement is built from the row's PRIVILEGE_NAME and
	    // CONDITION, not from the data argument. Example: "grant P1 to user U1 on C1".
	    resmodel.saveHandler = new EmptyCellListener() {
            public void setFieldValue(Row row, Field f, Object data)
                throws HgException {
                StringBuffer sb = new StringBuffer("grant ");
                sb.append(row.get("PRIVILEGE_NAME"));
                sb.append(" to user ").append(userName);
                sb.append(" on ").append(row.get("CONDITION"));
                connection.execute(sb.toString());
            }
	    };
	    privilegeTable = new JTable(resmodel);
	    privilegeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    privilegeTable.setRowHeight(20);
	    JScrollPane scrollp2 = new JScrollPane(privilegeTable);
	    panel2.add(scrollp2, BorderLayout.CENTER);
	    statusLabel2 = new EtchedLabel(new StringBuffer("查询到").
	            append(rs.size()).append("条").toString());
	    panel2.add(statusLabel2, BorderLayout.SOUTH);
	    return panel2;
    }
    
    private RowSet queryPrivileges() throws HgException {
        // The query always filters by user only; extraWhere from the query dialog does not apply
        // to this table.
        StringBuffer sql = new StringBuffer("select privilege_name, condition from sys.v_user_privilege");
        sql.append(" where user_name = '").append(userName).append("'");
        return connection.query(sql.toString());
    }
    
    public void revokeRole(Row row) throws HgException {
        // Example: role R1 for user U1 gives "revoke role R1 from U1". The base delete button
        // calls this once per selected row.
        StringBuffer sql = new StringBuffer("revoke role ");
        sql.append(row.get("ROLE_NAME")).append(" from ");
        sql.append(userName);
        connection.execute(sql.toString());
    }
    
    protected void addNew() throws HgException {
        // Lists every role in sys.v_role, and one grant statement is run per selected role. The
        // first failing execute throws and skips the remaining roles. The base toolbar listener
        // then shows the error without refreshing.
        SelectRowsDialog dlg =
            new SelectRowsDialog(connection,
                    "select role_name from sys.v_role");
        dlg.setVisible(true);
        if (dlg.confirmed) {
            // Indices from the dialog's table are used directly as indices into its rows.
            int[] rows = dlg.table.getSelectedRows();
            for (int i = 0; i < rows.length; i++) {
                StringBuffer sql = new StringBuffer("grant role ");
                sql.append(dlg.rows.get(rows[i]).getString("ROLE_NAME"))
                    .append(" to ").append(userName);
                connection.execute(sql.toString());
            }
        }
    }
}
