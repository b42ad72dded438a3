/*
 * Contract for writing a value into a given field of a row.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.util.HgException;

public interface FieldValueSetter {
    public void setFieldValue(Row row, Field field, Object value)
            throws HgException;

}
