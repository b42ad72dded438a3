/*
 * A modal wizard that reads the fields of a data source, lets the user tick, label, size, group
 * and aggregate them in an editable table, and then writes matching shapes, expressions or
 * table-cell queries into the view it was opened on. The dialog is built in the constructor;
 * showFor then runs loadData, which sets target, probes one row for field names and fills the
 * table through loadFields, and shows the dialog. confirm calls saveItems, which picks one builder
 * by mode; every builder reads the same table rows and styles new elements from the template
 * chosen in templateBox, looked up in the static layoutStyles map. loadData must therefore run
 * before confirm, and the style map is filled lazily while the form is built.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.sql.Session;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.TransferableMap;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class LayoutWizard extends BaseDialog {

	/**
	 * Each mode fixes both the columns initTable creates and the builder saveItems runs: FORM uses
	 * buildLayoutItems, GROUP buildStatTable, CROSS buildCrossTab, PAGE buildPageFooter, FIELDS
	 * buildGroupLayout, GROUP_STAT buildGroupStat and CROSS_STAT buildCrossGroup.
	 */
	public static final int MODE_FORM = 0;
	public static final int MODE_GROUP = 1;
	public static final int MODE_CROSS = 2;
	public static final int MODE_PAGE = 3;
	public static final int MODE_FIELDS = 4;
	public static final int MODE_GROUP_STAT = 5;
	public static final int MODE_CROSS_STAT = 6;
	
	/**
	 * Public and read by ChangeTypeListener; it must be set before initComponents runs, because
	 * initTable picks columns from it.
	 */
	public int mode;
	private DocBuilder document;
	/**
	 * Package-visible so the nested listeners can reach it; its model is a RowSetTableModel whose
	 * rowSet holds one row per source field, with columns named layout, LABEL, NAME, WIDTH, STAT,
	 * LGRP and TGRP as the mode allows.
	 */
	JTable table;
	/**
	 * Created only in MODE_FORM and null in every other mode, so buildLayoutItems and both type
	 * listeners depend on form mode.
	 */
	ChoiceBox typeBox;
	private JPanel contentPanel;
	private ChoiceBox templateBox;
	/**
	 * Set by loadData; each builder casts it to the view type its mode expects.
	 */
	private DocView target;
	//当前数据集为xml文档时
	private boolean xpathMode = false;
	
	public String caption;
	
	/**
	 * 统计报表时使用的数据集，在加载数据集时确定
	 */
	private String rowSetName = null;
	/**
	 * Exists only in the two stat modes, where loadData fills it with the document's data set
	 * names when there is more than one to choose from.
	 */
	private ChoiceBox rowSetBox;
	
	/**
	 * The button size's width is the unit column width for every generated shape and the default
	 * WIDTH of each field row.
	 */
	private int getPageWidth() {
		return this.document.getButtonSize().width;
	
	}
	/**
	 * The button size's height is the unit row height; builders place bands and rows at multiples
	 * of it.
	 */
	private int getPageHeight() {
		return this.document.getButtonSize().height;
	}
	
	/**
	 * Components are built here with the mode already known, and the dialog is made modal so
	 * showFor blocks until it closes.
	 */
	public LayoutWizard(DocBuilder doc, int mode) {
		this.document = doc;
		this.mode = mode;
		initComponents();
		this.setModal(true);
	}
	
	private void loadFields(ArrayList fields) {
		try {
			RowSet items = ((RowSetTableModel)table.getModel()).rowSet;
			items.clear();
			for(int i=0; i<fields.size(); ++i) {
				Row row = items.add();
				row.set("layout", "true");
				if (!xpathMode) {
					
					row.set("NAME", ((Field)fields.get(i)).name);
					row.set("LABEL", ((Field)fields.get(i)).name);
				}
				else {
					//当前数据集为xml文档时
					String fldName = ((Field)fields.get(i)).name;
					row.set("NAME", new StringBuffer(".").append(fldName).toString());
					if (fldName.startsWith("/@")) {
						row.set("LABEL", fldName.substring(2));
					}
					else {
						row.set("LABEL", fldName.substring(1));
					}
				}
				// Every field starts one unit wide, for example 80 when the button width is 80.
				row.set("WIDTH", String.valueOf(getPageWidth()));
			}
			// The rows were changed on the rowSet directly, so the table is refreshed by hand to
			// show them.
			table.updateUI();
		}catch(HgException ex) {ErrorHandler.showError(ex);}
	}
	
	/**
	 * 内容面板
	 */
	public JPanel getContentPanel() {
		return this.contentPanel;
	}
	/**
	 * 将内容面板添加到对话框上
	 *
	 */
	public void addContentPanel() {
		this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Form fields go into items in display order, first the layout type (form mode only), then the
	 * field table, then the style template, before createPanel is called, so every field must be
	 * added before that call.
	 */
	public void initComponents() {
		
		if (this.mode == MODE_FORM) {
			typeBox = new ChoiceBox();
			typeBox.addItem("卡片");
			typeBox.addItem("列表无标题");
			typeBox.addItem("列表带标题");
			typeBox.addItem("列表外标题");
			typeBox.addItem("自动字段");
			// Switching the type hides or restores table columns through ChangeTypeListener.
			typeBox.addActionListener(new ChangeTypeListener(this));
			items.add(new FormField("type", "布局类型", typeBox));
		}
		
		initTable();
		FormField fldField = new FormField("fields", "字段", new JScrollPane(this.table));
		//控制权重
		fldField.weight = 100;
		
		items.add(fldField);
		
		// Only the stat modes need a data set picker, and loadData fills it later.
		if (this.mode == MODE_GROUP_STAT || this.mode == MODE_CROSS_STAT) {
			rowSetBox = new ChoiceBox();
		}
		
		// The blank first entry lets the user choose no template; the other entries are the
		// layoutStyles keys sorted by name. getLayoutStyles also loads the styles on first use.
		templateBox = new ChoiceBox();
		templateBox.addItem("");
		Iterator itr = this.getLayoutStyles().keySet().iterator();
		ArrayList list = new ArrayList();
		while(itr.hasNext()) {
			list.add(itr.next());
		}
		Collections.sort(list);
		for(int i=0; i<list.size(); ++i) {
			templateBox.addItem(list.get(i));
		}
		
		items.add(new FormField("template", "格式模板", templateBox));
		
		this.contentPanel = createPanel();
		this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// The table field is given a weight of 100 above so that it takes the room inside this
		// fixed 400 by 300 dialog.
		this.setSize(400, 300);
		this.setTitle("布局向导");
		
		centerOnScreen();
		
	}
	
	/**
	 * Loads the default style library the first time it is needed; the map is static, so every
	 * wizard after the first reuses it.
	 */
	private HashMap getLayoutStyles() {
		if (layoutStyles == null) {
			loadDefaultStyles();
		}
		
		return layoutStyles;
	}
	
	/**
	 * Column sets follow the mode. FORM gives layout, LABEL, NAME, WIDTH, STAT; PAGE gives layout,
	 * LABEL, NAME, WIDTH; GROUP and GROUP_STAT add LGRP after STAT; CROSS gives layout, NAME,
	 * STAT, LGRP, TGRP; CROSS_STAT has all seven columns.
	 */
	private void initTable() {
		ArrayList flds = new ArrayList();
		flds.add(new Field("layout"));
		if (this.mode != MODE_CROSS) {
			flds.add(new Field("LABEL"));
		}
		flds.add(new Field("NAME"));
		if (this.mode != MODE_CROSS) {
			flds.add(new Field("WIDTH"));
		}
		if (this.mode != MODE_PAGE) {
			flds.add(new Field("STAT"));
		}
		if (this.mode == MODE_GROUP || 
			this.mode == MODE_CROSS ||
			this.mode == MODE_GROUP_STAT ||
			this.mode == MODE_CROSS_STAT) {
			flds.add(new Field("LGRP"));
		}
		if (this.mode == MODE_CROSS || this.mode == MODE_CROSS_STAT) {
			flds.add(new Field("TGRP"));
		}
		
		// Aliases supply the column headers shown in place of the internal column names.
		HashMap aliases = new HashMap();
		aliases.put("layout", "布局");
		aliases.put("LABEL", "标签");
		aliases.put("NAME", "字段");
		aliases.put("WIDTH", "宽度");
		aliases.put("LGRP", "左分组");
		aliases.put("TGRP", "上分组");
		aliases.put("STAT", "统计");
		
		RowSet items = new RowSet(flds);
		RowSetTableModel model = new RowSetTableModel(items);
		model.aliases = aliases;
		
		//必须在这里赋值，否则在下面调用setCellEditor将导致NullPointException
		this.table = new LayoutTable(this, model);
		
		// Editors, renderers and widths are chosen by column name, because column positions shift
		// from mode to mode.
		for(int i=0; i<flds.size(); ++i) {
			String fname = ((Field)flds.get(i)).name;
			TableColumnModel colModel = this.table.getColumnModel();
			
			// The stat editor offers a blank entry plus five aggregates; saveItems and the
			// builders treat an empty STAT value as no aggregate for that field.
			if (fname.equals("STAT")) {
				ChoiceBox statBox = new ChoiceBox();
				statBox.addItem("");
				statBox.addItem(new ChoiceItem("count", "计数"));
				statBox.addItem(new ChoiceItem("sum", "求和"));
				statBox.addItem(new ChoiceItem("avg", "平均值"));
				statBox.addItem(new ChoiceItem("max", "最大值"));
				statBox.addItem(new ChoiceItem("min", "最小值"));
				colModel.getColumn(i).setCellEditor(new DefaultCellEditor(statBox));
				colModel.getColumn(i).setMaxWidth(80);
			}
			// Index 2 is NAME whenever LABEL exists, which is every mode but MODE_CROSS; there
			// NAME sits at index 1 and stays visible as the only name column. Zero widths hide the
			// raw name while its value is still kept for the builders.
			if (fname.equals("NAME") && this.mode != MODE_CROSS) {
				colModel.getColumn(2).setMaxWidth(0);
				colModel.getColumn(2).setMinWidth(0);
				colModel.getColumn(2).setPreferredWidth(0);
			}
			if (fname.equals("WIDTH")) {
				colModel.getColumn(i).setMaxWidth(40);
			}
			
			// These three columns hold boolean flags; the builders compare their string value with
			// "true", and CheckBoxRenderer draws them as ticked boxes.
			if (fname.equals("LGRP") || fname.equals("TGRP") || fname.equals("layout")) {
				//左分组和上分组只能是选择框
				colModel.getColumn(i).setCellEditor(new DefaultCellEditor(new JCheckBox()));
				colModel.getColumn(i).setCellRenderer(new CheckBoxRenderer(this));
				colModel.getColumn(i).setMaxWidth(60);
			}
		}
		this.table.setRowHeight(20);
	}
	
	/**
	 * The layout is generated before the inherited confirm runs, while target and the table rows
	 * are still in place.
	 */
	public void confirm() {
		
		this.saveItems();
		
		super.confirm();
	}
	
	/**
	 * Dispatches on mode. GROUP and CROSS first store comma lists on the target and then build
	 * from them; the other modes build straight from the table rows.
	 */
	public void saveItems() {
		RowSet items = ((RowSetTableModel)this.table.getModel()).rowSet;
		if (this.mode == MODE_FORM) {//表单布局字段
			buildLayoutItems();
		}
		else if (this.mode == MODE_GROUP) {
			
			DocView source = null;
			// Example: rows a (left group ticked) and b (STAT sum) give groupItems "a" and
			// statItems "sum(b) b". buildStatTable reads these back through the model's attributes
			// of the same names, so they are put before it runs.
			StringBuffer groupItems = new StringBuffer(), statItems = new StringBuffer();
			for(int i=0; i<items.size(); ++i) {
				try {
					Row row = items.get(i);
					if (row.getString("LGRP").equals("true")) {
						if (groupItems.length() > 0) {
							groupItems.append(",");
						}
						groupItems.append(row.getString("NAME"));
					}
					if (row.getString("STAT").length() > 0) {
						if (statItems.length() > 0) {
							statItems.append(",");
						}
						// Each stat item has the form func(name) followed by the name again, so
						// the aggregate column keeps the field's name as its alias.
						statItems.append(row.getString("STAT")).append("(").append(row.getString("NAME")).append(")");
						statItems.append(" ").append(row.getString("NAME"));
					}
				}catch(HgException ex) {ex.printStackTrace();}
			}
			((TextQuery)this.target).putProperty("groupItems", groupItems.toString());
			((TextQuery)this.target).putProperty("statItems", statItems.toString());
			
			this.buildStatTable();
			
			
		}
		else if (this.mode == MODE_CROSS) {
			// Same as the group branch but with a third list for top groups; buildCrossTab reads
			// all three back from the CrossTableDoc model.
			DocView source = null;
			StringBuffer groupItems = new StringBuffer(), topGroupItems = new StringBuffer(), statItems = new StringBuffer();
			for(int i=0; i<items.size(); ++i) {
				try {
					Row row = items.get(i);
					if (row.getString("LGRP").equals("true")) {
						if (groupItems.length() > 0) {
							groupItems.append(",");
						}
						groupItems.append(row.getString("NAME"));
					}
					if (row.getString("TGRP").equals("true")) {
						if (topGroupItems.length() > 0) {
							topGroupItems.append(",");
						}
						topGroupItems.append(row.getString("NAME"));
					}
					if (row.getString("STAT").length() > 0) {
						if (statItems.length() > 0) {
							statItems.append(",");
						}
						statItems.append(row.getString("STAT")).append("(").append(row.getString("NAME")).append(")");
						statItems.append(" ").append(row.getString("NAME"));
					}
				}catch(HgException ex) {ex.printStackTrace();}
			}
			((CrossTableDoc)this.target).putProperty("leftGroupItems", groupItems.toString());
			((CrossTableDoc)this.target).putProperty("topGroupItems", topGroupItems.toString());
			((CrossTableDoc)this.target).putProperty("statItems", statItems.toString());
			
			this.buildCrossTab();
		}
		else if (this.mode == MODE_FIELDS) {
			this.buildGroupLayout();
		}
		else if (this.mode == MODE_GROUP_STAT) {
			this.buildGroupStat();
		}
		else if (this.mode == MODE_CROSS_STAT) {
			this.buildCrossGroup();
		}
		else if (this.mode == MODE_PAGE) {
			this.buildPageFooter();
		}
	}
	
	/**
	 * Stat modes first make sure the document has a data set, creating one if needed and asking
	 * the user to pick when there are several, and store the choice in rowSetName. Every mode then
	 * sets target and probes the source for field names.
	 */
	public void loadData(DocView docView) {
		
		if (this.mode == MODE_GROUP_STAT || this.mode == MODE_CROSS_STAT) {
			this.target = docView;
			// With no data sets a creation dialog opens; if it yields none the method returns with
			// target set but the table left unfilled.
			if (docView.getDocument().rowSetMap.size() == 0) {
				JOptionPane.showMessageDialog(null, "数据集不存在,请先创建");
				CreateDatasetDialog dlg = new CreateDatasetDialog(this.document);
				dlg.initForNew(this.target.getDocument());
				if (dlg.dataset == null) return;
				this.rowSetName = dlg.dataset.name;
				docView.getDocument().rowSetMap.put(dlg.dataset.name, dlg.dataset);
			}
			
			//选择一个数据集作为统计数据来源
			if (docView.getDocument().rowSetMap.size() != 1) {
				Object[] params = new Object [2];
				params[0] = "请选择数据集";
				this.rowSetBox.removeAllItems();
				Iterator itr = this.target.getDocument().rowSetMap.keySet().iterator();
				ArrayList list = new ArrayList();
				while(itr.hasNext()) {
					list.add(itr.next());
				}
				Collections.sort(list);
				for(int i=0; i<list.size(); ++i) {
					this.rowSetBox.addItem(list.get(i));
				}
				params[1] = this.rowSetBox;
				// Cancelling the choice returns before any fields are loaded.
				if (JOptionPane.showConfirmDialog(null, params) == JOptionPane.OK_OPTION) {
					this.rowSetName = (String)this.rowSetBox.getSelectedItem();
				}
				else {
					return;
				}
			}
			else {
				this.rowSetName = (String)docView.getDocument().rowSetMap.keySet().iterator().next();
			}
			
		}
		// target is set again here because the non-stat modes reach this point without passing
		// through the block above.
		this.target = docView;
		
		// The session is closed in the finally block whether the probe succeeds or fails.
		Session sess = TextUtil.createDocConnection(this.target.getDocument());
		//读取一条记录试试
		TextUtil.rowLimit = 1;
		try{
			
			XmlImporter.reloadXml(document.xmlEditor, sess);
			RowSet rowSet = null;
			// Table targets, used by the stat modes, read the data set chosen above by name; other
			// models query through their TableCell or DocData row set.
			if (!(this.target.model instanceof Table)) {
				if (this.target.model instanceof TableCell) {
					((TableCell)this.target.model).rowSets = null;
					rowSet = ((TableCell)this.target.model).getRowSet(sess);
				}
				else {
					rowSet = ((DocData)this.target.model).refreshRowSet(sess);
				}
				
				// A row set with at least one row and exactly one field named $XPATH marks XML
				// data. Its first cell, less the "/" that XDoc.getXSet ends each path with, is taken
				// as the root node, and fields are listed from the xml editor instead.
				if (rowSet.size() > 0 && rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH")) {
					String rootNode = ((String)rowSet.getCellValue(0, 0)).replaceAll("/$", "");
					this.xpathMode = true;
					loadFields(this.document.xmlEditor.listChildFields(rootNode));
				}
				else {
					this.xpathMode = false;
					loadFields(rowSet.cloneFields());
				}
			}
			else {
				rowSet = this.target.getDocument().getRowSet(sess, this.rowSetName, false);
				loadFields(rowSet.cloneFields());
			}
		}catch(HgException ex) {
			ErrorHandler.showError(ex);
			loadFields(new ArrayList());
		}
		finally {
			try {sess.close();}catch(Exception ex) {};
			TextUtil.rowLimit = 0;
		}
	}
	
	/**
	 * 显示一个布局向导
	 */
	public void showFor(DocView docView) {
		this.loadData(docView);
		this.addContentPanel();
		super.setVisible(true);
	}
	
	/**
	 * 构造布局项
	 *
	 */
	protected void buildLayoutItems() {
		TableDocItem source = (TableDocItem)this.target;
		String layoutType = this.typeBox.getSelectedItem().toString();
		RowSet fields = ((RowSetTableModel)this.table.getModel()).rowSet;
		if (!layoutType.equals("自动字段")) {
			int left = 0;
			DocView statView = null;
			int top = 0;
			for(int i=0; i<fields.size(); ++i) {
				try {
					Row row = fields.get(i);
					// continue skips the top and left increments, so unticked rows leave no gap.
					if (!row.getString("layout").equals("true")) {
						continue;
					}
					int width = row.getInt("WIDTH");
					DocView shape;
					// Every type except the list without a title gets a label shape carrying the
					// row's LABEL.
					if (!layoutType.equals("列表无标题")) {
						shape = new DocView(this.document, this.newStyledShape("label"));
						TextRun line = (TextRun)((TextFlow)shape.textFlows.get(0)).items.get(0);
						line.setText(row.getString("LABEL"));
						if (layoutType.equals("卡片")) {
							// Card example with page 80 by 20 and handle 3: the third ticked row
							// (top 2) puts its label at (0, 40) sized 86 by 26, and its value at x
							// 80 on the same line.
							shape.setBounds(0, top * this.getPageHeight(), this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight()+this.document.getHandleSize()*2);
							source.addChildView(shape);
						}
						else if (layoutType.equals("列表带标题")) {
							shape.setBounds(left, 0, width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
							((TextFlow)shape.textFlows.get(0)).setAlign("center");
							source.addChildView(shape); 
						}
						else if (layoutType.equals("列表外标题")) {
							// The outside-title label goes into the parent editor, one unit above
							// the source and offset by left, rather than inside the source.
							shape.setBounds(source.getX()+left, source.getY()-this.getPageHeight(), width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
							((TextFlow)shape.textFlows.get(0)).setAlign("center");
							((DocEditor2)source.getParent()).addShape(shape); 
						}
						
					}
					
					shape = new DocView(this.document, this.newStyledShape("data"));
					//设置不同于系统的组件标识串
					shape.model.id = new StringBuffer(String.valueOf(source.model.id)).append("_").append(row.getString("LABEL")).toString();
					//鼠标移到上面显示名称
					shape.setToolTipText(shape.model.id);
					
					TextRun line = (TextRun)((TextFlow)shape.textFlows.get(0)).items.get(0);
					
					line.setText(ExprBuilder.fieldExpr(this.document, source.model.id, row.getString("NAME")));
					
					if (layoutType.equals("卡片")) {
						shape.setBounds(this.getPageWidth(), top*this.getPageHeight(), width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					else if (layoutType.equals("列表无标题") || layoutType.equals("列表外标题")) {
						shape.setBounds(left, 0, width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					else if (layoutType.equals("列表带标题")) {
						// With a title inside the list, values sit one unit below their centred
						// labels.
						shape.setBounds(left, this.getPageHeight(), width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					source.addChildView(shape);
					
					// The first stat row creates a single autosize band just below the source; its
					// top is an expression of the source's top plus totalHeight, so the band moves
					// with the rendered list. Each stat cell text has the form {%sum(<row set
					// expr>, NAME)%}.
					if (row.getString("STAT", "").length() > 0) {
						if (statView == null) {
							statView = new DocView(this.document, this.newStyledShape("stat"));
							statView.setBounds(source.getX(), source.getY() + source.getHeight(), source.getWidth(), this.getPageHeight()*2);
							//设为自动大小
							statView.putProperty("sizeType", "autosize");
							statView.putProperty("top", new StringBuffer("{%to_int(").append(ExprBuilder.propertyExpr(this.document, source.model.id, "top", false)).append(") + ")
							.append(ExprBuilder.propertyExpr(this.document, source.model.id, "totalHeight", false)).append("%}").toString());
						}
						StringBuffer exprBuf = new StringBuffer("{%");
						
						exprBuf.append(row.getString("STAT", ""));
						exprBuf.append("(").append(ExprBuilder.rowSetExpr(this.document, source.model.id, false, false)).append(", ").append(row.getString("NAME")).append(")%}");
						
						shape = new DocView(this.document, this.newStyledShape("stat"));
						line = (TextRun)((TextFlow)shape.textFlows.get(0)).items.get(0);
						line.setText(exprBuf.toString());
						
						shape.setBounds(left, 0, width + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
						
						statView.addChildView(shape);
					}
					
					left += width;
				}catch(HgException ex) {ErrorHandler.showError(ex);}
				
				// top is still advanced when an exception was caught, so a failed row leaves an
				// empty card line.
				++top;
			}
			
			// The stat band goes into the parent editor, beside the source rather than inside it,
			// and only once after all rows are placed.
			if (statView != null) {
				((DocEditor2)source.getParent()).addShape(statView);
			}
		}
		else { //自动字段
			// Auto-field mode marks the panel with autoMode 1 and points it at the source; its
			// text resolves the value of the source field whose name the panel itself supplies.
			ColumnPanel panel = new ColumnPanel(this.document, source.getDocument());
			applyStyle(panel.model, "data");
			
			((FieldElement)panel.model).sourceId = source.model.id;
			((FieldElement)panel.model).autoMode = 1;
			
			TextRun line = (TextRun)((TextFlow)panel.textFlows.get(0)).items.get(0);
			line.setText(new StringBuffer("{%v('").append(source.model.id).append("', v('").append(panel.model.id).append("', 'name'))%}").toString());
			
			panel.setBounds(0, 0, this.getPageWidth()+this.document.getHandleSize()*2, this.getPageHeight()+this.document.getHandleSize()*2);
			source.addChildView(panel);
		}
	}
	
	/**
	 * Builds a corner cell "lt", left group and subtotal cells "lg<n>"/"ls<n>", top group and
	 * subtotal cells "tg<n>"/"ts<n>" and data cells "d<n>", from the comma lists saveItems stored
	 * on the model. Each content cell gets the same expression, the cross table's value under its
	 * own id.
	 */
	protected void buildCrossTab() {
		try {
			CrossTableDoc source = (CrossTableDoc)this.target;
			//生成交叉的数据项，只能为一个
			String exprCode = new StringBuffer("{%v('").append(source.model.id).append("')%}").toString();
			
			String[] leftGroups = ExprUtil.split((String)((CrossTableDoc)this.target).model.getAttribute("leftGroupItems"), ',');
			String[] topGroups = ExprUtil.split((String)((CrossTableDoc)this.target).model.getAttribute("topGroupItems"), ',');
			String[] statItems = ExprUtil.split((String)((CrossTableDoc)this.target).model.getAttribute("statItems"), ',');
			// With no aggregate chosen, a single COUNT() is used so the grid still has one data
			// cell.
			if (statItems.length == 0) {
				//尚未选择统计字段时，执行一个默认统计数计数
				statItems = new String[]{"COUNT()"};
			}
			
			//左上角区域
			DocView shape = new DocView(this.document, this.newStyledShape("data"));
			// The corner spans one unit per left group across and one per top group down; with two
			// left groups, one top group, page 80 by 20 and handle 3 it is 166 by 26.
			shape.setBounds(0, 0, this.getPageWidth()*leftGroups.length + this.document.getHandleSize()*2, this.getPageHeight()*topGroups.length + this.document.getHandleSize()*2);
			shape.model.id = "lt";
			source.addChildView(shape);
			//左分组
			for(int i=0; i<leftGroups.length; ++i) {
				DocView pnl = new DocView(this.document, source.getDocument());
				pnl.model.id = new StringBuffer("lg").append(i + 1).toString();
				source.addChildView(pnl);
				// Left group i sits in column i on the row just below the corner, the handle
				// margin removed; in the example above this is y 20, with its subtotal one unit
				// lower at y 40.
				pnl.setBounds(i*this.getPageWidth(), shape.getHeight() - this.document.getHandleSize()*2, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				
				pnl.setContentText(exprCode);
				((TextFlow)pnl.textFlows.get(0)).setAlign("center");
				pnl.setAlignment("center");
				pnl.adjustSize();
				
				//左小计
				pnl = new DocView(this.document, this.newStyledShape("stat"));
				pnl.model.id = new StringBuffer("ls").append(i + 1).toString();
				source.addChildView(pnl);
				
				pnl.setBounds(i*this.getPageWidth(), shape.getHeight() - this.document.getHandleSize()*2 + this.getPageHeight(), this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				
				// The outermost group's summary cell is labelled as a grand total (合计), the inner
				// ones as subtotals (小计).
				if (i==0) {
					pnl.setContentText("合计");
				}
				else {
					pnl.setContentText("小计");
				}
				((TextFlow)pnl.textFlows.get(0)).setAlign("center");
				pnl.setAlignment("center");
				pnl.adjustSize();
			
			}
			//上分组及其统计项
			for(int i=0; i<topGroups.length; ++i) {
				DocView pnl = new DocView(this.document, this.newStyledShape("data"));
				pnl.model.id = new StringBuffer("tg").append(i + 1).toString();
				source.addChildView(pnl);
				// Top groups stack downward in the column just right of the corner, each with its
				// subtotal one unit further right.
				pnl.setBounds(shape.getWidth() - this.document.getHandleSize()*2, i*this.getPageHeight(), this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				
				pnl.setContentText(exprCode);
				((TextFlow)pnl.textFlows.get(0)).setAlign("center");
				pnl.setAlignment("center");
				pnl.adjustSize();
				
				//上小计
				pnl = new DocView(this.document, this.newStyledShape("stat"));
				pnl.model.id = new StringBuffer("ts").append(i + 1).toString();
				source.addChildView(pnl);
				pnl.setBounds(shape.getWidth() - this.document.getHandleSize()*2 + this.getPageWidth(), i*this.getPageHeight(), this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				if (i==0) {
					pnl.setContentText("合计");
				}
				else {
					pnl.setContentText("小计");
				}
				((TextFlow)pnl.textFlows.get(0)).setAlign("center");
				pnl.setAlignment("center");
				pnl.adjustSize();
			}
			//数据
			for(int i=0; i<statItems.length; ++i) {
				DocView pnl = new DocView(this.document, this.newStyledShape("data"));
				pnl.model.id = new StringBuffer("d").append(i + 1).toString();
				source.addChildView(pnl);
				// Data cells run rightward from the corner's lower right edge, one unit apart.
				pnl.setBounds(shape.getWidth() - this.document.getHandleSize()*2 + i*this.getPageWidth(), shape.getHeight() - this.document.getHandleSize()*2, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				
				pnl.setContentText(exprCode);
				((TextFlow)pnl.textFlows.get(0)).setAlign("center");
				pnl.setAlignment("center");
				pnl.adjustSize();
			}
		}
		catch(Exception ex) {ErrorHandler.showError(ex);}
	}
	
	/**
	 * Builds vertical bands on a query view: title band "gh", one header band "gh<n>" per group,
	 * an autosize detail band "d", then footers "gf<n>" from the innermost group out and a
	 * grand-total band "gf". Bands are two units apart; with two groups and a height of 20, gh is
	 * at 0, gh1 at 40, gh2 at 80, d at 140 and the footers at 180, 220 and 260.
	 */
	protected void buildStatTable() {
		try {
			TextQuery source = (TextQuery)this.target;
			//分组
			String[] groupItems = ExprUtil.split((String)((TextQuery)this.target).model.getAttribute("groupItems"), ',');
			String[] statItems = ExprUtil.split((String)((TextQuery)this.target).model.getAttribute("statItems"), ',');
			if (statItems.length == 0) {
				//尚未选择统计字段时，执行一个默认统计数计数
				statItems = new String[]{"COUNT()"};
			}
			
			DocView pnl;
			DocView label;
			int top = 0;; 
			
			//报表标题
			pnl = new DocView(this.document, this.newStyledShape("stat"));
			pnl.setBounds(0, top, this.getPageWidth()*4 + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
			pnl.model.id = "gh";
			source.addChildView(pnl);
			top += this.getPageHeight() * 2;
			for(int i=0; i<groupItems.length; ++i) {
				
				pnl = new DocView(this.document, this.newStyledShape("stat"));
				pnl.setBounds(0, top, this.getPageWidth()*4 + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				pnl.model.id = new StringBuffer("gh").append(i + 1).toString();
				source.addChildView(pnl);
				//分组标签
				label = new DocView(this.document, this.newStyledShape("label"));
				// Inside group band i the group name sits in column i and its value in column i+1,
				// so deeper groups indent by one unit each.
				label.setBounds(i*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				label.setContentText(groupItems[i]);
				pnl.addChildView(label);
				//分组数据
				label = new DocView(this.document, this.newStyledShape("data"));
				label.setBounds((i+1)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				
				label.setContentText(ExprBuilder.fieldExpr(this.document, source.model.id, groupItems[i]));
				pnl.addChildView(label);
				top += this.getPageHeight() * 2;
			}
			//分组标题
			DocView header = pnl;
			header.setSize(header.getWidth(), header.getHeight()+this.getPageHeight());
			top += this.getPageHeight();
			
			//从数据集联查相关字段
			//分组数据
			pnl = new DocView(this.document, source.getDocument());
			pnl.setBounds(0, top, this.getPageWidth()*4 + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
			pnl.model.id = "d";
			pnl.model.sizeType = "autosize";
			// The source is queried to list its fields; any failure is ignored, so the detail band
			// is still added, just without columns.
			Session sess = TextUtil.createDocConnection(source.getDocument());
			try {
				RowSet rowSet = source.queryRows(sess);
				int c = 0;
				for(int i=0; i<rowSet.fieldSize(); ++i) {
					Field fld = rowSet.fieldAt(i);
					boolean existed = false;
					// Fields already used as groups are skipped; the rest fill columns after the
					// group columns, each value in "d" with a matching title in the header's added
					// row.
					for(int k=0; k<groupItems.length; ++k) {
						if (groupItems[k].equals(fld.name)) {
							//已经是分组数据
							existed = true;
							break;
						}
					}
					if (existed) continue;
					
					label = new DocView(this.document, this.newStyledShape("data"));
					label.setBounds((groupItems.length + c)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					pnl.addChildView(label);
					label.setContentText(ExprBuilder.fieldExpr(this.document, source.model.id, fld.name));
					
					//表头增加一个标题
					label = new DocView(this.document, source.getDocument());
					label.setBounds((groupItems.length + c)*this.getPageWidth(), this.getPageHeight(), this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					header.addChildView(label);
					label.setContentText(fld.name);
					
					++c;
				}
			}catch(Exception ex) {}
			finally {sess.close();}
			source.addChildView(pnl);
			
			top += this.getPageHeight() * 2;
			// i counts group footers from the innermost down to 0, and -1 is the grand total band.
			for(int i=groupItems.length-1; i>=-1; --i) { //i表示group的序列
				pnl = new DocView(this.document, this.newStyledShape("stat"));
				pnl.setBounds(0, top, this.getPageWidth()*4 + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
				if (i >= 0) {
					pnl.model.id = new StringBuffer("gf").append(i + 1).toString();
				}
				else {//大计
					pnl.model.id = "gf";
				}
				source.addChildView(pnl);
				
				for(int k=0; k<statItems.length; ++k) {	
					label = new DocView(this.document, this.newStyledShape("label"));
					if (i >= 0) {
						// Group footer i places stat k's label at column i+2k and its value one
						// column right; the grand total shifts one further right, so for i = -1
						// the label is at 2k, level with the outermost group footer.
						label.setBounds((i + 2*k)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					else {
						//大计
						label.setBounds((i + 2*k + 1)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					label.setContentText(statItems[k]);
					pnl.addChildView(label);
					label = new DocView(this.document, this.newStyledShape("data"));
					if (i >= 0) {
						label.setBounds((i + 2*k + 1)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					else {
						//大计
						label.setBounds((i + 2*k + 2)*this.getPageWidth(), 0, this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight() + this.document.getHandleSize()*2);
					}
					
					// The value expression uses the whole stat item, for example "sum(b) b", as
					// the field name.
					label.setContentText(ExprBuilder.fieldExpr(this.document, source.model.id, statItems[k]));
					
					pnl.addChildView(label);
					
				}
				top += this.getPageHeight() * 2;
			}
		}
		catch(Exception ex) {ErrorHandler.showError(ex);}
		
	}
	
	/**
	 * Page mode. Lays a row of labels for the ticked fields, then a table item fed from the page
	 * set's pageRowSet property with one data cell per field, then a centred page-number footer
	 * below the table.
	 */
	protected void buildPageFooter() {
		
		PageSetView source = (PageSetView)this.target;
		
		RowSet rowSet = ((RowSetTableModel)table.getModel()).rowSet;
		try {
			DocView view;
			int width;
			int top = 0;
			int left = 0;
			for(int i=0; i<rowSet.size(); ++i) {
				Row row = rowSet.get(i);
				if (!row.getString("layout").equals("true")) continue;
				
				view = new DocView(this.document, this.newStyledShape("label"));
				view.setBounds(left, top, row.getInt("WIDTH") + this.document.getHandleSize()*2, this.getPageHeight()+this.document.getHandleSize()*2);
				source.addChildView(view);
				
				view.setContentText(row.getString("LABEL"));
				
				//调整间距
				view.adjustSize();
				
				// left advances by each field's WIDTH, so labels line up with the table columns
				// built from the same widths.
				left += row.getInt("WIDTH");
			}
			
			top += getPageHeight() ;
			
			TableDocItem table = new TableDocItem(this.document, source.getDocument());
			this.applyStyle(table.model, "");
			// The table sizes itself to its data, which is why the footer position is an
			// expression below rather than a fixed number.
			table.model.sizeType = "autosize";
			
			//设置数据集语句
			table.model.putAttribute("sql", new StringBuffer("from ").append(ExprBuilder.propertyExpr(this.document, source.model.id, "pageRowSet", false)).toString());
			
			source.addChildView(table);
			
			//增加表格的列，并计算表格宽度
			int tableWidth = 0;
			for(int i=0; i<rowSet.size(); ++i) {
				Row row = rowSet.get(i);
				if (!row.getString("layout").equals("true")) continue;
				//构造表格单元格
				view = new DocView(this.document, this.newStyledShape("data"));
				view.setBounds(tableWidth, 0, row.getInt("WIDTH") + this.document.getHandleSize()*2, this.getPageHeight()+this.document.getHandleSize()*2);
				
				view.setContentText(ExprBuilder.fieldExpr(this.document, table.model.id, row.getString("NAME")));
				table.addChildView(view);
				tableWidth += row.getInt("WIDTH");
			}
			// The table box is the sum of the field widths plus one extra unit wide, and two units
			// tall.
			table.setBounds(0, this.getPageHeight(), tableWidth + this.getPageWidth() + this.document.getHandleSize()*2, this.getPageHeight()*2+this.document.getHandleSize()*2);
	
			//页码
			top += this.getPageHeight();
			DocView footerView = new DocView(this.document, this.newStyledShape("stat"));
			source.addChildView(footerView);
			footerView.setBounds(0, top + this.getPageHeight(), tableWidth + this.document.getHandleSize()*2, this.getPageHeight()+this.document.getHandleSize()*2);
			
			//设置相对table.top的偏移
			footerView.putProperty("top", new StringBuffer("{%to_int(").append(ExprBuilder.propertyExpr(this.document, table.model.id, "top", false)).append(")+").append(ExprBuilder.propertyExpr(this.document, table.model.id, "totalHeight", false)).append("%}").toString());

			// The page number text joins the page set's i and n properties with a slash.
			footerView.setContentText(new StringBuffer("{%").append(ExprBuilder.propertyExpr(this.document, source.model.id, "i", false)).append(" || '/' + ").append(ExprBuilder.propertyExpr(this.document, source.model.id, "n", false)).append("%}").toString());
			
			((TextFlow)footerView.textFlows.get(0)).setAlign("center");
			footerView.adjustSize();
		}
		catch(Exception ex) {ErrorHandler.showError(ex);}
	}
	
	/**
	 * Fields mode, working on a query panel that is itself a table cell. The first ticked field
	 * goes into that cell; later ones continue down its column when direction is 1, or along its
	 * row otherwise. Labels go on the side before the data and stat cells on the side after.
	 * Example: direction 1 at row 2, column 1 with three fields puts values at (2..4, 1), labels
	 * at (2..4, 0) and stats at (2..4, 2).
	 */
	protected void buildGroupLayout() {
		DocumentQueryPanel source = (DocumentQueryPanel)this.target;
		TableEditor tableView = (TableEditor)source.getParent();
		// A panel with no parent falls back to the table editor held in its source field.
		if (tableView == null)
			tableView = source.source;
		RowSet fields = ((RowSetTableModel)this.table.getModel()).rowSet;
		TableCell coord = (TableCell)source.model;
		
		//并确保当前起始bkxy有足够的空间放置字段项，标签，宽度，统计，左分组属性，如果空间不够，则调整
		if (coord.direction == 1) {
			tableView.ensureRows(coord.row + fields.size());
			tableView.ensureColumns(coord.col + 2);
		}
		else {
			tableView.ensureColumns(coord.col + fields.size());
			tableView.ensureRows(coord.row + 2);
		}
		Row row = null;
		//用于定位
		int c = 0;
		for(int i=0; i<fields.size(); ++i) {
			try {
				row = fields.get(i);
			}catch(Exception ex) {}
			if (!row.getString("layout").equals("true")) continue;
			
			//刷新字段内容
			String code = ExprBuilder.fieldExpr(this.document, source.model.id, row.getString("NAME"));
			// c counts only ticked rows, so skipped rows leave no gaps in the grid.
			if (c == 0) {//首字段特殊处理
				source.setContentText(code);	
				DocElement.setText(source.model, code);
				//设置字段格式
				this.applyStyle(source.model, "data");
			}
			else if (coord.direction == 1) {
				this.setCellStyle(tableView, coord.row + c, coord.col, "data");
				tableView.setCellText(coord.row + c, coord.col, code);
			}
			else {
				this.setCellStyle(tableView, coord.row, coord.col + c, "data");
				tableView.setCellText(coord.row, coord.col + c, code);
			}
			
			//如果是行方向扩展，标签字段左边一个，否则上边一个
			if (coord.direction == 1) {
				// Labels are only written when a column exists to the left; in row direction the
				// style call still goes to row-1, and setCellStyle swallows the exception when
				// that row is out of range.
				if (coord.col > 0) {
					this.setCellStyle(tableView, coord.row + c, coord.col - 1, "label");
					tableView.setCellText(coord.row + c, coord.col - 1, row.getString("LABEL"));
				}
			}
			else {
				this.setCellStyle(tableView, coord.row - 1, coord.col + c, "label");
				if (coord.row > 0) {
					tableView.setCellText(coord.row - 1, coord.col + c, row.getString("LABEL"));
				}
			}
			//如果是行方向扩展，统计字段在字段右边一个，否则在下边1个
			if (row.getString("STAT").length()>0) {
				// The stat cell text is the aggregate over the panel's row set, for example
				// {%sum(<row set expr>, price)%}.
				String statCode = new StringBuffer("{%").append(row.getString("STAT")).append("(")
				.append(ExprBuilder.rowSetExpr(this.document, source.model.id, false, false)).append(", ").append(row.getString("NAME")).append(")%}").toString();
				if (coord.direction == 1) {
					this.setCellStyle(tableView, coord.row + c, coord.col + 1, "stat");
					tableView.setCellText(coord.row + c, coord.col + 1, statCode);
				}
				else {
					this.setCellStyle(tableView, coord.row + 1, coord.col + c, "stat");
					tableView.setCellText(coord.row + 1, coord.col + c, statCode);
				}
			}
			
			++c;
		}
		tableView.repaint();
	}
	
	/**
	 * Any exception, including an index outside the grid, is dropped, so styling a cell that does
	 * not exist does nothing.
	 */
	private void setCellStyle(TableEditor table, int row, int col, String style) {
		try {
			applyStyle(table.cells[row][col], style);
		}catch(Exception ex){}
	}
	
	/**
	 * Group-stat mode on a table editor, starting at the selection. Each left-group cell gets a
	 * grouping query filtered by the outer groups' current values, the cell after the groups gets
	 * a detail query filtered by all of them, and stat cells below read aggregates from the group
	 * cells.
	 */
	protected void buildGroupStat() {
		TableEditor source = (TableEditor)this.target;
		
		//左分组
		ArrayList leftGroup = new ArrayList();
		//被统计值
		ArrayList statItems = new ArrayList();
		//非分组字段
		ArrayList f = new ArrayList();
		
		RowSet fields = ((RowSetTableModel)this.table.getModel()).rowSet;
		// s gathers aggregates, each with a leading comma, so it can follow a group name directly,
		// such as ",sum(x) x".
		StringBuffer s = new StringBuffer();
		for(int i=0; i<fields.size(); ++i) {
			try {
				Row row = fields.get(i);
				if (row.getString("LGRP").equals("true")) {
					leftGroup.add(new Field(row.getString("NAME")));
				}
				else {
					f.add(new Field(row.getString("NAME")));
				}
				if (row.getString("STAT").length() > 0) {
					s.append(",");
					statItems.add(new Field(row.getString("NAME")));
					s.append(row.getString("STAT"))
					.append("(").append(row.getString("NAME")).append(") ")
					 .append(row.getString("NAME"));
				}
			}catch(HgException ex) {}
		}
		
		//当前起始bkxy
		Point loc = source.selectionStart;
		//并确保当前起始bkxy有足够的空间放置字段项，标签，宽度，统计，左分组属性，如果空间不够，则调整
		source.ensureRows(loc.y + leftGroup.size() + 2 + 1);
		source.ensureColumns(loc.x + fields.size() + 2);
		
		String otherCondCode = new StringBuffer(" from s('").append(this.rowSetName).append("')").toString();
		
		//生成分组数据
		//分别按n种方式进行分组，生成不同的连接条件
		StringBuffer c = new StringBuffer();
		for(int i=0; i<leftGroup.size(); ++i) {
			Field group = (Field)leftGroup.get(i);
			c.setLength(0);
			// Example with groups a and b in cells c0 and c1: cell x gets "select a,sum(x) x from
			// s('ds') group by a", and cell x+1 adds " where a=v('c0','a')" before grouping by b.
			c.append("select ").append(group.name).append(s.toString()).append(otherCondCode);
			if (i > 0) {
				c.append(" where ");
				for(int k=0; k<i; ++k) {
					if (k > 0) c.append(" and ");
					Field f2 = (Field)leftGroup.get(k);
					c.append(f2.name).append("=");
					c.append("v('").append(source.cells[loc.y][loc.x+k].id).append("','").append(f2.name).append("')");
				}
			}
			c.append(" group by ").append(group.name);
			TableCell data = source.cells[loc.y][loc.x + i];
			// The region selected before styling runs down from the group cell, one row fewer for
			// each deeper group.
			source.selectRegion(loc.y, loc.x + i, loc.y + leftGroup.size() - i, loc.x + i);
			this.applyStyle(data, "stat");
			data.sql = c.toString();
			//设置动态个性化属性内容表达式
			DocElement.setText(data, ExprBuilder.fieldExpr(this.document, data.id, group.name));
		}
		
		//从分组数据回到其他数据
		c.setLength(0);
		c.append("select ");
		for(int i=0; i<f.size(); ++i) {
			Field field = (Field)f.get(i);
			if (i > 0) c.append(",");
			c.append(field.name);
		}
		c.append(otherCondCode).append(" where ");
		for(int i=0; i<leftGroup.size(); ++i) {
			if (i>0) c.append(" and ");
			Field group = (Field)leftGroup.get(i);
			c.append(group.name).append("=");
			c.append("v('").append(source.cells[loc.y][loc.x + i].id).append("','").append(group.name).append("')");
		}
		
		TableCell data = source.cells[loc.y][loc.x + leftGroup.size()];
		data.sql = c.toString();
		String gid = data.id;
		//生成其他数据
		for(int i=0; i<f.size(); ++i) {
			Field field = (Field)f.get(i);
			data = source.cells[loc.y][loc.x + leftGroup.size() + i];
			this.applyStyle(data, "data");
			DocElement.setText(data, ExprBuilder.fieldExpr(this.document, gid, field.name));
		}
		
		//生成统计字段
		for(int i=0; i<leftGroup.size(); ++i) {
			for(int k=0; k<statItems.size(); ++k) {
				Field field = (Field)statItems.get(k);
				data = source.cells[loc.y + i + 1][loc.x + leftGroup.size() + k];
				this.applyStyle(data, "data");
				DocElement.setText(data, ExprBuilder.fieldExpr(this.document, source.cells[loc.y][loc.x + leftGroup.size() - i - 1].id, field.name));
			}
		}
		
	}
	
	/**
	 * Cross-stat mode on a table editor. Left-group cells run along row y+T from column x;
	 * top-group cells run down column x+L from row y; the data grid fills the area to the lower
	 * right. T, L and S below are the top, left and stat counts.
	 */
	protected void buildCrossGroup() {
		TableEditor source = (TableEditor)this.target;
		
		//左分组
		ArrayList leftGroup = new ArrayList();
		//上分组
		ArrayList topGroup = new ArrayList();
		//被统计值
		ArrayList statItems = new ArrayList();
		
		RowSet fields = ((RowSetTableModel)this.table.getModel()).rowSet;
		for(int i=0; i<fields.size(); ++i) {
			try {
				Row row = fields.get(i);
				if (row.getString("LGRP").equals("true")) {
					leftGroup.add(new Field(row.getString("NAME")));
				}
				if (row.getString("TGRP").equals("true")) {
					topGroup.add(new Field(row.getString("NAME")));
				}
				if (row.getString("STAT").length() > 0) {
					// Each stat item is kept as a Field whose name is the whole aggregate text,
					// such as "sum(x) ", ready to go into a select list.
					statItems.add(new Field(new StringBuffer(String.valueOf(row.getString("STAT"))).append("(").append(row.getString("NAME")).append(") ").toString()));
				}
			}catch(HgException ex) {}
		}
		
		//当前起始bkxy
		Point loc = source.selectionStart;
		//并确保当前起始bkxy有足够的空间放置字段项，标签，宽度，统计，左分组属性，如果空间不够，则调整
		source.ensureRows(loc.y + topGroup.size() + leftGroup.size() + 1);
		// Columns cover the left groups plus one block of S cells per top group, plus one block
		// for totals, at least one wide when S is 0.
		source.ensureColumns(loc.x + topGroup.size() * statItems.size() + leftGroup.size() + Math.max(statItems.size(), 1));
		
		String otherCondCode = new StringBuffer(" from s('").append(this.rowSetName).append("')").toString();
		
		//左分组标题
		//分别按n种方式进行分组，生成不同的连接条件
		StringBuffer c = new StringBuffer();
		Field group = null;
		for(int i=0; i<leftGroup.size(); ++i) {
			group = (Field)leftGroup.get(i);
			c.setLength(0);
			c.append("select ").append(group.name).append(otherCondCode);
			if (i > 0) {
				c.append(" where ");
				for(int k=0; k<i; ++k) {
					if (k > 0) c.append(" and ");
					Field f2 = (Field)leftGroup.get(k);
					c.append(f2.name).append("=");
					c.append("v('").append(source.cells[loc.y+topGroup.size()][loc.x+k].id).append("','").append(f2.name).append("')");
				}
			}
			c.append(" group by ").append(group.name);
			// Both axis queries are ordered by the group value, so labels come out sorted.
			c.append(" order by ").append(group.name);
			TableCell data = source.cells[loc.y+topGroup.size()][loc.x + i];
			
			data.sql = c.toString();
			
			this.applyStyle(data, "label");
			DocElement.setText(data, ExprBuilder.fieldExpr(this.document, data.id, group.name));
			
		}
		//上分组标签
		for(int i=0; i<topGroup.size(); ++i) {
			group = (Field)topGroup.get(i);
			c.setLength(0);
			c.append("select ").append(group.name).append(otherCondCode);
			if (i > 0) {
				c.append(" where ");
				for(int k=0; k<i; ++k) {
					if (k > 0) c.append(" and ");
					Field f2 = (Field)topGroup.get(k);
					c.append(f2.name).append("=");
					c.append("v('").append(source.cells[loc.y+k][loc.x+leftGroup.size()].id).append("','").append(f2.name).append("')");
				}
			}
			c.append(" group by ").append(group.name);
			c.append(" order by ").append(group.name);
			TableCell data = source.cells[loc.y+i][loc.x+leftGroup.size()];
			data.sql = c.toString();
			// Top-group cells get direction 1; left-group cells keep their own direction.
			data.direction = 1;
			this.applyStyle(data, "label");
			DocElement.setText(data, ExprBuilder.fieldExpr(this.document, data.id, group.name));
		}
		//数据
		c.setLength(0);
		
		StringBuffer topWhere = new StringBuffer();
		StringBuffer leftWhere = new StringBuffer();
		StringBuffer totalWhere = new StringBuffer();
		// i and k run from the innermost group down to -1; the where clause filters on left groups
		// 0..i and top groups 0..k, and -1 drops that axis's filter to give a total. Example with
		// one left, one top and one stat: (i 0, k 0) writes cell (y+1, x+1) filtered on both, (0,
		// -1) writes (y+1, x+2) on the left only, (-1, 0) writes (y+2, x+1), and (-1, -1) writes
		// (y+2, x+2) with no where clause.
		for(int i=leftGroup.size()-1; i>=-1; --i) {
			// These only alias the reused buffers, which are cleared on each pass.
			StringBuffer leftSql = leftWhere;
			StringBuffer topSql = topWhere;
			leftSql.setLength(0);
			for(int k=0; k<=i; ++k) {
				if (k > 0)leftSql.append(" and ");
				group = (Field)leftGroup.get(k);
				leftSql.append(group.name).append("=");
				leftSql.append("v('").append(source.cells[loc.y+topGroup.size()][loc.x + k].id).append("','").append(group.name).append("')");
			}
			
			for(int k=topGroup.size()-1; k>=-1; --k) {
				topSql.setLength(0);
				for(int j=0; j<=k; ++j) {
					if (j > 0)topSql.append(" and ");
					group = (Field)topGroup.get(j);
					topSql.append(group.name).append("=");
					topSql.append("v('").append(source.cells[loc.y+j][loc.x+leftGroup.size()].id).append("','").append(group.name).append("')");
				}
				
				totalWhere.setLength(0);
				
				if (leftSql.length() > 0 || topSql.length() > 0) {
					totalWhere.append(" where ");
					if (leftSql.length() > 0) {
						totalWhere.append(leftSql);
					}
					if (topSql.length() > 0) {
						if (leftSql.length() > 0) totalWhere.append(" and ");
						totalWhere.append(topSql);
					}
				}
				
				for(int j=0; j<statItems.size(); ++j) {
					TableCell data = source.cells[loc.y+topGroup.size()+(leftGroup.size()-1-i)][loc.x+leftGroup.size()+(topGroup.size()-1-k)*statItems.size() + j];
					this.applyStyle(data, "data");
					// Each data cell holds a whole query, such as {%select sum(x) from s('ds')
					// where a=...%}.
					DocElement.setText(data, new StringBuffer("{%select ").append(((Field)statItems.get(j)).name).append(otherCondCode).append(totalWhere.toString()).append("%}").toString());
				}
				
			}
			
		}
		
	}
	
	/**
	 * Returns a fresh BlockBox for the target document. When the selected template has a style
	 * under this id, the new box copies that style's attributes, its first paragraph's attributes
	 * and its first run's attributes with TEXT emptied.
	 */
	public BlockBox newStyledShape(String id) {
		HashMap styles = (HashMap)layoutStyles.get(this.templateBox.getSelectedItem());
		// With no template chosen, or no style under this id, a plain BlockBox with one empty
		// paragraph and run is returned, since callers write into its first run.
		if (styles == null || !styles.containsKey(id)) {
			BlockBox shape = new BlockBox(this.target.getDocument());
			TextParagraph paragraph = new TextParagraph(this.target.getDocument());
			paragraph.children.add(new TextRun2(this.target.getDocument()));
			shape.children.add(paragraph);
			return shape;
		}
		else {
			//克隆一个
			BlockBox model = (BlockBox)styles.get(id);
			HashMap attr = model.getAttributes();
			// Name and geometry are removed so the id and the setBounds calls of the builders
			// decide them.
			attr.remove("name");
			//位置大小调整
			attr.remove("left");
			attr.remove("top");
			attr.remove("width");
			attr.remove("height");
			BlockBox shape = new BlockBox(this.target.getDocument(), attr);
			
			//仅设置第一个段落属性，避免重复
			for(int i=0; i<model.children.size(); ++i) {
				if (model.children.get(i) instanceof TextParagraph) {
					TextParagraph paraModel = (TextParagraph)model.children.get(i);
					TextParagraph paragraph = new TextParagraph(this.target.getDocument(), paraModel.getAttributes());
					shape.children.add(paragraph);
					for(int k=0; k<paraModel.children.size(); ++k) {
						if (paraModel.children.get(k) instanceof TextRun2) {
							HashMap attrs = ((TextRun2)paraModel.children.get(k)).getAttributes();
							//不要内容
							attrs.put("TEXT", "");
							TextRun2 run = new TextRun2(this.target.getDocument(), attrs);
							paragraph.children.add(run);
							//仅设置第一个TextRun属性，避免重复
							break;
						}
					}
					break;
				}
			}
			return shape;
		}
	}
	
	/**
	 * Applies the selected template's style for this id to an existing element: the box attributes
	 * less name and geometry, then the first paragraph's and first run's attributes. It returns
	 * early when no style matches or the style has no paragraph holding a run.
	 */
	private void applyStyle(DocElement shape, String id) {
		HashMap styles = (HashMap)layoutStyles.get(this.templateBox.getSelectedItem());
		if (styles == null || !styles.containsKey(id)) return ;
		
		BlockBox model = (BlockBox)styles.get(id);
		HashMap attr = model.getAttributes();
		attr.remove("name");
		//位置大小调整
		attr.remove("left");
		attr.remove("top");
		attr.remove("width");
		attr.remove("height");
		shape.setAttributes(attr);
		
		//仅设置第一个段落属性，避免重复
		TextParagraph modelParagraph = null;
		TextRun2 modelRun = null;
		for(int i=0; i<model.children.size(); ++i) {
			if (model.children.get(i) instanceof TextParagraph) {
				modelParagraph = (TextParagraph)model.children.get(i);
				for(int k=0; k<modelParagraph.children.size(); ++k) {
					if (modelParagraph.children.get(k) instanceof TextRun2) {
						modelRun = (TextRun2)modelParagraph.children.get(k);
						//仅设置第一个TextRun属性，避免重复
						break;
					}
				}
				break;
			}
		}
		
		if (modelParagraph == null || modelRun == null) return;
		
		TextParagraph paragraph = null;
		TextRun2 run = null;
		//只修改第一个段落
		for(int i=0; i<shape.children.size(); ++i) {
			Object child = shape.children.get(i);
			if (child instanceof TextParagraph) {
				paragraph = (TextParagraph)child;
				Object p_sub = paragraph.children.get(0);
				if (p_sub instanceof TextRun2) {
					run = (TextRun2)p_sub;
				}
				else {
					run = new TextRun2(shape.document);
					paragraph.children.add(modelRun);
				}
				break;
			}
		}
		
		HashMap attrs = modelParagraph.getAttributes();
		attrs.remove("name");
		
		if (paragraph != null) {
			paragraph.setAttributes(attrs);
		}
		else {
			paragraph = new TextParagraph(shape.document, attrs);
			shape.children.add(paragraph);
		}
		
		attrs = modelRun.getAttributes();
		//不要内容
		attrs.remove("TEXT");
		if (run != null) {
			run.setAttributes(attrs);
		}
		else {
			run = new TextRun2(shape.document, attrs);
			paragraph.children.add(run);
		}
	}
	
	/**
	 * Maps each template's id to a map holding the whole template under "" and its label, data and
	 * stat child boxes under those ids; it is static and shared by every wizard.
	 */
	public static HashMap layoutStyles;
	public static void loadDefaultStyles() {
		loadStyles( (InputStream)null );
	}
	
	/**
	 * The map is replaced before reading, so a failed load leaves it empty or partly filled and
	 * only logs the error. The source is the given stream, else the configured file, else the copy
	 * bundled beside XDoc when no configured file exists.
	 */
	public static void loadStyles(InputStream in) {
		layoutStyles = new HashMap();
		try{
			// Without a layoutStyle.xdoc in the conf directory, the one shipped beside XDoc is used.
			if (in == null && !new java.io.File(HgConfig.getConf("doc.layoutStyle", "layoutStyle.xdoc")).exists()) {
				in = XDoc.class.getResourceAsStream("layoutStyle.xdoc");
			}
			XDoc model = XmlReader.read(((in != null) ? in : HgConfig.getConfIn("doc.layoutStyle", "layoutStyle.xdoc")), false);
			for (int i = 0; i < model.shapeList.size(); i++) {
				
				// Only block boxes at the top level become templates.
				if (!(model.shapeList.get(i) instanceof BlockBox)) {
					// 不是显示形状
					continue;
				}
				// 如果此组件是模板组件
				BlockBox layout = (BlockBox) model.shapeList.get(i);
				HashMap styles = new HashMap();
				styles.put("", layout);
				
				for(int k=0; k<layout.children.size(); ++k) {
					if (layout.children.get(k) instanceof BlockBox) {
						BlockBox cell = (BlockBox)layout.children.get(k);
						// Children whose ids are not label, data or stat are ignored.
						if (cell.id.equals("label") || cell.id.equals("data") || cell.id.equals("stat")) {
							styles.put(cell.id, cell);
						}
					}
				}
				layoutStyles.put(layout.id, styles);
			}
		}catch(Exception ex) {Log.error(new StringBuffer().append("加载布局格式库失败：").append(HgException.getStackTraceMsg(ex)).toString());}
	}
	
	/**
	 * A table whose rows can be reordered by dragging within it. The drag carries the selected row
	 * index; the drop removes that row and inserts it at the row under the pointer.
	 */
	static class LayoutTable extends JTable implements DropTargetListener, DragSourceListener, DragGestureListener {
		DropTarget dropTarget;
		DragSource dragSource;
		final LayoutWizard owner;
		
		public LayoutTable(LayoutWizard owner, RowSetTableModel model) {
			super(model);
			
			this.owner = owner;
			
			dropTarget = new DropTarget(this, this);
			dragSource = DragSource.getDefaultDragSource();
			dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}
	
		public void dragEnter(DropTargetDragEvent dtde) { }
		public void dragExit(DropTargetEvent dte) { }
		public void dragOver(DropTargetDragEvent dtde) { 
			// Selecting the row under the pointer shows where the dragged row will land.
			int row = this.rowAtPoint(dtde.getLocation());
			this.setRowSelectionInterval(row, row);
		}
		
		public void dropActionChanged(DropTargetDragEvent event) {}
	
		public void dragDropEnd(DragSourceDropEvent dsde) {	}
		public void dragEnter(DragSourceDragEvent dsde) { }
		public void dragExit(DragSourceEvent dse) { }
		public void dragOver(DragSourceDragEvent dsde) {}
		public void dropActionChanged(DragSourceDragEvent dsde) { }
	
		public void dragGestureRecognized(DragGestureEvent dge) {	
			TransferableMap m = new TransferableMap();
			// Only the row index travels, so the row moved is the one selected when the drag
			// began.
			m.put("row", new Integer(this.getSelectedRow()));
			dge.startDrag(DragSource.DefaultMoveDrop, m, this);
		}
	
		public void drop(DropTargetDropEvent event) {
			Transferable t = event.getTransferable();
			event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			DataFlavor [] flavors = t.getTransferDataFlavors();
			for(int i=0; i<flavors.length; ++i) {
				Object data = null;
				try {
					data = t.getTransferData(flavors[i]);
				}catch(Exception ex) {}
				if (data != null) {
					if (data instanceof Integer) {
						int from = ((Integer)data).intValue();
						int to = rowAtPoint(event.getLocation());
						RowSet set = ((RowSetTableModel)this.getModel()).rowSet;
						
						try {
							Row row = set.get(from);
							// The row is inserted at the drop index counted after removal: moving
							// A from 0 to 2 in A,B,C,D gives B,C,A,D.
							set.remove(from);
							set.add(to, row);
						}catch(HgException ex) {}
					}
				}
			}
			// The rowSet was edited directly, so the table is refreshed before the drop is
			// reported done.
			this.updateUI();
			event.getDropTargetContext().dropComplete(true);
		}
	}
	/**
	 * Draws flag cells as check boxes, built anew for each paint from the cell value and unticked
	 * unless it converts to true.
	 */
	static class CheckBoxRenderer extends DefaultTableCellRenderer {
		
		final LayoutWizard owner;
		
		CheckBoxRenderer(LayoutWizard owner) {
			this.owner = owner;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			JCheckBox box = new JCheckBox("", ValueConverter.toBooleanOrFalse(value));
			// Unselected cells get a white background; selected cells keep the check box's own
			// background.
			if (!isSelected) box.setBackground(Color.WHITE);
			
			return box;
		}
	}
	/**
	 * With the auto-field type, every column but the first is shrunk to zero width; otherwise
	 * LABEL, WIDTH and STAT widths are restored, while NAME at index 2 stays hidden as initTable
	 * left it.
	 */
	static class ChangeTypeListener implements ActionListener {
		final LayoutWizard owner;
		ChangeTypeListener(LayoutWizard owner) {
			this.owner = owner;
		}
		public void actionPerformed(ActionEvent event) {
			if (owner.typeBox.getSelectedItem().toString().equals("自动字段")) {
				//隐藏除前面以外的所有列
				TableColumnModel cols = owner.table.getColumnModel();
				for(int i=1; i<cols.getColumnCount(); ++i) {
					cols.getColumn(i).setMaxWidth(0);
					cols.getColumn(i).setMinWidth(0);
					cols.getColumn(i).setPreferredWidth(0);
					cols.getColumn(i).setWidth(0);
				}
				// The same column model is set again after its widths are changed.
				owner.table.setColumnModel(cols);
			}
			else {
				//恢复标签列和宽度列
				TableColumnModel cols = owner.table.getColumnModel();
				if (owner.mode != MODE_CROSS) {
					cols.getColumn(1).setMaxWidth(Integer.MAX_VALUE);
					cols.getColumn(1).setMinWidth(100);
					cols.getColumn(1).setPreferredWidth(100);
					cols.getColumn(1).setWidth(100);
					cols.getColumn(3).setMaxWidth(40);
					cols.getColumn(3).setMinWidth(40);
					cols.getColumn(3).setPreferredWidth(40);
					cols.getColumn(3).setWidth(40);
					cols.getColumn(4).setMaxWidth(80);
					cols.getColumn(4).setPreferredWidth(80);
					cols.getColumn(4).setWidth(80);
				}
				else {
					//crossTab无标签字段和宽度字段
					cols.getColumn(4).setMaxWidth(Integer.MAX_VALUE);
					cols.getColumn(4).setMinWidth(100);
					cols.getColumn(4).setPreferredWidth(100);
					cols.getColumn(4).setWidth(100);
				}
				
				owner.table.setColumnModel(cols);

			}
		}
	}
	/**
	 * Enables the field table for every type index except 2, which disables it.
	 */
	static final class TableEnableListener extends ReferencedActionListener {

		public void actionPerformed(ActionEvent e) {
			switch (wizard.typeBox.getSelectedIndex()) {
				case 0:
				case 1:
				{
					wizard.table.setEnabled(true);
					break;
				}
				case 2:
				{
					wizard.table.setEnabled(false);
					break;
				}
				default:
				{
					wizard.table.setEnabled(true);
					break;
				}
			}
		}

		TableEnableListener(LayoutWizard wizard, Object reference) {
			// The reference goes to the ReferencedActionListener base; the wizard is kept for the
			// type box and table lookups.
			super(reference);
			this.wizard = wizard;
		}

		private final LayoutWizard wizard;
	}
}
