/*
 * Lists database roles from the sys.v_role view, filtered by the panel's where clause and sorted
 * by name. It adds a toolbar action that opens the privilege dialog for the selected role.
 * Deleting a row drops that role.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * 角色列表，选中一个角色可以给它授权
 */
public class RoleFolder extends BasePanel {

	public RoleFolder(DbSession conn) {
		super(conn, "角色", false);
		insertable = false;
		expanded = false;
	}

	public RowSet queryRows() throws HgException {
		return connection.query("select * from sys.v_role" + buildWhereClause() + " order by role_name");
	}

	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop role " + row.getString("ROLE_NAME"));
	}

	protected ArrayList extraActions() {
		ArrayList list = new ArrayList();
		list.add(new ObjectAction("授权", Resource.getIcon("privilege"), this) {
			public void actionPerformed(ActionEvent e) {
				// A negative index means no row is selected, so the action does nothing.
				int row = dataTable.getSelectedRow();
				if (row < 0) {
					return;
				}
				try {
					PrivilegeDialog dialog = new PrivilegeDialog(connection);
					dialog.principalKind = PrivilegeDialog.ROLE_MODE;
					// The selected index is used directly on the model's RowSet to read the role
					// name passed to the dialog.
					dialog.principalName = ((RowSetTableModel) dataTable.getModel()).rowSet.get(row)
							.getString("ROLE_NAME");
					dialog.setVisible(true);
				} catch (HgException ex) {
					ErrorHandler.showError(ex);
				}
			}
		});
		return list;
	}
}
