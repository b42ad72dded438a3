/*
 * Runs the Windows wmic tool for one alias, adding "list brief" if asked, and turns its
 * fixed-width text output into a row set. The first non-empty output line is the header: its
 * column start positions go into headPositions, and its words become upper-cased field names. Each
 * later non-empty line is cut at those positions and trimmed into one row. An empty alias gives an
 * empty RowSet. An alias rejected by isAliasName, or any error while running, is wrapped in an
 * HgException.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class FuncWmic extends Function {

    public FuncWmic() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new FuncParam("alias", 12));
        defParams.add(new FuncParam("brief", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        resDataType = 9001;
        String alias = MapValues.getString(cellValues, "alias", "");
        boolean brief = MapValues.getBoolean(cellValues, "brief", false);
        if (alias.length() > 0) {
            try {
                if (!isAliasName(alias)) {
                    throw new IllegalArgumentException(alias);
                }
                // The alias is its own array element, so it reaches wmic as a single argument.
                String[] cmd = brief
                        ? new String[]{"wmic", alias, "list", "brief"}
                        : new String[]{"wmic", alias};
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String rowText;
                RowSet rs = null;
                // Closing stdin tells the child process that no input will follow.
                process.getOutputStream().close(); // 关闭wmic的标准输入
                ArrayList headPositions = new ArrayList();
                // Positions start at 0 and end with the header length, so column i spans from
                // position i to position i+1.
                headPositions.add(new Integer(0));
                while ((rowText = reader.readLine()) != null) {
                    if (rowText.length() > 0) {
                        if (rs == null) {//检查行头，分析列的位置
                            //分析行头的各个单元:非空格的字符段，用前一个空格和本空格停止的位置作为分割点
                            boolean btrue = false;
                            int lastStart = 0;
                            ArrayList fields = new ArrayList();
                            for (int i = 0; i < rowText.length(); i++) {
                                // A column starts wherever a non-space character follows a space.
                                // For example, the header "Name   Status" has spaces at 4 to 6 and
                                // 'S' at 7, which gives positions 0, 7 and 13 and the fields NAME
                                // and STATUS.
                                if (i > 0 && btrue && rowText.charAt(i) != ' ') {
                                    headPositions.add(new Integer(i));
                                    fields.add(new Field(rowText.substring(lastStart, i).toUpperCase().trim()));
                                    lastStart = i;
                                    btrue = false;
                                }
                                if (rowText.charAt(i) == ' ') {
                                    btrue = true;
                                }
                            }
                            fields.add(new Field(rowText.substring(lastStart).toUpperCase().trim()));
                            headPositions.add(new Integer(rowText.length()));
                            rs = new RowSet(fields);//创建结果集
                        } else {
                            Row row = rs.add();
                            // Data rows are cut at the header's positions, measured as byte
                            // offsets of the line in the platform default encoding.
                            byte[] bs = rowText.getBytes();
                            for (int i = 0; i < row.fieldSize(); i++) {
                                row.set(i, new String(
                                        copyOfRange(bs,
                                        ((Integer) headPositions.get(i)).intValue(),
                                        ((Integer) headPositions.get(i + 1)).intValue())).trim());
                            }
                        }
                    }
                }
                // The result is null when wmic printed no non-empty line.
                return rs;
            } catch (Exception e) {
                throw new HgException(e);
            }
        } else {
            return new RowSet();
        }
    }

    /**
     * Rejects an alias that begins with '/' or '-' or that contains whitespace or a quote. The
     * caller has already made sure the alias is not empty.
     */
    private static boolean isAliasName(String alias) {
        if (alias.charAt(0) == '/' || alias.charAt(0) == '-') {
            return false;
        }
        for (int i = 0; i < alias.length(); i++) {
            char c = alias.charAt(i);
            if (Character.isWhitespace(c) || c == '"' || c == '\'') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the end - start bytes that begin at start; when end runs past the array, the tail
     * stays zero. For example, 10 bytes with range 7 to 13 give 3 copied bytes and 3 zeros, which
     * the caller's trim removes because trim drops characters up to U+0020.
     */
    public static byte[] copyOfRange(byte[] original, int start, int end) {
        int resultLength = end - start;
        if (resultLength < 0) {
            throw new IllegalArgumentException(start + " > " + end);
        }
        byte[] result = new byte[resultLength];
        System.arraycopy(original, start, result, 0,
                Math.min(original.length - start, resultLength));
        return result;
    }
}
