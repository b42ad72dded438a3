package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;

public class FuncVersion extends Function {

    public FuncVersion() {
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = 12;
        return "6.9.7";
    }
}
