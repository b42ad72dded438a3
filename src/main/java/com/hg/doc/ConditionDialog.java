/*
 * Lets the user build a conditional attribute expression for one of eight properties and apply it
 * to the editor of the owning DocBuilder. A toolbar of toggle buttons picks the property and swaps
 * the value-column editor to suit it. A table of rows, each a HashMap holding variable, relation,
 * value and attribute value, is edited through append, insert and delete buttons. Pressing apply
 * walks the rows in order, folds them into one {%case ... end%} expression and writes it under the
 * selected property's key. The dialog is not modal, so it can stay open while the document is
 * edited.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.sql.ExprUtil;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.RecordTableModel;
import com.hg.swing.Resource;
import com.hg.util.Base64Codec;
import com.hg.util.MapValues;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * 条件属性设置对话框。
 * 用于按条件生成属性表达式。
 */
public class ConditionDialog extends BaseDialog {
	private JTable table;
	private RecordTableModel tableModel;
	private DocBuilder owner;
	/**
	 * Property keys and their display labels are parallel arrays, and index i of each feeds toggle
	 * button i. The listener compares against fixed indices 0, 1, 3 and 5, so reordering either
	 * array changes which editor each property gets.
	 */
	private String[] propertyKeys = {"class","visible","fillColor","fillImg","color","strokeImg","fontColor","backColor"};
	private String[] propertyLabels = {"样式","显示","填充色","填充图","边框色","边框图","字体颜色","字体背景色"};
	/**
	 * Starts as "class" to match the first toggle button, which is preselected below; only the
	 * button listener changes it afterwards.
	 */
	private String selectedProperty = propertyKeys[0];
	
