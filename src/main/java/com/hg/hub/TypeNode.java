/*
 * A panel node that lists every schema of one data-layer type by querying the view
 * sys.v_<type>_schema, and turns toolbar actions and table edits into commit, rollback, drop,
 * comment and alter schema statements on the hub session. The type string picks the column
 * editors, the alter clauses and the creation dialog. The file types XML, TXT, EXCEL, BIN and HTML
 * share one path, while JDBC and RAM each have their own. getChildren builds the SchemaNode
 * children for the tree, queryRows fills the table, getColumns and getColumnComments read the
 * view's metadata, and onPanelBuilt needs dataTable to exist already.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.CharsetComboBox;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FileChooserField;
import com.hg.swing.DbSession;
import com.hg.swing.MessageDialog;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

/**
 * 某一类型下所有模式的节点
 */

public class TypeNode extends BasePanel {
	
	/**
	 * 数据层类型，如RAM、JDBC、XML、TXT、EXCEL、BIN、HTML
	 */
	protected String type;
	
	/**
	 * 构造
	 * @param type 类型名
	 * @param hubConn hub连接
	 */
	
	public TypeNode(String type, DbSession hubConn) {
		this.type = type;
		// The display name is the type followed by a fixed suffix.
		userName = type + "模式";
		this.connection = hubConn;
	}
	
	public ArrayList<ObjectAction> createActions() {
		ArrayList<ObjectAction> result = new ArrayList<ObjectAction>();
		// Runs "commit schema NAME" for each selected row. A failure shows an error for that row
		// and the loop goes on, and the closing message appears even when some rows failed or none
		// were selected.
		result.add(new ObjectAction(
			"提交模式", Resource.getIcon("commit"), this) {
				public void actionPerformed(ActionEvent ae) {
					int[] rows = dataTable.getSelectedRows();
					RowSet model = ((RowSetTableModel)dataTable.getModel()).rowSet;
					for (int i = 0; i < rows.length; i ++) {
						try {
							connection.execute(new StringBuffer(
								"commit schema ").append(model.get(rows[i]).
								getString("SCHEMA_NAME")).toString());
						} catch (HgException e) {
							ErrorHandler.showError(e);
						}
					}
					JOptionPane.showMessageDialog(null, "提交完毕");
				}
		});
		// Same per-row pattern as the commit action, but it issues "rollback schema NAME".
		result.add(new ObjectAction(
			"回滚模式", Resource.getIcon("rollback"), this) {
				public void actionPerformed(ActionEvent ae) {
					int[] rows = dataTable.getSelectedRows();
					RowSet model = ((RowSetTableModel)dataTable.getModel()).rowSet;
					for (int i = 0; i < rows.length; i ++) {
						try {
							connection.execute(new StringBuffer(
								"rollback schema ").append(model.get(rows[i]).
								getString("SCHEMA_NAME")).toString());
						} catch (HgException e) {
							ErrorHandler.showError(e);
						}
					}
					JOptionPane.showMessageDialog(null, "回滚完毕");
				}
		});
		result.add(new ObjectAction(
			"彻底删除", Resource.getIcon("delfully"), this) {
				public void actionPerformed(ActionEvent ae) {
					// With nothing selected the action returns before asking for confirmation.
					if (dataTable.getSelectedRows().length <= 0) {
						return;
					}
					int c = JOptionPane.showConfirmDialog(null,
						"该操作会删除文件模式所在目录，确实要彻底删除吗?", "删除",
						JOptionPane.YES_NO_OPTION);
					if (c != JOptionPane.YES_OPTION) {
						return;
					}
					int[] rows = dataTable.getSelectedRows();
					RowSet rs = ((RowSetTableModel)dataTable.getModel()).rowSet;
					for (int i = 0; i < rows.length; i ++) {
						try {
							// Passes fully=true, so each statement ends in " fully".
							dropSchema(rs.get(rows[i]), true);
						} catch (HgException e) {
							ErrorHandler.showError(e);
						}
					}
					JOptionPane.showMessageDialog(null, "删除完毕");
					// Reloads the table so that dropped schemas disappear from it.
					refreshTable();
				}
		});
		// Builds one query for all selected rows. For example, schemas A and B give "select
		// create_sql('A', 'schema') union all select create_sql('B', 'schema')". It then shows the
		// first column of every result row, one per line.
		result.add(new ObjectAction("SQL", Resource.getIcon("sql"), this) {
			public void actionPerformed(ActionEvent ae) {
				int[] rows = dataTable.getSelectedRows();
				RowSet rs = ((RowSetTableModel)dataTable.getModel()).rowSet;
				StringBuffer buffer = new StringBuffer();
				try {
					for (int i = 0; i < rows.length; i ++) {
						if (i > 0) {
							buffer.append(" union all ");
						}
						buffer.append("select ").append("create_sql(")
							.append("'").append(rs.get(rows[i]).get("SCHEMA_NAME"))
							.append("'")
							.append(", 'schema')");
					}
					
					rs = connection.query(buffer.toString());
					// The same buffer is reused to collect the output text, so it is cleared
					// first.
					buffer.setLength(0);
					for (int i = 0; i < rs.size(); i ++) {
						buffer.append(rs.getCellValue(i, 0)).append("\n");
					}
					
					MessageDialog.showMessage2(buffer.toString());
				} catch (HgException e) {
					ErrorHandler.showError(e);
				}
			}
		});
		return result;
	}
	
