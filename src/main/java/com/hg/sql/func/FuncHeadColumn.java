/*
 * Turns a comma-separated, 1-based path such as "2,3" into zero-based indexes and walks the
 * document's heading tree down that path. It returns the column of the heading it reaches, shifted
 * to 1-based, as a BIGINT.
 */
package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.doc.Heading;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/**
 * 依据层次序列找到标题的列编号
 */
public class FuncHeadColumn extends Function {

    public FuncHeadColumn() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new FuncParam("inx", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        XDoc xDoc = (XDoc) blkExp.getVar("XDOC");
        String s = MapValues.getString(cellValues, "inx", "");
        String[] ss = s.split(",");
        int[] is = new int[ss.length];
        for (int i = 0; i < is.length; i++) {
            // Each part is shifted to zero-based, and a part that toInt cannot read takes the
            // default 1, which is index 0. For example, "2,3" gives {1,2}.
            is[i] = ValueConverter.toInt(ss[i], 1) - 1;
        }
        resDataType = Types.BIGINT;
        try {
            return new Long(findHead(xDoc.heads, is, 0).column + 1);
        } catch (Exception e) {
            return new Long(1);
        }
    }

    //按多层次编号找到对应的标题对象
    private static Heading findHead(ArrayList heads, int[] is, int level) {
        // Recurses one level for each index, so {1,2} reaches heads[1].children[2]. The last index
        // returns the heading itself.
        Heading head = (Heading) heads.get(is[level]);
        if ((level + 1) < is.length) {//说明还不是最后一层
            return findHead(head.children, is, ++level);
        } else {
            return head;
        }
    }
}
