/*
 * Maps a filter name to a jhlabs image filter and runs it on the image. param is a comma-separated
 * list whose first value is the numeric setting, with a default per filter. Names that are not
 * recognised return the input image itself. Emboss is handled on its own because it can recolour
 * its result.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.CircleFilter;
import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.CrystallizeFilter;
import com.jhlabs.image.EmbossFilter;
import com.jhlabs.image.FeedbackFilter;
import com.jhlabs.image.FlipFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GlintFilter;
import com.jhlabs.image.GlowFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.KaleidoscopeFilter;
import com.jhlabs.image.LightFilter;
import com.jhlabs.image.MirrorFilter;
import com.jhlabs.image.OilFilter;
import com.jhlabs.image.PerspectiveFilter;
import com.jhlabs.image.ShadowFilter;
import com.jhlabs.image.SharpenFilter;
import com.jhlabs.image.TwirlFilter;
import com.jhlabs.image.WeaveFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * 按名称的图片滤镜(jhlabs filters库)：滤镜对话框中FilterRegistry自带之外的各项。
 * 参数格式与滤镜对话框(FilterDialog)生成的一致，角度为度。
 */
public class ImageFilters {

	/**
	 * @return 处理后的图片，名称不认识时为原图
	 */
	public static BufferedImage applyFilter(BufferedImage image, String name, String param) {
		if (param == null) {
			// A null param is treated as empty so the split below can run.
			param = "";
		}
		String[] ps = param.split(",");
		BufferedImageOp op = null;
		if (name.equals("gray")) {
			op = new GrayscaleFilter();
		} else if (name.equals("contrast")) {
			// 0..100 对应对比度1..2
			ContrastFilter f = new ContrastFilter();
			// Example: 50 gives contrast 1.5.
			f.setContrast(1 + ValueConverter.toInt(ps[0], 0) / 100f);
			op = f;
		} else if (name.equals("invert")) {
			op = new InvertFilter();
		} else if (name.equals("fliph") || name.equals("flipv")) {
			op = new FlipFilter(name.equals("fliph") ? FlipFilter.FLIP_H : FlipFilter.FLIP_V);
		} else if (name.equals("perspective")) {
			// 上边收窄四分之一
			int w = image.getWidth();
			int h = image.getHeight();
			// The top corners move in to w/4 and 3w/4 while the bottom corners stay. Example:
			// width 200 gives a top edge from 50 to 150.
			op = new PerspectiveFilter(w / 4f, 0, w * 3 / 4f, 0, w, h, 0, h);
		} else if (name.equals("mirror")) {
			op = new MirrorFilter();
		} else if (name.equals("twirl")) {
			TwirlFilter f = new TwirlFilter();
			// The angle is given in degrees (default 90) and converted to radians.
			f.setAngle((float) Math.toRadians(ValueConverter.toInt(ps[0], 90)));
			op = f;
		} else if (name.equals("circle")) {
			op = new CircleFilter();
		} else if (name.equals("kaleidoscope")) {
			op = new KaleidoscopeFilter();
		} else if (name.equals("glow")) {
			op = new GlowFilter();
		} else if (name.equals("light")) {
			LightFilter f = new LightFilter();
			((LightFilter.Light) f.getLights().get(0)).setAzimuth((float) Math.toRadians(ValueConverter.toInt(ps[0], 150)));
			op = f;
		} else if (name.equals("glint")) {
			// 起始值0..100为亮度阈值
			GlintFilter f = new GlintFilter();
			// Example: 30 gives threshold 0.3.
			f.setThreshold(ValueConverter.toInt(ps[0], 0) / 100f);
			op = f;
		} else if (name.equals("shadow")) {
			ShadowFilter f = new ShadowFilter();
			// Default shadow distance is 5.
			f.setDistance(ValueConverter.toInt(ps[0], 5));
			op = f;
		} else if (name.equals("blur")) {
			op = new GaussianFilter();
		} else if (name.equals("sharpen")) {
			op = new SharpenFilter();
		} else if (name.equals("emboss")) {
			EmbossFilter f = new EmbossFilter();
			// Default azimuth is 90 degrees.
			f.setAzimuth((float) Math.toRadians(ValueConverter.toInt(ps[0], 90)));
			f.setEmboss(true);
			BufferedImage r = f.filter(image, null);
			// 背景色：浮雕结果以中灰为底，换成参数给的颜色
			Color back = ps.length > 1 ? ColorUtil.parseColor(ps[1], null) : null;
			if (back != null) {
				r = ShapeFactory.replaceColor(r, new Color(127, 127, 127), back);
			}
			return r;
		} else if (name.equals("feedback")) {
			op = new FeedbackFilter();
		} else if (name.equals("chrome")) {
			op = new ChromeFilter();
		} else if (name.equals("weave")) {
			op = new WeaveFilter();
		} else if (name.equals("crystallize")) {
			op = new CrystallizeFilter();
		} else if (name.equals("oil")) {
			op = new OilFilter();
		}
		// A null destination lets the filter create the output image.
		return op == null ? image : op.filter(image, null);
	}
}
