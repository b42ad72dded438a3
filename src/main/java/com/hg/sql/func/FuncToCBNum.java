/*
 * Passes the str argument, empty when absent, to Base64Codec.toChineseUpperNumber and returns its
 * result unchanged; the constructor allows exactly one argument.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>转换为中文大写数字</p>
 * <p>ToCBNum(数字字符串)</p>
 */
public class FuncToCBNum extends Function {
  public FuncToCBNum() {
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("str", Types.VARCHAR));
  }

  public Object calculate(HashMap vars) throws HgException {
    return Base64Codec.toChineseUpperNumber(MapValues.getString(vars,"str",""));
  }
}
