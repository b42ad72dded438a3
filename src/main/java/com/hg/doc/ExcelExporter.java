/*
 * Renders an XDoc into an HSSF workbook through the callbacks of the DocLayout base. Each page
 * becomes a sheet, row and column gaps set row heights and column widths, boxes become merged
 * regions, placed items are painted into PNG pictures, and the label and cell callbacks fill in
 * cell values and styles. The sheet field holds the current page, so the other callbacks write
 * into the sheet chosen by the latest onPageStart. Fonts and palette colors are cached per
 * exporter and reused across sheets.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class ExcelExporter extends DocLayout {
	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	/**
	 * Fonts already created in the workbook; getFont searches this list so that text with the same
	 * format shares one HSSFFont.
	 */
	private ArrayList fonts = new ArrayList();
	/**
	 * Drawing patriarch and the sheet it was made for; getDrawing makes a new one whenever the
	 * current sheet differs.
	 */
	private HSSFPatriarch drawing;
	private HSSFSheet drawingSheet;
	/**
	 * Maps each AWT Color to the palette index its RGB was written to.
	 */
	private HashMap colorMap = new HashMap();
	/**
	 * Palette indexes open to custom colors, filled on the first new color; the nth distinct color
	 * takes the nth entry.
	 */
	private ArrayList paletteIndexes;

	public ExcelExporter(XDoc doc, HSSFWorkbook workbook) {
		super(doc);
		this.workbook = workbook;
	}

	protected void onPageStart(int pageIndex) {
		try {
			// Reuses a sheet already present at this index. getSheetAt throws when there is none,
			// and the catch then adds one named from a 1-based count, so page 0 becomes sheet1.
			sheet = workbook.getSheetAt(pageIndex);
		} catch (Exception e) {
			sheet = workbook.createSheet(new StringBuffer("sheet").append(pageIndex + 1).toString());
		}
		PageSize ps = doc.getPaper();
		sheet.getHeader().setLeft(doc.backRect.toString());
		sheet.getPrintSetup().setLandscape(ps.width > ps.height);
		// POI margin ids are 0 left, 1 right, 2 top and 3 bottom, with values in inches, so each
		// page margin is divided by the dpi.
		sheet.setMargin((short) 2, (double) ps.getTopMargin() / DocLoader2.dpi);
		sheet.setMargin((short) 3, (double) ps.getBottomMargin() / DocLoader2.dpi);
		sheet.setMargin((short) 0, (double) ps.getLeftMargin() / DocLoader2.dpi);
		sheet.setMargin((short) 1, (double) ps.getRightMargin() / DocLoader2.dpi);
	}

	protected void onGapSet(int gapIndex, int gapSize) {
		if (gapSize < 0)
			gapSize = 0;
		// Row heights go in twips: a gap of 10 becomes 180, and a negative gap is clamped to 0
		// first.
		sheet.createRow(gapIndex).setHeight((short) (gapSize < 0 ? 0 : gapSize * 18));
	}

	protected void onGapAdded(int gapIndex, int gapSize) {
		// The same clamping applies to columns; a gap of 10 gives a width of 420 units.
		sheet.setColumnWidth((short) gapIndex, (short) (gapSize < 0 ? 0 : gapSize * 42));
	}

	protected void onBoxAdded(int r1, int c1, int r2, int c2) {
		// Region takes first row, first column, last row and last column, all inclusive.
		sheet.addMergedRegion(new Region(r1, (short) c1, r2, (short) c2));
	}

	protected void onItemPlaced(DocElement item, Rectangle slot) throws Exception {
		BufferedImage img = new BufferedImage(doc.intScale(item.width) + 1, doc.intScale(item.height) + 1,
				BufferedImage.TYPE_INT_ARGB);
		boolean draw = true;
		if (item instanceof ImageElement) {
			((ImageElement) item).paint2(img.createGraphics());
			// An image element with an empty imageUrl is still painted into the bitmap but is not
			// embedded in the sheet.
			draw = ((ImageElement) item).imageUrl.length() != 0;
		} else
			item.paint2(img.createGraphics());
		if (draw) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", baos);
			// dx2 1023 and dy2 255 are the far edges of a cell, so the picture runs from the
			// top-left of column slot.x, row slot.y to the bottom-right of column slot.width-1,
			// row slot.height-1. A slot of (2,3,5,7) therefore covers columns 2 to 4 and rows 3 to
			// 6.
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255, (short) slot.x, slot.y,
					(short) (slot.width - 1), slot.height - 1);
			// The picture keeps its position and size when rows or columns are later resized.
			anchor.setAnchorType(HSSFClientAnchor.DONT_MOVE_AND_RESIZE);
			getDrawing(sheet).createPicture(anchor, workbook.addPicture(baos.toByteArray(), HSSFWorkbook.PICTURE_TYPE_PNG));
		}
	}

	protected void onItemLabel(DocElement item, int row, int col, String label) {
		HSSFCell cell = getCell(sheet, row, col);
		// Edits the style the cell already holds, for example one set by onItemCell, so alignment
		// and font are added to it instead of replacing fill and borders.
		HSSFCellStyle cellStyle = cell.getCellStyle();
		// Requires the item's first child to be a TextParagraph whose first child is a TextRun2;
		// only that first run decides alignment and font.
		TextParagraph tp = (TextParagraph) item.children.get(0);
		TextRun2 tr = (TextRun2) tp.children.get(0);
		// An empty first run leaves the cell style as it is.
		if (tr.text.length() > 0) {
			if (tp.align.equals("right"))
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			else if (tp.align.equals("center"))
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			else
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			cellStyle.setFont(getFont(tr.font, tr.underline, tr.fontColor));
			cellStyle.setWrapText(true);
		}
		try {
			// A label that parses as a double, such as "12.5", is stored as a number; anything
			// else becomes a rich-text string.
			Double.valueOf(label);
			cell.setCellValue(Double.valueOf(label).doubleValue());
		} catch (Exception e) {
			cell.setCellValue(new HSSFRichTextString(label));
		}
	}

	private HSSFFont getFont(Font awtFont, boolean underline, Color color) {
		// Linear search. A cached font matches only if name, italic, bold, underline, scaled point
		// size and, when a color is given, palette index all agree. A mismatch resets font to
		// null, so a search that fails ends with null, and comparing a new color already claims a
		// palette slot for it.
		HSSFFont font = null;
		for (int i = 0; i < fonts.size(); i++) {
			font = (HSSFFont) fonts.get(i);
			if ((!font.getFontName().equals(awtFont.getName()))
					|| font.getItalic() != awtFont.isItalic()
					|| ((font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD) != awtFont.isBold())
					|| (color != null && getColorIndex(workbook, color) != font.getColor())
					|| (underline != (font.getUnderline() == HSSFFont.U_SINGLE))
					|| font.getFontHeightInPoints() != (short) doc.intScale(awtFont.getSize()))
				font = null;
			else
				break;
		}
		// With no match the font is created once and cached; bold, underline and color are set
		// only when asked for.
		if (font == null) {
			font = workbook.createFont();
			font.setFontHeightInPoints((short) doc.intScale(awtFont.getSize()));
			font.setFontName(awtFont.getName());
			font.setItalic(awtFont.isItalic());
			if (underline)
				font.setUnderline(HSSFFont.U_SINGLE);
			if (awtFont.isBold())
				font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			if (color != null)
				font.setColor(getColorIndex(workbook, color));
			fonts.add(font);
		}
		return font;
	}

	protected void onItemCell(DocElement item, int row, int col) {
		HSSFCell cell = getCell(sheet, row, col);
		// A new style for every cell, so cells never share fill or border settings.
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		// Any align other than bottom or center falls back to top.
		if (item.align.equals("bottom"))
			cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
		else if (item.align.equals("center"))
			cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		else
			cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		if (item.fillColor != null) {
			cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			cellStyle.setFillForegroundColor(getColorIndex(workbook, item.fillColor));
		}
		if (item.color != null) {
			int lineStyle;
			// Weights above 1 give thick or dash-dot borders, others thin or hair; a dashStyle
			// other than "0" picks the dashed form.
			if (item.weight > 1) {
				if (!item.dashStyle.equals("0"))
					lineStyle = HSSFCellStyle.BORDER_DASH_DOT;
				else
					lineStyle = HSSFCellStyle.BORDER_THICK;
			} else {
				if (!item.dashStyle.equals("0"))
					lineStyle = HSSFCellStyle.BORDER_HAIR;
				else
					lineStyle = HSSFCellStyle.BORDER_THIN;
			}
			// All four sides get the same color and line style.
			cellStyle.setLeftBorderColor(getColorIndex(workbook, item.color));
			cellStyle.setBorderLeft((short) lineStyle);
			cellStyle.setRightBorderColor(getColorIndex(workbook, item.color));
			cellStyle.setBorderRight((short) lineStyle);
			cellStyle.setTopBorderColor(getColorIndex(workbook, item.color));
			cellStyle.setBorderTop((short) lineStyle);
			cellStyle.setBottomBorderColor(getColorIndex(workbook, item.color));
			cellStyle.setBorderBottom((short) lineStyle);
		}
		cell.setCellStyle(cellStyle);
	}

	private HSSFPatriarch getDrawing(HSSFSheet sheet) {
		// A patriarch is created only when the sheet changes or none exists yet, so the pictures
		// on one sheet share it.
		if (drawingSheet != sheet || drawing == null) {
			drawing = sheet.createDrawingPatriarch();
			drawingSheet = sheet;
		}
		return drawing;
	}

	private short getColorIndex(HSSFWorkbook wb, Color color) {
		HSSFPalette palette = wb.getCustomPalette();
		// A color placed before returns its stored index without writing the palette again.
		if (colorMap.containsKey(color))
			return ((Short) colorMap.get(color)).shortValue();
		if (paletteIndexes == null) {
			paletteIndexes = new ArrayList();
			HashMap indexHash = new HashMap();
			// The keys of this map, Integer palette indexes, become the list of slots that new
			// colors overwrite.
			indexHash.putAll(HSSFColor.getIndexHash());
			paletteIndexes.addAll(indexHash.keySet());
		}
		// New color number n (counting from 0) takes slot n and overwrites that palette entry with
		// its RGB; once every slot is used, further new colors get index 0.
		if (paletteIndexes.size() > colorMap.size()) {
			Short index = new Short(((Integer) paletteIndexes.get(colorMap.size())).shortValue());
			palette.setColorAtIndex(index, (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
			colorMap.put(color, index);
			return index.shortValue();
		}
		return 0;
	}

	private static HSSFCell getCell(HSSFSheet sheet, int row, int col) {
		// Creates the row or cell when missing, so the caller always receives a cell.
		HSSFRow theRow = sheet.getRow(row);
		if (theRow == null)
			theRow = sheet.createRow(row);
		HSSFCell theCell = theRow.getCell((short) col);
		if (theCell == null)
			theCell = theRow.createCell((short) col);
		return theCell;
	}

	/**
	 * 将docSource以EXCEL格式写入os，写完后关闭os
	 */
	public static void export(XDoc docSource, OutputStream os) throws Exception {
		// Lays out every page into a new workbook, then writes it and closes os; if layout or
		// writing throws, os is left open.
		HSSFWorkbook workbook = new HSSFWorkbook();
		ExcelExporter builder = new ExcelExporter(docSource, workbook);
		builder.layoutAllPages();
		workbook.write(os);
		os.close();
	}
}
