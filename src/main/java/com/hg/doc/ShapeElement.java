/*
 * Base element for drawn shapes. It holds border color, width, dash style, alignment, layering,
 * visibility and distortion, and turns them into Java2D paint and stroke. setAttributes and
 * getAttributes move these fields to and from a string map, and clone rebuilds a copy from that
 * map. applyStroke prepares a Graphics2D before an outline is drawn. The static render methods
 * paint a DocElement or a ChartPainter into an ARGB image, capped at 2000 units per side before
 * document scaling, optionally turning white transparent.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.MapValues;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 绘图元素
 */
public class ShapeElement extends ElementLayout {
    public Color color;             // 边框颜色
    public String align;            // 水平对齐
    public String valign;           // 垂直对齐
    public String zPosition;        // 图层位置
    /**
     * Border width. It is also the font size for text strokes, and shaped or text strokes are used
     * only when it is above 1.
     */
    public double weight;           // 边框宽度
    /**
     * "0" or empty draws a solid line. A leading '~', ':', '@', '#' or '$' selects a shaped or
     * text stroke, and anything else is read as a comma list of dash lengths.
     */
    public String dashStyle;        // 边框样式
    public String strokeImg;        // 边框填充图片
    public String visible;          // 是否可见
    public String distort;          // 扭曲变形
    /**
     * Shared caps, which renderImageWithBackground writes into the element's own width and height.
     */
    private static int maxHeight = 2000;        // 最大绘图高度
    private static int maxWidth = 2000;         // 最大绘图宽度

    /**
     * 构造函数
     * @param doc 文档对象
     * @param s 属性表
     */
    public ShapeElement(XDoc doc, HashMap s) {super(doc, s);}

    /**
     * 构造函数
     * @param doc 文档对象
     */
    public ShapeElement(XDoc doc) {super(doc);}

    /**
     * 初始化对象
     */
    protected void initDefaults() {
        super.initDefaults();
        typeName = "shape";
        color = Color.BLACK;
        weight = 0.5;
        dashStyle = "0";
        align = "top";
        strokeImg = "";
        zPosition = "top";
        valign = "bottom";
        distort = "";
    }

    /**
     * 载入属性
     * @param attrs 属性表
     */
    public void setAttributes(HashMap attrs) {
        super.setAttributes(attrs);
        // The color changes only when the key is present. parseColor gets null as its fallback,
        // and getAttributes writes an empty string for a null color.
        if (attrs.containsKey("color")) {
            color = ColorUtil.parseColor(MapValues.getString(attrs, "color", ""), null);
        }
        weight = MapValues.getDouble(attrs, "weight", weight);
        dashStyle = MapValues.getString(attrs, "dashStyle", dashStyle);
        strokeImg = MapValues.getString(attrs, "strokeImg", strokeImg);
        align = MapValues.getString(attrs, "align", align);
        zPosition = MapValues.getString(attrs, "zPosition", zPosition);
        valign = MapValues.getString(attrs, "valign", valign);
        visible = MapValues.getString(attrs, "visible", visible);
        distort = MapValues.getString(attrs, "distort", distort);
    }

    /**
     * 获取属性表
     * @return 属性表
     */
    public HashMap getAttributes() {
        HashMap attrs = super.getAttributes();
        attrs.put("color", color == null ? "" : ColorUtil.toHex(color));
        attrs.put("weight", String.valueOf(weight));
        attrs.put("dashStyle", dashStyle);
        attrs.put("strokeImg", strokeImg);
        attrs.put("align", align);
        attrs.put("zPosition", zPosition);
        attrs.put("valign", valign);
        attrs.put("visible", visible);
        attrs.put("distort", distort);
        attrs.putAll(extraAttributes);
        return attrs;
    }

    /**
     * 对象克隆
     * @return 成员对象
     */
    public Object clone() {
        return new ShapeElement(document, getAttributes());
    }

    /**
     * 设置绘图笔触
     * @param g 2D描绘上下文
     */
    protected void applyStroke(Graphics2D g) {
        // A loadable strokeImg tiles the border with that image at its natural size. Otherwise the
        // solid color is used.
        BufferedImage bi = ShapeFactory.loadImageFor(document, this, strokeImg, color, null, false);
        if (bi != null) {
            TexturePaint paint = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
            g.setPaint(paint);
        } else {
            g.setColor(color);
        }
        Stroke stroke = null;
        double weight1 = weight;
        // The solid stroke uses butt caps, miter joins and a miter limit of 20.
        if (dashStyle.length() == 0 || dashStyle.equals("0")) {
            stroke = new BasicStroke((float)weight1, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 20);
        } else {
            char mark = dashStyle.charAt(0);
            if ((mark == '~' || mark == ':' || mark == '@' || mark == '#'
                    || mark == '$') && weight1 > 1) {
                // '~' treats the rest of the string as path data, and ':' uses the outline of the
                // element whose id follows.
                if (mark == '~') {
                    // 路径图形样式
                    stroke = StrokeFactory.createShapeStroke(
                        ShapeFactory.parsePathData(dashStyle.substring(1)), (float)weight1);
                } else if (mark == ':') {
                    // 引用图形样式
                    stroke = StrokeFactory.createShapeStroke(DocLoader2.findElement(
                        document, dashStyle.substring(1)).getShape2(g), (float)weight1);
                } else {
                    // 文字样式
                    boolean formula = mark == '$';
                    // '$' marks formula text and '@' marks vertical text. '#' gives plain
                    // horizontal text.
                    boolean vertical = mark == '@';
                    String para = dashStyle.substring(1);
                    String fontName = "";
                    // An optional "(font)" prefix names the font. For example, "@(Serif)ABC" at
                    // weight 2.5 draws ABC vertically in Serif at size 3, because the size is the
                    // weight rounded up.
                    if (para.startsWith("(") && para.indexOf(")") > 0) {
                        fontName = para.substring(1, para.indexOf(")"));
                        para = para.substring(para.indexOf(")") + 1);
                    }
                    stroke = StrokeFactory.createTextStroke(para,
                        FontLoader.getFont(fontName, Font.PLAIN, (int)Math.ceil(weight1)),
                        formula, vertical);
                }
            } else if (mark == '~' || mark == ':' || mark == '@' || mark == '#'
                    || mark == '$') {
                // At weight 1 or less, the shaped and text marks draw a plain solid line instead.
                stroke = new BasicStroke((float)weight1, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 20);
            } else {
                // 虚线样式
                String[] comp = dashStyle.split(",");
                // Dash lengths below 1 are raised to 1 and unparsable ones become 0, so "4,0.5,x"
                // gives 4, 1, 0. The pattern starts at phase 1.
                float[] fs = new float[comp.length];
                for (int i = 0; i < comp.length; i++) {
                    try {
                        fs[i] = (float)Double.parseDouble(comp[i]);
                        if (fs[i] < 1) {
                            fs[i] = 1;
                        }
                    } catch (Exception e) {
                        fs[i] = 0;
                    }
                }
                // BasicStroke throws for some dash arrays, such as all-zero lengths, and a solid
                // stroke is used then.
                try {
                    stroke = new BasicStroke((float)weight1, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 20, fs, 1);
                } catch (Exception e1) {
                    stroke = new BasicStroke((float)weight1, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 20);
                }
            }
        }
        // Any failure from setStroke is ignored.
        try {
            g.setStroke(stroke);
        } catch (Exception e) {
            // Suppress all failures
        }
    }

