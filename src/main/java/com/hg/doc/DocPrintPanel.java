/*
 * Renders a document page by page into a Jpd, attaches it to a lazily created viewer, and also
 * serves as a Printable for the same document. display builds a DocPrinter, draws each page at
 * scale 1 with its links and anchors, then restores the document's scale and print field; print
 * reuses that printer, so display must run first.
 */
package com.hg.doc;

import com.hg.docviewer.Jpd;
import com.hg.docviewer.JpdViewer;
import com.hg.docviewer.StreamWriter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.JComponent;

/**
 * 将文档产生的jpd在屏幕上显示
 */
public class DocPrintPanel extends JComponent implements Printable {
    private XDoc doc;
    private DocPrinter printer;
    private JpdViewer viewer;

    public DocPrintPanel() {
        setLayout(new BorderLayout());
    }
    /**
     * The page format and zoom setters here, like setListener, have empty bodies.
     */
    public void setPageFormat(PageSize wd) {}
    public void setZoom(double zoomFactor) {}

    /**
     * 创建JPD对象并显示
     * @param doc
     */
    public void display(XDoc doc) {
        this.doc = doc;
        PageSize paper = doc.getPaper();
        // The Jpd page size comes from the document's paper.
        Jpd jpd = new Jpd(paper.width, paper.height);
        jpd.setEmbedFont(DocPrinter2.defaultEmbedFont);
        jpd.setTitle(doc.getMeta("title", ""));
        jpd.setAuthor(doc.getMeta("author", ""));
        jpd.setOrganization(doc.getMeta("corporation", ""));
        jpd.setDescription(doc.getMeta("description", ""));

        printer = new DocPrinter(doc);
        // The document holds the printer only while pages are drawn; the finally block clears it
        // and restores the saved scale.
        doc.print = printer;
        double savedZoom = doc.scale;
        doc.scale = 1;
        try {
            for (int i = 0; i < printer.getPageCount(); i++) {
                // Cleared per page so each page's writer gets only the links and anchors drawn on
                // that page.
                printer.links.clear();
                printer.anchors.clear();
                Graphics2D g2d = jpd.addPage();
                printer.print(g2d, null, i);
                if(printer.links.size() > 0 || printer.anchors.size() > 0) {
                    // The page graphics is cast to StreamWriter only when there is something to
                    // add.
                    StreamWriter sw = (StreamWriter)g2d;
                    for(int j=0; j<printer.links.size(); j++) {
                        NamedShape link = (NamedShape)printer.links.get(j);
                        sw.addLink(link.name, link.shape);
                    }
                    for(int j=0; j<printer.anchors.size(); j++) {
                        NamedShape link = (NamedShape)printer.anchors.get(j);
                        sw.addAnchor(link.name, link.shape);
                    }
                }
                g2d.dispose();
            }
        } catch (Exception ex) {
        } finally {
            doc.scale = savedZoom;
            doc.print = null;
        }
        try {
            //输出jpd
            jpd.close();
        } catch (IOException ex1) {
        }
        //显示
        if (viewer == null) {
            // Created on the first call and reused by later ones.
            viewer = new JpdViewer();
            this.add(viewer, BorderLayout.CENTER);
        }
        jpd.setViewer(viewer);
    }
    public XDoc getDoc() {return doc;}
    public void setListener(TextParagraph listener) {}

    public int print(Graphics g, PageFormat pg, int pageIndex) throws
            PrinterException {
        // Scales document units to 72 points per inch; for example a dpi of 96 gives 0.75.
        doc.scale = 72f / DocLoader2.dpi;
        return printer.print(g, pg, pageIndex);
    }
}
