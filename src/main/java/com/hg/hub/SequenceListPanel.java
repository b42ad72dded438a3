/*
 * Lists the sequences of one schema from sys.v_sequence and lets the user drop them, edit their
 * comments, create new ones through a dialog, and view their creation SQL. The rows come from
 * queryRows, and getWhereCondition supplies a filter on schemaNode.userName. Column definitions
 * and labels are read from the database's own dictionary views for V_SEQUENCE. Once the table is
 * built, onPanelBuilt locks the first nine columns, so setFieldValue acts only on a COMMENT edit.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.MessageDialog;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 序列列表功能面板
 */
public class SequenceListPanel extends BasePanel {

	/**
	 * The schema whose sequences are shown. Its userName is used in the filter and the SQL action,
	 * while its string form is used in revokeRole and getChildren.
	 */
	public SchemaNode schemaNode;
	
	/**
	 * Created on the first addNew call by ensureSequenceDialog and reused on later calls.
	 */
	private SequenceDialog sequenceDialog;
	
	public SequenceListPanel(SchemaNode schemaNode, DbSession global) {
		super();
		this.userName = "序列";
		this.schemaNode = schemaNode;
		this.connection = global;
	}

	public RowSet queryRows() throws HgException {
		// buildWhereClause() is added before the ordering, so any filter it produces comes ahead of
		// "order by".
		String sql = "select * from sys.v_sequence";
		StringBuffer sb = new StringBuffer(sql);
		sb.append(buildWhereClause());
		sb.append(" order by sequence_name");
		return this.connection.query(sb.toString());
	}
	
	/**
	 * For a schema whose userName is HR, this returns schema_name='HR'.
	 */
	protected String getWhereCondition() {
		return new StringBuffer("schema_name='").append(schemaNode.userName).append("'")
			.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.hg.hub.BasePanel#revokeRole(com.hg.data.Row)
	 */
	public void revokeRole(Row row) throws HgException {
		// This uses schemaNode's string form rather than schemaNode.userName, which other methods here
		// use.
		this.connection.execute(
				new StringBuffer("drop sequence ").append(schemaNode).append(".")
				.append(row.getString("SEQUENCE_NAME")).toString());
	}

	/* (non-Javadoc)
	 * @see com.hg.hub.BasePanel#setFieldValue(com.hg.data.Row, com.hg.data.Field, java.lang.Object)
	 */
	public void setFieldValue(Row row, Field column, Object newValue)
			throws HgException {
		// Edits to any other column are ignored here. For schema HR, sequence S1 and new value
		// ids, the statement is "comment on sequence HR.S1 is " followed by ExprUtil.quote of
		// "ids".
		if(column.name.equals("COMMENT")){
			this.connection.execute(
					new StringBuffer("comment on sequence ").append(row.get("SCHEMA_NAME")).append(".")
					.append(row.get("SEQUENCE_NAME")).append(" is ")
					.append(ExprUtil.quote(newValue.toString())).toString());
		}
	}

	/**
	 * Builds one tree node per sequence, in sequence_name order, each wrapping a BasePanel named
	 * after that sequence. A schema with no sequences yields an empty list.
	 */
	public ArrayList getChildren() throws HgException{
		String sql = "select * from sys.v_sequence where schema_name='" + schemaNode + "' order by sequence_name";
		RowSet rowSet = connection.query(sql);
		ArrayList nodes = new ArrayList();
		for(int i=0;i<rowSet.size();i++){
			String name = rowSet.get(i).getString("SEQUENCE_NAME");
			nodes.add(
					new BrowserTreeNode(
							new BasePanel(connection, name, true)));
		}
		return nodes;
	}
	
	private void ensureSequenceDialog(){
		if(sequenceDialog==null){
			sequenceDialog =  new SequenceDialog(schemaNode, connection);
		}
	}
	
	@Override
	protected void addNew() {
		ensureSequenceDialog();
		sequenceDialog.showDialog();
	}

	/**
	 * Reads the column names and type codes of SYS.V_SEQUENCE from the view-column dictionary,
	 * leaving out SCHEMA_NAME.
	 */
	public ArrayList getColumns() throws HgException {
		StringBuffer sb = new StringBuffer("select column_name, data_type from sys.v_view_column where schema_name='SYS' ")
		.append("and view_name = 'V_SEQUENCE' and column_name <> 'SCHEMA_NAME'");
		RowSet rowSet = this.connection.query(sb.toString());
		ArrayList l = new ArrayList();
		for(int i=0;i<rowSet.size();i++){
			Row row = rowSet.get(i);
			l.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
		}
		return l;
	}	
	
	/**
	 * Maps each V_SEQUENCE column name to its dictionary comment. If the query fails, this returns
	 * null instead of throwing, so callers must handle a null map.
	 */
	public HashMap getColumnComments(){
		try {
			RowSet rows = this.connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_SEQUENCE'");
			HashMap h = new HashMap();
			for(int i=0;i<rows.size();i++){
				Row row = rows.get(i);
				h.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
			}
			return h;
		} catch (HgException e) {
			return null;
		}
	}

	@Override
	public ArrayList createActions() {
		ArrayList actions = new ArrayList();

		actions
				.add(new ObjectAction("SQL",
						Resource.getIcon("sql"), this) {
					// Builds one create_sql call per selected row, joined by union all. For
					// example, rows SEQ_A and SEQ_B in schema HR give "select
					// create_sql('HR.SEQ_A', 'sequence') union all select create_sql('HR.SEQ_B',
					// 'sequence')".
					public void actionPerformed(ActionEvent e) {
						int[] selectedRows = dataTable.getSelectedRows();
						RowSetTableModel model = (RowSetTableModel) dataTable.getModel();
						RowSet rs = model.rowSet;
						StringBuffer sb = new StringBuffer();
						
						try {
							for(int i=0;i<selectedRows.length;i++){
								if(i>0){
									sb.append(" union all ");
								}
								sb.append("select ").append("create_sql('").append(schemaNode.userName).append(".");
								sb.append(rs.get(selectedRows[i]).get("SEQUENCE_NAME"));
								sb.append("', 'sequence')");
							}
							RowSet rowSet = connection.query(sb.toString());
							// The buffer is reused to collect the first column of each result row,
							// one per line, for the message dialog.
							sb.setLength(0);
							for(int i=0;i<rowSet.size();i++){
								sb.append(rowSet.getCellValue(i, 0)).append("\n");
							}
							MessageDialog.showMessage2(sb.toString());
						} catch (HgException e1) {
							ErrorHandler.showError(e1);
						}
					}
				});
		return actions;
	}

	protected String viewName() {
		return "sys.v_sequence";
	}
	
	@Override
	protected void onPanelBuilt(){
		RowSetTableModel model = (RowSetTableModel)(this.dataTable.getModel());
		// Columns 0 through 8 become read-only, so only columns from index 9 on can still be
		// edited in the table.
		model.noEditColumns = new int[]{0,1,2,3,4,5,6,7,8};
	}
}