    /**
     * 绘制为图像
     * @param shape 图形对象
     * @return 图像对象
     */
    public static BufferedImage renderImage(ShapeElement shape) {
        // Same as renderImageWithBackground with white removal turned on.
        return renderImageWithBackground(shape, true);
    }

    /**
     * 绘制为图像（透明背景处理可选）
     * @param shape 图形对象
     * @param removeWhite 是否去除白色背景
     * @return 图像对象
     */
    public static BufferedImage renderImageWithBackground(ShapeElement shape, boolean removeWhite) {
        BufferedImage bi = null;
        if (shape instanceof DocElement) {
            DocElement elem = (DocElement)shape;
            // Oversized elements are clamped in place, so the element keeps the capped size after
            // rendering.
            if (elem.width > maxWidth) { elem.width = maxWidth; }
            if (elem.height > maxHeight) { elem.height = maxHeight; }
            Graphics2D g;
            if (elem.rotate == 0) {
                // The image is the element size plus one unit on each side, converted to pixels by
                // intScale.
                bi = new BufferedImage(elem.document.intScale(elem.width + 1),
                    elem.document.intScale(elem.height + 1), BufferedImage.TYPE_INT_ARGB);
                g = (Graphics2D)bi.getGraphics();
            } else {
                // The square side is the scaled diagonal, so any rotation fits. Example: 30x40 at
                // scale 1 gives 50.
                int maxLen = (int)Math.ceil(Math.pow(Math.pow(elem.width, 2)
                    + Math.pow(elem.height, 2), 0.5) * elem.document.scale);
                bi = new BufferedImage(maxLen, maxLen, BufferedImage.TYPE_INT_ARGB);
                g = (Graphics2D)bi.getGraphics();
                // Rotates about the square's centre, then shifts so the scaled element box sits
                // centred in the square.
                g.transform(AffineTransform.getRotateInstance(Math.toRadians(elem.rotate),
                    maxLen / 2, maxLen / 2));
                g.translate((maxLen - elem.width * elem.document.scale) / 2,
                    (maxLen - elem.height * elem.document.scale) / 2);
            }
            // Scaling is applied after placement, so paint2 draws in unscaled document units.
            g.scale(elem.document.scale , elem.document.scale);
            ShapeFactory.enableHighQualityRendering(g);
            // With removeWhite set, this white background becomes transparent, along with any
            // white the shape paints itself.
            g.setColor(Color.white);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            // paint2 runs with visible forced to "true", so hidden shapes still render. The
            // finally block restores the old value even if painting throws.
            String oldVisible = elem.visible;
            elem.visible = "true";
            try {
                elem.paint2(g);
            } finally {
                elem.visible = oldVisible;
            }
            g.dispose();
        } else {
            // Any shape that is not a DocElement is cast to ChartPainter.
            ChartPainter chart = (ChartPainter)shape;
            Rectangle rc = chart.getBounds();
            // The bounds grow by twice the border width, truncated to int, and the chart is drawn
            // offset by that width. For example, 100x50 with weight 1.5 becomes 103x53, drawn at
            // offset 1.
            rc.width += chart.weight * 2;
            rc.height += chart.weight * 2;
            if (rc.width > maxWidth) { rc.width = maxWidth; }
            if (rc.height > maxHeight) { rc.height = maxHeight; }
            // Zero-sized bounds become 1x1 so the image gets a valid size.
            if (rc.width == 0 || rc.height == 0) {
                rc = new Rectangle(0, 0, 1, 1);
            }
            bi = new BufferedImage(chart.document.intScale(rc.width),
                chart.document.intScale(rc.height), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D)bi.getGraphics();
            chart.paint(g, (int)chart.weight, (int)chart.weight);
            g.dispose();
        }
        if (removeWhite) {
            bi = ShapeFactory.replaceColorWithTransparent(bi, Color.WHITE);
        }
        return bi;
    }

    /**
     * 获取图形边界
     * @return 边界图形
     */
    protected Rectangle getBounds() {
        // The default is an empty rectangle at the origin.
        return new Rectangle();
    }
}
