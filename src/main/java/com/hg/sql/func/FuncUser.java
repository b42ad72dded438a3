/*
 * Returns, as VARCHAR, the user name of the session that Function.eval stores in conn before it
 * calls calculate.
 */
package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;
import java.sql.Types;

/** 返回当前用户 */
public class FuncUser extends Function {

    public FuncUser() {
        maxParam = 0;
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = Types.VARCHAR;
        return conn.user.name;
    }
}
