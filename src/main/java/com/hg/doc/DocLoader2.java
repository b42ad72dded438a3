/*
 * Loads, saves and resolves documents, choosing a reader or an export format from a format name or
 * a path extension. readDocumentFromStream dispatches on the name: xdoc and zdoc go to XmlReader,
 * a handler registered in FormatRegistry is tried next, and any other name is read as plain text.
 * Paths that start with resourcePrefix come from resourceStore while it is connected, and
 * otherwise from files under DocRequestHandler.rootPath, which rootFilePath keeps inside that
 * folder. resourceStore, resourcePrefix and dpi are public mutable statics shared by every caller.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.xdoc.ReadableFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.DocumentHelper;

public class DocLoader2 {

	public static final String FORMAT_XDOC = "xdoc";
	public static final String FORMAT_ZDOC = "zdoc";
	public static final String FORMAT_TXT = "txt";
	public static final String FORMAT_HTM = "htm";
	public static final String FORMAT_RTF = "rtf";
	public static final String FORMAT_DOC = "doc";
	public static final String FORMAT_DOCX = "docx";
	public static final String FORMAT_NORMAL = "normal";
	/**
	 * Built on the first getSupportedFormats call and then cached, so names registered in
	 * FormatRegistry later are not included.
	 */
	private static String[] supportedFormats;

	public static ServerConnection resourceStore = null;
	public static String resourcePrefix = "/";

	public static float dpi = 96;

	public static ElementLayout convertElement(XDoc doc, ElementLayout e) throws HgException {
		return XmlReader.parseElement(doc, XmlReader.toElement(e));
	}

	/**
	 * Resolves an element given inline as XML, as "name@document" or by name
	 * within the given document.
	 */
	public static DocElement findElement(XDoc doc, String spec) {
		// With the leading colon stripped, ":title" and "title" resolve the same way.
		if (spec.startsWith(":"))
			spec = spec.substring(1);

		ElementLayout element = null;

		// Inline XML is parsed into a throwaway XDoc. A parse error leaves element null, so the
		// method returns null instead of throwing.
		if (spec.startsWith("<")) {
			try {
				XDoc idoc = new XDoc();
				element = XmlReader.parseElement(idoc,
						DocumentHelper.parseText(spec).getRootElement());
			} catch (Exception e) {
			}
		} else if (spec.indexOf("@") > 0) {
			// Only an "@" after the first character counts as a reference. For
			// "title@/docs/a.xdoc", /docs/a.xdoc is loaded and "title" is looked up in it. A
			// failed load yields null.
			XDoc idoc = null;
			try {
				idoc = DocLoader2.loadDocument(spec.substring(spec
						.indexOf("@") + 1));
			} catch (HgException e) {
			}
			if (idoc != null) {
				element = idoc.getElement(spec.substring(0, spec.indexOf("@")));
			}
		} else if (doc != null) {
			element = doc.getElement(spec);
		}
		// Layouts that are not DocElement also give null.
		if (element != null && element instanceof DocElement) {
			return (DocElement) element;
		} else {
			return null;
		}
	}

	public static XDoc readDocument(InputStream is, String defaultFormat)
			throws Exception {
		// An empty prefix means HTML is parsed without a base.
		return readDocumentFromStream(is, defaultFormat, "");
	}

	public static String[] getSupportedFormats() {
		if (supportedFormats == null) {
			String[] preloadedFormats = new String[] { "xdoc", "txt", "html",
					"rtf", "doc", "docx", "zdoc", "htm" };

			// Registered names are appended after the eight built-in ones without removing
			// duplicates. For example, a registry holding "odt" gives nine entries.
			if (FormatRegistry.formatNames.length > 0) {
				supportedFormats = new String[preloadedFormats.length + FormatRegistry.formatNames.length];

				System.arraycopy(preloadedFormats, 0, supportedFormats, 0,
						preloadedFormats.length);
				System.arraycopy(FormatRegistry.formatNames, 0, supportedFormats,
						preloadedFormats.length, FormatRegistry.formatNames.length);
			} else {
				supportedFormats = preloadedFormats;
			}
		}

		return supportedFormats;
	}

	public static XDoc readDocumentFromStream(InputStream is,
			String defaultFormat, String prefix) throws Exception {

		XDoc doc = null;

		// Names are compared case-sensitively here. openDocument lowercases extensions before it
		// calls.
		if (defaultFormat.equals("xdoc")) {
			doc = XmlReader.read(is, false);
		} else if (defaultFormat.equals("zdoc")) {
			doc = XmlReader.read(is, true);
		} else {
			ReadableFormat readableFormatHandler = FormatRegistry
					.getFormat(defaultFormat);

			// A registered handler takes precedence over the built-in readers below, even for htm,
			// doc or docx.
			if (readableFormatHandler != null) {
				doc = XmlReader.parse(readableFormatHandler.read(is), false);
			} else {
				if (defaultFormat.equals("htm")) {
					doc = HtmlDocParser.parseWithBase(
							com.hg.util.EncodingUtil.openReader(is), prefix);
				} else if (defaultFormat.equals("doc")) {
					FeatureCheck.requireLibrary("poi");
					doc = HwpImporter.readHwpDocument(is);
				} else if (defaultFormat.equals("docx")) {
					doc = DocxFormat.readDocx(is);
				} else if (defaultFormat.equals("xls")) {
					FeatureCheck.requireLibrary("poi");
					doc = ExcelImporter.readXls(is);
				} else if (!defaultFormat.equals("rtf")) {
					// any other format is read as plain text, one paragraph per line
					doc = new XDoc();

					// Every name not matched above reaches this branch, including "txt", "html"
					// and unknown extensions. An empty line still gives a paragraph holding one
					// empty run.
					BufferedReader br = new BufferedReader(
							com.hg.util.EncodingUtil.openReader(is));
					String line;
					while ((line = br.readLine()) != null) {
						TextParagraph p = new TextParagraph(doc);

						TextRun2 t = new TextRun2(doc);
						t.text = line;

						p.children.add(t);
						doc.paraList.add(p);
					}

					br.close();
				} else {
					doc = RtfReader.read(is);
				}
			}
		}

		// The stream is closed here after any branch returns, so callers must not reuse it.
		is.close();
		return doc;
	}

	public static XDoc openDocument(String docPath) throws Exception {
		InputStream is = new com.hg.util.FilePath(docPath)
				.openStream();

		String docType;

		if (docPath.toLowerCase().endsWith(".xdoc")) {
			docType = FORMAT_XDOC;
		} else if (docPath.toLowerCase().endsWith(".zdoc")) {
			docType = FORMAT_ZDOC;
		} else if (docPath.toLowerCase().endsWith(".htm")
				|| docPath.toLowerCase().endsWith(".html")) {
			docType = FORMAT_HTM;
		} else if (docPath.toLowerCase().endsWith(".rtf")) {
			docType = FORMAT_RTF;
		} else if (docPath.toLowerCase().endsWith(".doc")) {
			docType = FORMAT_DOC;
		} else if (docPath.toLowerCase().endsWith(".docx")) {
			docType = FORMAT_DOCX;
		} else if (docPath.indexOf(".") > 0) {
			docType = docPath.substring(docPath.lastIndexOf(".") + 1)
					.toLowerCase();
		} else {
			// Reached when the path has no dot, or only a dot at index 0.
			docType = FORMAT_TXT;
		}

		return readDocument(is, docType);
	}

	/**
	 * Replaces a "sql:" expression by its result rows, one per line; other
	 * values are returned unchanged.
	 */
	public static String expandSql(XDoc doc, String sql) throws HgException {
		if (sql.startsWith("sql:")) {
			com.hg.sql.Session s = TextUtil.createDocConnection(doc);
			RowSet rs;
			try {
				// The session is closed in the finally block even if the query throws, and errors
				// from close are ignored.
				rs = doc.getRowSet(s, "", sql.substring(4));
			} finally {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
			StringBuffer value = new StringBuffer();
			// An empty result gives "". Rows are separated by newlines.
			for (int i = 0; i < rs.size(); i++) {
				Row row = rs.get(i);
				if (i > 0) {
					value.append("\n");
				}
				// With two or more columns only the first two are used. Rows (1,"a") and (2,"b")
				// give "1,a\n2,b".
				if (rs.fieldSize() > 1) {
					value.append(row.get(0)).append(",").append(row.get(1));
				} else {
					value.append(row.get(0));
				}
			}
			return value.toString();
		} else {
			return sql;
		}
	}

	public static void saveDocument(XDoc doc, String path) throws HgException {
		// Stays xdoc when no extension below matches.
		String format = FORMAT_XDOC;

		if (path.toLowerCase().endsWith(".xdoc")) {
			format = FORMAT_XDOC;
		} else if (path.toLowerCase().endsWith(".zdoc")) {
			format = FORMAT_ZDOC;
		} else if (path.toLowerCase().endsWith(".xls")) {
			format = "xls";
		} else if (path.toLowerCase().endsWith(".txt")) {
			format = FORMAT_TXT;
		} else if (path.toLowerCase().endsWith(".html")
				|| path.toLowerCase().endsWith(".htm")) {
			format = FORMAT_HTM;
		} else if (path.toLowerCase().endsWith(".jar")) {
			format = "jar";
		} else if (path.toLowerCase().endsWith(".mht")) {
			// Everything after the first dot of the file name becomes the format, so
			// "page.print.mht" gives "print.mht".
			File f = new File(path);
			String fn = f.getName();
			format = fn.substring(fn.indexOf('.') + 1);
		} else if (path.toLowerCase().endsWith(".pdf")) {
			format = "pdf";
		} else if (path.toLowerCase().endsWith(".jpeg")
				|| path.toLowerCase().endsWith(".jpg")) {
			format = "jpg";
		} else if (path.toLowerCase().endsWith(".rtf")
				|| path.toLowerCase().endsWith(".doc")) {
			// Both .rtf and .doc paths are exported as rtf.
			format = FORMAT_RTF;
		} else if (path.toLowerCase().endsWith(".png")) {
			format = "png";
		} else if (path.toLowerCase().endsWith(".gif")) {
			format = "gif";
		} else if (path.toLowerCase().endsWith(".xaml")) {
			format = "xaml";
		} else if (path.toLowerCase().endsWith(".ppt")) {
			format = "ppt";
		} else if (path.toLowerCase().endsWith(".zip")) {
			File f = new File(path);
			String fn = f.getName();
			format = fn.substring(fn.indexOf('.') + 1);
		} else if (new File(path).getName().indexOf(".") > 0) {
			format = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		}

		// Exports with an empty options map.
		DocExporter.exportToFileWithOptions(doc, path, format, new HashMap());
	}

	/**
	 * Checks a fixed list of 14 names, ignoring case. It does not consult FormatRegistry or
	 * getSupportedFormats, so "docx" returns false.
	 */
	public static boolean isSupportedFormat(String format) {
		format = format.toLowerCase();
		return !(!format.equals("xdoc") && !format.equals("zdoc")
				&& !format.equals("jar") && !format.equals("mht")
				&& !format.equals("txt") && !format.equals("doc")
				&& !format.equals("rtf") && !format.equals("htm")
				&& !format.equals("html") && !format.equals("csv")
				&& !format.equals("pdf") && !format.equals("ps")
				&& !format.equals("xls") && !format.equals("ppt"));
	}

	public static InputStream openResource(String path) throws Exception {
		if (path.startsWith(resourcePrefix)) {
			if (resourceStore != null && resourceStore.isConnected()
					&& path.startsWith(resourcePrefix)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// substring(1) drops only the first character, which matches the default
				// one-character prefix "/".
				resourceStore.download(out, path.substring(1));
				return new ByteArrayInputStream(out.toByteArray());
			} else {
				// When the store is absent or disconnected, the path is read as a file under the
				// root folder.
				return new FileInputStream(rootFilePath(path));
			}
		} else {
			return (new com.hg.util.FilePath(path))
					.openStream();
		}
	}

	/**
	 * Only XML documents are decoded here. The zdoc flag depends on a case-sensitive ".zdoc"
	 * suffix.
	 */
	public static XDoc loadDocument(String path)
			throws HgException {
		try {
			if (path.startsWith(resourcePrefix)) {
				if (resourceStore != null && resourceStore.isConnected()
						&& path.startsWith(resourcePrefix)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					resourceStore.download(out, path.substring(1));
					return XmlReader.read(
							new ByteArrayInputStream(out.toByteArray()),
							path.endsWith(".zdoc"));
				} else {
					// Files under the root folder are fetched through the DocLoader singleton and
					// cast to XDoc.
					return (XDoc) DocLoader.getInstance().get(
							rootFilePath(path));
				}
			} else {
				return XmlReader.read(new com.hg.util.FilePath(path)
						.openStream(), path.endsWith(".zdoc"));
			}
		} catch (Exception e) {
			// Any failure, including an I/O error or a path rejected by rootFilePath, is rethrown
			// wrapped in HgException.
			throw new HgException(e);
		}
	}

	private static String rootFilePath(String path) throws IOException {
		String filePath = DocRequestHandler.rootPath + path.substring(1);
		String base = new File(DocRequestHandler.rootPath).getCanonicalPath();
		// Canonical paths resolve ".." segments. With root "/srv/docs" and path "/../etc/x", the
		// target becomes "/srv/etc/x", which is rejected.
		String target = new File(filePath).getCanonicalPath();
		// The trailing separator stops a sibling such as "/srv/docs2" from passing the prefix test
		// for "/srv/docs".
		String basePrefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!target.equals(base) && !target.startsWith(basePrefix)) {
			throw new IOException("Path outside of root folder: " + path);
		}
		// The joined path is returned, not the canonical one.
		return filePath;
	}

	/**
	 * Rebuilds the heading tree: each heading becomes a child of the nearest
	 * preceding heading of a lower level; repeated headings are dropped.
	 */
	public static void nestHeadings(final XDoc doc) {
		// The original list is still scanned and edited, while doc.heads is rebuilt to hold only
		// top-level headings.
		final ArrayList heads = doc.heads;
		doc.heads = new ArrayList();

		for (int i = 0; i < heads.size(); i++) {
			Heading head = (Heading) heads.get(i);
			boolean nested = false;

			// Scans backwards through the original list, which may include headings that were
			// already nested, for the nearest one with a smaller level.
			for (int j = i - 1; j >= 0; j--) {
				Heading h2 = (Heading) heads.get(j);

				if (h2.level() < head.level()) {
					// The first child is always added. Later ones are compared only with the last
					// child's text.
					if (h2.children == null) {
						h2.children = new ArrayList();
						h2.children.add(head);
					} else {
						Heading last = (Heading) h2.children
								.get(h2.children.size() - 1);

						if (!last.getText().equals(head.getText())) {
							h2.children.add(head);
						} else {
							// Removing the heading and stepping i back lets the next heading shift
							// into index i. The removed heading can then no longer serve as a
							// parent.
							heads.remove(i--);
						}
					}

					nested = true;
					break;
				}
			}

			// Consider levels 1 "A", 2 "B", 2 "B", 1 "C". The roots become A and C, and A's
			// children are [B], because the second B is dropped.
			if (!nested) {
				if (doc.heads.size() != 0
						&& ((Heading) doc.heads.get(doc.heads.size() - 1)).getText()
								.equals(head.getText())) {
					if (doc.heads.size() > 0) {
						heads.remove(i--);
					}
				} else {
					doc.heads.add(head);
				}
			}
		}
	}

}
