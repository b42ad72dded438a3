/*
 * Converts an .xls workbook read through POI into a dom4j tree: an xls root, a named sheet element
 * per sheet, a row element per existing row, and for each non-null cell a child named by its
 * column letters holding the text from cellToString.
 */
package com.hg.util;

import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XlsConverter {
	public static Document xlsToDocument(InputStream inputStream)
			throws Exception {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("xls");
		HSSFWorkbook hssfWorkbook = new HSSFWorkbook(new POIFSFileSystem(
				inputStream));

		// Sheets are read by index until getSheetAt throws or returns null.
		for (int x = 0;; x++) {
			HSSFSheet hssfSheet = null;
			try {
				hssfSheet = hssfWorkbook.getSheetAt(x);
			} catch (Exception e) {
				break;
			}
			if (hssfSheet == null) {
				break;
			}
			Element sheet = root.addElement("sheet");
			sheet.addAttribute("name", hssfWorkbook.getSheetName(x));
			int maxColumns = 0;
			int rowFirst = 0;
			int rowLast = hssfSheet.getLastRowNum();

			// 循环行Row
			for (int rowNum = rowFirst; rowNum <= rowLast; rowNum++) {
				HSSFRow hssfRow = hssfSheet.getRow(rowNum);
				// Missing rows produce no element, so row numbers and gaps are not kept in the
				// XML.
				if (hssfRow == null) {
					continue;
				}
				Element row = sheet.addElement("row");
				// getLastCellNum is one past the last cell index, or -1 for a row without cells,
				// which skips the loop.
				maxColumns = hssfRow.getLastCellNum();
				// 循环列Cell
				for (int cellNum = 0; cellNum < maxColumns; cellNum++) {
					HSSFCell hssfCell = hssfRow.getCell(cellNum);
					if (hssfCell == null) {
						continue;
					}
					// Names are one-based, so cell index 0 becomes A.
					String key = columnName(cellNum + 1);
					row.addElement(key).setText(cellToString(hssfCell));
				}
			}
		}
		return doc;
	}

	/**
	 * Numbers come out as Java doubles (5 gives "5.0"), formulas as their text rather than their
	 * result, and errors as their numeric code; blank or unknown types and any exception give an
	 * empty string.
	 */
	public static String cellToString(HSSFCell hssfCell) {
		String val = "";
		try {
			switch (hssfCell.getCellType()) {
			// 如果当前Cell的Type为NUMERIC
			case HSSFCell.CELL_TYPE_NUMERIC:
				val = String.valueOf(hssfCell.getNumericCellValue());
				break;

			case HSSFCell.CELL_TYPE_STRING:
				// 取得当前Cell的字符串
				val = hssfCell.getRichStringCellValue().getString();
				break;

			case HSSFCell.CELL_TYPE_FORMULA:
				// 读取公式文本
				val = String.valueOf(removeSemiVolatileAttr(hssfCell
						.getCellFormula()));
				break;

			case HSSFCell.CELL_TYPE_BOOLEAN:
				// 读取布尔值
				val = String.valueOf(hssfCell.getBooleanCellValue());
				break;

			case HSSFCell.CELL_TYPE_ERROR:
				val = String.valueOf(hssfCell.getErrorCellValue());
				break;

			default:
				break;
			}
		} catch (Exception e) {
			val = "";
		}
		return val;
	}

	/**
	 * Removes only the first occurrence: "ATTR(semiVolatile)NOW()" becomes "NOW()".
	 */
	private static String removeSemiVolatileAttr(String formula) {
		String ATTR = "ATTR(semiVolatile)";
		String result = formula;
		StringBuffer sb = new StringBuffer();
		int pos = formula.indexOf(ATTR);
		if (pos >= 0) {
			sb.append(formula.substring(0, pos));
			sb.append(formula.substring(pos + ATTR.length()));
		} else {
			sb.append(formula);
		}
		result = sb.toString();
		return result;
	}

	/**
	 * Converts a one-based column number to letters, at most two: 26 gives Z; 27 gives r=1 and
	 * key=1, so AA; 53 gives r=1 and key=2, so BA.
	 */
	private static String columnName(int key) {
		String colName = "A";
		if (key <= 26) {
			colName = String.valueOf((char) (key + 64));
		} else {
			// 列号从1开始，Z列对应余数26
			int r = (key - 1) % 26 + 1;
			key = (key - 1) / 26;
			colName = String.valueOf((char) (r + 64));
			colName = new StringBuffer(String.valueOf((char) (key + 64)))
					.append(colName).toString();
		}
		return colName;
	}
}
