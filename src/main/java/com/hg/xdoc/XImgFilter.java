package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * 扩展图片滤镜。实现类名登记在doc.xImgFilter(逗号分隔)。
 */
public interface XImgFilter {
	/**
	 * 滤镜名称，即图元filter属性的取值。
	 */
	public String getName();

	/**
	 * 滤镜说明，在滤镜列表中显示。
	 */
	public String getDescription();

	/**
	 * 参数编辑界面，为null时使用缺省的参数编辑。
	 */
	public XImgFilterEditor createEditor();

	/**
	 * 处理图片。
	 * @param img 原图片
	 * @param param 参数
	 * @return 处理后的图片
	 */
	public BufferedImage filter(BufferedImage img, String param);
}
