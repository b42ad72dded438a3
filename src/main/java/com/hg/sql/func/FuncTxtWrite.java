/*
 * Writes the first column of each row in the given row set to a text file, one value per line. It
 * uses a PrintWriter on FilePath's output stream with the given charset, or the platform default.
 * It returns the number of rows as a BIGINT, and errors are wrapped in an HgException.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;
import com.hg.util.FilePath;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.sql.Types;

public class FuncTxtWrite extends Function {

    public FuncTxtWrite() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new FuncParam("url", 12));
        defParams.add(new FuncParam("rowset", 9001));
        defParams.add(new FuncParam("charset", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String path = MapValues.getString(cellValues, "url", "");
        // ValueConverter.toRowSet converts the rowset argument, and an empty string is passed when
        // that argument is absent.
        RowSet rs = ValueConverter.toRowSet(MapValues.getObject(cellValues, "rowset", ""));
        String charset = MapValues.getString(cellValues, "charset", "");
        PrintWriter w;
        FilePath f = new FilePath(path);
        try {
            if (charset.length() > 0) {
                w = new PrintWriter(new OutputStreamWriter(f.openOutputStream(), charset));
            } else {
                w = new PrintWriter(new OutputStreamWriter(f.openOutputStream()));
            }
            for (int i = 0; i < rs.size(); i++) {
                // Only column 0 is written, and println ends each value with the platform line
                // separator.
                w.println(rs.getCellValue(i, 0));
            }
            // Closing flushes the buffered text to the file.
            w.close();
            resDataType = Types.BIGINT;
            return new Long(rs.size());
        } catch (Exception e) {
            throw new HgException(e);
        }
    }
}
