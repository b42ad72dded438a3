/*
 * Turns any value into a string. With a non-empty format, the value's text goes through
 * Base64Codec.formatValue; otherwise a row set is rendered by RowSetFormatter and other values use
 * toString.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.RowSetFormatter;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>将数字转换成字符串</p>
 */
public class FuncToStr extends Function {
  public FuncToStr() {
    minParam = 1;
    maxParam = 2;
    defParams.add(new FuncParam("str", Types.VARCHAR));
    defParams.add(new FuncParam("format", Types.VARCHAR));
  }
  protected Object calculate(HashMap vars) throws HgException {
    this.resDataType = Types.VARCHAR;
    String frmt = MapValues.getString(vars,"format","");
    // The format path first converts the value through ValueConverter.toText, so formatValue
    // always receives a string.
    if (frmt.length() > 0){
      Object v = vars.get("str");
      // A null value gives an empty string in both branches instead of being formatted.
      if (v != null) {
        return Base64Codec.formatValue(ValueConverter.toText(v),frmt);
      }
      else {
        return "";
      }
    }
    else {
      Object v = vars.get("str");
      if (v != null) {
        if (v instanceof RowSet){
          return RowSetFormatter.format((RowSet)v);
        }
        else{
          return v.toString();
        }
      }
      else {
        return "";
      }
    }
  }
}
