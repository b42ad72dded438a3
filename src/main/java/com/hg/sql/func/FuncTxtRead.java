/*
 * Reads a text file line by line into a one-column VARCHAR row set named TXT, with one row per
 * line and the line ends removed. It uses the given charset, or the platform default when none is
 * given. Errors are wrapped in an HgException, and the streams are closed in the finally block.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.FilePath;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/** 读取文本文件 */
public class FuncTxtRead extends Function {

    public FuncTxtRead() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new FuncParam("url", 12));
        defParams.add(new FuncParam("charset", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String path = MapValues.getString(cellValues, "url", "");
        String charset = MapValues.getString(cellValues, "charset", "");
        FilePath f = new FilePath(path);
        BufferedReader in = null;
        InputStream is = null;
        String s;
        try {
            is = f.openInputStream();
            if (charset.length() > 0) {
                in = new BufferedReader(new InputStreamReader(is, charset));
            } else {
                in = new BufferedReader(new InputStreamReader(is));
            }
            ArrayList fields = new ArrayList();
            fields.add(new Field("TXT", Types.VARCHAR));
            RowSet result = new RowSet(fields);
            // Each line goes into column 0 of a newly added row.
            while ((s = in.readLine()) != null) {
                result.add().set(0, s);
            }
            resDataType = 9001;
            return result;
        } catch (Exception e) {
            throw new HgException(e);
        } finally {
            // Closing the reader also closes the stream under it, so the raw stream is closed
            // directly only when no reader was built. Errors while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
