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
			// 数据库的模式路径: ${DBHOME}为数据库路径，它本身可含${HOME}
			assertEquals("/srv/hg/DB1/PUBLIC", SysManager.getRealPath("${DBHOME}PUBLIC", "${HOME}DB1/"));
			assertEquals("/srv/hg/lob", SysManager.getRealPath("${HOME}lob"));
		} finally {
			SysManager.homePath = home;
		}
	}
}
