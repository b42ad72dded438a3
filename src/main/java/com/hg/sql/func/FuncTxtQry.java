/*
 * Reads a text file through FilePath, with a named charset if one is given, splits the content
 * into records by a row separator, and splits each record into fields by a column separator. The
 * first record decides the columns, named F1, F2 and so on. createRowSet builds those columns from
 * it, and appendRow fills one row per record; both use splitFields. The method returns null when
 * the file yields no record, and any error is wrapped in an HgException.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.FilePath;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/** 读取文本文件，分析为二维关系表(行列，按行按列符分隔，列的名字为顺序编号) */
public class FuncTxtQry extends Function {

    public FuncTxtQry() {
        minParam = 1;
        maxParam = 4;
        defParams.add(new FuncParam("url", 12));
        defParams.add(new FuncParam("rowSep", 12));
        defParams.add(new FuncParam("colSep", 12));
        defParams.add(new FuncParam("charset", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String path = MapValues.getString(cellValues, "url", "");
        String charset = MapValues.getString(cellValues, "charset", "");
        String rowSep = MapValues.getString(cellValues, "rowSep", "\n");
        String colSep = MapValues.getString(cellValues, "colSep", ",");
        RowSet result = null;
        InputStreamReader reader;
        String sLine;
        String sRest;
        int n;
        StringBuffer sb = new StringBuffer();
        try {
            // An empty charset means the platform default.
            if (charset.length() == 0) {
                reader = new InputStreamReader(new FilePath(path).openInputStream());
            } else {
                reader = new InputStreamReader(new FilePath(path).openInputStream(), charset);
            }
            BufferedReader in = new BufferedReader(reader);
            //源文件中的多行数据连成一行，再按行符分拆成多行
            while ((sLine = in.readLine()) != null) {
                // readLine drops the line end, so "\n" is put back. With the default row separator
                // each source line becomes one record, while another separator lets a record span
                // lines or lets a line hold several records. For example, the line "1,2" gives
                // sRest "1,2\n" and n = 3, so the record is "1,2" and nothing is left over.
                sRest = sLine + "\n";
                n = sRest.indexOf(rowSep);
                while (n >= 0) {
                    sb.append(sRest.substring(0, n));
                    // The first complete record fixes the field count for every later row.
                    if (result == null) {
                        result = createRowSet(sb, colSep);
                    }
                    appendRow(result, sb, colSep);
                    sb.setLength(0);
                    sRest = sRest.substring(n + rowSep.length());
                    // An empty separator is searched for only once per line, which stops it
                    // matching again at the same place forever.
                    n = rowSep.length() > 0 ? sRest.indexOf(rowSep) : -1;
                }
                sb.append(sRest);
            }
            //有尾行没分析，再把sb作为一行分析
            if (sb.length() > 0) {
                if (result == null) {
                    result = createRowSet(sb, colSep);
                }
                appendRow(result, sb, colSep);
            }
            in.close();
            return result;
        } catch (Exception e) {
            throw new HgException("读取文本数据集错误", e);
        }
    }

    /**
     * Cuts the buffer at each occurrence of colSep. Empty fields are kept, and the text after the
     * last separator is always the final field. For example, "a,,b" gives {"a", "", "b"}, and text
     * without a separator gives one field.
     */
    private String[] splitFields(StringBuffer sb, String colSep) {
        String s;
        ArrayList fields = new ArrayList();
        int i = 0;
        int n = sb.indexOf(colSep, i);
        while (n >= 0) {
            s = sb.substring(i, sb.indexOf(colSep, i));
            fields.add(s);
            i = sb.indexOf(colSep, i) + colSep.length();
            n = sb.indexOf(colSep, i);
        }
        fields.add(sb.substring(i));
        String[] fieldValues = new String[fields.size()];
        for (int j = 0; j < fieldValues.length; j++) {
            fieldValues[j] = (String) fields.get(j);
        }
        return fieldValues;
    }

    private void appendRow(RowSet rs, StringBuffer rowFields, String colSep) throws HgException {
        String[] fieldValues = splitFields(rowFields, colSep);
        Row row = rs.add();
        // Fields beyond the first record's count are dropped, and a shorter record leaves its
        // remaining columns unset.
        for (int i = 0; i < fieldValues.length && i < row.fieldSize(); i++) {
            row.set(new StringBuffer().append("F").append(i + 1).toString(), fieldValues[i]);
        }
    }


    private RowSet createRowSet(StringBuffer rowFields, String colSep) {
        ArrayList fields = new ArrayList();
        String[] fieldValues = splitFields(rowFields, colSep);
        for (int i = 0; i < fieldValues.length; i++) {
            fields.add(new Field(new StringBuffer().append("F").append(i + 1).toString()));
        }
        RowSet result = new RowSet(fields);
        return result;
    }
}
