/*
 * A Writer that buffers HTML text in memory and collects named images, then writes both out as one
 * multipart/related MIME message. finish writes the headers, a base64 HTML part located at
 * index.htm, then each image in base64 with its name as Content-Location. Nothing but flush
 * reaches the stream before finish, finish runs only once, and close calls finish before closing
 * the stream.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * MHT(MIME multipart/related)输出：写入的文本为主HTML，图片按名称作为相关部分，
 * HTML中以同样的名称引用图片。finish时写出全部内容。
 */
public class ImageStreamWriter extends Writer {
	private OutputStream out;
	private String charset;
	private StringBuffer html = new StringBuffer();
	// 图片部分：名称,编码后的数据,...
	private ArrayList parts = new ArrayList();
	/**
	 * A random boundary per writer, so image data is unlikely to contain it.
	 */
	private String boundary = "----=_NextPart_" + Base64Codec.randomUuid();
	private boolean finished = false;

	public ImageStreamWriter(OutputStream out, String charset) {
		this.out = out;
		this.charset = charset;
	}

	public void write(char[] cbuf, int off, int len) {
		// Text is only buffered; flush does not write it.
		html.append(cbuf, off, len);
	}

	/**
	 * 加入图片，格式取名称的扩展名(如0.png)
	 */
	public void write(String name, BufferedImage img) throws IOException {
		// The format is the text after the last dot; a name with no dot uses the whole name.
		String fmt = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer accepts this image and format, for example an
		// image with alpha written as jpg. It is then retried on an opaque copy drawn over white.
		if (!ImageIO.write(img, fmt, bout)) {
			// 不支持透明的格式(如jpg)：画到白底上再写
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(img, 0, 0, null);
			g.dispose();
			// Throws away any partial bytes from the failed first attempt.
			bout.reset();
			if (!ImageIO.write(rgb, fmt, bout)) {
				throw new IOException("不支持的图片格式" + fmt);
			}
		}
		parts.add(name);
		parts.add(bout.toByteArray());
	}

	public void writeImage(String name, BufferedImage img) throws IOException {
		write(name, img);
	}

	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * 写出MIME内容：先HTML，后各图片
	 */
	public void finish() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		StringBuffer sb = new StringBuffer();
		sb.append("MIME-Version: 1.0\r\n");
		sb.append("Content-Type: multipart/related; type=\"text/html\"; boundary=\"").append(boundary).append("\"\r\n");
		sb.append("\r\n");
		sb.append("This is a multi-part message in MIME format.\r\n");
		sb.append("\r\n--").append(boundary).append("\r\n");
		sb.append("Content-Type: text/html; charset=\"").append(charset).append("\"\r\n");
		sb.append("Content-Transfer-Encoding: base64\r\n");
		sb.append("Content-Location: index.htm\r\n\r\n");
		// The HTML is encoded in the same charset the part header declares.
		sb.append(lines(Base64Codec.encodeBase64(html.toString().getBytes(charset))));
		for (int i = 0; i < parts.size(); i += 2) {
			String name = (String) parts.get(i);
			String fmt = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			sb.append("\r\n--").append(boundary).append("\r\n");
			// "jpg" is sent as the MIME type image/jpeg.
			sb.append("Content-Type: image/").append(fmt.equals("jpg") ? "jpeg" : fmt).append("\r\n");
			sb.append("Content-Transfer-Encoding: base64\r\n");
			sb.append("Content-Location: ").append(name).append("\r\n\r\n");
			sb.append(lines(Base64Codec.encodeBase64((byte[]) parts.get(i + 1))));
		}
		sb.append("\r\n--").append(boundary).append("--\r\n");
		// ISO-8859-1 is enough because everything here is header text and base64.
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();
	}

	// Base64文本按76字符分行
	private static String lines(String s) {
		s = s.replace("\r", "").replace("\n", "");
		StringBuffer sb = new StringBuffer();
		// Example: 200 characters give lines of 76, 76 and 48, each ended by CRLF.
		for (int i = 0; i < s.length(); i += 76) {
			sb.append(s, i, Math.min(s.length(), i + 76)).append("\r\n");
		}
		return sb.toString();
	}

	public void close() throws IOException {
		finish();
		out.close();
	}
}
