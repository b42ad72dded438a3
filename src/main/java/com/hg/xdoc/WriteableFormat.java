package com.hg.xdoc;

import java.io.OutputStream;

/**
 * 可写出的扩展格式：把XDOC的XML转为该格式。用XDocIO.setXFormat登记。
 */
public interface WriteableFormat {
	/**
	 * 写出。
	 * @param out 输出流
	 * @param xml XDOC文档XML
	 */
	public void write(OutputStream out, String xml) throws Exception;
}
