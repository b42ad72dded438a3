package com.hg.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * 流复制、外部命令执行及字符集检测等公共操作
 */
public class EncodingUtil {

	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * 拷贝输入流到输出流中
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copyToMany(in, new OutputStream[] { out });
	}
	
	/**
	 * 拷贝输入流到多个输出流中
	 */
	public static void copyToMany(InputStream in, OutputStream[] out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int count = in.read(buf);
		// Stops at end of stream (-1). Null entries in out are skipped for both write and flush.
		while (count > 0) {
			for (int x=0; x<out.length; ++x) {
				if (out[x] != null)
					out[x].write(buf, 0, count);
			}
			count = in.read(buf);
		}
		// Streams are flushed but not closed; the caller closes them.
		for (int x=0; x<out.length; ++x) {
			if (out[x] != null)
				out[x].flush();
		}
	}

	/**
	 * Copies input stream lines to an output stream
	 * Each line is written terminated with \r\n
	 */
	public static void copyLines(Reader in, Writer out) throws IOException {
		BufferedReader reader = new BufferedReader(in);
		String line;
		while ((line = reader.readLine()) != null) {
			out.write(line);
			out.write("\r\n");
		}
	}
	
	/**
	 * Executes an external command and returns the output to a buffer.
	 */
	public static String execute(String command) throws Exception {
		// Both pipes are drained on their own threads so the process cannot stall on a full pipe.
		// The result is stdout followed by stderr, with lines joined by \n.
		Process proc = Runtime.getRuntime().exec(command);
		InputStream err = proc.getErrorStream();
		InputStream out = proc.getInputStream();
		StreamGobbler errGobbler = new StreamGobbler(err);
		StreamGobbler outGobbler = new StreamGobbler(out);
		errGobbler.start();
		outGobbler.start();
		proc.waitFor();
		// The joins wait for the last lines still being read after the process exits.
		errGobbler.join();
		outGobbler.join();
		return outGobbler.output.toString() + errGobbler.output.toString();
	}

	/**
	 * Returns an InputStreamReader for the provided InputStream.  The encoding
	 * of the InputStream is determined by the Mozilla character set detector.
	 */
	public static Reader openReader(InputStream in) throws Exception {
		ByteArrayInputStream bain;
		
		if (in instanceof ByteArrayInputStream) {
			bain = (ByteArrayInputStream)in;
			// reset returns to the mark, which is the start unless mark was called earlier. Other
			// streams are read fully into memory.
			bain.reset();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copy(in, baos);
			bain = new ByteArrayInputStream(baos.toByteArray());
			baos = null;
		}
		String charSet = detectCharset(bain);
		// Detection consumed the whole buffer; rewinding lets the reader see every byte.
		bain.reset();

		Reader r = new InputStreamReader(bain, charSet);
		return r;
	}

	/**
	 * Determines the character set of the given file.
	 */
	public static String detectFileCharset(String fileName) throws HgException, IOException {
		FilePath path = new FilePath(fileName);
		InputStream in = path.openInputStream();
		try {
			return detectCharset(in);
		} finally {
			// The stream is closed even if detection throws.
			in.close();
		}
	}

	/**
	 * Determines the character set for the provided input stream.
	 */
	public static String detectCharset(InputStream in) throws HgException, IOException {
		// The whole stream is read. The detector only sees buffers from the first non-ASCII one
		// on, and only until it reports done.
		nsDetector det = new nsDetector(nsPSMDetector.ALL);
		CharsetObserver ob = new CharsetObserver();
		det.Init(ob);
        
		BufferedInputStream bis = new BufferedInputStream(in);
		int len;
		byte[] buf = new byte[1024];
		boolean done = false;
		boolean isAscii = true;
       
		while ((len=bis.read(buf, 0, buf.length)) != -1) {
			if (isAscii)
				isAscii = det.isAscii(buf, len);
            
			// DoIt if non-ascii and not done yet.
			if (!isAscii && !done)
				done = det.DoIt(buf, len, false);
		}
		det.DataEnd();
        
		// Input that is entirely ASCII reports "ASCII" whatever the detector said.
		if (isAscii) {
			ob.charset = "ASCII";
		}
        
		if (ob.charset == null) {
			String[] probableCharsets = det.getProbableCharsets();
			if (probableCharsets.length > 0) {
				ob.charset = probableCharsets[0];
			}
		}
        
		if (ob.charset == null) {
			// Used when the detector neither notified nor has a probable charset.
			ob.charset = "UTF-8";
		}
		return ob.charset;
	}
	
}
