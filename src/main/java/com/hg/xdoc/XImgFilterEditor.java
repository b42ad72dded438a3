package com.hg.xdoc;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * 图片控件滤镜处理界面。
 */
public interface XImgFilterEditor {
	/**
	 * 获取编辑器组件。
	 * @param filterId 过滤器唯一编码。
	 * @return 编辑器主Panel。
	 */
	public Component getComp(String filterId);

	/**
	 * 设置监听。
	 */
	public void setChangeListener(ActionListener listener);

	/**
	 * 获取参数编辑结果。
	 * @return 参数。
	 */
	public String getParam();
}
