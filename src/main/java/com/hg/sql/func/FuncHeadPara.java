/*
 * Returns the first cell of the last row cached under "headParaRows" in the session's result
 * cache. When that list is missing or empty, it returns an empty string.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncHeadPara extends Function {

    public FuncHeadPara() {
        minParam = 0;
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        Object s = "";
        ArrayList rows = (ArrayList) conn.resultCache.get("headParaRows");
        if (rows != null && rows.size() > 0) {
            Row paraRow = (Row) rows.get(rows.size() - 1);
            s = paraRow.get(0);
        }
        return s;
    }
}
