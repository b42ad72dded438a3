/*
 * Reads an HSSF (.xls) workbook with Apache POI and copies chosen columns of one sheet into a row
 * set. The cols argument, such as "a,c", names the fields, and columnIndex maps each name to a
 * zero-based column number. The sheet is looked up by name first and then as a 1-based index. Each
 * sheet row from index 0 up to the first missing row becomes one row in the set; every cell is
 * turned into text by getCellValue and then converted to its field's type.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;
import com.hg.util.DateUtil;
import com.hg.util.FilePath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/** 读取Excel文件，按指定的列分析为二维关系表 */
public class FuncXlsQry extends Function {

    public FuncXlsQry() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new FuncParam("url", 12));
        defParams.add(new FuncParam("cols", 12));
        defParams.add(new FuncParam("sheet", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String path = MapValues.getString(cellValues, "url", "");
        String sheet = MapValues.getString(cellValues, "sheet", "1");
        String cols = MapValues.getString(cellValues, "cols", "a");
        FilePath f = new FilePath(path);
        InputStream in = null;
        HSSFWorkbook wb = null;
        HSSFSheet xSheet = null;
        HSSFRow xRow = null;

        //分析列参数，建数据集
        ArrayList fields = new ArrayList();
        // Column letters are trimmed and upper-cased, so " a " becomes field A.
        if (cols.length() > 0) {
            String[] colA = cols.split(",");
            for (int i = 0; i < colA.length; i++) {
                fields.add(new Field(colA[i].trim().toUpperCase()));
            }
        }
        RowSet rs = new RowSet(fields);

        try {
            in = f.openInputStream();
            wb = new HSSFWorkbook(new POIFSFileSystem(in));
            xSheet = wb.getSheet(sheet);
            if (xSheet == null) {
                // A sheet name that matches no sheet is read as a 1-based number, or as 1 when it
                // is not a number.
                xSheet = wb.getSheetAt(ValueConverter.toInt(sheet, 1) - 1);
            }
            int i = 0;
            if (xSheet != null) {
                // Reading stops at the first row POI does not hold, so a gap ends the data. Row 0
                // is read as data too.
                while ((xRow = xSheet.getRow(i++)) != null) {
                    Row row = rs.add();
                    for (int n = 0; n < fields.size(); n++) {
                        Field field = rs.fieldAt(n);
                        String s = "";
                        // A missing cell, or any other failure, leaves an empty string for that
                        // field.
                        try {
                            s = getCellValue(xRow.getCell(columnIndex(field.name)));
                        } catch (Exception e) {
                            // 取不到单元格时按空串处理
                        }
                        row.set(field.name, ValueConverter.convertToType(s, field.type));
                    }
                }
            }
            return rs;
        } catch (Exception e) {
            throw new HgException("读取Excel文件错误", e);
        }
    }

    /**
     * Maps one or two letters to a zero-based column: "C" gives 2, and "AB" gives (0+1)*26+1 = 27.
     * A name of any other length, or a result outside 0 to 255, gives column 0.
     */
    private short columnIndex(String col) {
        int i1 = 0;
        if (col.length() == 1) {
            i1 = col.charAt(0) - 'A';
        } else if (col.length() == 2) {
            i1 = (col.charAt(0) - 'A' + 1) * 26 + (col.charAt(1) - 'A');

        }
        if (i1 < 0 || i1 > 255) {
            i1 = 0;
        }
        return (short) i1;
    }

    /**
     * Turns a cell into text according to its type. Strings come back as they are and
     * date-formatted numbers go through DateUtil.formatDateTime. Other numbers use String.valueOf,
     * so 3 becomes "3.0". Formulas return their formula text, and booleans and error codes use
     * String.valueOf. Any other type, or a failure such as a null cell, gives an empty string.
     */
    public static String getCellValue(HSSFCell cell) {
        try {
            int c = cell.getCellType();
            switch (c) {
                case HSSFCell.CELL_TYPE_STRING:
                    return cell.getRichStringCellValue().getString();
                case HSSFCell.CELL_TYPE_NUMERIC:
                    if (HSSFDateUtil.isCellDateFormatted(cell)) {
                        return DateUtil.formatDateTime(cell.getDateCellValue());
                    } else {
                        return String.valueOf(cell.getNumericCellValue());
                    }
                case HSSFCell.CELL_TYPE_FORMULA:
                    return cell.getCellFormula();
                case HSSFCell.CELL_TYPE_BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case HSSFCell.CELL_TYPE_ERROR:
                    return String.valueOf(cell.getErrorCellValue());
                default:
                    return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
