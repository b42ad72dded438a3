/*
 * Applies a named image effect to a BufferedImage, choosing among configured plug-in filters,
 * built-in effects and an optional filter library. A static initializer loads the plug-in
 * XImgFilter classes once into imageFilters. applyFilter looks there first through findFilter, so
 * a plug-in whose getName matches a built-in name takes over that name. Built-in effects read
 * their settings from one param string, mostly comma-separated. An unknown name without the
 * library gets a text stamp, and any Throwable during filtering yields the input image unchanged.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.Log;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class FilterRegistry
{
    /**
     * Plug-in filters in configuration order; findFilter returns the first whose getName equals
     * the requested name, and null when the list is null or nothing matches.
     */
    public static ArrayList imageFilters;
    
    /**
     * param means: a pattern number for gradual and alpha; an alpha of 0..255 for transparent;
     * integer degrees for rotate; degrees for shear; a comma-separated list for 3d, edge and bin.
     * The second argument of each ValueConverter call is the default. For 3d, edge and bin a null
     * param throws at split, and the catch then returns image itself.
     */
    public static BufferedImage applyFilter(final BufferedImage image, final String name, final String param) {
        BufferedImage destImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        try {
            final XImgFilter filter = findFilter(name);
            if (filter != null) {
                destImg = filter.filter(image, param);
            }
            else if (name.equals("gradual") || name.equals("alpha")) {
                destImg = applyPattern(image, ValueConverter.toInt(param, 1));
            }
            else if (name.equals("transparent")) {
                destImg = applyTransparency(image, ValueConverter.toInt(param, 128));
            }
            else if (name.equals("rotate")) {
                destImg = rotateImage(image, ValueConverter.toInt(param, 45));
            }
            else if (name.equals("shear")) {
                destImg = shearImage(image, (float)(ValueConverter.toDouble(param, 30.0) * Math.PI / 180.0));
            }
            else if (name.equals("3d")) {
                // 3d takes depth,dx,dy; for example "5,-2" gives depth 5, dx -2 and dy 1.
                final String[] ss = param.split(",");
                final int depth = ValueConverter.toInt(ss[0], 10);
                int dx = 1;
                int dy = 1;
                if (ss.length > 1) {
                    dx = ValueConverter.toInt(ss[1], dx);
                }
                if (ss.length > 2) {
                    dy = ValueConverter.toInt(ss[2], dy);
                }
                destImg = applyStack3D(image, depth, dx, dy);
            }
            else if (name.equals("edge")) {
                final String[] ss = param.split(",");
                final int threshold = ValueConverter.toInt(ss[0], 128);
                Color lineColor = Color.BLACK;
                Color bgColor = Color.WHITE;
                if (ss.length > 1) {
                    lineColor = ColorUtil.parseColor(ss[1], lineColor);
                }
                if (ss.length > 2) {
                    bgColor = ColorUtil.parseColor(ss[2], bgColor);
                }
                destImg = applyEdge(image, threshold, lineColor, bgColor);
            }
            else if (name.equals("bin")) {
                final String[] ss = param.split(",");
                final int binarizeThreshold = ValueConverter.toInt(ss[0], 128);
                Color fColor = Color.BLACK;
                Color bColor = Color.WHITE;
                if (ss.length > 1) {
                    fColor = ColorUtil.parseColor(ss[1], fColor);
                }
                if (ss.length > 2) {
                    bColor = ColorUtil.parseColor(ss[2], bColor);
                }
                destImg = applyBinarize(image, binarizeThreshold, fColor, bColor);
            }
            else if (FeatureCheck.loadLibrary("filters")) {
                destImg = ImageFilters.applyFilter(image, name, param);
            }
            else {
                destImg = markMissing(image, name);
            }
        }
        catch (Throwable t) {
            // Errors thrown by Color or BufferedImage constructors for out-of-range values also
            // land here and return the source image.
            destImg = image;
        }
        return destImg;
    }
    
    /**
     * new Color(int) drops the source alpha, so every pixel gets the same alpha. A value outside
     * 0..255 makes Color throw, and applyFilter then falls back to the source.
     */
    private static BufferedImage applyTransparency(final BufferedImage image, final int alpha) {
        final BufferedImage destImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < image.getWidth(); ++i) {
            for (int j = 0; j < image.getHeight(); ++j) {
                final Color c = new Color(image.getRGB(i, j));
                final Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                destImg.setRGB(i, j, newColor.getRGB());
            }
        }
        return destImg;
    }
    
    /**
     * Stacks copies of the image after ShapeFactory.replaceColorWithTransparent with white. With
     * dx and dy both 0 the copies are nested, each inset by i pixels on every side; otherwise
     * shifted copies of a shrunken image step diagonally. A positive depth draws depth copies,
     * with the last one on top. A negative depth draws |depth|+1 copies from the farthest one back
     * to offset 0, so offset 0 ends on top.
     */
    private static BufferedImage applyStack3D(final BufferedImage image, final int depth, final int dx, final int dy) {
        final BufferedImage destImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        if (dx == 0 && dy == 0) {
            final BufferedImage tmpImg = ShapeFactory.replaceColorWithTransparent(image, Color.WHITE);
            final Graphics g2D = destImg.getGraphics();
            if (depth > 0) {
                for (int i = 0; i < depth; ++i) {
                    g2D.drawImage(tmpImg, i, i, tmpImg.getWidth() - i * 2, tmpImg.getHeight() - i * 2, null);
                }
            }
            else {
                for (int i = Math.abs(depth); i >= 0; --i) {
                    g2D.drawImage(tmpImg, i, i, tmpImg.getWidth() - i * 2, tmpImg.getHeight() - i * 2, null);
                }
            }
            g2D.dispose();
        }
        else {
            // The copy is shrunk by depth*dx and depth*dy so that every shifted copy fits. A
            // 200x100 image with depth 10, dx 1 and dy 1 gives 190x90, drawn at (0,0) through
            // (9,9).
            final BufferedImage subImg = new BufferedImage(image.getWidth() - Math.abs(depth * dx), image.getHeight() - Math.abs(depth * dy), BufferedImage.TYPE_INT_ARGB);
            final Graphics g2D2 = subImg.getGraphics();
            g2D2.drawImage(image, 0, 0, subImg.getWidth(), subImg.getHeight(), null);
            g2D2.dispose();
            final BufferedImage tmpImg2 = ShapeFactory.replaceColorWithTransparent(subImg, Color.WHITE);
            final Graphics g2D3 = destImg.getGraphics();
            // Negative steps start at the far end and move back toward 0. With depth 10 and dx -1,
            // startX is 10 and the copies sit at x 10 down to 1.
            final int startX = (dx <= 0) ? (-depth * dx) : 0;
            final int startY = (dy <= 0) ? (-depth * dy) : 0;
            if (depth > 0) {
                for (int j = 0; j < depth; ++j) {
                    g2D3.drawImage(tmpImg2, startX + j * dx, startY + j * dy, null);
                }
            }
            else {
                for (int j = Math.abs(depth); j >= 0; --j) {
                    g2D3.drawImage(tmpImg2, startX + j * dx, startY + j * dy, null);
                }
            }
            g2D3.dispose();
        }
        return destImg;
    }
    
    /**
     * Writes the text in 22-point Dialog over a light gray copy set 2 pixels down and right. It
     * draws straight onto the caller's image and returns that same object.
     */
    public static BufferedImage markMissing(final BufferedImage image, final String filterName) {
        final String info = "NO:" + filterName;
        final Graphics g = image.getGraphics();
        g.setColor(Color.lightGray);
        g.setFont(FontLoader.getFont("Dialog", Font.PLAIN, 22.0f));
        g.drawString(info, 2, 24);
        g.setColor(Color.BLACK);
        g.drawString(info, 0, 22);
        return image;
    }
    
    public static XImgFilter findFilter(final String name) {
        if (FilterRegistry.imageFilters != null) {
            for (int i = 0; i < FilterRegistry.imageFilters.size(); ++i) {
                if (name.equals(((XImgFilter)FilterRegistry.imageFilters.get(i)).getName())) {
                    return (XImgFilter)FilterRegistry.imageFilters.get(i);
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Pixels brighter than threshold become bgColor and the rest lineColor, ignoring source alpha.
     * Pure red gives (255*77)>>8 = 76, so at threshold 128 it becomes lineColor.
     */
    private static BufferedImage applyBinarize(final BufferedImage image, final int threshold, final Color lineColor, final Color bgColor) {
        final BufferedImage destImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final int wid = image.getWidth();
        final int hei = image.getHeight();
        for (int i = 0; i < wid; ++i) {
            for (int j = 0; j < hei; ++j) {
                final int p = image.getRGB(i, j);
                final int r = p >> 16 & 0xFF;
                final int g = p >> 8 & 0xFF;
                final int b = p & 0xFF;
                // weighted luminance, 0..255
                final int th = (r * 77 + g * 151 + b * 28) >> 8;
                if (th > threshold) {
                    destImg.setRGB(i, j, bgColor.getRGB());
                }
                else {
                    destImg.setRGB(i, j, lineColor.getRGB());
                }
            }
        }
        return destImg;
    }
    
    private static BufferedImage applyEdge(final BufferedImage image, final int threshold, final Color lineColor, final Color bgColor) {
        return ShapeFactory.edgeImage(image, threshold, lineColor, bgColor);
    }
    
    /**
     * Turns the image by angle degrees about its center onto a canvas of the same size. Corners
     * that swing outside are cut off and uncovered areas stay transparent. An angle of 0 returns
     * the same object.
     */
    private static BufferedImage rotateImage(final BufferedImage image, final int angle) {
        if (angle != 0) {
            final Rectangle2D rect2D = new Rectangle2D.Double(0.0, 0.0, image.getWidth(), image.getHeight());
            final AffineTransform affTrans = new AffineTransform();
            affTrans.rotate(Math.toRadians(angle), rect2D.getCenterX(), rect2D.getCenterY());
            final BufferedImage rotImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2D = (Graphics2D)rotImg.getGraphics();
            g2D.drawImage(image, affTrans, null);
            g2D.dispose();
            return rotImg;
        }
        return image;
    }
    
    /**
     * setToShear takes a shear factor, and here the radians value from applyFilter is that factor.
     * The default 30 degrees gives about 0.524, so row y moves right by 0.524*y pixels and
     * anything past the right edge is cut off.
     */
    private static BufferedImage shearImage(final BufferedImage image, final double angle) {
        if (angle != 0.0) {
            final AffineTransform affTrans = new AffineTransform();
            final AffineTransform at1 = new AffineTransform();
            at1.setToShear(angle, 0.0);
            final BufferedImage rotImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2D = (Graphics2D)rotImg.getGraphics();
            g2D.setTransform(affTrans);
            g2D.drawImage(image, at1, null);
            g2D.dispose();
            return rotImg;
        }
        return image;
    }
    
    /**
     * Fades the image toward white along a gradient. pno-1 is split into (pno-1)/4 and (pno-1)%4
     * for Gradients.createGradientPaint: 6 gives 1 and 1, while 19 gives pno 0 and thus 0 and -1
     * under Java's truncating division.
     */
    private static BufferedImage applyPattern(final BufferedImage image, final int patternIndex) {
        final BufferedImage destImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = (Graphics2D)destImg.getGraphics();
        final int pno = patternIndex % 19;
        g2d.setPaint(Gradients.createGradientPaint(new Rectangle(0, 0, image.getWidth(), image.getHeight()), (pno - 1) / 4, (pno - 1) % 4, Color.BLACK, Color.WHITE));
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2d.dispose();
        // the gradient's brightness becomes the inverse alpha of each pixel
        for (int i = 0; i < image.getWidth(); ++i) {
            for (int j = 0; j < image.getHeight(); ++j) {
                final Color c = new Color(image.getRGB(i, j));
                final Color alphaColor = new Color(destImg.getRGB(i, j));
                // Black in the gradient leaves the pixel opaque and white makes it fully clear;
                // source alpha is dropped.
                final Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - alphaColor.getRed());
                destImg.setRGB(i, j, newColor.getRGB());
            }
        }
        // Painting over white on an RGB image turns partial alpha into a blend toward white, and
        // the result carries no alpha.
        final BufferedImage tmpImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d2 = (Graphics2D)tmpImg.getGraphics();
        g2d2.setColor(Color.WHITE);
        g2d2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2d2.drawImage(destImg, 0, 0, image.getWidth(), image.getHeight(), null);
        g2d2.dispose();
        return tmpImg;
    }
    
    static {
        // Runs once at class load. Names come from doc.sxImgFilter when it is non-empty, else from
        // doc.xImgFilter, split on commas with no trimming. Each class needs a public no-argument
        // constructor and must be an XImgFilter; a failing one is logged and skipped while the
        // rest still load.
        ArrayList al = null;
        String[] filterNames = null;
        if (SysManager.getProperty("doc.sxImgFilter", "").length() > 0) {
            filterNames = SysManager.getProperty("doc.sxImgFilter", "").split(",");
        }
        else {
            filterNames = SysManager.getProperty("doc.xImgFilter", "").split(",");
        }
        al = new ArrayList();
        for (int i = 0; i < filterNames.length; ++i) {
            // Splitting an empty property yields one empty string, which this check skips.
            if (filterNames[i].length() > 0) {
                try {
                    al.add((XImgFilter)Class.forName(filterNames[i]).newInstance());
                }
                catch (Throwable e) {
                    Log.error("初始化扩展滤镜" + filterNames[i] + "失败:" + e.getMessage());
                }
            }
        }
        FilterRegistry.imageFilters = al;
    }
}
