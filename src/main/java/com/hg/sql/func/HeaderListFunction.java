/*
 * Builds a row set with columns TXT and INX from the header paragraph tree cached in the session.
 * The tree under "headParas" is narrowed to the children of the node at the index path held in
 * "headParaInxs". Each child's trimmed text is then paired with its one-based index path.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.doc.ParaNode;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class HeaderListFunction extends Function {

    public HeaderListFunction() {
        minParam = 0;
        maxParam = 0;
    }

    @Override
    protected Object calculate(HashMap paramValues) throws HgException {
        ArrayList ltRoot = (ArrayList) conn.resultCache.get("headParas");

        ArrayList ltInxs = (ArrayList) conn.resultCache.get("headParaInxs");
        StringBuffer xIndex = new StringBuffer();
        int[] intInxs = new int[ltInxs.size()];

        if (intInxs.length > 0) {
            for (int i = 0; i < ltInxs.size(); i++) {
                intInxs[i] = ((Integer) ltInxs.get(i)).intValue();

                if (i > 0)
                    xIndex.append(",");

                xIndex.append(ltInxs.get(i));
            }

            // For indexes 2 and 5 the prefix becomes "2,5,", so the third child gets INX "2,5,3".
            // With no indexes the root list is used and INX is just "3".
            if (xIndex.length() > 0)
                xIndex.append(",");

            ltRoot = ParaNode.findNode(ltRoot, intInxs).children;
        }

        ArrayList ltFields = new ArrayList();
        ltFields.add(new Field("TXT"));
        ltFields.add(new Field("INX"));

        RowSet rs = new RowSet(ltFields);

        for (int i = 0; i < ltRoot.size(); i++) {
            Row row = rs.add(i);
            row.set(0, ((ParaNode) ltRoot.get(i)).paragraph.toString().trim());
            row.set(1, new StringBuffer().append(xIndex.toString()).append(i + 1).toString());
        }

        return rs;
    }
}