	public ArrayList getChildren () throws HgException {
		// For type TXT this queries sys.v_TXT_schema, sorted by schema name.
		RowSet rs = connection.query(new StringBuffer().append("select * from ")
			.append("sys.v_").append(type).append("_schema")
			.append(" order by schema_name").toString());
		ArrayList<BrowserTreeNode> children = new ArrayList<BrowserTreeNode>();
		for (int i = 0; i < rs.size(); i ++) {
			Row row = rs.get(i);				
			SchemaNode node = new SchemaNode(
					row.getString("SCHEMA_NAME"), type, connection);
			if (type.equals("XML") || type.equals("TXT") || type.equals("EXCEL") || type.equals("BIN") || type.equals("HTML")) {
				// Only file-based schemas carry a data path; a missing SCHEMA_URL becomes an empty
				// string.
				node.dataPath = row.getString("SCHEMA_URL", "");
			}
			children.add(new BrowserTreeNode(node));
		}
		return children;
	}
	
	public RowSet queryRows() throws HgException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("select * from ")
			.append("sys.v_").append(type).append("_schema ");
		// extraWhere is appended as it stands; when it is empty, every schema of the type is
		// listed.
		if (extraWhere.length() > 0) {
			buffer.append(" where ").append(extraWhere);
		}
		