	public ConditionDialog(DocBuilder owner){
		this.owner = owner;
		setTitle("条件属性");
		OverflowToolBar propsBar = new OverflowToolBar("工具条");
		propsBar.setRollover(true);
		ActionListener tbl = new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				// Each toggle button's name holds its property key, so the key is read back from
				// the event source.
				selectedProperty = ((JToggleButton)evt.getSource()).getName();
				JComponent editor = null;
				if(selectedProperty.equals(propertyKeys[0])){
					editor = new ChoiceBox();
				}else if(selectedProperty.equals(propertyKeys[3]) || selectedProperty.equals(propertyKeys[5])){
					editor = new ImageChooser(owner);
				}else if(selectedProperty.equals(propertyKeys[1])){
					editor = new ChoiceBox();
					((ChoiceBox)editor).addItem("true");
					((ChoiceBox)editor).addItem("false");
				}else{
					editor = new ColorField(Color.BLACK);
				}	
				// Column 3 holds the attribute value, and a fresh editor replaces the previous one
				// on every button press: an empty choice box for class, an image chooser for
				// fillImg and strokeImg, true/false for visible, and a black-default color field
				// for every other key.
				table.getColumnModel().getColumn(3).setCellEditor(new FieldCellEditor(new FormField("","",editor)));
			}
		};
		ButtonGroup group = new ButtonGroup();
		for(int i=0;i<propertyKeys.length;i++){
			JToggleButton pb = new JToggleButton(propertyLabels[i]);
			pb.setName(propertyKeys[i]);
			pb.setSelected(i == 0);
			group.add(pb);
			pb.addActionListener(tbl);
			propsBar.add(pb);
		}
		getContentPane().add(propsBar,BorderLayout.NORTH);
		// 构造内容面板
		JToolBar tb = new JToolBar("工具条");
		tb.setRollover(true);
		JButton jb = new JButton(Resource.getIcon("appendRow"));
		jb.setToolTipText("添加条件");
		jb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				appendRow();
			}
		});
		tb.add(jb);
		jb = new JButton(Resource.getIcon("addRow"));
		jb.setToolTipText("插入条件");
		jb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				insertRow();
			}
		});
		tb.add(jb);
		jb = new JButton(Resource.getIcon("delRow"));
		jb.setToolTipText("删除条件");
		jb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				deleteRows();
			}
		});
		tb.add(jb);
		jb = new JButton(Resource.getIcon("ok"));
		jb.setText("应用");
		jb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				applyConditions();
			}
		});
		tb.add(jb);
		
		JPanel controlPanel = new JPanel(new BorderLayout());
		ChoiceBox relacb = new ChoiceBox();
		relacb.addItem("=");
		relacb.addItem(">");
		relacb.addItem(">=");
		relacb.addItem("<");
		relacb.addItem("<=");
		relacb.addItem("!=");
		List rows = new ArrayList();
		// Row maps use the four column names as keys, and applyConditions reads them back by the
		// same names.
		tableModel = new RecordTableModel(new String[]{"var","rela","val","attVal"},new String[]{"变量","关系","值","属性"},null,rows);
		table = new JTable(tableModel);
		table.setRowHeight(24);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// 设置编辑器
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(relacb));
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(160);
		column.setCellEditor(new FieldCellEditor(new FormField("","",new ConditionValueEditor(owner))));
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(160);
		controlPanel.add(tb,BorderLayout.NORTH);
		controlPanel.add(new JScrollPane(table),BorderLayout.CENTER);
		getContentPane().add(controlPanel,BorderLayout.CENTER);
		setSize(560,380);
		centerOnScreen();
		setModal(false);
	}
	
	/**
	 * 创建属性表达式
	 */
	protected void applyConditions(){
		List rows = tableModel.rows;
		StringBuffer exp = new StringBuffer("");
		if(rows.size()  > 0){
			// Rows become when clauses of one case expression, kept in table order. For example, a
			// row with var "{%price%}", rela ">" and val "100" adds " when price>100 then "
			// followed by the quoted attribute value.
			exp.append("{%case ");
			for(int i=0;i<rows.size();i++){
				HashMap item = (HashMap)rows.get(i);
				// 是否是复合标签
				String var = MapValues.getString(item,"var","");
				// A variable entered as a tag keeps only its inner text once the {% and %} markers
				// are replaced with empty strings.
				if(var.indexOf("{%")>=0){
					var = Base64Codec.replaceEach(var,new String[]{"{%","%}"},new String[]{"",""});
				}
				// Blank fields fall back to defaults: variable and value both become "1" and the
				// relation becomes "=", so a row left empty yields " when 1=1 then ...".
				if(var.trim().length() == 0){
					var = "1";
				}
				String rela = MapValues.getString(item,"rela","");
				if(rela.length() == 0){
					rela = "=";
				}
				String val = MapValues.getString(item,"val","");
				if(val.trim().length() == 0){
					val = "1";
				}
				String attVal = MapValues.getString(item,"attVal","");
				// Only the attribute value is passed through ExprUtil.quote; variable and value
				// are inserted as typed.
				attVal = ExprUtil.quote(attVal);
				exp.append(" when ").append(var).append(rela).append(val).append(" then ").append(attVal);
			}
			exp.append(" end%}");
		}
		// With no rows the expression is the empty string, and it is still written to the editor.
		// The key is the property name prefixed with a colon. Class is set on shapes, paragraphs
		// and fonts, fontColor and backColor on fonts only, and every other property on shapes.
		DocEditor2 editor = owner.getEditor();
		if(selectedProperty.equals("class")){
			editor.setShapeAttribute(":"+selectedProperty,exp.toString());
			editor.setParagraphAttribute(":"+selectedProperty,exp.toString());
			editor.setFontAttribute(":"+selectedProperty,exp.toString());
		}else if(selectedProperty.equals("fontColor") || selectedProperty.equals("backColor")){
			editor.setFontAttribute(":"+selectedProperty,exp.toString());
		}else{
			editor.setShapeAttribute(":"+selectedProperty,exp.toString());
		}
	}
	
	/**
	 * 插入条件项。
	 */
	protected void insertRow(){
		// With no selection the new row goes to the top. Inserting at the selected index pushes
		// the selected row down by one, so the selection moves to index + 1; with a single row
		// there is nothing to reselect.
		int index = table.getSelectedRow();
		if(index < 0){
			index = 0;
		}
		tableModel.rows.add(index,new HashMap());
		if(tableModel.rows.size() > 1){
			table.setRowSelectionInterval(index + 1,index + 1);
		}
		// Rows are changed directly on the model's list, so the table is refreshed afterwards.
		table.updateUI();
	}
	
	/**
	 * 删除条件项。
	 */
	protected void deleteRows(){
		int count = table.getSelectedRowCount();
		int index = table.getSelectedRow();
		int[] selected = table.getSelectedRows();
		// Rows are removed from the last selected one upward, so the indices of the selected rows
		// not yet removed stay valid even when the selection is not contiguous.
		for(int i=count-1;i>=0;i--){
			if(tableModel.rows.size() > 0){
				tableModel.rows.remove(selected[i]);
			}
		}
		// After removal the selection resets to the first row when any rows remain.
		if(tableModel.rows.size() > 0){
			table.setRowSelectionInterval(0,0);
		}
		table.updateUI();
	}
	
	/**
	 * 追加条件项。
	 */
	protected void appendRow(){
		if(tableModel.rows.size() == 0){
			tableModel.rows.add(new HashMap());
		}else{
			// The new row goes just below the selected one. With nothing selected, getSelectedRow
			// returns -1, so the row lands at index 0.
			tableModel.rows.add(table.getSelectedRow() + 1,new HashMap());
		}
		table.updateUI();
	}
}
