/*
 * Loads GIF icons from the image folder next to this class, caches them by name, and builds custom
 * cursors from them. A failed load returns a blank 16x16 image instead of throwing.
 */
package com.hg.swing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class Resource {
    private static HashMap iconCache = new HashMap();

    static Class resourceClass;
    
    public static ImageIcon getIcon(String name) {
        try {
            ImageIcon ii = (ImageIcon) iconCache.get(name);

            if (ii == null) {
                Class r = resourceClass;
                if (r == null) {
                    try {
                        r = Class.forName("com.hg.swing.Resource");
                    } catch (ClassNotFoundException x) {
                        throw new NoClassDefFoundError(x.getMessage());
                    }
                    resourceClass = r;
                }
                // The name "save" resolves to image/save.gif, relative to the com/hg/swing
                // package.
                ii = new ImageIcon(r.getResource(new StringBuffer().append("image/").append(name)
                        .append(".gif").toString()));
                iconCache.put(name, ii);
            }

            return ii;
        } catch (Exception e) {
        	// 用户没有Image资源
            return new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB));
        }
    }

    public static Cursor getCursor(String name) {
        ImageIcon image = getIcon(name);

        // The icon is drawn at the top left of a 32x32 transparent image, and the cursor hotspot
        // is at (0, 10).
        Image cur = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

        Graphics g = cur.getGraphics();
        g.drawImage(image.getImage(), 0, 0, null);

        return Toolkit.getDefaultToolkit().createCustomCursor(cur, new Point(0, 10),
                name);
    }
}
