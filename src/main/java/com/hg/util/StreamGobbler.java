/*
 * Drains an input stream line by line on its own thread into output, ending each line with \n.
 * This lets execute read a process's stdout and stderr without blocking; read errors are logged.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 作为方法execute()中的一个流
 */
class StreamGobbler extends Thread {
	
	public StringBuffer output = new StringBuffer();
	private InputStream in;
	
	public StreamGobbler(InputStream in) {
		this.in = in;
	}
	
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String str;
			while ((str = reader.readLine()) != null) {
				output.append(str).append("\n");
			}
		} catch (Exception e) {
			Log.error(HgException.getStackTraceMsg(e));
		}
	}
	
}
