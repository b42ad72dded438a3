package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;

/** 返回当前用户 */
public class FuncUser extends Function {

    public FuncUser() {
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = 12;
        return conn.user.name;
    }
}
