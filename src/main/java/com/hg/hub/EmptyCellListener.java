/*
 * Supplies a field value setter whose setFieldValue ignores its row, field and value.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.swing.FieldValueSetter;
import com.hg.util.HgException;

public class EmptyCellListener implements FieldValueSetter {
	public void setFieldValue(Row row, Field field, Object obj)
			throws HgException {
	}
}
