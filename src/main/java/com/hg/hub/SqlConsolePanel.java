/*
 * Provides an interactive SQL console: an editor on top, a result area below, a status bar, and a
 * combo box of earlier commands. runSql is the core. It executes the selection or the whole editor
 * text, then shows an XML tree, a table or a message. It also sets currentRowSet, which
 * openFilterDialog and insertIntoTable read after calling it. Most toolbar actions rewrite the
 * editor text through a dialog and then call runSql. createPanel must run before any action or
 * runSql, because it creates sqlEditor, splitPane, resultTable and statusLabel.
 */
package com.hg.hub;

import com.hg.data.RowSet;
import com.hg.hub.debug.DebugFrame;
import com.hg.hub.actions.FilterDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.ObjectAction;
import com.hg.swing.QueryBuilderDialog;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.XmlViewPane;
import com.hg.swing.browser.ColumnMappingDialog;
import com.hg.swing.browser.RelationNode;
import com.hg.swing.browser.TableSelectionDialog;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.DocumentHelper;

/**
 * sql控制台功能面板
 */
@SuppressWarnings("serial")
public class SqlConsolePanel extends BasePanel {

	/**
	 * Created in createPanel; every action reads or rewrites its text.
	 */
	SqlEditor sqlEditor;
	JScrollPane resultScroll;
	JPanel messagePanel = new JPanel();
	XmlViewPane xmlView;
	ChartPanel chartPanel;
	JSplitPane splitPane;
	JTable resultTable;
	CreateAsDialog createAsDialog;
	private EtchedLabel statusLabel;
	/**
	 * History of successfully run commands. Index 0 is always the clear entry, and real commands
	 * follow it.
	 */
	ChoiceBox commandBox;
	JDialog chartDialog;
	QueryBuilderDialog pivotDialog;
	TableSelectionDialog tableDialog;
	/**
	 * Result set of the last successful query. It is null after a failed run, an update or a
	 * statement with no result set.
	 */
	private RowSet currentRowSet;
	
	/**
	 * Overwritten with a new frame on each getDebugFrame call.
	 */
	private DebugFrame debugFrame;

	public SqlConsolePanel(DbSession global) {
		super();
		this.userName = "SQL命令";
		this.connection = global;
		this.expanded = false;
		commandBox = new ChoiceBox();
		resetCommandBox();
		// Picking a history entry loads it into the editor. Picking index 0 clears the history
		// back to just the clear entry.
		commandBox.addActionListener(new ReferencedActionListener(this){
			public void actionPerformed(ActionEvent e) {
				if(commandBox.getSelectedIndex()>0){
					sqlEditor.setText((String) commandBox.getSelectedItem());
					sqlEditor.highlightAll();
				} else if(commandBox.getSelectedIndex()==0){
					resetCommandBox();
				}
			}
		});
		xmlView = new XmlViewPane();
	}
	
	/**
	 * Leaves only the clear entry at index 0; addToHistory then appends commands after it.
	 */
	final void resetCommandBox(){
		commandBox.removeAllItems();
		commandBox.addItem("----清空----");
	}
	

	@Override
	public Component createPanel() throws HgException {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// 工具栏
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);

