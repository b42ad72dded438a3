/*
 * Lays out an XDoc for printing and draws its pages. The constructor gathers the document's
 * paragraphs and shapes under one root DocElement, numbers plain paragraphs and headings, splits
 * the root into page-sized elements and stores the page count back on the document. print then
 * draws one of those pages per call: back layer, the page content shifted by the margins, then the
 * front layer. layoutDocument reuses buildHeadingTree to rebuild doc.heads and heading numbers
 * without paginating. Both paths change the document itself (frame rectangles, pageCount, heads,
 * numberPattern), and print also writes pageNo and heading on every call.
 */
package com.hg.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer.
 */
public class DocPrinter implements Printable
{
   /** The target document. */
   protected XDoc doc;
   /**
    * One DocElement per printed page, indexed by the page index that print receives.
    */
   public ArrayList pages;
   /** Links (NamedShape) and tooltips (NamedShape) of the page being printed. */
   public List     links    = new ArrayList();
   public List     toolTips = new ArrayList();
   /** Input fields (LabeledShape) and named anchors (NamedShape) of the page being printed. */
   public List     shapes   = new ArrayList();
   public List     anchors  = new ArrayList();
   
   /**
    * Defaults to splitting the content into pages.
    */
   public DocPrinter(XDoc doc)
   {
      this(doc, false);      
   }
   
   /**
    * Walks the element tree depth first, adding a heading before anything nested below it, so
    * headings come out in document order; every child is cast to ElementLayout to recurse,
    * TextParagraphs included.
    */
   private static void collectHeadings(ElementLayout ele, ArrayList headings)
   {
      for (int p = 0; p < ele.children.size(); p++)
      {
         if (ele.children.get(p) instanceof TextParagraph)
         {
            TextParagraph para = (TextParagraph) ele.children.get(p);
            if (para.heading > 0)
            {
               headings.add(new Heading(para));
            }
         }
         collectHeadings((ElementLayout) ele.children.get(p), headings);
      }      
   }
      
   /**
    * Constructor.
    * 
    * @param doc The target document.
    */
   public DocPrinter(XDoc doc, boolean singlePage)
   {
      this.doc = doc;      
      
      // The root has no color or padding and an auto height, so its size comes from its children
      // alone.
      DocElement rootEle = new DocElement(doc);      
      rootEle.layoutFlow = doc.layoutFlow;
      rootEle.column     = doc.column;
      rootEle.color      = null;
      rootEle.padding    = 0;
      rootEle.sizeType   = "autoheight";
            
      PageSize ps = doc.getPaper();
      // Front and back frames span the whole sheet from the origin, not just the content area
      // inside the margins.
      doc.frontRect.left = 0;
      doc.frontRect.top  = 0;
      doc.frontRect.width = ps.width;
      doc.frontRect.height = ps.height;
      doc.backRect.left = 0;
      doc.backRect.top  = 0;
      doc.backRect.width = ps.width;
      doc.backRect.height = ps.height;
      
      rootEle.width = ps.getContentWidth();
      // Unbounded height keeps everything in one flow; splitting into pages happens afterwards.
      rootEle.height = Integer.MAX_VALUE;
      
      // Non-empty plain paragraphs are numbered 1, 2, 3 and the count restarts after each heading;
      // empty ones get no number and don't advance it. Example: heading, text, empty, text,
      // heading, text gives 1, 2, then 1.
      int hintNumber = 0;
      for (int p = 0; p < doc.paraList.size(); p++)
      {
         TextParagraph para = (TextParagraph) doc.paraList.get(p);
         if (para.heading == 0)
         {
            if (!para.isEmpty())
            {
               hintNumber ++;            
               para.numberPattern = String.valueOf(hintNumber);
            }
         }
         else
         {
            hintNumber = 0;
         }
      }
      
      rootEle.children.addAll(doc.paraList);
      rootEle.children.addAll(doc.shapeList);
      
      // Heading numbers are set here, after plain paragraphs were numbered.
      buildHeadingTree(doc, rootEle);      
       
      // Single-page mode prints the whole flow as one page without splitting.
      if (singlePage)
      {
         pages = new ArrayList();
         pages.add(rootEle);
         
         rootEle.computeContentSize();
      }
      else
      {
         // The content height is passed for both the first and the following pages, so every page
         // gets the same usable height.
         pages = DocElement.splitElement(FileFormats.scratchGraphics, rootEle, doc.getPaper().getContentHeight(), doc.getPaper().getContentHeight());
         
         // An empty split result falls back to the unsplit root, so the page count is at least 1.
         if (pages.size() != 0)
         {
            for (int p = 0; p < pages.size(); p ++)
            {
               DocElement ele = (DocElement) pages.get(p);
               ele.computeContentSize();
            }
         }
         else
         {
            pages = new ArrayList();
            pages.add(rootEle);
         }
      }
            
      doc.pageCount = pages.size();
   }
   
