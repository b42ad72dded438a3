/*
 * Dialog asking for a name under which to save a query result as a table or view. confirm refuses
 * a blank name, and buildCreateSql returns a create prefix ending in as, with no query text.
 */
package com.hg.hub;

import com.hg.swing.BaseDialog;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;

/**
 * 以查询结果创建表或视图时输入对象名称，生成"create table 名称 as"或"create view 名称 as"
 */
public class CreateAsDialog extends BaseDialog {
	/** TABLE或VIEW */
	protected String objectType = "TABLE";

	public CreateAsDialog(DbSession session) throws HgException {
		super();
		items.add(new FormField("name", "名称", new SearchTextField()));
		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 100);
		centerOnScreen();
	}

	public void setObjectType(String type) {
		objectType = type;
		// Any type other than VIEW gets the table title.
		setTitle(type.equals("VIEW") ? "存为视图" : "存为表");
	}

	/**
	 * 名称为空时拒绝
	 */
	public void confirm() {
		// A name of only spaces is also refused, and the dialog stays open.
		if (getValue("name").trim().length() == 0) {
			showMessage("名称不能为空");
			return;
		}
		super.confirm();
	}

	public String buildCreateSql() {
		// Example: objectType VIEW and name " v1 " give "create view v1 as".
		return "create " + objectType.toLowerCase() + " " + getValue("name").trim() + " as";
	}
}
