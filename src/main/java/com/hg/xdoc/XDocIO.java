package com.hg.xdoc;

import com.hg.doc.DocLoader2;
import com.hg.doc.TextUtil;
import com.hg.doc.FormatRegistry;
import com.hg.doc.DocExporter;
import com.hg.util.FilePath;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * XDoc的输入输出。
 */
public class XDocIO {
	/** 输入的支持格式: XDOC模板。*/
	public static final String READ_FORMAT_XDOC = "xdoc";
	/** 输入的支持格式: ZDOC模板。*/
	public static final String READ_FORMAT_ZDOC = "zdoc";
	/** 输入的支持格式: txt格式。*/
	public static final String READ_FORMAT_TXT = "txt";
	/** 输入的支持格式: htm格式。*/
	public static final String READ_FORMAT_HTM = "htm";
	/** 输入的支持格式: rtf格式。*/
	public static final String READ_FORMAT_RTF = "rtf";
	/** 输入的支持格式: Microsoft Word doc格式。*/
	public static final String READ_FORMAT_DOC = "doc";
	/** 输入的支持格式: Microsoft Word docx格式。*/
	public static final String READ_FORMAT_DOCX = "docx";

	/** 输出的支持格式: XDOC模板。*/
	public static final String WRITE_FORMAT_XDOC = "xdoc";
	/** 输出的支持格式: ZDOC模板。*/
	public static final String WRITE_FORMAT_ZDOC = "zdoc";
	/** 输出的支持格式: PowerPoint ppt格式。*/
	public static final String WRITE_FORMAT_PPT = "ppt";
	/** 输出的支持格式: XAML格式。*/
	public static final String WRITE_FORMAT_XAML = "xaml";
	/** 输出的支持格式: Excel xls格式。*/
	public static final String WRITE_FORMAT_XLS = "xls";
	/** 输出的支持格式: Microsoft Word doc格式。*/
	public static final String WRITE_FORMAT_DOC = "doc";
	/** 输出的支持格式: Microsoft Word docx格式。*/
	public static final String WRITE_FORMAT_DOCX = "docx";
	/** 输出的支持格式: rtf格式。*/
	public static final String WRITE_FORMAT_RTF = "rtf";
	/** 输出的支持格式: .jar文件。*/
	public static final String WRITE_FORMAT_JAR = "jar";
	/** 输出的支持格式: .jpd文件。*/
	public static final String WRITE_FORMAT_JPD = "jpd";
	/** 输出的支持格式: html格式。*/
	public static final String WRITE_FORMAT_HTML = "html";
	/** 输出的支持格式: mht格式。*/
	public static final String WRITE_FORMAT_MHT = "mht";
	/** 输出的支持格式: csv格式。*/
	public static final String WRITE_FORMAT_CSV = "csv";
	/** 输出的支持格式: 文本格式。*/
	public static final String WRITE_FORMAT_TXT = "txt";
	/** 输出的支持格式: dhtml网页格式。*/
	public static final String WRITE_FORMAT_DHTM = "dhtm";
	/** 输出的支持格式: GIF图片。*/
	public static final String WRITE_FORMAT_GIF = "gif";
	/** 输出的支持格式: BMP图片。*/
	public static final String WRITE_FORMAT_BMP = "bmp";
	/** 输出的支持格式: JPG图片。*/
	public static final String WRITE_FORMAT_JPG = "jpg";
	/** 输出的支持格式: PNG图片。*/
	public static final String WRITE_FORMAT_PNG = "png";
	/** 输出的支持格式: Adobe PDF格式。*/
	public static final String WRITE_FORMAT_PDF = "pdf";
	/** 输出的支持格式: SVG格式。*/
	public static final String WRITE_FORMAT_SVG = "svg";
	/** 输出的支持格式: EMF格式。*/
	public static final String WRITE_FORMAT_EMF = "emf";
	/** 输出的支持格式: SWF格式。*/
	public static final String WRITE_FORMAT_SWF = "swf";
	/** 输出的支持格式: EPS格式。*/
	public static final String WRITE_FORMAT_EPS = "eps";

	/**
	 * 读模板文件。
	 * @param file 模板文件
	 * @return 模板
	 * @throws Exception，发生异常
	 */
	public static XDoc read(File file) throws Exception {
		// The loader receives only the path, with no format argument.
		return new XDoc(DocLoader2.openDocument(file.getPath()));
	}

