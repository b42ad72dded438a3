package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility class for working with temporary files
 */
public class TempFile {
	
	private String name;
	private long lastUsed;
	
	// Constructors
	
	private TempFile() {
		name = Base64Codec.randomUuid();
		lastUsed = System.currentTimeMillis();
		synchronized (files) {
			files.add(this);
		}
	}
	
	private TempFile(String name) {
		this.name = name;
	}
	
	// Public methods

	/**
	 * Returns the file for this temp file name in the temp directory
	 */
	private File file() {
		return new File(dir + name);
	}
	
	/**
	 * Creates a temp file in the default location
	 */
	public static File createTempFile() {
		return new TempFile().file();
	}
	
	/**
	 * Returns a temp file path based on the default location
	 * Used to create a unique temporary file name
	 */
	public static String tempPath(String extension) {
		return dir + Base64Codec.randomUuid() + "." + extension;
	}
	
	/**
	 * Returns temp file object equality
	 * True if other object is a TempFile and name's match
	 */
	public boolean equals(Object other) {
		if (other != null) {
			if (other instanceof TempFile) {
				return name.equals(((TempFile)other).name);
			} else {
				return name.equals(other.toString());
			}
		}
		return false;
	}
	
	/**
	 * Opens a temp file for reading
	 * The input stream needs to be closed after usage
	 */
	public static FileInputStream open(String name) throws HgException {
		synchronized (files) {
			try {
				TempFile tmp = new TempFile(name);
				if (files.contains(tmp)) {
					TempFile tmpfile = (TempFile)files.get(
							files.indexOf(tmp));
					tmpfile.lastUsed = System.currentTimeMillis();
					return new FileInputStream(dir + name);
				} else
					throw new FileNotFoundException();
			} catch (FileNotFoundException e) {
				throw new HgException("读取临时文件" + name + "失效");
			}
		}
	}
	
	/**
	 * Drops timed out temporary files from the registry and deletes them
	 */
	protected static void cleanup() {
		long time = System.currentTimeMillis();
		synchronized (files) {
			for (int x=0; x<files.size(); ++x) {
				if (time - ((TempFile)files.get(x)).lastUsed >= 1800000L) {
					((TempFile)files.remove(x)).file().delete();
					x -= 1;
				}
			}
		}
	}

	// Private, static methods and fields

	static private ArrayList files = new ArrayList();
	static private String dir;
	static {
		String tmp = System.getProperty("java.io.tmpdir");
		dir = FilePath.normalize(tmp);
	}
	
	// Static constructor
	
	static {
		int timeout = 1800000;
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				cleanup();
			}
		}, 0, timeout);
	}
}
