/*
 * Stores a table's rows in one sheet of an Excel workbook in the binary .xls format, read and
 * written through Apache POI's HSSF classes. selectAll reads rows downward from firstRow, taking
 * one cell for each column starting at firstColumn. It turns each cell into text and then into the
 * column's type, and stops at the first absent row or at a row whose cell 0 holds END_MARKER.
 * saveRows writes the rows into that same sheet inside the existing workbook, clears the rows
 * after the data, and writes the whole workbook back. Both methods share sheetIndex, firstRow and
 * firstColumn, so a read finds what a write laid out only when these settings match.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.Session;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelSheet extends FileTable{
   /**
    * saveRows writes this text into cell 0 of any trailing row it cannot remove, and selectAll
    * stops reading at the first row whose cell 0 holds it.
    */
   private static final String END_MARKER = "     %&@#*$    ";
   public ExcelSheet(String name, DataSource source){
      super(name, source);
   }

   public ExcelSheet(String name, DataSource source, ArrayList fields){
      super(name, source, fields);
   }

   public ExcelSheet(String name, DataSource source, String filePath, ArrayList cols){
      super(name, source, filePath, cols);
   }

   /**
    * Zero-based sheet position, first data row and first data column, used by both selectAll and
    * saveRows.
    */
   public int sheetIndex=0;
   public int firstRow=0;
   public int firstColumn=0;

   protected RowSet selectAll(Session session)throws HgException{
      RowSet rs = new RowSet(copyColumns());
      // A table with no backing file reads as an empty RowSet that still has the column layout.
      if(!isFileBacked()) return rs;
      InputStream in = null;
      try{
         in = openInputStream(session);
      }catch(FileNotFoundException e){
         // A missing file also reads as an empty table rather than raising an error.
         return rs;
      }
      try{
         HSSFWorkbook book = new HSSFWorkbook(new POIFSFileSystem(in));
         HSSFSheet sheet = book.getSheetAt(sheetIndex);
         int r = this.firstRow;
         HSSFRow row;
         Field f;
         while(true){
            // The post-increment moves the scan one row down on each pass, starting at firstRow;
            // the first row POI reports as absent ends the data.
            row = sheet.getRow(r++);
            if(row==null) break;
            try{
               // The end check reads sheet column 0, not firstColumn, which is where saveRows puts
               // the marker; if reading that cell fails, the row is still taken as data.
               String s = this.cellToString(row.getCell((short)0));
               if(s.equals(END_MARKER)) break;
            }catch(Exception e){

            }
            Row r1 = rs.add();
            // Column i is read from cell i+firstColumn; for example, with firstColumn 2, field 0
            // comes from cell 2. An unreadable cell becomes "" before parseByType converts it.
            for(int i=0;i<columns.size();i++){
               f = rs.fieldAt(i);
               String s;
               try{
                  s = cellToString(row.getCell((short)(i+firstColumn)));
               }catch(Exception e){s="";}
               r1.set(f.name, ValueConverter.parseByType(s, f.type));
            }
         }
      }catch(Exception e){
         throw new HgException("打开Excel文件错误",e);
      }finally{
         try{ in.close(); }catch(Exception e){}
      }
      return rs;
   }

   /**
    * A null or unreadable cell yields "" because the exception is caught. Numbers formatted as
    * dates go through DateUtil.formatDateTime, and other numbers through String.valueOf(double),
    * so 5 reads as "5.0". A formula cell gives its formula text, not its computed value, and an
    * error cell gives its numeric error code.
    */
   private String cellToString(HSSFCell cell){
      int type;
         String r;
         try{
         type = cell.getCellType();
         switch (type) {
            case HSSFCell.CELL_TYPE_NUMERIC:
               if (HSSFDateUtil.isCellDateFormatted(cell)) {
                  java.util.Date d = cell.getDateCellValue();
                  r= DateUtil.formatDateTime(d);
               } else {
                  r = String.valueOf(cell.getNumericCellValue());
               }
               break;
            case HSSFCell.CELL_TYPE_STRING:
               r = cell.getRichStringCellValue().getString();
               break;
            case HSSFCell.CELL_TYPE_FORMULA:
               r = cell.getCellFormula();
               break;
            case HSSFCell.CELL_TYPE_BOOLEAN:
               r=String.valueOf( cell.getBooleanCellValue());
               break;
            case HSSFCell.CELL_TYPE_ERROR:
               r=String.valueOf(cell.getErrorCellValue());
               break;
            default:
               r = "";
            }//switch
        }catch(Exception e){
            return "";
        }
        return r;
   }

   protected void saveRows(Session session, RowSet rs)throws HgException{
      try{
         createParentDirs();
         HSSFWorkbook book=null;
         HSSFSheet sheet = null;
         InputStream in = null;
         try{
            in = openInputStream(session);
            // If opening or parsing the existing file fails for any reason, a fresh empty workbook
            // is used, so the file's other sheets survive only when it was read successfully.
            book = new HSSFWorkbook(new POIFSFileSystem(in));
         }catch(Exception e){
            book = new HSSFWorkbook();
         }finally{
            if(in!=null) try{ in.close(); }catch(Exception e){}
         }
         try{
            // When getSheetAt fails, filler sheets named sheet2, sheet3 and so on are added so
            // that the new sheet, named after the table, lands at sheetIndex. For example, with 1
            // existing sheet and sheetIndex 3, sheet2 and sheet3 are created, and the table's
            // sheet becomes index 3.
            sheet = book.getSheetAt(sheetIndex);
         }catch(Exception e1){
            for(int i=book.getNumberOfSheets();i<sheetIndex;i++){
               book.createSheet("sheet"+(i+1));
            }
            sheet = book.createSheet(name);
         }
         // Created on first need and shared by every date cell that lacks a date format, so the
         // workbook gains at most one extra style per save.
         HSSFCellStyle dateStyle = null;
         for(int i=0;i<rs.size();i++){
            Row r = rs.get(i);
            // Existing rows and cells are reused rather than recreated, so the formatting they
            // already carry stays in place.
            HSSFRow row = sheet.getRow(this.firstRow+i);
            if(row==null) row = sheet.createRow(this.firstRow+i);
            for(int col=0;col<columns.size();col++){
               Field f = (Field)columns.get(col);
               HSSFCell cell = row.getCell((short)(col+firstColumn));
               if(cell==null) cell = row.createCell((short)(col+firstColumn));
               // BIGINT and DOUBLE columns become numeric cells, DATE columns become date values,
               // and every other type is written as rich text.
               if(f.type==Types.BIGINT)
                  cell.setCellValue(ValueConverter.toLongOrZero( r.get(f.name) ));
               else if(f.type==Types.DOUBLE)
                  cell.setCellValue(ValueConverter.toDoubleOrZero( r.get(f.name) ));
               else if(f.type==Types.DATE){
                  cell.setCellValue(ValueConverter.toDateOrNow( r.get(f.name)) );
                  // Excel stores dates as numbers, so a cell without a date format would show a
                  // plain serial number; only such cells get the shared style.
                  if(!HSSFDateUtil.isCellDateFormatted(cell)){
                     if(dateStyle==null){
                        dateStyle = book.createCellStyle();
                        dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
                     }
                     cell.setCellStyle(dateStyle);
                  }
               }else
                  cell.setCellValue(new HSSFRichTextString(ValueConverter.toText(r.get(f.name))));
            }
         }
         //写入结束标志
         int lastRow = rs.size()+this.firstRow;
         // Clearing starts just below the data; for example, with firstRow 1 and 3 rows written,
         // it starts at row 4. It removes each following row until it meets an absent one, and
         // marks any row that removal rejects with END_MARKER so selectAll stops there.
         HSSFRow row;
         while(true){
            row = sheet.getRow(lastRow++);
            if(row==null) break;
            try{
               sheet.removeRow(row);
            }catch(Exception e){
               HSSFCell cell = row.getCell((short)0);
               if(cell==null) cell = row.createCell((short)0);
               cell.setCellValue(new HSSFRichTextString(END_MARKER));
            }
         }
         // The whole workbook, including any other sheets read from the file, is written back.
         OutputStream out = openOutputStream(session);
         try{
            book.write(out);
         }finally{
            out.close();
         }
      }catch(Exception e){
         throw new HgException("写入Excel文件错误",e);
      }
   }
}
