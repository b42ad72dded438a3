/*
 * Copies, reads and deletes files and directory trees, and opens a URL in a browser. Most copy
 * paths funnel through copyStream, which moves bytes in 4096-byte chunks and closes the streams it
 * is given. Copy failures are rethrown as HgException, while deletes and the browser fallback
 * swallow theirs.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileChannel;

/*
 * 文件处理辅助类
 */
public class FileUtil {

	private static int BUFFER_SIZE = 4096;

	public static void copyFile(String src, String dest) throws HgException{
		try {
			FileInputStream infile=new FileInputStream(src);
	        FileOutputStream outfile=new FileOutputStream(dest);
	        FileChannel in =infile.getChannel();
	        FileChannel out=outfile.getChannel();
	        in.transferTo(0, in.size(), out);
	        in.close();
	        out.close();
	        infile.close();
	        outfile.close();
	        }catch (Exception e) {
			throw new HgException("复制文件错误",e);
		}
	}

	// 文件不存在时忽略
	public static void copyFileQuietly(String src, String dest) throws HgException{
		try {
			InputStream in=new FilePath(src).openInputStream();
			OutputStream out=new FilePath(dest).openOutputStream();
			// Only FileNotFoundException is ignored; errors raised while copying still propagate
			// from copyStream.
			copyStream(in, out);
		} catch (FileNotFoundException e) {
			
		}
	}
	
	public static void copyStream(InputStream in, OutputStream out) throws HgException{
		copyStream(in, out, true);
	}

	public static void copyStream(InputStream in, OutputStream out,boolean closeOut) throws HgException {
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int count;
			do {
				count = in.read(buf);
				// read returns -1 at end of stream, which ends the loop; a zero count also stops
				// it.
				if (count <= 0) {
					break;
				}
				out.write(buf, 0, count);
			}
			while (true);
			
		}catch(Exception e){
			throw new HgException(e);
		} finally{
			// The output stays open when closeOut is false, but the input is closed either way.
			if(closeOut) {
				try {out.close();} catch (Exception e) {}
			}
				try {in.close();} catch (Exception e) {}
		}
	}

	public static void copyStreamToFile(InputStream in, String file) throws HgException {
		try {
			OutputStream out = new FileOutputStream(file);
			copyStream(in, out);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static String readAll(InputStream in) throws HgException {
		try {
			// Uses the platform default charset; lines are joined by "\n", so line endings are
			// normalised and no trailing newline is kept, and an empty stream gives "".
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuffer res = new StringBuffer();
			while ((line = r.readLine()) != null) {
				if (res.length() > 0) {
					res.append("\n");
				}
				res.append(line);
			}
			in.close();
			return res.toString();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void copyFileToStream(OutputStream out, String file) throws HgException {
		try {
			InputStream in = new FileInputStream(file);
			copyStream(in, out);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void deleteRecursive(String delpath) {
		File f = new File(delpath);
		if (f.exists()) {
			if (f.isDirectory()) {
				// Children go first because File.delete fails on a non-empty directory; failed
				// deletes are ignored.
				File delf[] = f.listFiles();
				for (int i = 0; i < delf.length; i++) {
					String subpath = delf[i].getPath();
					deleteRecursive(subpath);
				}
			}
			f.delete();
		}
	}

	public static String getFileName(String fullPath) {
		String filename = "";
		// Scans back to the last '/' or '\', e.g. "a/b.txt" gives "b.txt"; a path ending in a
		// separator gives "", and one with none gives the whole string.
		for (int i = fullPath.length() - 1; i >= 0; i--) {
			if (fullPath.charAt(i) == '\\' || fullPath.charAt(i) == '/')
				break;
			filename = fullPath.charAt(i) + filename;
		}
		return filename;
	}

	static Class uriClass;
	
	public static void openInBrowser(String url) {
		try {
			// 通过反射调用java.awt.Desktop打开地址
			URI uri = new URI(url);
			Class deskTopClass = Class.forName("java.awt.Desktop");
			Method getDesktop = deskTopClass.getDeclaredMethod("getDesktop");
			Object desktop = getDesktop.invoke(null);
			// The URI Class object is cached in uriClass after the first lookup.
			Class cls= uriClass;
			if (cls == null) {
		            try {
				cls = Class.forName("java.net.URI");
		       } catch (ClassNotFoundException e) {
		            	throw new NoClassDefFoundError(e.getMessage());
		            }
		            uriClass = cls;
		        }
		    
			Method browse = desktop.getClass().getMethod("browse",cls);
			browse.invoke(desktop, uri);
		} catch (Throwable e) {
			// Any Throwable, such as a malformed URI or no Desktop support, falls through to a
			// Windows "start" command; if that also fails, nothing is reported.
			try {
				// 调用运行命令行浏览器打开
				String cmd = "cmd /c start " + url;
				Runtime.getRuntime().exec(cmd);
			} catch (Exception e2) {

			}
		}
	}
	public static void deleteOldFiles(String path,String prefix,long maxFileLife) {
		File f = new File(path);
		 if(f.isDirectory()) {
			 File[] fs = f.listFiles();
			// Only regular files directly in path are checked; e.g. prefix "log" and maxFileLife
			// 3600000 delete files ending in ".log" last modified at least an hour ago.
			for(int i=0;i<fs.length;i++) {
				File f2 = fs[i];
				if(f2.isFile()) {
					if(System.currentTimeMillis()-f2.lastModified()>=maxFileLife) {
						if(f2.getName().endsWith("."+prefix)) {
							f2.delete();
						}
					}
				}
			}
		 }
	}

	/**
	 *  复制文件或及目录树
	 */
	public static void copyTree(String path, String todir) throws Exception {
		File src = new File(path);
		// A file is copied into todir; a directory is recreated as todir/name and its contents
		// copied there, recursing into subdirectories with that new directory as the target.
		if (src.isFile()) {
			String dest = todir + "/" + src.getName();
			FileUtil.copyFile(src.getPath() , dest );
		} else if (src.isDirectory()) {
			String todir2 = todir + "/" + src.getName();
			File f = new File(todir2);
			if (!f.exists()) {
				f.mkdirs();
			}
			File[] files = src.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					FileUtil.copyFile(files[i].getPath() , todir2 + "/"
							+ files[i].getName());
				} else if (files[i].isDirectory()) {
					copyTree(path + "/" + files[i].getName(), todir2 );
				}
			}
		}	        
	}	
}
