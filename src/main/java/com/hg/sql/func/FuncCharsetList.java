/*
 * Builds a one-column row set whose field is NAME, with one row for each charset the running JVM
 * supports, and sets the result type to 9001.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FuncCharsetList extends Function {

    public FuncCharsetList() {
        minParam = 0;
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        ArrayList fs = new ArrayList();
        fs.add(new Field("NAME"));
        RowSet result = new RowSet(fs);
        Charset charset;
        // availableCharsets returns a map sorted by canonical name, so the rows come out in that
        // order. Each row is added before its NAME value is set.
        Map charsets = Charset.availableCharsets();
        Iterator it = charsets.keySet().iterator();
        while (it.hasNext()) {
            Row row = result.add();
            charset = (Charset) charsets.get(it.next());
            row.set("NAME", charset.toString());
        }
        resDataType = 9001;
        return result;
    }
}
