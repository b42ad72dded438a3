/*
 * Shows the users in sys.v_user as an editable panel and as tree children, one collapsed UserRef
 * node per user. Both the panel query and the child list are ordered by user_name. Deleting a row
 * drops that user.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 用户列表，子节点是各个用户
 */
public class UserFolder extends BasePanel {

	public UserFolder(DbSession conn) {
		super(conn, "用户", false);
		insertable = false;
	}

	public RowSet queryRows() throws HgException {
		// The text from buildWhereClause is spliced between the view name and the order by.
		return connection.query("select * from sys.v_user" + buildWhereClause() + " order by user_name");
	}

	public ArrayList getChildren() throws HgException {
		RowSet rs = connection.query("select user_name from sys.v_user order by user_name");
		ArrayList nodes = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			UserRef user = new UserRef(rs.get(i).getString("USER_NAME"), connection);
			user.expanded = false;
			nodes.add(new BrowserTreeNode(user));
		}
		return nodes;
	}

	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop user " + row.getString("USER_NAME"));
	}
}
