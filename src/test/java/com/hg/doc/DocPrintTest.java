/*
 * Runs the export test's template, prints it through javax.print to a cups-pdf printer, then waits
 * for the newest PDF in that printer's output directory and compares its page count, text and page
 * size with the document. A second test prints through XDocIO.print and then exports again,
 * checking that the export is still A4. Printer name and output directory can be overridden with
 * system properties.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * 打印：运行后的文档经javax.print打印到CUPS的cups-pdf打印机(由.ci/run设置)，检查它写出的PDF的页
 */
public class DocPrintTest {
	// cups-pdf打印机名及其输出目录(cups-pdf.conf的Out)
	static final String PRINTER = System.getProperty("xdoc.test.printer", "XDOC_PDF");
	/**
	 * Defaults to the cups-pdf output directory when xdoc.test.printDir is not set.
	 */
	static final File OUT = new File(System.getProperty("xdoc.test.printDir", "/var/spool/cups-pdf/out"));

	/**
	 * Returns the most recently modified .pdf modified at or after the given time, or null when
	 * none exists or the directory cannot be listed.
	 */
	static File newestPdf(long after) {
		File found = null;
		File[] files = OUT.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".pdf") && files[i].lastModified() >= after
					&& (found == null || files[i].lastModified() > found.lastModified())) {
				found = files[i];
			}
		}
		return found;
	}

	/** the PDF cups-pdf writes for a job started after start, once it stops growing */
	static File printed(long start) throws Exception {
		File pdf = null;
		// Polls every 100 ms for up to 300 tries, about 30 seconds.
		for (int i = 0; i < 300 && pdf == null; i++) {
			Thread.sleep(100);
			pdf = newestPdf(start);
		}
		assertTrue("no PDF from " + PRINTER + " in " + OUT, pdf != null);
		// cups-pdf writes the file while printing: wait until it stops growing
		long size = -1;
		// The size is read again after 500 ms; two equal readings mean the file is taken as
		// complete.
		while (size != pdf.length()) {
			size = pdf.length();
			Thread.sleep(500);
		}
		return pdf;
	}

	@Test
	public void printsTheRunDocumentOnCupsPdf() throws Exception {
		XDoc doc = DocExportTest.runTemplate();
		new DocPrinter(doc);
		// The page count is read after the DocPrinter is built on the document and is compared
		// with the printed PDF.
		int pages = doc.pageCount;
		// The start is set 2 seconds early, so a file whose modification time is rounded down is
		// still found.
		long start = System.currentTimeMillis() - 2000;
		TextUtil.printDoc(doc, PRINTER);
		File pdf = printed(start);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(pages, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).indexOf("Report for World") >= 0);
		// A4 portrait page: about 595 x 842 points
		assertEquals(595, reader.getPageSize(1).getWidth(), 5);
		assertEquals(842, reader.getPageSize(1).getHeight(), 5);
	}

	/** XDocIO.print puts the document's scale back: a later export is still A4 */
	@Test
	public void printKeepsTheScale() throws Exception {
		com.hg.xdoc.XDoc doc = new com.hg.xdoc.XDoc(XmlReader.toXml(DocExportTest.runTemplate()));
		long start = System.currentTimeMillis();
		com.hg.xdoc.XDocIO.print(doc, PRINTER);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Exporting after printing must still give an A4-wide page.
		com.hg.xdoc.XDocIO.write(doc, out, com.hg.xdoc.XDocIO.WRITE_FORMAT_PDF);
		assertEquals(595, new PdfReader(out.toByteArray()).getPageSize(1).getWidth(), 5);
		// Waits for the print job's PDF, so the job finishes before the test ends.
		printed(start);
	}
}
