package com.hg.xdoc;

/**
 * XML数据选择器。
 */
public interface XDataSelector {
	/**
	 * 选择XML数据。
	 * @return XML文档字符串
	 */
	String select();
}
