/*
 * A modal dialog where the user picks a loop item name and two colors, then stores an
 * alternating-row fill-color template on the selected parts of the active document view.
 * loadSelection fills in the name from the current selection and shows the dialog. confirm builds
 * a {%decode(mod(...),...)%} expression from the fields and writes it as the fillColor attribute.
 * The field keys "name", "c1" and "c2" connect initComponents, loadSelection and confirm.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.sql.ExprUtil;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.ColorUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;

/**
 * 隔行变色对话框
 */
public class RowColorDialog extends BaseDialog
{

	/**
	 * Document that supplies the active view in loadSelection and confirm, and is refreshed after
	 * the color is applied.
	 */
	private DocBuilder doc;
	
	/**
	 * 创建
	 * @param doc 文档
	 */
	public RowColorDialog(DocBuilder doc)
	{
		super();
		this.doc = doc;
		// The form fields must exist before loadSelection or confirm read or set values by key.
		initComponents();
		this.setModal(true);
		this.setTitle("隔行变色设置");
	}

    /**
     * 初始化组件
     */
    public void initComponents()
    {
    	this.items.add(new FormField("name","循环项名称",new SearchTextField()));
    	
    	// c1 is the color picked when the row index mod 2 equals 1, and c2 is used otherwise;
    	// confirm reads both through evalCellExpr.
    	this.items.add(new FormField("c1","奇行颜色",new ColorField(Color.white)));
    	this.items.add(new FormField("c2","偶行颜色",new ColorField(ColorUtil.parseColor("#f0f0f0",Color.lightGray))));
    	
        this.getContentPane().add(createPanel(),
                BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(),
                BorderLayout.SOUTH);
        this.setSize(280,160);
        centerOnScreen();
    }
    
    
    /**
     * 加载文档选中对象到界面
     */
    public void loadSelection()
    {
    	DocView view = (DocView)doc.getActiveOrView();
    	if(view instanceof TableEditor)
    	{
    		// selectionStart stores the column in x and the row in y, so the cell is looked up as
    		// cells[row][column].
    		Point p = ((TableEditor)view).selectionStart;
    		this.setValue("name",((TableEditor)view).cells[p.y][p.x].id);
    	}else
    	{
    		this.setValue("name",view.getName());
    	}
    	// The dialog was made modal in the constructor, so this call blocks until the user closes
    	// it.
    	this.setVisible(true);
    }
    
    /**
     * 将表单字段值转换为表达式文本
     */
    public String evalCellExpr(String expr)
    {
    	// Reads the field's current value by key; the quoted text is placed as a literal argument
    	// in the decode expression that confirm builds.
    	return ExprUtil.quote(getValue(expr));
    }
    
    /**
     * 执行填充色设置
     */
    @Override
    public void confirm()
    {
    	StringBuffer val = new StringBuffer();
    	// Produces text of the form {%decode(mod(<index>,2),1,<c1>,<c2>)%}: the row index from
    	// ExprBuilder for the named loop item selects c1 when the index is odd and c2 otherwise.
    	val.append("{%decode(mod(").append(ExprBuilder.indexExpr(doc,getValue("name"),"i",false));
    	val.append(",2),1,").append(evalCellExpr("c1")).append(",");
    	val.append(evalCellExpr("c2")).append(")%}");
    	
    	DocView active_view = (DocView)doc.getActiveOrView();
    	// Outside a table editor, every selected shape and selected sub-view gets the expression;
    	// the table editor applies it through its own setFillColor.
    	if(!(active_view instanceof TableEditor))
    	{
    		boolean change = false;
    		for(int i=0;i<active_view.shapes.size();i++)
    		{
    			DocView ti = (DocView)active_view.shapes.get(i);
    			if(ti.selected)
    			{
    				change = true;
    				ti.model.putAttribute("fillColor",val.toString());
    			}
    		}
    		for(int i=0;i<active_view.subViews.size();i++)
    		{
    			DocView ti = (DocView)active_view.subViews.get(i);
    			if(ti.selected)
    			{
    				change = true;
    				ti.model.putAttribute("fillColor",val.toString());
    			}
    		}
    		
    		// If nothing was selected, the view's own model takes the fill color instead, so
    		// confirm never does nothing.
    		if(!change)
    		{
    			active_view.model.putAttribute("fillColor",val.toString());
    		}
    	}else
    	{
    		((TableEditor)active_view).setFillColor(val.toString());
    	}
    	// The view is refreshed before super.confirm, so the new fill is already visible when the
    	// dialog finishes.
    	doc.refreshView();
    	super.confirm();
    }
	
}
