package com.hg.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 提示信息：按参数格式化，不存在的键返回键本身
 */
public class ResourceUtilTest {

	@Test
	public void messages() {
		assertEquals("表或视图T1不存在", ResourceUtil.getString("db.1", new String[] { "T1" }));
		assertEquals("函数F的参数太少", ResourceUtil.getString("func.2", "F"));
		assertEquals("共3行，用时1.5秒", ResourceUtil.getString("cmd.10", new String[] { "1.5", "3" }));
		assertEquals("用户", ResourceUtil.getString("obj.user"));
		assertEquals("no.such", ResourceUtil.getString("no.such"));
		assertEquals("no.such", ResourceUtil.getString("no.such", new String[] { "x" }));
	}
}
