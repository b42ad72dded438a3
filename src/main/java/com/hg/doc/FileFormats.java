/*
 * Shared constants: alignment keywords and lowercase format identifiers for document, image and
 * other output types, plus one Graphics2D drawn from a 10 by 10 RGB image. That graphics context
 * is created once when the class loads and the same object is handed to every caller; nothing else
 * here is computed.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Shared alignment and format constants
 */
public class FileFormats {
	/**
	 * Shared scratch Graphics that is never null
	 */
	public static Graphics2D scratchGraphics = (Graphics2D) new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)
			.getGraphics();
	/**
	 * Alignment values are plain lowercase words; horizontal (left, right, center) and vertical
	 * (top, bottom) values share one set of strings.
	 */
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";
	/**
	 * Format identifiers are lowercase names, most matching a common file extension; embed is the
	 * one not named after an extension.
	 */
	public static final String FORMAT_EMBED = "embed";
	public static final String FORMAT_XDOC = "xdoc";
	public static final String FORMAT_ZDOC = "zdoc";
	public static final String FORMAT_PPT = "ppt";
	public static final String FORMAT_XAML = "xaml";
	public static final String FORMAT_XLS = "xls";
	public static final String FORMAT_DOC = "doc";
	public static final String FORMAT_DOCX = "docx";
	public static final String FORMAT_RTF = "rtf";
	public static final String FORMAT_HTM = "htm";
	public static final String FORMAT_MHT = "mht";
	public static final String FORMAT_TXT = "txt";
	public static final String FORMAT_CSV = "csv";
	public static final String FORMAT_DHTM = "dhtm";
	public static final String FORMAT_GIF = "gif";
	public static final String FORMAT_BMP = "bmp";
	public static final String FORMAT_JPG = "jpg";
	public static final String FORMAT_PNG = "png";
	public static final String FORMAT_PDF = "pdf";
	public static final String FORMAT_SVG = "svg";
	public static final String FORMAT_EMF = "emf";
	public static final String FORMAT_SWF = "swf";
	public static final String FORMAT_PS = "ps"; // PostScript
	public static final String FORMAT_PNT = "pnt";
	public static final String FORMAT_JAR = "jar";
	public static final String FORMAT_JPD = "jpd";

}
