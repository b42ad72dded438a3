/*
 * Writes every page of the document as XAML, built as a dom4j element tree. Each page becomes a
 * child Canvas, placed one paper height below the page before it. A page is drawn as its
 * background rectangle, then its top-level line items at a running x position, then its remaining
 * children. renderShape writes an Ellipse, Path or Rectangle and a TextBlock for child text, and
 * calls itself for nested shapes. renderTable works out cell rectangles with cellBounds. Export
 * changes the document as it goes: backRect, pageNo and the positions of inline elements and table
 * cells are overwritten.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XamlExporter extends DocPrinter {

    /**
     * Used only to measure text runs; it is created on first use from a 200×200 offscreen image.
     */
    private Graphics2D graphics;
    

    public XamlExporter(XDoc doc) {
        super(doc);
    }
    
    private Graphics2D getGraphics() {
        if (graphics == null) {
            graphics = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
        }
        return graphics;
    }
    
    /**
     * Renders pages as Canvas elements.
     */
    public void writeXaml(OutputStream os) throws Exception {
        Element elParent = DocumentHelper.createElement("Canvas");
        elParent.addAttribute(DocumentHelper.createQName(" xmlns"), "http://schemas.microsoft.com/client/2007");
        elParent.addAttribute(DocumentHelper.createQName("xmlns:x"), "http://schemas.microsoft.com/winfx/2006/xaml");
        // Moves the background rectangle to the origin, so with zero offsets it fills each page
        // canvas from its top-left corner.
        doc.backRect.left = 0;
        doc.backRect.top = 0;
        for (int i = 0; i < doc.pageCount; i++) {
            // Set 1-based for the page being written, and left at the last page when export ends.
            doc.pageNo = i + 1;
            Element elCanvas = elParent.addElement("Canvas");
            // Pages are stacked vertically: with a paper height of 1100, the third page (i = 2)
            // gets a Top of 2200.
            elCanvas.addAttribute("Canvas.Top", String.valueOf(i * doc.getPaper().height));
            elCanvas.addAttribute("Width", String.valueOf(doc.getPaper().width));
            elCanvas.addAttribute("Height", String.valueOf(doc.getPaper().height));
            renderShape(elCanvas, doc.backRect, 0, 0);
           
            // pages comes from DocPrinter and must hold at least pageCount entries.
            DocElement page = (DocElement) pages.get(i);
            
            // draw top level run based text
            int y = 0;
            ArrayList lines = page.getLines();
            for (int j = 0; j < lines.size(); j++) {
                LineBox line = (LineBox) lines.get(j);
                // Dividing by doc.scale turns laid-out positions back into document units, and the
                // cast drops any fraction.
                int x = (int) (line.x / doc.scale);
                for (int k = 0; k < line.items.size(); k++) {
                    Object o = line.items.get(k);
                    if (o instanceof TextRun2) {
                        Rectangle2D r2d = ((TextRun2) o).getBounds(getGraphics());
                        DocElement textShape = new DocElement(doc);
                        textShape.left = x;
                        textShape.top = (int) (line.y / doc.scale);
                        // The box is 1.2 times the measured width, but x advances by the plain
                        // width. A run 100 wide gets a 120-wide box, and the next item starts 100
                        // further on.
                        textShape.width = (int) (r2d.getWidth() * 1.2);
                        textShape.height = (int) r2d.getHeight();
                        // With a null color, renderShape writes no Stroke attribute for the
                        // text box.
                        textShape.color = null;
                        textShape.id = "$txt$";
                        textShape.fillColor = ((TextRun2) o).backColor;
                        TextParagraph para = new TextParagraph(doc);
                        // The run is wrapped in a paragraph because renderShape reads the first
                        // child as a TextParagraph whose first child is a TextRun2.
                        para.children.add(o);
                        textShape.children.add(para);
                        x += r2d.getWidth();
                        renderShape(elCanvas, textShape, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                    }
                    else if (o instanceof DocElement) {
                        DocElement st = (DocElement) o;
                        // The inline element's left and top are overwritten in place with the line
                        // position.
                        st.left = x;
                        st.top = (int) (line.y / doc.scale);
                        x += st.width;
                        if (st instanceof Table) {
                            // An inline table is written with a window starting at 0 and one
                            // content height tall, so only rows that fit fully in that height
                            // appear.
                            renderTable(elCanvas, (Table) st, 0, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin(), 0, doc.getPaper().getContentHeight());
                        } else {
                            renderShape(elCanvas, st, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                        }
                    }
                }
            }
            // process other objects
            for (int j = 0; j < page.children.size(); j++) {
                // Tables are tested before the general DocElement case; reordering the tests would
                // send them to renderShape.
                if (page.children.get(j) instanceof Table) {
                    Table table = (Table) page.children.get(j);
                    int w = doc.getPaper().getContentHeight();
                    // w is the content height, used as the table's vertical window starting at its
                    // scaled top.
                    renderTable(elCanvas, table, 0, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin(), doc.intScale(table.top), w);
                }
                else if (page.children.get(j) instanceof DocElement) {
                    renderShape(elCanvas, (DocElement) page.children.get(j), doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                }
                else if (page.children.get(j) instanceof ChartPainter) {
                    renderLine(elCanvas, (ChartPainter) page.children.get(j), doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                }
            }
        }
        
        OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
        out.write(elParent.asXML());
        out.flush();
        // Closing the writer also closes the caller's stream.
        out.close();
    }
    
    private void renderShape(Element parent, DocElement el, int opx, int opy) throws Exception {
        // Images, external elements and TextShape elements produce no output.
        if (el instanceof ImageElement || el instanceof ExtEleElement || el instanceof TextShape) {
            return;
        }
        
        Element elShape = null;
        if (el instanceof DocSource) {
            elShape = parent.addElement("Ellipse");
        }
        else if (el instanceof PathElement2) {
            elShape = parent.addElement("Path");
            // The path is moved so its bounds start at 0,0, then scaled to the element's size.
            // Bounds 20×40 with an element of 100×80 scale by 5 and 2.
            Shape s = ShapeFactory.parsePathData(((PathElement2) el).path);
            AffineTransform at = new AffineTransform();
            Rectangle2D r2d = s.getBounds2D();
            at.translate(-r2d.getX(), -r2d.getY());
            s = at.createTransformedShape(s);
            at = new AffineTransform();
            at.scale(el.width / r2d.getWidth(), el.height / r2d.getHeight());
            s = at.createTransformedShape(s);
            elShape.addAttribute("Data", ShapeFactory.pathToIntString(s));
        }
        else {
            elShape = parent.addElement("Rectangle");
        }
        
        if (el.fillColor != null) {
            elShape.addAttribute("Fill", ColorUtil.toHex(el.fillColor));
        }
        if (el.fillImage == null && el.gradual.length() > 0) {
            if (!el.gradual.equals("0")) {
                // gradient fills are not written
            }
        }
        // Corner radii are written only when arc is positive.
        if (el.arc > 0) {
            elShape.addAttribute("RadiusX", String.valueOf(el.arc));
            elShape.addAttribute("RadiusY", String.valueOf(el.arc));
        }
        if (el.color != null) {
            elShape.addAttribute("Stroke", ColorUtil.toHex(el.color));
        }
        // Rounded to the nearest integer, so a weight of 1.5 is written as 2.
        elShape.addAttribute("StrokeThickness", String.valueOf((int) Math.round(el.weight)));
        // One unit larger than the element, so a width of 100 is written as 101.
        elShape.addAttribute("Width", String.valueOf(el.width + 1));
        elShape.addAttribute("Height", String.valueOf(el.height + 1));

        elShape.addAttribute("Canvas.Left", String.valueOf(el.left + opx));
        elShape.addAttribute("Canvas.Top", String.valueOf(el.top + opy));
        
        if (el.children.size() > 0) {
            // set text properties
            TextRun2 run0 = (TextRun2) ((TextParagraph) el.children.get(0)).children.get(0);
            Element elText = parent.addElement("TextBlock");
            elText.addAttribute("FontSize", String.valueOf(run0.font.getSize()));
            elText.addAttribute("FontFamily", run0.font.getFamily());
            if (run0.font.isItalic()) {
                elText.addAttribute("FontStyle", "Italic");
            }
            if (run0.font.isBold()) {
                elText.addAttribute("FontWeight", "Bold");
            }
            if (run0.fontColor != null) {
                elText.addAttribute("Foreground", ColorUtil.toHex(run0.fontColor));
            }
            
            StringBuffer content = new StringBuffer();
            for (int i = 0; i < el.children.size(); i++) {
                ElementLayout el2 = (ElementLayout) el.children.get(i);
                if (el2 instanceof TextParagraph) {
                    // Paragraph texts are joined with CRLF and with no trailing separator.
                    if (content.length() > 0) {
                        content.append("\r\n");
                    }
                    content.append(el2.toString());
                }
                else if (el2 instanceof DocElement) {
                    // Nested shapes are offset by the parent's absolute position, while lines get
                    // only the parent's offsets.
                    renderShape(parent, (DocElement) el2, el.left + opx, el.top + opy);
                }
                else if (el2 instanceof ChartPainter) {
                    renderLine(parent, (ChartPainter) el2, opx, opy);
                }
            }
            // The text sits two units inside the shape's top-left corner.
            elText.addAttribute("Canvas.Left", String.valueOf(el.left + opx + 2));
            elText.addAttribute("Canvas.Top", String.valueOf(el.top + opy + 2));
            elText.setText(content.toString());
        }
    }
    
    private void renderLine(Element parent, ChartPainter el, int opx, int opy) {
        Element elLine = parent.addElement("Line");
        // Both endpoints are shifted by the same offsets, and the line keeps its stored
        // coordinates.
        elLine.addAttribute("X1", String.valueOf(el.x1 + opx));
        elLine.addAttribute("X2", String.valueOf(el.x2 + opx));
        elLine.addAttribute("Y1", String.valueOf(el.y1 + opy));
        elLine.addAttribute("Y2", String.valueOf(el.y2 + opy));
        if (el.color != null) {
            elLine.addAttribute("Stroke", ColorUtil.toHex(el.color));
        }
        elLine.addAttribute("StrokeThickness", String.valueOf((int) Math.round(el.weight)));
    }
    
    private void renderTable(Element parent, Table el, int offsetTop, int opx, int opy, int top, int height) throws Exception {
        int x = opx + el.left;
        int y = opy + el.top;
        // Each comma-separated entry must be a plain integer; an empty or padded entry makes
        // parseInt throw and stops the export.
        String[] sh = el.rowHeights.split(",");
        String[] sw = el.colWidths.split(",");
        int[] hr = new int[sh.length];
        int[] wc = new int[sw.length];
        for (int i = 0; i < hr.length; i++) {
            hr[i] = Integer.parseInt(sh[i]);
        }
        for (int i = 0; i < wc.length; i++) {
            wc[i] = Integer.parseInt(sw[i]);
        }
        TableCell[][] rd = new TableCell[hr.length][wc.length];
        // Cells outside the grid are dropped, and when two cells share a position the later one
        // replaces the earlier.
        for (int i = 0; i < el.children.size(); i++) {
            TableCell rd2 = (TableCell) el.children.get(i);
            if (rd2.row < hr.length && rd2.col < wc.length) {
                rd[rd2.row][rd2.col] = rd2;
            }
        }
        int startY = 0;
        boolean render;
        for (int j = 0; j < hr.length; j++) {
            render = false;
            // A row is written only if it lies wholly inside [top, top + height] in scaled units.
            // With top 0, height 500 and rows of 200, rows 0 and 1 are written and row 2 (400 to
            // 600) is not.
            if (startY >= top && (startY + doc.intScale(hr[j])) <= (top + height)) {
                render = true;
            }
            if (render) {
                for (int i = 0; i < wc.length; i++) {
                    if (rd[j][i] != null) {
                        // cellBounds sums the raw row heights, while the window test above uses
                        // doc.intScale.
                        Rectangle rc = cellBounds(hr, wc, rd, j, i);
                        // Layout is written back onto the TableCell, overwriting its stored
                        // geometry.
                        rd[j][i].left = rc.x;
                        rd[j][i].top = rc.y;
                        rd[j][i].width = rc.width;
                        rd[j][i].height = rc.height;
                        // The cell's offset is the table's position plus the page offsets.
                        renderShape(parent, rd[j][i], x, y);
                    }
                }
            }
            // startY grows even for rows that are not written, so rows below a skipped one are
            // still measured correctly.
            startY += doc.intScale(hr[j]);
        }
    }
    
    /**
     * x and y are the sums of the columns and rows before the cell, and the spans add following
     * widths and heights, clipped at the grid edge. With widths 50, 60 and 70, a cell in column 1
     * with colSpan 3 gets x 50 and width 130.
     */
    private Rectangle cellBounds(int[] hr, int[] wc, TableCell[][] rd, int r, int c) {
        Rectangle rc = new Rectangle();
        int x = 0, y = 0;
        int w = 0, h = 0;
        for (int i = 0; i < r; i++) {
            y += hr[i];
        }
        for (int i = 0; i < c; i++) {
            x += wc[i];
        }
        for (int i = 0; i < rd[r][c].rowSpan; i++) {
            if ((r + i) < hr.length) {
                h += hr[r + i];
            }
        }
        for (int i = 0; i < rd[r][c].colSpan; i++) {
            if ((c + i) < wc.length) {
                w += wc[c + i];
            }
        }
        rc.setFrame(x, y, w, h);
        return rc;
    }
}
