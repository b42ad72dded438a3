/*
 * Draws decoration around a document page: a drop shadow with a border, a dashed measuring grid
 * with labels, and ticks at the corners of the margin box. Every size comes from pageSize and goes
 * through toDevice, which uses the builder's toPixels when a builder is set and plain truncation
 * otherwise. Each drawing method takes an offset that places the page's top-left corner on the
 * target Graphics2D.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PageDecorator {
    public PageSize pageSize;
    private DocBuilder builder;

    /**
     * With no builder the value is truncated toward zero, so 12.9 becomes 12.
     */
    private int toDevice(final double val) {
        if (this.builder != null) {
            return this.builder.toPixels(val);
        }
        return (int)val;
    }

    public int scaledWidth() {
        return this.toDevice(this.pageSize.width);
    }

    public int scaledHeight() {
        return this.toDevice(this.pageSize.height);
    }

    /**
     * The horizontal offset of the inner margin box, taken from the left margin. scaledY is the
     * vertical one, taken from the top margin.
     */
    public int scaledX() {
        return this.toDevice(this.pageSize.getLeftMargin());
    }

    public int scaledY() {
        return this.toDevice(this.pageSize.getTopMargin());
    }

    public int scaledMarginRight() {
        return this.toDevice(this.pageSize.getRightMargin());
    }

    public int scaledMarginBottom() {
        return this.toDevice(this.pageSize.getBottomMargin());
    }

    /**
     * The margins are subtracted before the single conversion, so rounding can differ from
     * scaledWidth minus the two scaled margins.
     */
    public int scaledInnerWidth() {
        return this.toDevice(this.pageSize.width - this.pageSize.getLeftMargin() - this.pageSize.getRightMargin());
    }

    public int scaledInnerHeight() {
        return this.toDevice(this.pageSize.height - this.pageSize.getTopMargin() - this.pageSize.getBottomMargin());
    }

    /**
     * Tick length for the corner marks: 20 page units, scaled like every other size.
     */
    public int scaledTickLength() {
        return this.toDevice(20.0);
    }

    public PageDecorator(final DocBuilder builder, final PageSize size) {
        this.pageSize = size;
        this.builder = builder;
    }

    public static ArrayList getItems() {
        return null;
    }

    /**
     * builder must be non-null here. A gridMode of 0 or below draws nothing.
     */
    public void drawRuler(final Graphics2D g2D, final int offsetX, final int offsetY) {
        final int gridMode = this.builder.gridMode;
        if (gridMode > 0) {
            String unit = null;
            int grid = 0;
            double unitFactor = 0.0;
            if (gridMode == 1) {
                unit = "0";
                grid = 50;
                unitFactor = 5.0;
            }
            else if (gridMode == 2) {
                unit = "cm";
                grid = (int)(DocLoader2.dpi / 2.54);
                unitFactor = 1.0;
            }
            else if (gridMode == 3) {
                unit = "in";
                // Mode 3 spaces lines half an inch apart and labels them 0.5in, 1in, 1.5in.
                grid = (int)(DocLoader2.dpi / 2.0f);
                unitFactor = 0.5;
            }
            final int dotIntervals = this.toDevice(grid);
            final Stroke oldStroke = g2D.getStroke();
            // Dashed 1-pixel lines, 2 on and 2 off. Only the stroke is restored at the end; the
            // color and font stay set on g2D.
            g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 2.0f }, 0.0f));
            g2D.setColor(Color.LIGHT_GRAY);
            g2D.setFont(FontLoader.getFont("", Font.PLAIN, 10.0f));
            // Lines stop at the last whole interval inside the page, so a 400-pixel-wide page with
            // 37-pixel intervals gets 10 vertical lines.
            for (int i = 1; i <= this.scaledWidth() / dotIntervals; ++i) {
                g2D.drawLine(offsetX + i * dotIntervals, offsetY, offsetX + i * dotIntervals, offsetY + this.scaledHeight());
            }
            for (int i = 1; i <= this.scaledHeight() / dotIntervals; ++i) {
                g2D.drawLine(offsetX, offsetY + i * dotIntervals, offsetX + this.scaledWidth(), offsetY + i * dotIntervals);
            }
            g2D.setColor(Color.DARK_GRAY);
            for (int i = 1; i <= this.scaledWidth() / dotIntervals; ++i) {
                // Fractional values keep their decimal form and whole ones drop the ".0", so mode
                // 3 prints 0.5in and then 1in rather than 1.0in.
                if (i * unitFactor != Math.round(i * unitFactor)) {
                    g2D.drawString(i * unitFactor + unit, offsetX + i * dotIntervals - 5, offsetY + 10);
                }
                else {
                    g2D.drawString((int)(i * unitFactor) + unit, offsetX + i * dotIntervals - 5, offsetY + 10);
                }
            }
            for (int i = 1; i <= this.scaledHeight() / dotIntervals; ++i) {
                if (i * unitFactor != Math.round(i * unitFactor)) {
                    g2D.drawString(i * unitFactor + unit, offsetX, offsetY + i * dotIntervals + 5);
                }
                else {
                    g2D.drawString((int)(i * unitFactor) + unit, offsetX + 2, offsetY + i * dotIntervals + 5);
                }
            }
            g2D.setStroke(oldStroke);
        }
    }

    /**
     * The dark rectangle is painted first, 4 pixels down and to the right, and the white page then
     * covers all of it but a 4-pixel strip on the right and bottom. Reversing the order would
     * paint the shadow over the page.
     */
    public void drawShadowBox(final Graphics2D g2D, final int offsetX, final int offsetY) {
        final Rectangle2D.Double innerRect = new Rectangle2D.Double(offsetX + 4, offsetY + 4, this.scaledWidth(), this.scaledHeight());
        g2D.setColor(Color.DARK_GRAY);
        g2D.fill(innerRect);
        final Rectangle2D.Double pageRect = new Rectangle2D.Double(offsetX, offsetY, this.scaledWidth(), this.scaledHeight());
        g2D.setColor(Color.WHITE);
        g2D.fill(pageRect);
        g2D.setColor(Color.BLACK);
        g2D.draw(pageRect);
    }

    /**
     * Draws two ticks at each corner of the margin box, each pointing outward into the margin,
     * then outlines the whole page in black.
     */
    public void drawCropMarks(final Graphics2D g2D, final int offsetX, final int offsetY) {
        g2D.setColor(Color.GRAY);
        // The top-left ticks sit at the left margin (scaledX) and the top margin (scaledY).
        g2D.draw(new Line2D.Double(offsetX + (this.scaledX() - this.scaledTickLength()), offsetY + this.scaledY(), offsetX + this.scaledX(), offsetY + this.scaledY()));
        g2D.draw(new Line2D.Double(offsetX + this.scaledX(), offsetY + (this.scaledY() - this.scaledTickLength()), offsetX + this.scaledX(), offsetY + this.scaledY()));
        // Top-right corner: the box's right edge is scaledWidth minus scaledMarginRight. This tick
        // runs right and the next one runs up.
        g2D.draw(new Line2D.Double(offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + this.scaledY(), offsetX + (this.scaledWidth() - this.scaledMarginRight() + this.scaledTickLength()), offsetY + this.scaledY()));
        g2D.draw(new Line2D.Double(offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + (this.scaledY() - this.scaledTickLength()), offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + this.scaledY()));
        // Bottom-left corner at scaledHeight minus scaledMarginBottom; the ticks run left and
        // down.
        g2D.draw(new Line2D.Double(offsetX + (this.scaledX() - this.scaledTickLength()), offsetY + (this.scaledHeight() - this.scaledMarginBottom()), offsetX + this.scaledX(), offsetY + (this.scaledHeight() - this.scaledMarginBottom())));
        g2D.draw(new Line2D.Double(offsetX + this.scaledX(), offsetY + (this.scaledHeight() - this.scaledMarginBottom()), offsetX + this.scaledX(), offsetY + (this.scaledHeight() - this.scaledMarginBottom() + this.scaledTickLength())));
        // Bottom-right corner; the ticks run right and down.
        g2D.draw(new Line2D.Double(offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + (this.scaledHeight() - this.scaledMarginBottom()), offsetX + (this.scaledWidth() - this.scaledMarginRight() + this.scaledTickLength()), offsetY + (this.scaledHeight() - this.scaledMarginBottom())));
        g2D.draw(new Line2D.Double(offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + (this.scaledHeight() - this.scaledMarginBottom()), offsetX + (this.scaledWidth() - this.scaledMarginRight()), offsetY + (this.scaledHeight() - this.scaledMarginBottom() + this.scaledTickLength())));
        final Rectangle2D.Double pageRect = new Rectangle2D.Double(offsetX, offsetY, this.scaledWidth(), this.scaledHeight());
        g2D.setColor(Color.BLACK);
        g2D.draw(pageRect);
    }
}
