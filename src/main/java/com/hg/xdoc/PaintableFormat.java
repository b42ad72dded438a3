package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * 逐页绘制的扩展格式：文档的每一页画在nextPage返回的绘图上下文上。用XDocIO.setXFormat登记。
 */
public interface PaintableFormat {
	/**
	 * 开始输出。
	 * @param out 输出流
	 * @param width 页宽
	 * @param height 页高
	 */
	public void begin(OutputStream out, int width, int height) throws Exception;

	/**
	 * 下一页。
	 * @return 本页的绘图上下文，为null时跳过本页
	 */
	public Graphics2D nextPage() throws Exception;

	/**
	 * 结束输出。
	 */
	public void end() throws Exception;
}
