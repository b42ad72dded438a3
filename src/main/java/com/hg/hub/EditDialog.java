/*
 * Base for form dialogs that create database objects. A subclass supplies fields in addFields and
 * the statement in buildSql, and calls buildUi once after setting its own state. showDialog resets
 * and clears the form, and confirm checks required fields. submit then executes the SQL, reports
 * status and hides the dialog only on success.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;

import java.awt.BorderLayout;

/**
 * 新建/修改对象的表单对话框。子类在addFields中加入表单字段，在buildSql中生成SQL，
 * 确定时在连接上执行该SQL，向状态栏输出结果后关闭。名称字段(name)为必填项。
 */
public abstract class EditDialog extends StatusHelper {
	/** 数据库链接 */
	protected DbSession connection;
	/** 对象类型名称，用于标题和状态信息 */
	protected String objectName = "";
	/** 缺省的目标对象名称 */
	protected String target = "";
	/** 是否模式对话框 */
	protected boolean modal = true;
	/** 批量修改模式：每个字段后有一个复选框，选中时字段值按表达式原样写入 */
	protected boolean readOnly = false;

	public EditDialog() {
		super();
	}

	public EditDialog(DbSession conn) {
		super();
		connection = conn;
		buildUi();
	}

	/**
	 * 建立界面：加入字段，设置大小，排列表单和按钮
	 */
	protected void buildUi() {
		// Fields must exist before the name field can be found and marked required; a form without
		// a name field has no field forced.
		addFields();
		FormField nameField = findItem("name");
		if (nameField != null) {
			nameField.required = true;
		}
		required = readOnly;
		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// Size is set after the panels are added and before centering, so centering uses the final
		// size.
		setupWindow();
		centerOnScreen();
		setModal(modal);
		setTitle(objectName);
	}

	/**
	 * 加入表单字段，由子类实现
	 */
	protected abstract void addFields();

	/**
	 * 设置窗口大小
	 */
	protected void setupWindow() {
		setSize(380, 200);
	}

	/**
	 * 生成要执行的SQL，由子类实现
	 */
	protected abstract String buildSql();

	/**
	 * 所创建对象的名称，用于状态信息
	 */
	protected String getTargetName() {
		return target;
	}

	/**
	 * 取字段值，去掉首尾空白
	 */
	public String getFieldValue(String name) {
		// This trimming makes whitespace-only input count as empty in confirm.
		return getValue(name).trim();
	}

	/**
	 * 批量修改模式下，字段后的复选框选中时，其值作为表达式原样写入
	 */
	protected boolean isRawField(String name) {
		FormField field = findItem(name);
		// True only when the field exists, has a check box and the box is selected.
		return field != null && field.checkBox != null && field.checkBox.isSelected();
	}

	/**
	 * 显示对话框前的准备，缺省清空所有字段
	 */
	protected void onShow() {
		for (int i = 0; i < items.size(); i++) {
			((FormField) items.get(i)).setValue2("");
		}
	}

	/**
	 * 清空字段后显示对话框
	 */
	public void showDialog() {
		// Reset so that a previous confirmation does not carry into this showing.
		confirmed = false;
		onShow();
		setTitle("新建" + objectName);
		setVisible(true);
	}

	/**
	 * 新建记录
	 */
	public void openForAdd() {
		showDialog();
	}

	/**
	 * 以一行记录的值为初值打开对话框，字段值由子类填入
	 */
	public void openForCopy(Row row) {
		// Unlike showDialog, this does not clear the fields; they keep whatever values they
		// already hold.
		confirmed = false;
		setTitle("复制" + objectName);
		setVisible(true);
	}

	/**
	 * 确定：必填字段为空时拒绝，否则执行
	 */
	public void confirm() {
		for (int i = 0; i < items.size(); i++) {
			FormField field = (FormField) items.get(i);
			// The check uses trimmed values, so a name of three spaces is rejected with that
			// field's label in the message.
			if (field.required && getFieldValue(field.name).length() == 0) {
				showMessage(field.label + "不能为空");
				return;
			}
		}
		submit();
	}

	/**
	 * 在连接上执行buildSql生成的SQL，成功后关闭对话框
	 */
	protected void submit() {
		try {
			// On any exception the dialog stays open and confirmed stays false; the status message
			// joins the object type, the target name and a fixed success text.
			connection.execute(buildSql());
			setStatus(objectName + getTargetName() + "创建成功");
			confirmed = true;
			setVisible(false);
		} catch (Exception ex) {
			showError(ex);
		}
	}
}
