package com.hg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * 字符串公共方法中调用者依赖的规则
 */
public class Base64CodecTest {

	/**
	 * 服务程序main的参数：-port 值、单独的 -security
	 */
	@Test
	public void parseOptionsAsServerMain() {
		Map options = Base64Codec.parseOptions(new String[] { "-port", "2000", "-security" });
		assertEquals(2000, ValueConverter.toInt(options.get("port"), 1980));
		assertTrue(options.containsKey("security"));
		assertEquals(2, options.size());
	}

	@Test
	public void stringRules() {
		// 分隔符按字面拆分，保留空段
		assertArrayEquals(new String[] { "a", "b", "", "c", "" }, Base64Codec.split("a.b..c.", "."));
		assertArrayEquals(new String[] { "x|y" }, Base64Codec.split("x|y", ","));
		// 次数不大于0时为空串(SqlCmd按宽度差补空格，差可为负)
		assertEquals("", Base64Codec.repeat(" ", -3));
		assertEquals("", Base64Codec.repeat("-", 0));
		assertEquals("--", Base64Codec.repeat("-", 2));
		// 一次替换，替换结果不再被替换(HTML转义)
		assertEquals("&lt;a&amp;b&gt;", Base64Codec.replaceEach("<a&b>", new String[] { "<", ">", "&" },
				new String[] { "&lt;", "&gt;", "&amp;" }));
	}

	@Test
	public void durationUnits() {
		assertEquals(45, Base64Codec.parseDurationSeconds("45"));
		assertEquals(30, Base64Codec.parseDurationSeconds("30s"));
		assertEquals(300, Base64Codec.parseDurationSeconds("5m"));
		assertEquals(7200, Base64Codec.parseDurationSeconds("2H"));
		assertEquals(86400, Base64Codec.parseDurationSeconds("1d"));
		assertEquals(0, Base64Codec.parseDurationSeconds("0"));
	}

	@Test
	public void chineseMoney() {
		assertEquals("壹仟贰佰零伍元叁角", Base64Codec.toChineseMoney("1205.3"));
		assertEquals("壹拾元零伍分", Base64Codec.toChineseMoney("10.05"));
		assertEquals("壹亿零伍元整", Base64Codec.toChineseMoney("100000005"));
		assertEquals("叁拾万元整", Base64Codec.toChineseMoney("300000"));
		assertEquals("零元整", Base64Codec.toChineseMoney("0"));
		assertEquals("负伍角", Base64Codec.toChineseMoney("-0.5"));
		assertEquals("abc", Base64Codec.toChineseMoney("abc"));
	}
}
