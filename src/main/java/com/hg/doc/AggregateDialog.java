/*
 * Modal dialog for editing an aggregate template tag: the user picks an aggregate type (count,
 * sum, avg, max or min, or free text) and a field. parseExpression prefills the dialog from an
 * existing tag and shows it, and toTemplateText rebuilds the tag afterwards.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.sql.ExprUtil;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import java.awt.BorderLayout;

public class AggregateDialog extends BaseDialog
{
	private String expression = "";

	public AggregateDialog()
	{
		initComponents();
		setModal(true);
		this.setTitle("合计类型");
	}

	public void initComponents()
	{
		ChoiceBox combo = new ChoiceBox();
		combo.addItem(new ChoiceItem("count", "计数"));
		combo.addItem(new ChoiceItem("sum", "求和"));
		combo.addItem(new ChoiceItem("avg", "平均值"));
		combo.addItem(new ChoiceItem("max", "最大值"));
		combo.addItem(new ChoiceItem("min", "最小值"));
		combo.setEditable(true);
		this.items.add(new FormField("stat", "合计类型", combo));
        SearchTextField sf = new SearchTextField();
        sf.setEditable(false);
		this.items.add(new FormField("field", "合计项", sf));

		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(300, 120);
		centerOnScreen();
	}
	
	public void parseExpression(String exp)
	{
		// Drops the first four and last three characters, and the rest must contain a comma or
		// split(",")[1] throws; for example "{%f(x, y)%}" yields "x, y", so expression becomes
		// "s(x)" and the field is set to "y".
		String temp = exp.substring(4, exp.length() - 3);
		this.expression = new StringBuffer().append("s(")
			.append(temp.split(",")[0]).append(")").toString();
		if (!temp.split(",")[1].startsWith("."))
		{
			this.setValue("field", temp.split(",")[1].trim());
		}
		this.setVisible(true);
	}

	public String toTemplateText()
	{
		// With stat "sum", expression "s(x)" and field "y" this gives "{%sum(s(x), y)%}".
		return new StringBuffer().append("{%").append(getValue("stat")).append("(")
			.append(this.expression).append(", ").append(getValue("field")).append(")%}").toString();
	}

}
