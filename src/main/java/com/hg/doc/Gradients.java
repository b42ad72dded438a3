/*
 * Static helpers that fill a Java2D shape with a gradient and then put the caller's paint back.
 * createGradientPaint maps a direction code and a variation code to a paint. Direction 0 is
 * horizontal, 1 vertical, 2 diagonal from the top-left, 3 diagonal from the bottom-left and 4
 * radial. For directions 0 to 3, variations 0 and 1 run across the whole box with the colours
 * swapped, and 2 and 3 stop at its centre. Any combination not matched falls back to plain
 * fillColor.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;

public class Gradients {

    /**
     * Builds the paint straight from the caller's points, and cyclic is passed through unchanged.
     */
    public static void fillLinearGradient(Graphics2D g, Point2D start, Point2D end, Shape s, Color startColor, Color endColor, boolean cyclic) {
        GradientPaint gp = new GradientPaint(start, startColor, end, endColor, cyclic);
        Paint oldPaint = g.getPaint();
        g.setPaint(gp);
        g.fill(s);
        g.setPaint(oldPaint);
    }

    public static void fillGradientShape(Graphics2D g, int direction, int variation, Shape s, Color fillColor, Color fillColor2) {
        // The paint is sized from the shape's integer bounding box, not from its exact outline.
        Paint p = createGradientPaint(s.getBounds(), direction, variation, fillColor, fillColor2);
        // p is null only when fillColor itself is null, and in that case nothing is drawn.
        if (p != null) {
            Paint oldPaint = g.getPaint();
            g.setPaint(p);
            g.fill(s);
            g.setPaint(oldPaint);
        }
    }

    /**
     * All linear cases pass cyclic true, so the colours repeat past the end point instead of
     * holding the last colour.
     */
    public static Paint createGradientPaint(Rectangle rc, int direction, int variation, Color fillColor, Color fillColor2) {
        Paint p = null;

        // HORIZONTAL
        if (direction == 0) {
            // The gradient line lies along the bottom edge, so only x decides the colour. In
            // variation 2 with x 0 and width 100, fillColor is at 0, fillColor2 at 50, and back to
            // fillColor at 100 because the paint is cyclic.
            if (variation == 0)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor, rc.width + rc.x, rc.height + rc.y, fillColor2, true);
            else if (variation == 1)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor2, rc.width + rc.x, rc.height + rc.y, fillColor, true);
            else if (variation == 2)
                p = new GradientPaint(rc.x, (rc.height / 2) + rc.y, fillColor, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor2, true);
            else if (variation == 3)
                p = new GradientPaint(rc.x, (rc.height / 2) + rc.y, fillColor2, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor, true);
        } // VERTICAL
        else if (direction == 1) {
            // The line runs down the centre column, from the top edge to the bottom edge for
            // variations 0 and 1, or to the middle for 2 and 3.
            if (variation == 0)
                p = new GradientPaint((rc.width / 2) + rc.x, rc.y, fillColor, (rc.width / 2) + rc.x, rc.height + rc.y, fillColor2, true);
            else if (variation == 1)
                p = new GradientPaint((rc.width / 2) + rc.x, rc.y, fillColor2, (rc.width / 2) + rc.x, rc.height + rc.y, fillColor, true);
            else if (variation == 2)
                p = new GradientPaint((rc.width / 2) + rc.x, rc.y, fillColor, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor2, true);
            else if (variation == 3)
                p = new GradientPaint((rc.width / 2) + rc.x, rc.y, fillColor2, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor, true);
        } // DIAGONAL
        else if (direction == 2) {
            // The line runs from the top-left corner to the bottom-right corner, or to the centre
            // for variations 2 and 3.
            if (variation == 0)
                p = new GradientPaint(rc.x, rc.y, fillColor, rc.width + rc.x, rc.height + rc.y, fillColor2, true);
            else if (variation == 1)
                p = new GradientPaint(rc.x, rc.y, fillColor2, rc.width + rc.x, rc.height + rc.y, fillColor, true);
            else if (variation == 2)
                p = new GradientPaint(rc.x, rc.y, fillColor, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor2, true);
            else if (variation == 3)
                p = new GradientPaint(rc.x, rc.y, fillColor2, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor, true);
        } // DIAGONAL 2
        else if (direction == 3) {
            // The line runs from the bottom-left corner to the top-right corner, or to the centre
            // for variations 2 and 3.
            if (variation == 0)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor, rc.width + rc.x, rc.y, fillColor2, true);
            else if (variation == 1)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor2, rc.width + rc.x, rc.y, fillColor, true);
            else if (variation == 2)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor2, true);
            else if (variation == 3)
                p = new GradientPaint(rc.x, rc.height + rc.y, fillColor2, (rc.width / 2) + rc.x, (rc.height / 2) + rc.y, fillColor, true);
        }
        else if (direction == 4) {
            try {
                if (variation == 0) {
                    Point2D.Float center = new Point2D.Float((rc.width / 2) + rc.x, (rc.height / 2) + rc.y);
                    // Integer division first, so a width of 101 gives a radius of 50 with
                    // fillColor at the centre.
                    float radius = rc.width / 2;
                    float[] dist = {0.0f, 1.0f};
                    Color[] colors = {fillColor, fillColor2};
                    // RadialGradientPaint is reached by reflection. A failure of any kind, such as
                    // the class being absent or a width of 1 giving radius 0, which the
                    // constructor rejects, leaves a solid fillColor.
                    Class cls = Class.forName("java.awt.RadialGradientPaint");
                    Constructor co = cls.getDeclaredConstructor(Point2D.class, Float.TYPE, float[].class, Color[].class);
                    p = (Paint) co.newInstance(center, new Float(radius), dist, colors);
                }
                else if (variation == 1) {
                    Point2D.Float center = new Point2D.Float((rc.width / 2) + rc.x, (rc.height / 2) + rc.y);
                    // Variation 1 uses the larger side as the diameter and puts fillColor2 at the
                    // centre instead.
                    float radius = Math.max(rc.width, rc.height) / 2;
                    float[] dist = {0.0f, 1.0f};
                    Color[] colors = {fillColor2, fillColor};
                    Class cls = Class.forName("java.awt.RadialGradientPaint");
                    Constructor co = cls.getDeclaredConstructor(Point2D.class, Float.TYPE, float[].class, Color[].class);
                    p = (Paint) co.newInstance(center, new Float(radius), dist, colors);
                }
            }
            catch (Throwable thr2) {
                p = fillColor;
            }
        }

        // Unknown directions, or variations outside 0 to 3, end here with a solid fill.
        if (p == null) p = fillColor;

        return p;
    }

}
