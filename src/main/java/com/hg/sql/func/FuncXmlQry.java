/*
 * Sets the result type to 9001 and passes the url, xpath and charset arguments to XmlUtil.xquery,
 * each as an empty string when absent. It returns whatever xquery yields.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.XmlUtil;
import com.hg.util.MapValues;

import java.util.HashMap;

public class FuncXmlQry extends Function {

    public FuncXmlQry() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new FuncParam("url", 12));
        defParams.add(new FuncParam("xpath", 12));
        defParams.add(new FuncParam("charset", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = 9001;
        String path = MapValues.getString(cellValues, "url", "");
        String xpath = MapValues.getString(cellValues, "xpath", "");
        String charset = MapValues.getString(cellValues, "charset", "");
        return XmlUtil.xquery(path, xpath, charset);
    }
}
