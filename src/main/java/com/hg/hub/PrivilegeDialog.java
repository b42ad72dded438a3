/*
 * Builds a modal dialog that grants or revokes database privileges for one user or role, named by
 * principalKind and principalName. A combo box picks an object type, and each type index selects a
 * parallel JList of privilege names. For the table/view data type (index 4), the dialog also shows
 * a tree where a table is chosen. Whenever a privilege or tree node is selected, refreshConditions
 * shows the stored condition. runQuery opens a ConditionDialog that fills that condition, and
 * grantOrRevoke runs one grant or revoke statement per selected privilege.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.swing.ChoiceBox;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.swing.browser.DraggableDatabaseTree;
import com.hg.swing.browser.RelationNode;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class PrivilegeDialog extends JDialog {
	/**
	 * USER_MODE and ROLE_MODE are the values principalKind is compared against. The combo indices
	 * use a different order, where 0 is role and 1 is user.
	 */
	public static final int USER_MODE = 0;
	public static final int SCHEMA_MODE = 1;
	public static final int ROLE_MODE = 2;
	public static final int TABLE_MODE = 3;
	
	// whether principalName names a user or a role
	public int principalKind = USER_MODE;
	/**
	 * Written into every statement and lookup. grantOrRevoke appends it as is, while
	 * refreshConditions passes it through escapeLiteral.
	 */
	public String principalName = "";
	
	ChoiceBox objectTypeCombo;
	/**
	 * One list per combo item, in the same order, so
	 * privilegeLists[objectTypeCombo.getSelectedIndex()] is always the list for the selected type.
	 */
	JList[] privilegeLists;
	JTextPane conditionText;
	JPanel contentPanel = new JPanel();
	private DbSession connection;
	private DraggableDatabaseTree objectTree;
	JPanel treePanel;

	public PrivilegeDialog(DbSession connection) {
		this.connection = connection;
		GridBagLayout gb = new GridBagLayout();
		contentPanel.setLayout(gb);
		objectTypeCombo = new ChoiceBox();
		objectTypeCombo.addItem("角色");
		objectTypeCombo.addItem("用户");
		objectTypeCombo.addItem("模式");
		objectTypeCombo.addItem("表");
		objectTypeCombo.addItem("表/视图数据");
		objectTypeCombo.addItem("视图");
		objectTypeCombo.addItem("存储过程");
		objectTypeCombo.addItem("序列");
		objectTypeCombo.addItem("触发器");
		objectTypeCombo.addItem("同义词");
		objectTypeCombo.addItem("字典");
		objectTypeCombo.addItem("目录");
		objectTypeCombo.addItem("系统");
		objectTypeCombo.addItem("备注");
		// Swaps the left panel's contents on each type change. Only the selected type's list is
		// shown, with the table tree above it for index 4.
		objectTypeCombo.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				contentPanel.removeAll();
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 30;
				c.weighty = 20;
				c.gridx = 1;
				c.gridy = 1;
				// table/view data privileges need a table picked from the object tree
				if(objectTypeCombo.getSelectedIndex() == 4){
					// Giving the tree more vertical weight than the list (70 against 20) lets it
					// take most of the height, and the list moves to row 2 below it.
					c.weighty = 70;
					initObjectTree();
					contentPanel.add(treePanel,	c);
					c.gridy = 2;
				}
				contentPanel.add(new JScrollPane(privilegeLists[objectTypeCombo.getSelectedIndex()]), c);
				refreshConditions();
				// updateUI is needed for the removed and added components to be laid out and
				// repainted.
				contentPanel.updateUI();
			}
		});
		// The array is sized from the combo's item count, so each block below must add exactly one
		// list, in combo order.
		privilegeLists = new JList[objectTypeCombo.getItemCount()];
		int i = 0;
		// 角色
		ChoiceBox roleMode = new ChoiceBox();
		roleMode.addItem("CREATE_ROLE");
		roleMode.addItem("DROP_ROLE");
		roleMode.addItem("GRANT_ROLE");
		roleMode.addItem("REVOKE_ROLE");
		privilegeLists[i++] = new JList(roleMode.getModel());
		// 用户
		ChoiceBox userMode = new ChoiceBox();
		userMode.addItem("CREATE_USER");
		userMode.addItem("DROP_USER");
		userMode.addItem("ALTER_USER");
		userMode.addItem("GRANT_USER");
		userMode.addItem("REVOKE_USER");
		privilegeLists[i++] = new JList(userMode.getModel());
		//模式
		ChoiceBox schemaMode = new ChoiceBox();
		schemaMode.addItem("CREATE_SCHEMA");
		schemaMode.addItem("DROP_SCHEMA");
		schemaMode.addItem("ALTER_SCHEMA");
		schemaMode.addItem("EXECUTE_SCHEMA");
		privilegeLists[i++] = new JList(schemaMode.getModel());
		//表
		ChoiceBox tableMode = new ChoiceBox();
		tableMode.addItem("CREATE_TABLE");
		tableMode.addItem("DROP_TABLE");
		tableMode.addItem("ALTER_TABLE");
		tableMode.addItem("INSERT");
		tableMode.addItem("DELETE");
		tableMode.addItem("UPDATE");
		tableMode.addItem("SELECT");
		privilegeLists[i++] = new JList(tableMode.getModel());
		//表/视图数据
		ChoiceBox tableDataMode = new ChoiceBox();
		// The trailing @ lets refreshConditions and grantOrRevoke append the chosen table's
		// qualified name. For example, INSERT@ becomes INSERT@ followed by that name.
		tableDataMode.addItem("INSERT@");
		tableDataMode.addItem("DELETE@");
		tableDataMode.addItem("UPDATE@");
		tableDataMode.addItem("SELECT@");
		privilegeLists[i++] = new JList(tableDataMode.getModel());
		//视图
		ChoiceBox viewMode = new ChoiceBox();
		viewMode.addItem("CREATE_VIEW");
		viewMode.addItem("DROP_VIEW");
		viewMode.addItem("ALTER_VIEW");
		viewMode.addItem("INSERT");
		viewMode.addItem("DELETE");
		viewMode.addItem("UPDATE");
		viewMode.addItem("SELECT");
		privilegeLists[i++] = new JList(viewMode.getModel());
		//存储过程
		ChoiceBox procedureMode = new ChoiceBox();
		procedureMode.addItem("CREATE_PROCEDURE");
		procedureMode.addItem("DROP_PROCEDURE");
		procedureMode.addItem("EXECUTE_PROCEDURE");
		privilegeLists[i++] = new JList(procedureMode.getModel());
		// 序列
		ChoiceBox sequenceMode = new ChoiceBox();
		sequenceMode.addItem("CREATE_SEQUENCE");
		sequenceMode.addItem("DROP_SEQUENCE");
		sequenceMode.addItem("EXECUTE_SEQUENCE");
		privilegeLists[i++] = new JList(sequenceMode.getModel());
		// 触发器
		ChoiceBox triggerMode = new ChoiceBox();
		triggerMode.addItem("CREATE_TRIGGER");
		triggerMode.addItem("DROP_TRIGGER");
		privilegeLists[i++] = new JList(triggerMode.getModel());
		// 同义词
		ChoiceBox synonymMode = new ChoiceBox();
		synonymMode.addItem("CREATE_SYNONYM");
		synonymMode.addItem("DROP_SYNONYM");
		privilegeLists[i++] = new JList(synonymMode.getModel());
		// 字典
		ChoiceBox dictionaryMode = new ChoiceBox();
		dictionaryMode.addItem("CREATE_DICTIONARY");
		dictionaryMode.addItem("DROP_DICTIONARY");
		dictionaryMode.addItem("ALTER_DICTIONARY");
		privilegeLists[i++] = new JList(dictionaryMode.getModel());
		// 目录
		ChoiceBox directoryMode = new ChoiceBox();
		directoryMode.addItem("CREATE_DIRECTORY");
		directoryMode.addItem("DROP_DIRECTORY");
		directoryMode.addItem("ALTER_DIRECTORY");
		directoryMode.addItem("LIST_DIRECTORY");
		privilegeLists[i++] = new JList(directoryMode.getModel());
		// 系统
		ChoiceBox systemMode = new ChoiceBox();
		systemMode.addItem("KILL_SESSION");
		privilegeLists[i++] = new JList(systemMode.getModel());
		//备注
		ChoiceBox notesMode = new ChoiceBox();
		notesMode.addItem("COMMENT");
		privilegeLists[i++] = new JList(notesMode.getModel());

		JPanel leftPanel = new JPanel();
		// All lists share one listener behavior. Changing the selection reloads the condition for
		// the first selected privilege.
		for (int j = 0; j < privilegeLists.length; j++) {
			privilegeLists[j].addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) { 
					refreshConditions();
				}

			});
		}
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(objectTypeCombo, BorderLayout.NORTH);
		leftPanel.add(contentPanel, BorderLayout.CENTER);
		
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		// The design button fills conditionText through runQuery. The grant and revoke buttons
		// pass an operation word that grantOrRevoke compares with "grant".
		toolBar.add(new ObjectAction("设计", Resource.getIcon("query"), this){
			public void actionPerformed(ActionEvent e) {
				runQuery();
			}
		});
		toolBar.add(new ObjectAction("授权", Resource.getIcon("privilege"), this){
			public void actionPerformed(ActionEvent e) {
				grantOrRevoke("grant");
			}
		});
		toolBar.add(new ObjectAction("回收权限", Resource.getIcon("delete"), this){
			public void actionPerformed(ActionEvent e) {
				grantOrRevoke("revoke");
			}
		});
		toolBar.add(new ObjectAction("关闭", Resource.getIcon("cancel"), this){
			public void actionPerformed(ActionEvent e) {
				PrivilegeDialog.this.setVisible(false);
			}
		});
		JPanel rightPanel = new JPanel();
		conditionText = new JTextPane();
		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(toolBar, BorderLayout.NORTH);
		rightPanel.add(new JScrollPane(conditionText), BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(200);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);

		getContentPane().add(splitPane);

		// The first type is selected only after privilegeLists is filled, because the combo
		// listener indexes into that array.
		objectTypeCombo.setSelectedIndex(0);

		setSize(600, 400);
		// Runs after setSize because centering uses the dialog's current width and height.
		centerOnScreen();
		setTitle("授权");
		setModal(true);
	}

	/**
	 * Picks a source and column list for the selected object type and lets ConditionDialog build a
	 * WHERE clause over them. For example, index 3 uses the subquery over sys.v_table with
	 * SCHEMA_NAME and TABLE_NAME. The clause replaces conditionText only if the user confirms.
	 */
	protected void runQuery() {
		String tableName = "";
		ArrayList fieldDefs = new ArrayList();
		int selectedIndex = objectTypeCombo.getSelectedIndex();
		if (selectedIndex == 0) {
			tableName = "(select role_name from sys.v_role)";
			fieldDefs.add(new Field("ROLE_NAME"));
		} else if (selectedIndex == 1) {
			tableName = "(select user_name from sys.v_user)";
			fieldDefs.add(new Field("USER_NAME"));
		} else if (selectedIndex == 2) {
			tableName = "(select schema_name, schema_type from sys.v_schema)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("SCHEMA_TYPE"));
		} else if (selectedIndex == 3) {
			tableName = "(select schema_name, table_name from sys.v_table)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("TABLE_NAME"));
		} else if (selectedIndex == 5) {
			tableName = "(select schema_name, view_name from sys.v_view)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("VIEW_NAME"));
		} else if (selectedIndex == 6) {
			tableName = "(select schema_name, proc_name from sys.v_procedure)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("PROC_NAME"));
		} else if (selectedIndex == 7) {
			tableName = "(select schema_name, sequence_name from sys.v_sequence)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("SEQUENCE_NAME"));
		} else if(selectedIndex == 8){
			tableName = "(select schema_name, table_name, trigger_name from sys.v_trigger)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("TABLE_NAME"));
			fieldDefs.add(new Field("TRIGGER_NAME"));
		} else if(selectedIndex == 9){
			tableName = "(select schema_name, synonym_name from sys.v_synonym)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("SYNONYM_NAME"));			
		} else if(selectedIndex == 10) {
			tableName = "(select schema_name, dic_name from sys.v_dictionary)";
			fieldDefs.add(new Field("SCHEMA_NAME"));
			fieldDefs.add(new Field("DIC_NAME"));
		} else if(selectedIndex == 12) {
			tableName = "(select conn_id from sys.v_connection)";
			fieldDefs.add(new Field("CONN_ID"));
		} else if(selectedIndex == 13){
			tableName = "(select obj_type, obj_name from sys.v_comment)";
			fieldDefs.add(new Field("OBJ_TYPE"));
			fieldDefs.add(new Field("OBJ_NAME"));
		} else if(selectedIndex == 4){
			try {
				// With no tree selection, getSelectionPath returns null, so this throws. A node
				// that is not a RelationNode also throws, and both cases end in the select-a-table
				// message.
				DatabaseTreeNode selectedNode = (DatabaseTreeNode) objectTree.getSelectionPath().getLastPathComponent();
				RelationNode userObject = (RelationNode) selectedNode.getUserObject();
				tableName = userObject.schema.name + "." + userObject.name;
				// The column view name is built from the schema type, e.g. type X gives
				// sys.v_X_table_column.
				StringBuffer sql = new StringBuffer("select column_name from sys.v_");
				sql.append(userObject.schema.dbType);
				sql.append("_table_column where schema_name = '");
				sql.append(escapeLiteral(userObject.schema.name));
				sql.append("' and table_name = '");
				sql.append(escapeLiteral(userObject.name));
				sql.append("'");
				RowSet rs = connection.query(sql.toString());
				// Each returned row adds one Field named by its first cell, in query order.
				for(int i = 0;i < rs.size();i ++){
					fieldDefs.add(new Field((String)rs.getCellValue(i, 0)));
				}
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(PrivilegeDialog.this,	"请选择表", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			} 
		}
		ConditionDialog cd = new ConditionDialog(connection, tableName, "",	fieldDefs, null);
		cd.setVisible(true);
		if (cd.confirmed) {
			conditionText.setText(cd.buildWhereClause());
		}
	}

	/**
	 * Builds a suffix shared by every selected privilege, then runs one statement per privilege.
	 * For example, granting CREATE_TABLE to user U with an empty condition executes "grant
	 * CREATE_TABLE to  user U on  1=1 ". A revoke has no on part, such as "revoke CREATE_TABLE
	 * from  user U".
	 */
	protected void grantOrRevoke(String operation) {
		int privilegeIndex = objectTypeCombo.getSelectedIndex();
		Object[] selectedPrivileges = privilegeLists[privilegeIndex].getSelectedValues();
		if(selectedPrivileges.length == 0) {
			JOptionPane.showMessageDialog(PrivilegeDialog.this,
				"请选择权限", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}
		StringBuffer sqlBuffer = new StringBuffer();
		// For table data, the qualified name goes first, so it follows the privilege directly.
		// INSERT@ then becomes INSERT@ plus the name, matching the key refreshConditions looks up.
		if(objectTypeCombo.getSelectedIndex() == 4){
			try {
				DatabaseTreeNode selectedNode = (DatabaseTreeNode) objectTree.getSelectionPath().getLastPathComponent();
				RelationNode userObject = (RelationNode) selectedNode.getUserObject();
				sqlBuffer.append(userObject.getQualifiedName());
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(PrivilegeDialog.this,	"请选择表", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			} 
		}
		if(operation.equals("grant")){
			sqlBuffer.append(" to ");
		} else {
			sqlBuffer.append(" from ");
		}
		if (principalKind == ROLE_MODE) {
			sqlBuffer.append(" role ");
		} else {
			sqlBuffer.append(" user ");
		}
		sqlBuffer.append(principalName);
		if(operation.equals("grant")){
			sqlBuffer.append(" on ");
			// The condition text is appended as typed. When it is empty, 1=1 is used.
			if(conditionText.getText().length() > 0){
				sqlBuffer.append(conditionText.getText());
			} else {
				sqlBuffer.append(" 1=1 ");
			}
		}
		
		try {
			// The loop sits inside the try, so the first failing statement stops the rest.
			// Privileges already run stay granted or revoked.
			for (int i = 0; i < selectedPrivileges.length; i++) {
				if(operation.equals("grant")){
					connection.execute("grant " + selectedPrivileges[i] + sqlBuffer.toString());
				} else {
					connection.execute("revoke " + selectedPrivileges[i] + sqlBuffer.toString());
				}
			}
		} catch (HgException ex) {
			ErrorHandler.showError(this, ex);
		}
		// Reloads the stored condition so the text pane shows what the database now holds for the
		// first selected privilege.
		refreshConditions();
	}

	/**
	 * Each tree selection change reloads the condition, because the table name is part of the
	 * privilege key for index 4.
	 */
	protected void initObjectTree(){
		objectTree = new DraggableDatabaseTree(connection);
		objectTree.addTreeSelectionListener(new TreeSelectionListener(){

			public void valueChanged(TreeSelectionEvent e) {
				refreshConditions();
			}
			
		});
		JScrollPane treeScroller = new JScrollPane(objectTree);
		treePanel = new JPanel();
		treePanel.setLayout(new BorderLayout());
		treePanel.add(treeScroller, BorderLayout.CENTER);
	}
	
	public void centerOnScreen() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		// Integer halves of the free screen space in each direction, so the dialog sits centered
		// for its current size.
		this.setLocation((screenSize.width - this.getWidth()) / 2,
				(screenSize.height - this.getHeight()) / 2);
	}

	
	/**
	 * Only the first selected privilege is looked up, and nothing changes when none is selected. A
	 * failing query leaves conditionText unchanged, and a query returning no row clears it.
	 */
	final void refreshConditions(){
		int privilegeIndex = objectTypeCombo.getSelectedIndex();
		Object[] selectedPrivileges = privilegeLists[privilegeIndex].getSelectedValues();
		if(selectedPrivileges.length > 0) {
			String privilegeName = (String)selectedPrivileges[0];
			if(objectTypeCombo.getSelectedIndex() == 4){ 
				try {
					DatabaseTreeNode selectedNode = (DatabaseTreeNode) objectTree.getSelectionPath().getLastPathComponent();
					RelationNode userObject = (RelationNode) selectedNode.getUserObject();
					privilegeName += userObject.getQualifiedName();
				} catch (Exception e) {
					// no table selected: look up the plain privilege name
				}
			}			 
			// The view name is completed below as role_privilege or user_privilege, depending on
			// principalKind.
			StringBuffer sql = new StringBuffer("select condition from sys.v_");
			if(principalKind == ROLE_MODE){
				sql.append("role_privilege where role_name='").append(escapeLiteral(principalName));
				sql.append("' and privilege_name='").append(escapeLiteral(privilegeName)).append("'");
			} else if(principalKind == USER_MODE){
				sql.append("user_privilege where user_name='").append(escapeLiteral(principalName));
				sql.append("' and privilege_name='").append(escapeLiteral(privilegeName)).append("'");
			} 
			try {
				RowSet rs = connection.query(sql.toString());
				if(rs.size() > 0){
					// Only the first row's first column is used, which is the condition column of
					// the select.
					conditionText.setText((String)rs.getCellValue(0, 0));
				} else {
					conditionText.setText("");
				}
			} catch (Exception e) {				
			}
		}
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
}
