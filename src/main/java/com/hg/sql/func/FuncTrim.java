/*
 * Returns str with leading and trailing whitespace removed by String.trim, which strips every char
 * up to U+0020, typed VARCHAR; an absent str gives an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>去掉字符串两端的空格</p>
 * <p>trim(string)</p>
 */
public class FuncTrim extends Function{
  public FuncTrim() {
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("str",Types.VARCHAR));
  }
  public Object calculate(HashMap vars) throws HgException {
    String str = MapValues.getString(vars,"str","");
    this.resDataType = Types.VARCHAR;
    return str.trim();
  }
}