		ObjectAction runAction = new ObjectAction("执行",
				Resource.getIcon("run"), this) {
			public void actionPerformed(ActionEvent e) {
				runSql();
			}
		};
		toolBar.add(runAction);
		// F9 runs the SQL whenever the console's window has focus, not only when the toolbar does.
		panel.registerKeyboardAction(runAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F9, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// 添加各种按钮
		toolBar.add(new ObjectAction("调试", Resource.getIcon("debug"),this) {
			public void actionPerformed(ActionEvent e) {
				debugSql();
			}
		});
		
		toolBar.add(new ObjectAction("格式化", Resource.getIcon("format"), this) {
			public void actionPerformed(ActionEvent e) {
				sqlEditor.highlightAll();
			}
		});
		
		toolBar.add(new ObjectAction("存为视图", Resource.getIcon("view"), this) {
			public void actionPerformed(ActionEvent e) {
				saveAsView();
			}
		});
		
		toolBar.add(new ObjectAction("存为表", Resource.getIcon("table"), this) {
			public void actionPerformed(ActionEvent e) {
				saveAsTable();
			}
		});
		
		toolBar.add(new ObjectAction("插入表中", Resource.getIcon("intable"), this) {
			public void actionPerformed(ActionEvent e) {
				insertIntoTable();
			}
		});
		
		toolBar.add(new ObjectAction("存为存储过程", Resource.getIcon("procedure"), this) {
			public void actionPerformed(ActionEvent e) {
				saveAsProcedure();
			}
		});
		
		toolBar.add(new ObjectAction("启用任务", Resource.getIcon("task"), this) {
			public void actionPerformed(ActionEvent e) {
				enableTask();
			}
		});
		
		toolBar.add(new ObjectAction("旋转", Resource.getIcon("invert"), this) {
			public void actionPerformed(ActionEvent e) {
				invertSql();
			}
		});
		
		toolBar.add(new ObjectAction("交叉分析", Resource.getIcon("cross"), this) {
			public void actionPerformed(ActionEvent e) {
				openFilterDialog();
			}
		});
		
		toolBar.add(new ObjectAction("查询设计", Resource.getIcon("qrybld"), this) {
			public void actionPerformed(ActionEvent e) {
				openPivotDialog();
			}
		});
		
		toolBar.add(new ObjectAction("图表", Resource.getIcon("chart"), this) {
			public void actionPerformed(ActionEvent e) {
				showChart();
			}
		});

		toolBar.add(commandBox);
		panel.add(toolBar, BorderLayout.NORTH);
		// 工作区域
		splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel.add(splitPane, BorderLayout.CENTER);
		
		sqlEditor = new SqlEditor();
		sqlEditor.setFont(new Font("宋体", Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(sqlEditor);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		// In a vertical split, the "left" constraint places the editor on top and "right" places
		// the results below.
		splitPane.add(scroll, "left");
		splitPane.setDividerLocation(150);
		
		resultTable = new JTable();
		resultTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent mouseevent) {
				if (mouseevent.getClickCount() == 1) {
					try {
						String str = (String) resultTable.getValueAt(
								resultTable.getSelectedRow(), resultTable.getSelectedColumn());
						if (str != null && (str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("ftp://"))) {
							// open the link without passing it through a shell
							Desktop.getDesktop().browse(new URI(str));
						}
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent mouseevent) {
				
			}

			@Override
			public void mouseReleased(MouseEvent mouseevent) {
				
			}

			@Override
			public void mouseEntered(MouseEvent mouseevent) {
				
			}

			@Override
			public void mouseExited(MouseEvent mouseevent) {
				
			}
		});
		resultScroll = new JScrollPane(resultTable);
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resultTable.setRowHeight(20);
		resultScroll.setBorder(BorderFactory.createEmptyBorder());
		splitPane.add(resultScroll, "right");

		// 底部区域
		statusLabel = new EtchedLabel("");
		panel.add(statusLabel, BorderLayout.SOUTH);
		chartPanel = new ChartPanel();
		cachedPanel = panel;
		return panel;
	}
	
	/**
	 * The dialog is built once, at 800x600 and modal. Its data is refreshed from
	 * connection.resultRowSet on every call, so it charts the most recent result.
	 */
	protected void showChart(){
		if(chartDialog==null){
			chartDialog = new JDialog();
			chartDialog.setTitle("图表");
			chartDialog.setSize(800, 600);
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the dialog on screen. On a 1920x1080 screen, x = (1920-800)/2 = 560 and y =
			// (1080-600)/2 = 240.
			int x = (dim.width-chartDialog.getWidth())/2;
			int y = (dim.height-chartDialog.getHeight())/2;
			chartDialog.setLocation(x, y);
			chartDialog.setContentPane(chartPanel);
			chartDialog.setModal(true);
		}
		chartPanel.setRowSet(this.connection.resultRowSet);
		chartDialog.setVisible(true);
	}
	
	public void setStatus(String text){
		// Empty text is replaced by a single space, so the label is never left empty.
		if( text.length()> 0){
			statusLabel.setText(text);
		} else {
			statusLabel.setText(" ");
		}
	}
	
	/**
	 * Wraps the whole editor text, not the selection, in invert((...)). Continuation lines are
	 * indented 15 spaces to line up under "  from invert((". For example, "select a\nfrom t"
	 * becomes "select *\n  from invert((select a\n               from t))".
	 */
	final void invertSql(){
		String source = sqlEditor.getText();
		if(checkNotEmpty()){
			sqlEditor.setText("select *\n  from invert((" + source.replaceAll("\n", "\n               ") + "))");
			sqlEditor.highlightAll();
			runSql();
		}
	}
	
	final void openFilterDialog(){
		// Runs the current SQL first to obtain its fields. If the run fails or returns no result
		// set, currentRowSet stays null and no dialog opens.
		runSql();
		if(currentRowSet != null){
			FilterDialog dialog = new FilterDialog(sqlEditor.getText(), currentRowSet.cloneFields());
			dialog.setVisible(true);
			if(dialog.confirmed){
				sqlEditor.setText(dialog.getResultSql());
				sqlEditor.highlightAll();
				runSql();
			}
		}
	
	}
	
	final void openPivotDialog(){
		
		// The query builder is created once and reused, so its state carries over between calls.
		if(pivotDialog==null){
			pivotDialog = new QueryBuilderDialog(connection);
		}
		pivotDialog.setVisible(true);
		if(pivotDialog.confirmed){
			sqlEditor.setText(pivotDialog.getQuerySql());
			sqlEditor.highlightAll();
			runSql();
		}
	}
	
	/**
	 * The procedure SQL built by FilterPanel replaces the editor text but is not executed.
	 */
	protected void saveAsProcedure(){
		if(checkNotEmpty()){
			FilterPanel fDialog = new FilterPanel(connection);
			fDialog.setValue("source", sqlEditor.getText());
			fDialog.setTitle("存为存储过程");
			fDialog.setVisible(true);
			if(fDialog.confirmed){
				sqlEditor.setText(fDialog.buildSql());
				sqlEditor.highlightAll();
			}
		}
	}
	
	protected void enableTask(){
		if(checkNotEmpty()){
			TaskScheduleDialog dialog = new TaskScheduleDialog(connection, sqlEditor.getText());
			dialog.showDialog();
		}
	}
	
	/**
	 * Runs the query first, then lets the user pick a target table and map columns. The generated
	 * insert goes on its own line above the query, and the combined text is run. If loading the
	 * table's fields fails, the mapping step is skipped.
	 */
	protected void insertIntoTable(){
		runSql();
		if(currentRowSet != null){
			if(tableDialog==null){
				tableDialog = new TableSelectionDialog(connection);
			}
			tableDialog.setVisible(true);
			if(tableDialog.confirmed){
				RelationNode node = tableDialog.getSelectedNode();
				try {
					ColumnMappingDialog dialog = new ColumnMappingDialog(node.getQualifiedName(), node.loadFields(), currentRowSet.cloneFields());
					dialog.setVisible(true);
					if(dialog.confirmed){
						sqlEditor.setText(dialog.buildInsertSql()+"\n" +sqlEditor.getText());
						sqlEditor.highlightAll();
						runSql();
					}
				} catch (HgException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * The dialog is created once, and its name is cleared on every call so a previous name does
	 * not carry over.
	 */
	private void initCreateAsDialog() throws HgException {
		if(createAsDialog==null){
			createAsDialog = new CreateAsDialog(connection);
			createAsDialog.setModal(true);
		}
		createAsDialog.setValue("name", "");
	}
	
	protected void saveAsTable(){
		if(checkNotEmpty()){
			try {
				initCreateAsDialog();
				createAsDialog.setObjectType("TABLE");
				createAsDialog.setVisible(true);
				if(createAsDialog.confirmed){
					// Puts the create statement on its own line above the existing query and runs
					// the combined text.
					sqlEditor.setText(createAsDialog.buildCreateSql()+"\n" +sqlEditor.getText());
					sqlEditor.highlightAll();
					runSql();
				}
			} catch (HgException e) {
				ErrorHandler.showError(e);
			}
		}
	}
	
	protected void saveAsView() {
		if(checkNotEmpty()){
			try {
				initCreateAsDialog();
				createAsDialog.setObjectType("VIEW");
				createAsDialog.setVisible(true);
				if(createAsDialog.confirmed){
					sqlEditor.setText(createAsDialog.buildCreateSql()+"\n" +sqlEditor.getText());
					sqlEditor.highlightAll();
					runSql();
				}
			} catch (HgException e) {
				ErrorHandler.showError(e);
			}
		}
	}
	
	/**
	 * Creates a new frame on every call instead of reusing the field's previous value.
	 */
	private DebugFrame getDebugFrame() throws HgException {
		debugFrame = new DebugFrame(connection);
		return debugFrame;
	}

	public void debugSql() {
		if(checkNotEmpty()){
			try {
				DebugFrame frame = getDebugFrame();
				frame.debug2(sqlEditor.getText());
			} catch (HgException e) {
				ErrorHandler.showError(e);
			}
		}
	}

	/**
	 * Runs the selected text if there is a selection, otherwise the whole editor. The timing
	 * covers only connection.execute. Any exception, including an XML parse error, is shown by
	 * ErrorHandler and skips the status update and history.
	 */
	public void runSql() {
		String sql;
		if (sqlEditor.getSelectedText() != null) {
			sql = sqlEditor.getSelectedText();
		} else {
			sql = sqlEditor.getText();
		}
		currentRowSet = null;
		if (checkNotEmpty()) {
			long t1 = System.currentTimeMillis();
			try {
				connection.execute(sql);
				long t2 = System.currentTimeMillis();

				StringBuffer message = new StringBuffer();
				currentRowSet = null;
				// The divider position is saved before the lower component is swapped and restored
				// afterwards, so the split stays where the user left it.
				int divider = splitPane.getDividerLocation();
				if (connection.resultRowSet != null) {
					currentRowSet = connection.resultRowSet;
					// A result with a single column named XML is treated as one document. The cell
					// at row 0, column 0 is parsed and shown in the XML view; an empty result
					// makes that lookup throw, which lands in the catch.
					if (currentRowSet.fieldSize()==1 
							&& currentRowSet.fieldAt(0).name.equals("XML")) {
						xmlView.showDocument(
								DocumentHelper.parseText((String) currentRowSet.getCellValue(0, 0)));
						splitPane.setRightComponent(xmlView);
					} else {
						RowSetTableModel model = new RowSetTableModel(connection.resultRowSet);
						resultTable.setModel(model);
						splitPane.setRightComponent(resultScroll);
					}
					message.append("查询到" + connection.resultRowSet.size())
							.append("条记录");
				} else if (connection.updateCount() > -1) {
					splitPane.setRightComponent(messagePanel);
					message.append("执行完成,影响").append(
							connection.updateCount()).append("条记录");
				} else {
					splitPane.setRightComponent(messagePanel);
					message.append("执行完成");
				}
				splitPane.setDividerLocation(divider);
				message.append(",耗时").append(t2 - t1).append("毫秒");
				setStatus(message.toString());
				// This is reached only after a successful execute, so failed commands never enter
				// the history.
				addToHistory(sql);
			} catch (Exception e) {
				ErrorHandler.showError(e);
			}
		}
	}
	
	/**
	 * Adds the command only if no existing entry, the clear entry included, equals it exactly.
	 * Running the same text again does not duplicate it.
	 */
	private void addToHistory(String sql){
		boolean found = false;
		for(int i=0;i<commandBox.getItemCount();i++){
			if(commandBox.getItemAt(i).equals(sql)){
				found = true;
				break;
			}
		}
		if(!found){
			commandBox.addItem(sql);
		}
		
	}

	/**
	 * Checks the whole editor text, not the selection, and shows an error dialog when it is empty.
	 * Text made only of whitespace passes.
	 */
	private boolean checkNotEmpty() {
		if (sqlEditor.getText().length()>0) {
			return true;
		} else {
			JOptionPane.showMessageDialog(null, "命令不能为空", "错误",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	

}
