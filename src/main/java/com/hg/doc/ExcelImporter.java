/*
 * Converts the first sheet of an .xls workbook, read with Apache POI HSSF, into a Table of
 * TableCells. importSheet first gathers row heights and the widest column count into
 * comma-separated size strings. It then builds one TableCell per existing POI cell, which fillCell
 * gives one paragraph with one text run plus alignment, font and colors, and finally applies
 * merged regions as spans. paletteColor maps palette indexes to AWT colors with fallbacks, and
 * readXls wraps the table in a fresh document's single paragraph.
 */
package com.hg.doc;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.hg.util.FilePath;

import java.io.InputStream;

public class ExcelImporter {
	public static Table importSheet(XDoc doc, String path) throws Exception {
		// This overload closes the stream it opens even when parsing fails; the stream overload
		// leaves closing to its caller.
		InputStream in = new FilePath(path).openInputStream();
		try {
			return importSheet(doc, in);
		} finally {
			in.close();
		}
	}

	/**
	 * 读入Excel文件为文档：一个段落，内有第一个工作表的表格
	 */
	public static XDoc readXls(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		TextParagraph para = new TextParagraph(doc);
		para.children.add(importSheet(doc, in));
		doc.paraList.add(para);
		return doc;
	}

	private static Table importSheet(XDoc doc, InputStream in) throws Exception {
		Table table = new Table(doc);
		// Only the first sheet is imported.
		POIFSFileSystem excelDataSource = new POIFSFileSystem(in);
		HSSFWorkbook excelWorkbook = new HSSFWorkbook(excelDataSource);
		HSSFSheet sheet = excelWorkbook.getSheetAt(0);
		// getLastRowNum is the 0-based index of the last row.
		int rows = sheet.getLastRowNum() + 1;
		//row heights and column count
		StringBuffer tmpBuf = new StringBuffer();
		short colCount = 0;
		for (int i=0;i<rows;i++) {
			HSSFRow row = sheet.getRow(i);
			if (i>0) tmpBuf.append(",");
			if (row!=null) {
				if (row.getLastCellNum() > colCount) colCount = row.getLastCellNum();
				// POI row heights are in twips and are divided by 12 with integer division, so 300
				// becomes 25; missing rows get 20.
				tmpBuf.append(row.getHeight() / 12);
			}
			else tmpBuf.append(20);
		}
		StringBuffer colBuf = new StringBuffer();
		for (int i=0;i<colCount;i++) {
			if (i>0) colBuf.append(",");
			// POI column widths are in 1/256 of a character; dividing by 36 turns 2048 into 56,
			// and a result of 0 falls back to 60.
			if (sheet.getColumnWidth((short)i)/36 > 0)
				colBuf.append(sheet.getColumnWidth((short)i) / 36);
			else
				colBuf.append(60);
		}
		table.rowHeights = tmpBuf.toString();
		table.colWidths = colBuf.toString();
		//fill the cells
		for (int i=0;i<rows;i++) {
			HSSFRow row = sheet.getRow(i);
			if (row!=null) {
				for (int j=0;j<colCount;j++){
					// Absent POI cells produce no TableCell, so children may have gaps; row and
					// col record the sheet position.
					HSSFCell cell = row.getCell((short)j);
					if (cell!=null) {
						TableCell tableCell = new TableCell(doc);
						tableCell.sql = "";
						tableCell.row = i;
						tableCell.col = j;
						tableCell.rowSpan = 1;
						tableCell.colSpan = 1;
						fillCell(excelWorkbook, tableCell, cell);
						table.children.add(tableCell);
					}
				}
			}
		}
		//merged regions
		for (int i=0;i<sheet.getNumMergedRegions();i++) {
			Region reg = sheet.getMergedRegionAt(i);
			for (int j=0;j<table.children.size();j++) {
				TableCell tableCell = (TableCell)table.children.get(j);
				if (tableCell.row==reg.getRowFrom() && tableCell.col==reg.getColumnFrom()) {
					tableCell.rowSpan = reg.getRowTo() - reg.getRowFrom() + 1;
					tableCell.colSpan = reg.getColumnTo() - reg.getColumnFrom() + 1;
					break;
				}
			}
		}
		return table;
	}

	private static void fillCell(HSSFWorkbook excelWorkbook, TableCell tableCell,
			HSSFCell cell) {
		// Formula cells keep the formula text rather than a result, and numbers go through
		// String.valueOf, so 5 becomes "5.0".
		int cellType = cell.getCellType();
		String content = "";
		switch(cellType) {
			case HSSFCell.CELL_TYPE_BLANK:{} break;
			case HSSFCell.CELL_TYPE_BOOLEAN:content=String.valueOf(cell.getBooleanCellValue());break;
			case HSSFCell.CELL_TYPE_ERROR:content=String.valueOf(cell.getErrorCellValue());break;
			case HSSFCell.CELL_TYPE_FORMULA:content=cell.getCellFormula();break;
			case HSSFCell.CELL_TYPE_NUMERIC:content=String.valueOf(cell.getNumericCellValue());break;
			case HSSFCell.CELL_TYPE_STRING:content=cell.getRichStringCellValue().getString();break;
		}
		HSSFCellStyle style = cell.getCellStyle();
		TextParagraph p = new TextParagraph(tableCell.document);
		tableCell.children.add(p);
		TextRun2 text = new TextRun2(tableCell.document);
		p.children.add(text);
		text.text = content;
		if (style.getAlignment() == HSSFCellStyle.ALIGN_CENTER) p.align = "center";
		else if (style.getAlignment() == HSSFCellStyle.ALIGN_RIGHT) p.align = "right";
		else p.align = "left";
		if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_CENTER) tableCell.valign = "center";
		else if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_BOTTOM) tableCell.valign = "bottom";
		else tableCell.valign = "top";
		// Bold and italic map to AWT style bits; every other weight counts as plain.
		HSSFFont font = excelWorkbook.getFontAt(style.getFontIndex());
		int style2 = 0;
		if (font.getBoldweight()==HSSFFont.BOLDWEIGHT_BOLD) style2 |= java.awt.Font.BOLD;
		if (font.getItalic()) style2 |= java.awt.Font.ITALIC;
		text.font = FontLoader.getFont(font.getFontName(), style2, font.getFontHeightInPoints());
		text.underline = font.getUnderline()!=HSSFFont.U_NONE;
		text.fontColor = paletteColor(excelWorkbook, font.getColor(), Color.BLACK);
		// The bottom border's color and style stand for the whole cell: style 9 gets the "1,1"
		// dash pattern, and any other style a solid 0.5 weight.
		tableCell.color = paletteColor(excelWorkbook, style.getBottomBorderColor(), Color.BLACK);
		tableCell.fillColor = paletteColor(excelWorkbook, style.getFillForegroundColor(), Color.WHITE);
		if (style.getBorderBottom()==9)
			tableCell.dashStyle = "1,1";
		else {
			tableCell.dashStyle = "0";
			tableCell.weight = 0.5;
		}
	}

	private static Color paletteColor(HSSFWorkbook excelWorkbook, short colorIndex, Color defValue) {
		HSSFPalette pal = excelWorkbook.getCustomPalette();
		HSSFColor color = pal.getColor(colorIndex);
		// A null palette entry or the AUTOMATIC color yields the caller's default, black for text
		// and border and white for fill.
		if (color==null || color.equals(HSSFColor.AUTOMATIC.getInstance())) return defValue;
		short[] args = pal.getColor(colorIndex).getTriplet();
		return new Color(args[0], args[1], args[2]);
	}
}