	/**
	 * 以XDOC模板格式，读模板。
	 * @param url 模板文件路径、报表数据地址
	 * @return 模板
	 * @throws Exception，发生异常
	 */
	public static XDoc read(String url) throws Exception {
		// Always reads with format "xdoc".
		return read(url, READ_FORMAT_XDOC);
	}

	/**
	 * 以XDOC模板格式，读模板。
	 * @param source 输入流
	 * @return 模板
	 * @throws Exception，发生异常
	 */
	public static XDoc read(InputStream source) throws Exception {
		// Reads with format "xdoc".
		return new XDoc(DocLoader2.readDocument(source, READ_FORMAT_XDOC));
	}

	/**
	 * 以指定格式，读模板。
	 * @param url 模板文件路径、报表数据地址
	 * @param format 模板格式
	 * @return 模板
	 * @throws Exception，发生异常
	 * @see XDocIO#READ_FORMAT_XDOC
	 * @see XDocIO#READ_FORMAT_DOC
	 * @see XDocIO#READ_FORMAT_DOCX
	 * @see XDocIO#READ_FORMAT_HTM
	 * @see XDocIO#READ_FORMAT_RTF
	 * @see XDocIO#READ_FORMAT_TXT
	 * @see XDocIO#READ_FORMAT_XDOC
	 * @see XDocIO#READ_FORMAT_ZDOC
	 */
	public static XDoc read(String url, String format)
			throws Exception {
		// url may be a file path or a data address. FilePath opens the stream.
		FilePath fp = new FilePath(url);
		// url is passed twice: its stream is read, and the url itself is handed to the loader as
		// well.
		return new XDoc(DocLoader2.readDocumentFromStream(fp.openStream(), format,
				url));
	}

	/**
	 * 以指定格式，读模板。
	 * @param source 输入流
	 * @param format 模板格式
	 * @return 模板
	 * @throws Exception，发生异常
	 */
	public static XDoc read(InputStream source, String format)
			throws Exception {
		return new XDoc(DocLoader2.readDocument(source, format));
	}

	/**
	 * 导出模板到XDOC格式的文件。
	 * @param doc 文档
	 * @param file 保存文件路径
	 * @throws Exception，发生异常
	 */
	public static void write(XDoc doc, String file) throws Exception {
		// Overloads without an option map pass a new empty HashMap, so the exporter never gets a
		// null map.
		write(doc, file, WRITE_FORMAT_XDOC, new HashMap());
	}

	/**
	 * 导出模板到XDOC格式的文件。
	 * @param doc 文档
	 * @param os 输出流
	 * @throws Exception，发生异常
	 */
	public static void write(XDoc doc, OutputStream os) throws Exception {
		write(doc, os, WRITE_FORMAT_XDOC, new HashMap());
	}

	/**
	 * 导出模板到指定格式文件。
	 * @param doc 文档
	 * @param file 文件
	 * @throws Exception，发生异常
	 * @see XDocIO#WRITE_FORMAT_CSV
	 * @see XDocIO#WRITE_FORMAT_DHTM
	 * @see XDocIO#WRITE_FORMAT_DOC
	 * @see XDocIO#WRITE_FORMAT_DOCX
	 * @see XDocIO#WRITE_FORMAT_GIF
	 * @see XDocIO#WRITE_FORMAT_HTML
	 * @see XDocIO#WRITE_FORMAT_JPG
	 * @see XDocIO#WRITE_FORMAT_JAR
	 * @see XDocIO#WRITE_FORMAT_JPD
	 * @see XDocIO#WRITE_FORMAT_MHT
	 * @see XDocIO#WRITE_FORMAT_PDF
	 * @see XDocIO#WRITE_FORMAT_PNG
	 * @see XDocIO#WRITE_FORMAT_PPT
	 * @see XDocIO#WRITE_FORMAT_RTF
	 * @see XDocIO#WRITE_FORMAT_TXT
	 * @see XDocIO#WRITE_FORMAT_XAML
	 * @see XDocIO#WRITE_FORMAT_XDOC
	 * @see XDocIO#WRITE_FORMAT_XLS
	 * @see XDocIO#WRITE_FORMAT_ZDOC
	 */
	public static void write(XDoc doc, File file) throws Exception {
		// Names with no dot, or whose only dot is the first character (".xdoc"), keep format
		// "xdoc".
		String format = XDocIO.WRITE_FORMAT_XDOC;
		if (file.getName().indexOf(".") > 0) {
			// The text after the last dot, lower-cased: "Report.PDF" gives "pdf", and "a.b.JPEG"
			// gives "jpeg", which then becomes "jpg".
			format = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
			if (format.equals("jpeg")) {
				format = XDocIO.WRITE_FORMAT_JPG;
			}
			// A .html name is passed on as "htm", not as WRITE_FORMAT_HTML.
			if (format.equals("html")) {
				format = "htm";
			}
		}
		// The format is only derived from the name here. The String and OutputStream overloads
		// take it as given.
		write(doc, file.getPath(), format);
	}

