/*
 * Distorts vector outlines. transformShape mirrors a shape for "invertX" or "invertY", warps it to
 * a named template outline from shapeCache, or returns it unchanged for any other name. Templates
 * are loaded once in the static initializer from a resource named "dshape" beside XDoc, with one
 * name and path per line. warpShape rasterizes the template stretched over the source bounds and
 * moves every path point through warpBounds. warpBounds rescales one coordinate into the span
 * between the first and last outline pixel on that point's row or column.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 绘图形变
 */
public class ShapeWarp {
    private static HashMap shapeCache;

    /**
     * Class used to locate the template resource, filled on the first static load.
     */
    static Class xdocClass;

    static {
        shapeCache = new HashMap();
        try {
            Class cls1 = xdocClass;
            if (cls1 == null) {
                try {
                    cls1 = Class.forName("com.hg.doc.XDoc");
                } catch (ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
                }
                xdocClass = cls1;
            }
            // Each line is split on commas: field 0 is the template name and field 1 is path data
            // for ShapeFactory. Any error, including a missing resource, is swallowed, leaving
            // shapeCache with whatever lines were read before it.
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(cls1.getResource("dshape").openStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] line1 = line.split(",");
                shapeCache.put(line1[0], ShapeFactory.parsePathData(line1[1]));
            }
            reader.close();
        } catch (Throwable e) {
            // Suppress all errors
        }
    }

    /**
     * 图形镜像
     * @param src 原图
     * @param horizontal 是否水平镜像
     * @return 镜像图
     */
    public static Shape mirror(Shape src, boolean horizontal) {
        GeneralPath result = new GeneralPath();
        PathIterator pi = src.getPathIterator(null);
        for (; !pi.isDone(); pi.next()) {
            // A fresh array is used for each segment. Only the first 2, 4 or 6 entries are used
            // for line, quad and cubic segments, so negating the rest changes nothing.
            double[] coords = new double[6];
            int segType = pi.currentSegment(coords);
            for (int i = 0; i < coords.length; i++) {
                // Even indices are x and odd indices are y, so horizontal mirroring negates x and
                // vertical mirroring negates y.
                if ((i % 2 == 0 && horizontal) || (i % 2 == 1 && !horizontal)) {
                    coords[i] = -coords[i];
                }
            }
            switch (segType) {
                case PathIterator.SEG_MOVETO:
                    result.moveTo((float)coords[0], (float)coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    result.lineTo((float)coords[0], (float)coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    result.quadTo((float)coords[0], (float)coords[1], (float)coords[2], (float)coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    result.curveTo((float)coords[0], (float)coords[1], (float)coords[2], (float)coords[3], (float)coords[4],
                        (float)coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    result.closePath();
                    break;
                default:
                    break;
            }
        }
        AffineTransform transform = new AffineTransform();
        Rectangle2D mirrored = result.getBounds2D();
        if (horizontal) {
            // Shifts back by min + max, so the shape flips in place: [0,100] maps x=20 to 80, and
            // [10,110] maps x=30 to 90.
            transform.translate(-(mirrored.getMinX() + mirrored.getMaxX()), 0);
        } else {
            // Vertical mirroring applies the same min-plus-max shift on y.
            transform.translate(0, -(mirrored.getMinY() + mirrored.getMaxY()));
        }
        return transform.createTransformedShape(result);
    }

    /**
     * 图形变形
     * @param src 原图
     * @param tempName 模板名
     * @param xAxis 是否X轴
     * @return 变形后图形
     */
    public static Shape transformShape(Shape src, String tempName, boolean xAxis) {
        // The two mirror names are checked before shapeCache. xAxis selects which coordinate a
        // template warps.
        if (tempName.equals("invertX")) {
            return mirror(src, true);
        } else if (tempName.equals("invertY")) {
            return mirror(src, false);
        } else if (shapeCache.containsKey(tempName)) {
            return warpShape(src, (Shape)shapeCache.get(tempName), xAxis);
        } else {
            return src;
        }
    }

    /**
     * 图形形变
     * @param src 原图
     * @param template 模板
     * @param xAxis 是否X轴
     * @return 变形后图形
     */
    public static Shape warpShape(Shape src, Shape template, boolean xAxis) {
        AffineTransform toOrigin = new AffineTransform();
        src.getBounds2D();
        Rectangle2D bounds = src.getBounds2D();
        // The source is moved so its bounds start at 0,0, matching the image's pixel coordinates.
        toOrigin.translate(-bounds.getX(), -bounds.getY());
        Shape oldShape = toOrigin.createTransformedShape(src);
        Rectangle2D tempBounds = template.getBounds2D();
        AffineTransform toOrigin1 = new AffineTransform();
        // The template is moved to the origin, then scaled to exactly the source's width and
        // height. For example, a template 50 wide over a source 100 wide is scaled by 2 in x.
        toOrigin1.translate(-tempBounds.getX(), -tempBounds.getY());
        Shape template1 = toOrigin1.createTransformedShape(template);
        AffineTransform at1 = new AffineTransform();
        at1.scale(bounds.getWidth() / tempBounds.getWidth(), bounds.getHeight() / tempBounds.getHeight());
        template1 = at1.createTransformedShape(template1);
        // The image is one pixel larger than the rounded-up bounds, so points on the far edge
        // still fall inside. Only the template outline is drawn, in white, on the black gray
        // image.
        BufferedImage bi = new BufferedImage((int)Math.ceil(bounds.getWidth()) + 1, (int)Math.ceil(bounds.getHeight()) + 1,
            BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = (Graphics2D)bi.getGraphics();
        g.setColor(Color.white);
        g.draw(template1);
        GeneralPath result = new GeneralPath();
        // warpBounds snaps every point, control points included, to whole pixels.
        PathIterator pi = oldShape.getPathIterator(null);
        for (; !pi.isDone(); pi.next()) {
            double[] coords = new double[6];
            int segType = pi.currentSegment(coords);
            switch (segType) {
                case PathIterator.SEG_MOVETO: {
                    Point p = warpBounds(bi, coords[0], coords[1], xAxis);
                    result.moveTo(p.x, p.y);
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    Point p = warpBounds(bi, coords[0], coords[1], xAxis);
                    result.lineTo(p.x, p.y);
                    break;
                }
                case PathIterator.SEG_QUADTO: {
                    Point p = warpBounds(bi, coords[0], coords[1], xAxis);
                    Point p1 = warpBounds(bi, coords[2], coords[3], xAxis);
                    result.quadTo(p.x, p.y, p1.x, p1.y);
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    Point p = warpBounds(bi, coords[0], coords[1], xAxis);
                    Point p1 = warpBounds(bi, coords[2], coords[3], xAxis);
                    Point p2 = warpBounds(bi, coords[4], coords[5], xAxis);
                    result.curveTo(p.x, p.y, p1.x, p1.y, p2.x, p2.y);
                    break;
                }
                case PathIterator.SEG_CLOSE:
                    result.closePath();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 位图点形变
     * @param bi 位图
     * @param x X坐标
     * @param y Y坐标
     * @param xAxis 是否X轴
     * @return 形变后的点
     */
    private static Point warpBounds(BufferedImage bi, double x, double y, boolean xAxis) {
        // Coordinates are rounded to the pixel whose row or column is scanned.
        int x1 = (int)Math.round(x);
        int y1 = (int)Math.round(y);
        try {
            int minimalX = 0;
            int maximalX = 0;
            // With xAxis, row y1 is scanned for its first and last white pixel, and x is mapped
            // proportionally into that span. For example, width 101 with white from 20 to 80 maps
            // x 50 to 20 + 50*60/101 = 49.7, truncated to 49. A row with no white pixel leaves
            // both ends at 0 and sends x to 0.
            if (xAxis) {
                for (int i = 0; i < bi.getWidth(); i++) {
                    if (bi.getRGB(i, y1) == Color.WHITE.getRGB()) {
                        minimalX = i;
                        break;
                    }
                }
                for (int i = bi.getWidth() - 1; i >= 0; i--) {
                    if (bi.getRGB(i, y1) == Color.WHITE.getRGB()) {
                        maximalX = i;
                        break;
                    }
                }
                x1 = (int)(minimalX + (double)(x1 * (maximalX - minimalX)) / bi.getWidth());
            } else {
                // The same scan runs down column x1 to rescale y between its top and bottom white
                // pixels.
                for (int i = 0; i < bi.getHeight(); i++) {
                    if (bi.getRGB(x1, i) == Color.WHITE.getRGB()) {
                        minimalX = i;
                        break;
                    }
                }
                for (int i = bi.getHeight() - 1; i >= 0; i--) {
                    if (bi.getRGB(x1, i) == Color.WHITE.getRGB()) {
                        maximalX = i;
                        break;
                    }
                }
                y1 = (int)(minimalX + (double)(y1 * (maximalX - minimalX)) / bi.getHeight());
            }
            return new Point(x1, y1);
        } catch (Exception e) {
            // A point outside the image makes getRGB throw, and the rounded, unwarped point is
            // returned.
            return new Point((int)Math.round(x), (int)Math.round(y));
        }
    }

}
