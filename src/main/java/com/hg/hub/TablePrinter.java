/*
 * Prints a JTable across pages. The constructor opens the print dialog and, if the user accepts,
 * prints right away. Any PrinterException is wrapped in HgException. Each call to print shrinks
 * the table to the page width if needed. It then draws the rows that fall on the requested page
 * under a repeated header, with a page number at the bottom.
 */
package com.hg.hub;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JTable;

public class TablePrinter implements Printable {

	private JTable table;

	public TablePrinter(JTable table) throws HgException {
		this.table = table;
		PrinterJob printJob = PrinterJob.getPrinterJob();
		printJob.setPrintable(this);
		if (printJob.printDialog()) {
			try {
				printJob.print();
			} catch (PrinterException pe) {
				throw new HgException(pe);
			}
		}
	}

	/**
	 * Worked example with imageable height 700, font height 14, page width 500, table width 1000,
	 * header 20 and rows of 16 plus 0 margin. Scale is 0.5 and pageHeight is 686, so 84 rows fit
	 * on a page, and a slice takes 672. With 200 rows there are 3 pages, and the last shows the
	 * remaining 32 rows.
	 */
	public int print(Graphics pg, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		Graphics2D g2 = (Graphics2D) pg;
		g2.setColor(Color.black);
		int fontHeight = g2.getFontMetrics().getHeight();
		int fontDesent = g2.getFontMetrics().getDescent();
		// leave room for page number
		double pageHeight = pageFormat.getImageableHeight() - fontHeight;
		double pageWidth = pageFormat.getImageableWidth();
		double tableWidth = (double) table.getColumnModel()
				.getTotalColumnWidth();
		double scale = 1;
		// Tables narrower than the page print at full size. They are never scaled up.
		if (tableWidth >= pageWidth) {
			scale = pageWidth / tableWidth;
		}

		double headerHeightOnPage = table.getTableHeader().getHeight() * scale;
		double tableWidthOnPage = tableWidth * scale;

		double oneRowHeight = (table.getRowHeight() + table.getRowMargin())
				* scale;
		int numRowsOnAPage = (int) ((pageHeight - headerHeightOnPage) / oneRowHeight);
		double pageHeightForTable = oneRowHeight * numRowsOnAPage;
		int totalNumPages = (int) Math.ceil((table.getRowCount())
				/ (double) numRowsOnAPage);
		// An empty table gives zero pages, so even page 0 reports NO_SUCH_PAGE.
		if (pageIndex >= totalNumPages) {
			return NO_SUCH_PAGE;
		}

		g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g2.drawString("Page: " + (pageIndex + 1), (int) pageWidth / 2 - 35,
				(int) (pageHeight + fontHeight - fontDesent));// bottom center

		g2.translate(0f, headerHeightOnPage);
		// Shifts the whole table up so this page's slice of rows starts just below the header. The
		// clip rectangles below use the same shifted coordinates.
		g2.translate(0f, -pageIndex * pageHeightForTable);

		// If this piece of the table is smaller than the size available,
		// clip to the appropriate bounds.
		if (pageIndex + 1 == totalNumPages) {
			// The last page clips to the rows that remain, so no blank table area beyond the final
			// row is painted.
			int lastRowPrinted = numRowsOnAPage * pageIndex;
			int numRowsLeft = table.getRowCount() - lastRowPrinted;
			g2.setClip(0, (int) (pageHeightForTable * pageIndex),
					(int) Math.ceil(tableWidthOnPage), (int) Math
							.ceil(oneRowHeight * numRowsLeft));
		}
		// else clip to the entire area available.
		else {
			g2.setClip(0, (int) (pageHeightForTable * pageIndex),
					(int) Math.ceil(tableWidthOnPage), (int) Math
							.ceil(pageHeightForTable));
		}

		g2.scale(scale, scale);
		table.paint(g2);
		// Undoes the scale and both translations, back to the imageable origin, so the header is
		// painted at the top of every page.
		g2.scale(1 / scale, 1 / scale);
		g2.translate(0f, pageIndex * pageHeightForTable);
		g2.translate(0f, -headerHeightOnPage);
		g2.setClip(0, 0, (int) Math.ceil(tableWidthOnPage), (int) Math
				.ceil(headerHeightOnPage));
		g2.scale(scale, scale);
		table.getTableHeader().paint(g2);// paint header at top

		return Printable.PAGE_EXISTS;
	}
}