   public static void layoutDocument(XDoc doc)
   {
      // Builds a root only to find headings; no paper size, frames or pages are set up here.
      DocElement rootEle = new DocElement(doc);
      
      rootEle.children.addAll(doc.paraList);
      rootEle.children.addAll(doc.shapeList);
      
      buildHeadingTree(doc, rootEle);
   }
   
   /**
    * Each heading becomes a child of the nearest earlier heading with a smaller level, or a
    * top-level head when there is none. Example with levels 1,2,3,2,1: the second heading goes
    * under the first, the third under the second, the fourth under the first (it passes over
    * levels 3 and 2), and the fifth is top level.
    */
   public static void buildHeadingTree(XDoc doc, DocElement rootEle)
   {
      ArrayList headings = new ArrayList();
      collectHeadings(rootEle, headings);
      
      int hintNumber = 0;
      
      // doc.heads is replaced on every call, so earlier trees are dropped.
      doc.heads = new ArrayList();
      
      for (int p = 0; p < headings.size(); p++)
      {
         Heading heading = (Heading) headings.get(p);
         
         boolean done = false;
         for (int q = p-1; q >= 0; q --)
         {
            Heading heading2 = (Heading) headings.get(q);
            if (heading2.level() < heading.level())
            {
               if (heading2.children == null)
               {
                  heading2.children = new ArrayList();
               }
                  
               heading2.children.add(heading);
                  
               done = true;
               break;
            }
         }
            
         if (!done)
         {
            doc.heads.add(heading);
         }
      }
      
      numberHeadings(doc.heads, "");
   }
   
   /**
    * Numbers siblings 1, 2, 3 with the parent's number and a dot as prefix; empty headings are
    * skipped, don't use up a number, and their children get none. Example: top level [A, empty, B]
    * with B holding C gives A 1, B 2, C 2.1.
    */
   private static void numberHeadings(ArrayList arrayList, String prefix)
   {
      if (arrayList != null)
      {
         int index = 0;
         for (int p = 0; p < arrayList.size(); p ++)
         {
            if (!((Heading) arrayList.get(p)).paragraph.isEmpty())
            {
               ((Heading) arrayList.get(p)).paragraph.numberPattern = prefix + (index + 1);
               numberHeadings(((Heading) arrayList.get(p)).children, prefix + (index + 1) + ".");
               index ++;
            }
         }
      }
   }
   
   public int getPageCount()
   {
      return doc.pageCount;
   }
   
   /**Implementation of {@linkplain Printable#print(Graphics, PageFormat, int)}*/
   public int print(Graphics graphics, PageFormat pageFormat, int index)
		throws PrinterException
   {
      Graphics2D g2d = (Graphics2D) graphics;
      // Scaling is applied first, so the shift and margin translations below are in scaled units.
      if (doc.scale != 1) g2d.scale(doc.scale, doc.scale);

      if (doc.excursion != 0)
      {
         // Even indexes (first, third page) are shifted by +excursion and odd ones by −excursion,
         // for alternating binding margins.
         g2d.translate(index % 2 == 0 ? doc.excursion : - doc.excursion, 0);
      }
      
      // pageNo is 1-based, while index and Heading.page are 0-based.
      doc.pageNo = index + 1;
      if (index < doc.pageCount)
      {
         // Any other page keeps the heading from the previous call unless a top-level heading
         // starts on it, giving a running title; this relies on pages being printed in order.
         if (index == 0) doc.heading = "";
         
         if (doc.heads.size() > 0)
         {
            for (int p = 0; p < doc.heads.size(); p ++)
            {
               Heading hx = (Heading) doc.heads.get(p);
               if (hx.page == index)
               {
                  doc.heading = hx.getTitle();                  
                  break;
               }
               // Heads are assumed to be in page order, so the scan stops at the first head lying
               // past this page.
               if (hx.page >= index) break; else continue;
            }
         }
         
         doc.backRect.paint2(g2d);

         DocElement child = (DocElement) pages.get(index);
         // Page content is drawn relative to the margins and the translation is undone so the
         // front layer is drawn in sheet coordinates like the back.
         g2d.translate(doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
         child.paint2(g2d);
         g2d.translate(- doc.getPaper().getLeftMargin(), - doc.getPaper().getTopMargin());
         doc.frontRect.paint2(g2d);
         
         TextUtil.applyFreeHepFix(g2d);
         return Printable.PAGE_EXISTS;
      }
      else
      {
         return Printable.NO_SUCH_PAGE;
      }
   }
   
}
