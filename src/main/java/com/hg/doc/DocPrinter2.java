/*
 * Exports an XDoc as a Jpd document. A JpdGraphics wraps the stream, and one Jpd sized to the
 * doc's paper takes the viewer options and meta fields. A shared DocPrinter then paints each page
 * index into a new StreamWriter page, and the shapes, links and tooltips it collected are copied
 * onto that page before it is disposed.
 */
package com.hg.doc;

import com.hg.docviewer.Jpd;
import com.hg.docviewer.JpdGraphics;
import com.hg.docviewer.StreamWriter;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes every page of an XDoc to a .jpd (or, with the viewer, an executable .jar) through Jpd.
 */
public class DocPrinter2
{
	/**
	 * Fallback for the "_embedfont" option when the map has no such key; being static, a change
	 * applies to every later export.
	 */
	public static boolean defaultEmbedFont = false;

	public static void exportJpd(XDoc doc, OutputStream stream, Map options) throws HgException
	{
		try
		{
			PageSize paper = doc.getPaper();

			// Create the jpd document.
			JpdGraphics graphics = new JpdGraphics(stream);
			Jpd jpd = graphics.addJpd(paper.getWidth(), paper.getHeight());

			graphics.setViewerType(MapValues.getInt(options, "_viewtype", 0));
			graphics.setWithViewer(MapValues.getBoolean(options, "_withviewer", true));

			jpd.setEmbedFont(MapValues.getBoolean(options, "_embedfont", defaultEmbedFont));

			// Create the jpd meta info.
			jpd.setTitle(doc.getMeta("title", ""));
			jpd.setAuthor(doc.getMeta("author", ""));
			jpd.setOrganization(doc.getMeta("corporation", ""));
			jpd.setDescription(doc.getMeta("description", ""));

			// Paint the pages.
			DocPrinter printer = new DocPrinter(doc);
			doc.print = printer;

			for (int i = 0; i < doc.pageCount; i++)
			{
				StreamWriter page = (StreamWriter) jpd.addPage();
				// The lists are reused across pages, so they are emptied before each print;
				// otherwise a page would also get every earlier page's entries.
				printer.shapes.clear();
				printer.links.clear();
				printer.toolTips.clear();
				printer.print(page, null, i);

				for (int j = 0; j < printer.shapes.size(); j++)
				{
					NamedShape item = (NamedShape) printer.shapes.get(j);
					page.addShape(item.name, item.shape);
				}

				for (int j = 0; j < printer.links.size(); j++)
				{
					NamedShape item = (NamedShape) printer.links.get(j);
					page.addLink(item.name, item.shape);
				}

				for (int j = 0; j < printer.toolTips.size(); j++)
				{
					NamedShape item = (NamedShape) printer.toolTips.get(j);
					page.addTooltip(item.name, item.shape);
				}

				page.dispose();
			}

			doc.print = null;
			graphics.close();
		}
		catch (Exception ex)
		{
			// Any failure, the stream's included, reaches the caller wrapped in an HgException.
			throw new HgException(ex);
		}
	}
}