	/**
	 * 导出模板到指定格式文件。
	 * @param doc 文档
	 * @param file 保存文件路径
	 * @param format 保存格式
	 * @throws Exception，发生异常
	 * @see XDocIO#WRITE_FORMAT_CSV
	 * @see XDocIO#WRITE_FORMAT_DHTM
	 * @see XDocIO#WRITE_FORMAT_DOC
	 * @see XDocIO#WRITE_FORMAT_DOCX
	 * @see XDocIO#WRITE_FORMAT_GIF
	 * @see XDocIO#WRITE_FORMAT_HTML
	 * @see XDocIO#WRITE_FORMAT_JPG
	 * @see XDocIO#WRITE_FORMAT_JAR
	 * @see XDocIO#WRITE_FORMAT_JPD
	 * @see XDocIO#WRITE_FORMAT_MHT
	 * @see XDocIO#WRITE_FORMAT_PDF
	 * @see XDocIO#WRITE_FORMAT_PNG
	 * @see XDocIO#WRITE_FORMAT_PPT
	 * @see XDocIO#WRITE_FORMAT_RTF
	 * @see XDocIO#WRITE_FORMAT_TXT
	 * @see XDocIO#WRITE_FORMAT_XAML
	 * @see XDocIO#WRITE_FORMAT_XDOC
	 * @see XDocIO#WRITE_FORMAT_XLS
	 * @see XDocIO#WRITE_FORMAT_ZDOC
	 */
	public static void write(XDoc doc, String file, String format)
			throws Exception {
		write(doc, file, format, new HashMap());
	}

	/**
	 * 导出模板到指定格式文件。
	 * @param doc 文档
	 * @param os 保存文件输出流
	 * @param format 保存格式
	 * @throws Exception，发生异常
	 */
	public static void write(XDoc doc, OutputStream os,
			String format) throws Exception {
		write(doc, os, format, new HashMap());
	}

	/**
	 * 导出模板到指定格式文件。
	 * @param doc 文档
	 * @param file 保存文件路径
	 * @param exportFormat 保存格式
	 * @param exportOption 格式选项
	 * @throws Exception，发生异常
	 */
	public static void write(XDoc doc, String file,
			String exportFormat, Map exportOption)
			throws Exception {
		// exportOption is passed on unchanged.
		DocExporter.exportToFileWithOptions(doc.getInner(),
				file, exportFormat, exportOption);
	}

	/**
	 * 导出模板到指定格式文件。
	 * @param doc 文档
	 * @param os 保存文件输出流
	 * @param exportFormat 保存格式
	 * @param context 格式选项
	 * @throws Exception，发生异常
	 */
	public static void write(XDoc doc, OutputStream os,
			String exportFormat, Map context)
			throws Exception {
		// The stream variant uses DocExporter.exportFormat; the path variant uses
		// exportToFileWithOptions.
		DocExporter.exportFormat(doc.getInner(), os,
				exportFormat, context);
	}

	/**
	 * 打印文档。
	 * @param doc 文档
	 * @param printerName 打印机名称
	 * @throws Exception，发生异常
	 */
	public static void print(XDoc doc, String printerName)
			throws Exception {
		// printerName selects the printer by name.
		TextUtil.printDoc(doc.getInner(), printerName);
	}

	/**
	 * 设置XDOC格式实现。
	 * @param fmtCls 格式实现类全路径名称。
	 * @see FormatRegistry
	 */
	public static void setXFormat(String fmtCls) {
		// fmtCls is a fully qualified class name handed to FormatRegistry.
		FormatRegistry.setFormat(fmtCls);
	}
}
