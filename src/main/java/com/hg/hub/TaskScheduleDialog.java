/*
 * Collects a stored-procedure name, a start time and a repeat period with its unit, and turns them
 * into an add_task(...) call string. The constructor stores the connection and procedure name
 * before calling buildUi. buildSql later reads the values back by the same keys that addFields
 * registers.
 */
package com.hg.hub;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.DateUtil;
import com.hg.util.ValueConverter;

/**
 * 新建周期任务的对话框
 */
public class TaskScheduleDialog extends EditDialog {

	private String procedureName;

	public TaskScheduleDialog(DbSession connection, String func_exp) {
		this.connection = connection;
		this.objectName = "任务";
		this.procedureName = func_exp;
		this.buildUi();
	}

	public void setupWindow() {
		this.setSize(380, 180);
	}

	public void addFields() {
		// Prefilled with the procedure name given to the constructor.
		this.items.add(new FormField("func_exp", "存储过程", new SearchTextField(this.procedureName)));

		// Defaults to the current date and time.
		this.items.add(new FormField("start_time", "开始时间", new SearchTextField(DateUtil.nowDateTime())));

		ChoiceBox unitChoice = new ChoiceBox();
		unitChoice.addItem(new ChoiceItem("s", "秒"));
		unitChoice.addItem(new ChoiceItem("m", "分钟"));
		unitChoice.addItem(new ChoiceItem("h", "小时"));
		unitChoice.addItem(new ChoiceItem("d", "天"));
		// The unit box is built above but registered after this field, so the form shows period
		// before its unit.
		this.items.add(new FormField("period", "周期", new SearchTextField("5")));
		this.items.add(new FormField("period_unit", "周期单位", unitChoice));
	}

	protected void onShow() {
	}

	protected String getTargetName() {
		return "";
	}

	protected String buildSql() {
		StringBuffer sql = new StringBuffer("add_task(");
		sql.append(this.quote("func_exp")).append(", ");
		sql.append(this.quote("start_time")).append(", '");
		// The period is converted with toInt (passing 1 as the second argument) and joined
		// directly to the unit code. Period 5 with unit m gives add_task(<func>, <start>, '5m').
		sql.append(ValueConverter.toInt(this.getFieldValue("period"), 1) + this.getFieldValue("period_unit"));
		sql.append("')");
		return sql.toString();
	}
}
