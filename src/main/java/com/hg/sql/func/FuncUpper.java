/*
 * Returns the str argument in upper case using the default locale's rules. When the argument is
 * absent it returns an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/** 大写函数 */
public class FuncUpper extends Function {

    public FuncUpper() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new FuncParam("str", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String s = MapValues.getString(cellValues, "str", "");
        resDataType = Types.VARCHAR;
        return s.toUpperCase();
    }
}
