/*
 * Passes str, empty when absent, to Base64Codec.toChineseMoney and returns that string; exactly
 * one argument is accepted.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>转换为人民币大写格式字符串</p>
 * <p>ToRMB(数字字符串)</p>
 */
public class FuncToRMB extends Function {
  public FuncToRMB() {
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("str", Types.VARCHAR));
  }

  public Object calculate(HashMap vars) throws HgException {
    return Base64Codec.toChineseMoney(MapValues.getString(vars,"str",""));
  }
}
