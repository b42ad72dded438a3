/*
 * Passes the str argument, empty when absent, to Base64Codec.toChineseNumber and returns its
 * result unchanged; exactly one argument is accepted.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>转换为中文数字</p>
 * <p>ToCNum(数字字符串)</p>
 */
public class FuncToCNum extends Function {
  public FuncToCNum() {
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("str", Types.VARCHAR));
  }

  public Object calculate(HashMap vars) throws HgException {
    return Base64Codec.toChineseNumber(MapValues.getString(vars,"str",""));
  }
}
