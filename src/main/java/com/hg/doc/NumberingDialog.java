/*
 * Modal dialog that builds a numbering pattern for list items from a prefix, a sequence style and
 * a suffix. showWith stores the expression text to number by and shows the dialog, which blocks
 * because it is modal; buildPattern is read afterwards. For the five numeric styles the text is
 * wrapped in a {%...%} template expression, while any other selection is inserted literally.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ChoiceBox;
import com.hg.swing.FormField;

import java.awt.BorderLayout;

// 设置项目符号和编号对话框
public class NumberingDialog extends BaseDialog
{
	/**
	 * Expression placed inside the generated template; showWith sets it, so call showWith before
	 * buildPattern.
	 */
	private String inputText;
	
	public NumberingDialog()
	{
		initComponents();
		setModal(true);
		setTitle("项目符号和编号");
	}
	
	public void initComponents()
	{
		ChoiceBox preChoice=new ChoiceBox();
		preChoice.setEditable(true);
		// The empty first item gives a pattern with no prefix; all three boxes are editable, so
		// typed text is also accepted.
		preChoice.addItem("");
		preChoice.addItem("(");
		preChoice.addItem("[");
		preChoice.addItem("<");
		
		ChoiceBox postChoice=new ChoiceBox();
		postChoice.setEditable(true);
		postChoice.addItem("");
		postChoice.addItem("、");
		postChoice.addItem(")");
		postChoice.addItem("]");
		postChoice.addItem(">");
		
		ChoiceBox seqChoice=new ChoiceBox();
		seqChoice.setEditable(true);
		seqChoice.addItem("1,2,3");
		seqChoice.addItem("a,b,c");
		seqChoice.addItem("A,B,C");
		seqChoice.addItem("一,二,三");
		seqChoice.addItem("壹,贰,叁");
		seqChoice.addItem("※");
		seqChoice.addItem("●");
		seqChoice.addItem("○");
		seqChoice.addItem("◆");
		seqChoice.addItem("◇");
		seqChoice.addItem("■");
		seqChoice.addItem("□");
		seqChoice.addItem("★");
		seqChoice.addItem("☆");
		
		items.add(new FormField("pre","前缀",preChoice));
		items.add(new FormField("seq","序号",seqChoice));
		items.add(new FormField("post","后缀",postChoice));
		getContentPane().add(createPanel(),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(240,160);
		centerOnScreen();
	}

	public String buildPattern()
	{
		StringBuffer buf=new StringBuffer();
		buf.append(getValue("pre"));
		ChoiceBox seqChoice=(ChoiceBox)findItem("seq").component;
		// Indexes 0 to 4 match the numeric styles in the order they were added to seqChoice, so
		// reordering those items changes the output. Example: prefix "(", index 1, inputText "n",
		// suffix ")" gives "({%char(96 + n)%})".
		int idx=seqChoice.getSelectedIndex();
		if (idx==0) // 1,2,3
		{
			buf.append("{%").append(inputText).append("%}");
		}
		else if (idx==1) // a,b,c
		{
			buf.append("{%char(96 + ").append(inputText).append(")%}");
		}
		else if (idx==2) // A,B,C
		{
			buf.append("{%char(64 + ").append(inputText).append(")%}");
		}
		else if (idx==3) // 一,二,三
		{
			buf.append("{%to_cnum(").append(inputText).append(")%}");
		}
		else if (idx==4) // 壹,贰,叁
		{
			buf.append("{%to_cbnum(").append(inputText).append(")%}");
		}
		else
		{
			// The symbols, and anything else selected, are copied into the pattern as they are.
			buf.append(seqChoice.getSelectedItem());
		}
		buf.append(getValue("post"));
		return buf.toString();
	}
	
	public void showWith(String inputText)
	{
		this.inputText=inputText;
		// Because the dialog is modal, this call returns only after the dialog is closed.
		setVisible(true);
	}
}
