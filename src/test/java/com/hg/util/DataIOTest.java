package com.hg.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * 套接字文本帧：客户端write与服务器read(及JdbcServer的readUTF/writeUTF)帧格式一致
 */
public class DataIOTest {

	@Test
	public void framingRoundTrip() throws Exception {
		// 超过writeUTF的64K限制的中文文本
		String big = Base64Codec.repeat("<row>数据</row>", 10000);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		DataIO.write("<req cmd=\"hello\"/>", out);
		DataIO.writeUTF(big, out);
		DataIO.write("", out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
		assertEquals("<req cmd=\"hello\"/>", DataIO.readUTF(in));
		assertEquals(big, DataIO.read(in));
		assertEquals("", DataIO.read(in));
		assertEquals(-1, in.read());
	}
}
