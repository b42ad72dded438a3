/*
 * Interactive SQL console. main reads standard input line by line and collects lines until one
 * ends with a semicolon. It then handles exit or quit, disconnect, or a connect command, or else
 * runs the statement on the current Session and prints the timing and any rows. The connection
 * state is one Session held in main, which a connect command replaces only once the new session
 * has been obtained. printRowSet and rowSetTorStr lay out a RowSet as the same bordered text
 * table; the first prints it and the second returns it as a string.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ResourceUtil;
import com.hg.util.SysManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;

public class SqlCmd {
	/**
	 * Set by init; destory and the connect command both use it, so init must come first.
	 */
	public AppDbManager appDbMgr;

	public void init() throws HgException {
		this.appDbMgr = AppDbManager.getInstance();
	}

	/**
	 * Closes the manager; appDbMgr must already have been set by init.
	 */
	public void destory() {
		this.appDbMgr.close();
	}

	/**
	 * 命令行程序入口
	 * @param args
	 */
	public static void main(String[] args) {
		// Called before cmd.init, so it runs before the manager is fetched.
		SysManager.init();

		SqlCmd cmd = new SqlCmd();
		try {
			// If init fails, the error is only logged and the input loop still starts with
			// appDbMgr left null.
			cmd.init();
		} catch (HgException e) {
			Log.error(HgException.getStackTraceMsg(e));
		}

		Session session = null;
		String schemaName = "";
		String tableName = "";
		String userName = "";
		String password = "";
		long starttime = 0;
		long endtime = 0;

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String inputline = "";
		String promptChar = "hgsql>";
		// sqlBuffer collects every line of the current statement, each followed by a newline,
		// until a line ends with ';'; resultBuffer holds the message for one executed statement.
		StringBuffer sqlBuffer = new StringBuffer();
		StringBuffer resultBuffer = new StringBuffer();

		printLine(ResourceUtil.getString("cmd.1",
				new String[]{"普通用户", "0000-0000-0000-0000", "6.9.7"}));
		System.out.print(promptChar);
		while (true) {
			try {
				inputline = stdin.readLine();
				// End of input ends the program like exit.
				if (inputline == null) {
					inputline = "exit;";
				}
				sqlBuffer.append(inputline).append("\n");
			} catch (IOException e) {
				Log.error(HgException.getStackTraceMsg(e));
			}

			// Only the newest line is tested for the semicolon, so a statement typed as "select *"
			// and then "from t;" runs once the second line arrives.
			if(inputline.endsWith(";")) {
				// These commands match only when typed alone on a line, because inputline is just
				// that line; errors while closing the session are ignored.
				if(inputline.equalsIgnoreCase("exit;") || inputline.equalsIgnoreCase("quit;")) {
					if(session != null) try {
						session.close();
					} catch (HgException e1) {
					}
					printLine(ResourceUtil.getString("cmd.2"));
					System.exit(0);
					return;
				}
				else if(inputline.equalsIgnoreCase("disconnect;")) {
					if (session != null) {
						try {
							session.close();
						} catch (HgException e) {
						}
						session = null;
						printLine(ResourceUtil.getString("cmd.3"));
					} else {
						printLine(ResourceUtil.getString("cmd.4"));
					}
					System.out.print(promptChar);
					// The buffer is cleared so that the disconnect text does not become part of
					// the next statement.
					sqlBuffer.setLength(0);
					continue;
				}

				// 解析命令
				String sql = sqlBuffer.toString().trim();
				// Trimming first makes the ';' the last character, so this drops exactly that
				// character.
				sql = sql.substring(0, sql.length() - 1);

				// connect命令解析
				if(sql.length() > 8 &&
						sql.substring(0, 8).equalsIgnoreCase("connect ")) {
					// The text after "connect " has the form user[/password][@dataSource]; e.g.
					// "scott/tiger@db1" gives user scott, password tiger and data source db1. An
					// '@' or '/' at position 0 is not taken as a separator.
					sql = sql.substring(8);
					userName = "";
					password = "";
					String dataSourceName = "";
					if (sql.indexOf("@") > 0) {
						dataSourceName = sql.substring(sql.indexOf("@")+1);
						sql = sql.substring(0, sql.indexOf("@"));
					}

					if (sql.indexOf("/") > 0) {
						userName = sql.substring(0, sql.indexOf("/"));
						password = sql.substring(sql.indexOf("/")+1);
					} else {
						userName = sql;
					}

					// Without a data source the manager authenticates the user; with one it
					// connects to that source. The old session is closed only after the new one is
					// obtained, so a failed connect keeps the current session.
					Session newSession = null;
					if (dataSourceName.length() == 0) {
						try {
							newSession = cmd.appDbMgr.authenticate(userName, password);
							if (session != null) {
								session.close();
							}
							session = newSession;
							printLine(ResourceUtil.getString("cmd.5"));
						} catch (HgException e) {
							printLine(ResourceUtil.getString("cmd.6",e.getStackTraceMsg()));
						}
					} else {
						try {
							newSession = cmd.appDbMgr.connect(dataSourceName, userName, password);
							if (session != null) {
								session.close();
							}
							session = newSession;
							printLine(ResourceUtil.getString("cmd.7",	dataSourceName));
						} catch (HgException e) {
							printLine(ResourceUtil.getString("cmd.8",
									new String[]{dataSourceName, HgException.getStackMsg(e)}));
						}
					}

				} else { // sql命令执行
					if(session != null) {
						try {
							// Elapsed time is shown in seconds, e.g. 1250 ms prints as 1.25.
							starttime = System.currentTimeMillis();
							session.execute(sql);
							endtime = System.currentTimeMillis();

							// With result code -5 the result is printed as text, and with 9001 it
							// is printed as a RowSet table followed by its row count; any other
							// code gets a fixed message.
							if (session.resultCode == -5) {
								resultBuffer.append(ResourceUtil.getString("cmd.9",
										new String[]{String.valueOf((endtime - starttime) / 1000.0),
										session.result.toString()}));
							} else if (session.resultCode == 9001) {
								RowSet rs = (RowSet) session.result;
								printRowSet(rs);
								resultBuffer.append(ResourceUtil.getString("cmd.10",
										new String[]{String.valueOf((endtime - starttime) / 1000.0),
										String.valueOf(rs.size())}));
								// After printing, the result reference is dropped and the RowSet
								// is emptied before System.gc is requested.
								session.result = null;
								rs.clear();
								rs = null;
							} else {
								resultBuffer.append(ResourceUtil.getString("cmd.11"));
							}
							System.gc();
						} catch (Exception e) {
							resultBuffer.append(ResourceUtil.getString("cmd.12",
									HgException.getStackMsg(e)));
						}
						printLine(resultBuffer.toString());
						resultBuffer.setLength(0);
					} else {
						// Statements typed while not connected are not run, and the buffer is
						// still cleared below.
						printLine(ResourceUtil.getString("cmd.4"));
					}
				}
				System.out.print(promptChar);
				sqlBuffer.setLength(0);
			} else {
				// A continuation prompt is shown while the statement still lacks its closing ';'.
				System.out.print("     >");
			}
		}
	}

	private static void printLine(String line) {
		System.out.println(line);
	}

	/**
	 * 输出记录集的内容
	 * @param rs
	 * @throws HgException
	 */
	public static void printRowSet(RowSet rs) throws HgException {
		Field field = null;
		StringBuffer lineBuffer = new StringBuffer();
		// A RowSet with no columns prints nothing at all.
		if(rs.fieldSize() > 0) {
			// Widths are byte counts in the platform default charset. Each starts at the header
			// name's length and grows to the longest value, e.g. header ID (2 bytes) with values
			// "7" and "1024" gives a width of 4.
			int[] fieldLen = new int[rs.fieldSize()];
			// 计算字段宽度
			for(int i=0; i<rs.fieldSize(); i++) {
				field = rs.fieldAt(i);
				fieldLen[i] = field.getShortName().getBytes().length;
			}

			// 如果数据比较多，根据数据再调整宽度
			for(int r=0; r<rs.size(); r++) {
				for(int c=0; c<rs.fieldSize(); c++) {
					field = rs.fieldAt(c);
					String value = rs.get(r).getString(field.name, "");
					if(value.getBytes().length > fieldLen[c] ) {
						fieldLen[c] = value.getBytes().length;
					}
				}
			}

			// 表头边框
			for(int i=0; i<fieldLen.length; i++) {
				// Each cell has one space on each side of its content, which is why the border
				// uses width+2 dashes.
				lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
			}
			lineBuffer.append("+\n");

			for(int i=0; i<rs.fieldSize(); i++) {
				field = rs.fieldAt(i);
				String nm = field.getShortName();
				lineBuffer.append("| ").append(nm).append(
						Base64Codec.repeat(" ", fieldLen[i]-nm.getBytes().length)).append(" ");
			}
			lineBuffer.append("|\n");

			for(int i=0; i<fieldLen.length; i++) {
				lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
			}
			lineBuffer.append("+\n");
			// The header block is written before any data row, and each row is printed as soon as
			// it is built.
			System.out.print(lineBuffer.toString());
			lineBuffer.setLength(0);

			// 输出数据内容
			if(rs.size() > 0) {
				// The bottom border is printed only when there are rows, so an empty result shows
				// just the header block.
				for(int r=0; r<rs.size(); r++) {
					for(int c=0; c<rs.fieldSize(); c++) {
						field = rs.fieldAt(c);
						// BIGINT and DOUBLE values are right-aligned by padding before the value;
						// all other values are padded after it. Missing values print as empty
						// strings.
						String value = rs.get(r).getString(field.name, "");

						// 数字右对齐
						if(field.type == Types.BIGINT || field.type == Types.DOUBLE) {
							lineBuffer.append("|").append(Base64Codec.repeat(" ", fieldLen[c]-value.getBytes().length)).append(" ")
							.append(value).append(" ");
						} else {
							lineBuffer.append("| ").append(value).append(
									Base64Codec.repeat(" ", fieldLen[c]-value.getBytes().length)).append(" ");
						}
					}
					lineBuffer.append("|\n");
					System.out.print(lineBuffer.toString());
					lineBuffer.setLength(0);
				}

				// 记录表尾
				for(int i=0; i<fieldLen.length; i++) {
					lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
				}
				lineBuffer.append("+\n");
				System.out.print(lineBuffer.toString());
				lineBuffer.setLength(0);
			}
		}
	}

	/**
	 * 记录集转化为字符串
	 * @param rs
	 * @throws HgException
	 */
	public static String rowSetTorStr(RowSet rs) throws HgException {
		Field field = null;
		StringBuffer lineBuffer = new StringBuffer();
		// Builds the same layout as printRowSet but collects it into one string; a RowSet with no
		// columns gives an empty string.
		if(rs.fieldSize() > 0) {
			int[] fieldLen = new int[rs.fieldSize()];
			// 计算字段宽度
			for(int i=0; i<rs.fieldSize(); i++) {
				field = rs.fieldAt(i);
				String nm = field.getShortName();
				fieldLen[i] = nm.getBytes().length;
			}

			// 如果数据比较多，根据数据再调整宽度
			for(int r=0; r<rs.size(); r++) {
				for(int c=0; c<rs.fieldSize(); c++) {
					field = rs.fieldAt(c);
					// Unlike printRowSet, values are read with get and toString, so non-string
					// values show their own toString form.
					String value = rs.get(r).get(field.name, "").toString();
					if(value.getBytes().length > fieldLen[c] ) {
						fieldLen[c] = value.getBytes().length;
					}
				}
			}

			// 表头边框
			for(int i=0; i<fieldLen.length; i++) {
				lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
			}
			lineBuffer.append("+\n");

			for(int i=0; i<rs.fieldSize(); i++) {
				field = rs.fieldAt(i);
				String nm = field.getShortName();
				lineBuffer.append("| ").append(nm).append(Base64Codec.repeat(" ", fieldLen[i]-nm.getBytes().length)).append(" ");
			}
			lineBuffer.append("|\n");

			for(int i=0; i<fieldLen.length; i++) {
				lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
			}
			lineBuffer.append("+\n");

			// 输出数据内容
			if(rs.size() > 0) {
				// The header lines stay in the buffer, so with no rows the string ends after the
				// second header border.
				for(int r=0; r<rs.size(); r++) {
					for(int c=0; c<rs.fieldSize(); c++) {
						field = rs.fieldAt(c);
						String value = rs.get(r).get(field.name, "").toString();
						// 数字右对齐
						if(field.type == Types.BIGINT || field.type == Types.DOUBLE) {
							lineBuffer.append("|").append(Base64Codec.repeat(" ", fieldLen[c]-value.getBytes().length)).append(" ")
							.append(value).append(" ");
						} else {
							lineBuffer.append("| ").append(value).append(Base64Codec.repeat(" ", fieldLen[c]-value.getBytes().length)).append(" ");
						}
					}
					lineBuffer.append("|\n");
				}

				// 记录表尾
				for(int i=0; i<fieldLen.length; i++) {
					lineBuffer.append("+").append(Base64Codec.repeat("-", fieldLen[i]+2));
				}
				lineBuffer.append("+\n");
			}
		}
		return lineBuffer.toString();
	}
}
