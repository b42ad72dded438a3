package com.hg.xdoc;

import java.io.InputStream;

/**
 * 可读入的扩展格式：把该格式的内容转为XDOC的XML。用XDocIO.setXFormat登记。
 */
public interface ReadableFormat {
	/**
	 * 读入。
	 * @param in 输入流
	 * @return XDOC文档XML
	 */
	public String read(InputStream in) throws Exception;
}
