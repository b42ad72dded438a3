/*
 * Returns a fixed version string as VARCHAR and takes no arguments.
 */
package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;
import java.sql.Types;

public class FuncVersion extends Function {

    public FuncVersion() {
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = Types.VARCHAR;
        return "6.9.7";
    }
}
