/*
 * A dialog owned by the main frame that writes messages to the frame's status bar and quotes the
 * value that getValue returns for a key, for use in expressions.
 */
package com.hg.hub;

import com.hg.sql.ExprUtil;
import com.hg.swing.BaseDialog;

/**
 * 状态栏帮助类，负责向状态栏输出消息
 */

public class StatusHelper extends BaseDialog {
	
	/**
	 * 构造
	 */
	
	public StatusHelper () {
		super(SqlhubFrame.mainFrame);
	}
	
	/**
	 * 设置状态栏文本
	 * @param status 所设置的文本
	 */
	
	public void setStatus(String status) {
		SqlhubFrame.setStatusMsg(status);
	}
	
	public String quote (String s) {
		return ExprUtil.quote(getValue(s));
	}
}
