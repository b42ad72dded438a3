package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * 扩展图片库。实现类名登记在doc.xImgLib(逗号分隔)，图片以"x库名_图片名"引用。
 */
public interface XImgLib {
	/**
	 * 图片库名称。
	 */
	public String getName();

	/**
	 * 库中的图片名称。
	 */
	public String[] getImgs();

	/**
	 * 取图片。
	 * @param name 图片名称
	 * @return 图片，没有时为null
	 */
	public BufferedImage getImg(String name);
}
