/*
 * Builds a SQL condition from a Row by joining "name = quoted value" for every field with AND. For
 * example, fields a and b give "a = <quoted a> AND b = <quoted b>"; an empty row gives "". With
 * useShortNames, dotted names use getShortName.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.SqlUtil;

public class RowConditionBuilder {
	public static String toCondition(Row row) {
		return toConditionWithShortNames(row, false);
	}

	public static String toConditionWithShortNames(Row row, boolean useShortNames) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<row.fieldSize(); ++i) {
			Field field = row.fieldAt(i);
			if (i > 0)
				sb.append(" AND ");
			String val = SqlUtil.quote(row.getString(field.name));
			if (useShortNames && field.name.indexOf(".") >= 0)
				sb.append(field.getShortName());
			else
				sb.append(field.name);
			sb.append(" = ").append(val);
		}
		return sb.toString();
	}
}
