/*
 * Checks convertToType for each target type. Strings, numbers and objects become the matching
 * wrapper, "off" reads as false, and dates parse with or without a time. A null becomes the type's
 * default value.
 */
package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hg.data.IntList;

import java.sql.Types;
import java.util.Date;

import org.junit.Test;

/**
 * ValueConverter.convertToType：每种字段类型的转换及空值缺省
 */
public class ValueConverterTest {

	@Test
	public void convertToTypeBranches() throws Exception {
		assertEquals("12", ValueConverter.convertToType(new Integer(12), Types.VARCHAR));
		assertEquals(Boolean.FALSE, ValueConverter.convertToType("off", Types.BOOLEAN));
		// "3.7" to INTEGER gives 3, so the fraction is dropped rather than rounded.
		assertEquals(new Integer(3), ValueConverter.convertToType("3.7", Types.INTEGER));
		assertEquals(new Long(5), ValueConverter.convertToType("5", Types.BIGINT));
		assertEquals(new Short((short) 7), ValueConverter.convertToType("7", Types.SMALLINT));
		// 1.25 is exact in binary, so the Double narrowed to Float compares equal.
		assertEquals(new Float(1.25f), ValueConverter.convertToType(new Double(1.25), Types.FLOAT));
		assertEquals(new Double(2.5), ValueConverter.convertToType("2.5", Types.DOUBLE));
		assertEquals(DateUtil.parseDateTime("2020-01-02 03:04:05"),
				ValueConverter.convertToType("2020-01-02 03:04:05", Types.DATE));
		assertEquals(DateUtil.parseDate("2020-01-02"), ValueConverter.convertToType("2020-01-02", Types.DATE));
		// Type code 9002 yields an IntList, which is empty for the text "x".
		assertEquals(0, ((IntList) ValueConverter.convertToType("x", 9002)).size());
		Object o = new Object();
		// JAVA_OBJECT returns the very same instance, as assertSame proves.
		assertSame(o, ValueConverter.convertToType(o, Types.JAVA_OBJECT));
		assertEquals("9", ValueConverter.convertToType(new Integer(9), Types.CHAR));
	}

	@Test
	public void nullBecomesTypeDefault() {
		assertEquals("", ValueConverter.convertToType(null, Types.VARCHAR));
		assertEquals(new Integer(0), ValueConverter.convertToType(null, Types.INTEGER));
		assertEquals(new Short((short) 0), ValueConverter.convertToType(null, Types.SMALLINT));
		assertEquals(new Float(0f), ValueConverter.convertToType(null, Types.FLOAT));
		// A null DATE becomes some Date instance; only its type is checked, since its value is not
		// fixed here.
		assertTrue(ValueConverter.convertToType(null, Types.DATE) instanceof Date);
	}
}