		buffer.append(" order by schema_name");
		return connection.query(buffer.toString());
	}
	
	protected void dropSchema (Row row, boolean fully) throws HgException {
		StringBuffer buffer = new StringBuffer();
		// For example, schema S gives "drop schema S fully" when fully is true and "drop schema S"
		// otherwise.
		buffer.append("drop schema ")
			.append(row.getString("SCHEMA_NAME"))
			.append(fully ? " fully" : "");
		connection.execute(buffer.toString());
	}
	
	public void revokeRole (Row row) throws HgException {
		// Issues a plain drop, without "fully".
		dropSchema(row, false);
	}
	
	public SchemaDialog handler;
	
	/**
	 * Creates the creation dialog on first use and then reuses the cached one. Any type other than
	 * the file types, RAM and JDBC leaves handler null.
	 */
	private void ensureHandler() {
		if (handler == null) {
			if (type.equals("XML") || type.equals("TXT") || type.equals("EXCEL") || type.equals("BIN") || type.equals("HTML")) {
				handler = new CreateSchemaDialog(type, connection);
			} else if (type.equals("RAM")) {
				handler = new RamSchemaDialog(connection);
			} else if (type.equals("JDBC")) {
				handler = new CreateJdbcSchemaDialog(connection);
			}
		}
	}
	
	protected void addNew () {
		ensureHandler();
		handler.showDialog();
	}
	
	public ArrayList getColumns () throws HgException {
		StringBuffer buffer = new StringBuffer();
		// The view name is built as 'V_' + type + '_SCHEMA', so JDBC looks up V_JDBC_SCHEMA. Each
		// result row becomes a Field with the stored data-type code.
		buffer.append("select column_name, data_type from sys.v_view_column where " + 
			"schema_name='SYS' and view_name = 'V_");
		buffer.append(type).append("_SCHEMA'");
		
		RowSet rs = connection.query(buffer.toString());
		ArrayList<Field> fields = new ArrayList<Field>();
		for (int i = 0; i < rs.size(); i ++) {
			Row row = rs.get(i);
			fields.add(new Field(row.getString("COLUMN_NAME"), 
				row.getInt("DATA_TYPE")));
		}
		
		return fields;
	}
	
	/**
	 * Maps column names to their comments; if the query fails it returns null instead of throwing.
	 */
	public HashMap getColumnComments () {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("select column_name, column_comment from sys.v_" + 
				"dic_column where " + 
				"schema_name='SYS' and table_name='V_");
			buffer.append(type).append("_SCHEMA'");
			
			RowSet rs = connection.query(buffer.toString());
			HashMap<String, String> comments = new HashMap<String, String>();
			for (int i = 0; i < rs.size(); i ++) {
				Row row = rs.get(i);
				comments.put(row.getString("COLUMN_NAME"), 
					row.getString("COLUMN_COMMENT"));
			}
			
			return comments;
		} catch (HgException e) {
			return null;
		}
	}
	
	protected String getViewName () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("sys.v_").append(type).append("_schema");
		return buffer.toString();
	}
	
	public void setFieldValue (Row row, Field column, Object value) 
	throws HgException {
		// The in-memory row is updated before the statement runs, so it already holds the new
		// value even if execute throws.
		row.set(column.name, value);
		// A COMMENT edit becomes "comment on schema S is <quoted value>" and returns early, so no
		// alter statement follows.
		if (column.name.equals("COMMENT")) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("comment on schema ")
				.append(row.get("SCHEMA_NAME")).append(" is ")
				.append(ExprUtil.quote(value.toString()));
			connection.execute(buffer.toString());
			return;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("alter schema ")
			.append(row.get("SCHEMA_NAME")).append(" set ");
		// File types only support changing the URL here, written as " url <quoted value>".
		if (type.equals("XML") || type.equals("TXT") || type.equals("EXCEL") || type.equals("BIN") || type.equals("HTML")) {
			if (column.name.equals("SCHEMA_URL")) {
				buffer.append(" url ")
					.append(ExprUtil.quote((String)value));
			}
		} else if (type.equals("JDBC")) {
			// Each JDBC column maps to its own keyword. For example, editing DB_USER on schema S
			// yields "alter schema S set  user <quoted value>".
			if (column.name.equals("DB_DRIVER")) {
				buffer.append(" driver ")
					.append(ExprUtil.quote((String)value));
			} else if (column.name.equals("DB_URL")) {
				buffer.append(" url ")
					.append(ExprUtil.quote((String)value));
			} else if (column.name.equals("DB_USER")) {
				buffer.append(" user ")
					.append(ExprUtil.quote((String)value));
			} else if (column.name.equals("DB_PASS")) {
				buffer.append(" password ")
					.append(ExprUtil.quote((String)value));
			} else if (column.name.equals("DB_SCHEMA")) {
				buffer.append(" dbschema ")
					.append(ExprUtil.quote((String)value));
			} else if (column.name.equals("LOAD_TYPE")) {
				buffer.append(" loadtype ")
					.append(ExprUtil.quote((String)value));
			}
		}

		// This check is separate from the chain above because charset applies only to XML, TXT and
		// HTML, not EXCEL or BIN. Each branch tests a different column name, so at most one clause
		// is added per call.
		if (type.equals("XML") || type.equals("TXT") || type.equals("HTML")) {
			if (column.name.equals("SCHEMA_CHARSET")) {
				buffer.append(" charset ").append(
					ExprUtil.quote((String)value));
			}
		}
		
		connection.execute(buffer.toString());
	}
	
	protected void onPanelBuilt () {
		RowSetTableModel model = (RowSetTableModel)dataTable.getModel();
		// Makes column 0 read-only. The fixed indexes below (1, 2, 6) rely on the column order of
		// the type's view.
		model.noEditColumns = new int[]{0};
		
		if (type.equals("XML") || type.equals("TXT") || type.equals("EXCEL") || type.equals("BIN") || type.equals("HTML")) {
			//设置url列使用文件编辑器
			TableColumn urlColumn = dataTable.getColumnModel().getColumn(1);
			// Puts a file-chooser editor on column 1 for file-based types; the JCheckBox only
			// satisfies DefaultCellEditor's constructor.
			ActionCellEditor editor = new ActionCellEditor(
				this, new JCheckBox());
			urlColumn.setCellEditor(editor);
		} else if (type.equals("JDBC")) {
			//设置加载类型列使用下拉框
			TableColumn loadTypeColumn = dataTable.getColumnModel().getColumn(6);
			// JDBC column 6 is edited with the combo box of load types from
			// CreateJdbcSchemaDialog.
			loadTypeColumn.setCellEditor(new DefaultCellEditor(CreateJdbcSchemaDialog.loadLoadTypes()));
		}
		
		if (type.equals("XML") || type.equals("TXT") || type.equals("HTML")) {
			//设置charset使用可编辑combo
			TableColumn charsetColumn = dataTable.getColumnModel().getColumn(2);
			// Column 2 gets a charset combo box, only for the types that accept a charset clause.
			charsetColumn.setCellEditor(new DefaultCellEditor(new CharsetComboBox()));
		}
	}
	
	/**
	 * 文件编辑器
	 */
	
	static class ActionCellEditor extends DefaultCellEditor {
		
		/**
		 * Swaps the inherited checkbox component for a FileChooserField, and editing starts only
		 * on a double click.
		 */
		public ActionCellEditor(TypeNode typeNode, JCheckBox checkBox) {
			super(checkBox);
			this.typeNode = typeNode;
			editor = new FileChooserField();
			editorComponent = editor;	
			clickCountToStart = 2;		
	        delegate = new DefaultCellEditor.EditorDelegate() {
	            public void setValue(Object value) {
	            	// A null cell shows as empty text, and the edited value is read back as the
	            	// field's text.
	            	editor.setText(value != null	? value.toString() : "");
	            }
	    
	            public Object getCellEditorValue() {
	                return editor.getText();
	            }
	        };		
	        
	        // A DefaultCellEditor delegate stops editing when it receives an action, so pressing
	        // the chooser button commits the field's current text.
	        editor.getButton().addActionListener(delegate);
		}
		
		FileChooserField editor;
		final TypeNode typeNode;
	}
	
	/**
	 * Returns a box of every schema name in sys.v_schema. Any exception is swallowed, so the box
	 * may be empty or only partly filled.
	 */
	public static ChoiceBox listSchemaNames (DbSession hubConn) {
    	ChoiceBox box = new ChoiceBox();
    	try {
    		RowSet rs = hubConn.query("select schema_name from sys.v_schema");
    		for (int i = 0; i < rs.size(); i ++) {
    			Row row = rs.get(i);
    			box.addItem(row.getString("SCHEMA_NAME"));
    		}
    	} catch (Exception e) {
    	}
    	
    	return box;
    }
}
