/*
 * URL-decodes the str argument with URLDecoder, using the given charset or GBK when none is
 * passed, so "a+b%20c" becomes "a b c". When the charset name is not supported, the input is
 * returned unchanged.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class FuncUrlDecode extends Function {

    public FuncUrlDecode() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new FuncParam("str", 12));
        defParams.add(new FuncParam("charset", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        try {
            return URLDecoder.decode(MapValues.getString(cellValues, "str", ""),
                    MapValues.getString(cellValues, "charset", "GBK"));
        } catch (UnsupportedEncodingException e) {
            return MapValues.getString(cellValues, "str", "");
        }
    }
}
