/*
 * Builds a modal form with one text field per document parameter, keyed by parameter name. The
 * label is the caption when it is non-empty and the name otherwise, and required parameters are
 * marked with "*". confirm keeps the dialog open while any required field is empty and reports the
 * first one. getParamValues reads every field back by name.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 运行前输入文档参数; 必填参数为空时不能确定.
 */
public class ParamInputDialog extends BaseDialog {
	private final ArrayList params;

	public ParamInputDialog(ArrayList params, XDoc doc) {
		this.params = params;
		setTitle("参数");
		setModal(true);
		for (int i = 0; i < params.size(); i++) {
			DocParam p = (DocParam) params.get(i);
			String label = p.caption != null && p.caption.length() > 0 ? p.caption : p.name;
			if (p.notNull) {
				label = label + "*";
			}
			items.add(new FormField(p.name, label, new SearchTextField(p.value)));
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// The height is 100 plus 30 per parameter, capped at 600: 5 parameters give 250, and 20
		// give 600.
		setSize(360, Math.min(600, 100 + params.size() * 30));
		centerOnScreen();
	}

	/** 显示已有的参数值 */
	public void setParamValues(Map values) {
		Iterator it = values.keySet().iterator();
		while (it.hasNext()) {
			String name = String.valueOf(it.next());
			Object v = values.get(name);
			// Null values are skipped; all others are shown through toString.
			if (v != null) {
				setValue(name, v.toString());
			}
		}
	}

	/** 输入的参数值 */
	public HashMap getParamValues() {
		HashMap result = new HashMap();
		for (int i = 0; i < params.size(); i++) {
			DocParam p = (DocParam) params.get(i);
			result.put(p.name, getValue(p.name));
		}
		return result;
	}

	public void confirm() {
		for (int i = 0; i < params.size(); i++) {
			DocParam p = (DocParam) params.get(i);
			// Returning before super.confirm leaves the dialog open so the value can be entered.
			if (p.notNull && getValue(p.name).length() == 0) {
				showMessage("请输入" + (p.caption != null && p.caption.length() > 0 ? p.caption : p.name));
				return;
			}
		}
		super.confirm();
	}
}
