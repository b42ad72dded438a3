package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 连接管理：取回包装的对象，移除及超时时关闭连接
 */
public class ConnectionManagerTest {

	private List closed = new ArrayList();

	private ConnectionCloser closer(final String name) {
		return new ConnectionCloser(name) {
			public void close() throws Exception {
				closed.add(target);
			}
		};
	}

	@Test
	public void removeClosesEntry() throws Exception {
		ConnectionManager mgr = new ConnectionManager();
		mgr.register("c1", closer("s1"));
		assertEquals("s1", mgr.get("c1"));
		mgr.remove("c1");
		mgr.remove("unknown");
		assertNull(mgr.get("c1"));
		assertEquals("[s1]", closed.toString());
	}

	@Test
	public void expiredEntriesAreClosed() throws Exception {
		ConnectionManager mgr = new ConnectionManager(50L);
		mgr.put("img", closer("i1"));
		for (int i = 0; i < 100 && closed.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(closed.contains("i1"));
		assertNull(mgr.get("img"));
	}
}
