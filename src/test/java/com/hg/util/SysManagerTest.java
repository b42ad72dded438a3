package com.hg.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 路径解析：相对路径以主目录或给定目录为基准，绝对路径及URL不变
 */
public class SysManagerTest {

	@Test
	public void realPath() {
		String home = SysManager.homePath;
		String abs = "/x/data";
		try {
			SysManager.homePath = "/srv/hg";
			assertEquals("/srv/hg/db/a.xml", SysManager.getRealPath("db/a.xml"));
			assertEquals(abs, SysManager.getRealPath(abs));
			assertEquals("http://h/a.xml", SysManager.getRealPath("http://h/a.xml"));
			assertEquals("/srv/hg/data/t.txt", SysManager.getRealPath("t.txt", "data"));
			assertEquals(abs + "/t.txt", SysManager.getRealPath("t.txt", abs));
		} finally {
			SysManager.homePath = home;
		}
	}
}
