/*
 * FileTable that stores rows as delimited text. selectAll reads the whole file, splits it by
 * rowSeparator and then each line by fieldSeparator, and parses values by position against the
 * column types. saveRows rewrites the whole file from a RowSet. encodeSeparator and
 * decodeSeparator turn separators into escaped text and back so they can be kept in metadata.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 文本文件数据集：按行分隔符分行，按域分隔符分列，列的顺序即字段顺序
 */
public class TxtDataset extends FileTable {
	/** 行分隔符 */
	public String rowSeparator = "\n";
	/** 域分隔符 */
	public String fieldSeparator = ",";

	public TxtDataset(String name, Schema db, ArrayList fields) {
		// Without a file name the file is the table name plus ".TXT", so ORDERS maps to
		// "ORDERS.TXT".
		super(name, db, name + ".TXT", fields);
	}

	public TxtDataset(String name, Schema db, String fileName, ArrayList fields) {
		super(name, db, fileName, fields);
	}

	/**
	 * 文件不存在时为空表
	 */
	protected RowSet selectAll(Session session) throws HgException {
		RowSet rs = new RowSet(copyColumns());
		Reader reader;
		try {
			reader = openReader(session);
		} catch (FileNotFoundException e) {
			// A missing file reads as an empty table rather than an error.
			return rs;
		}
		StringBuffer text = new StringBuffer();
		try {
			char[] buf = new char[4096];
			int n;
			// Reads until read returns -1 at end of input.
			while ((n = reader.read(buf)) > 0)
				text.append(buf, 0, n);
			reader.close();
		} catch (IOException e) {
			throw new HgException("读取文本文件错误", e);
		}
		String[] lines = split(text.toString(), rowSeparator);
		for (int i = 0; i < lines.length; i++) {
			// Only a trailing empty piece is skipped: "a,1\nb,2\n" splits into "a,1", "b,2" and
			// "", giving two rows; an empty line elsewhere becomes a row of empty values.
			if (lines[i].length() == 0 && i == lines.length - 1)
				break;
			String[] values = split(lines[i], fieldSeparator);
			Row r = rs.add();
			for (int j = 0; j < rs.fieldSize(); j++) {
				Field f = rs.fieldAt(j);
				// Missing trailing values are parsed from "", and values beyond the column count
				// are ignored.
				r.set(f.name, ValueConverter.parseByType(j < values.length ? values[j] : "", f.type));
			}
		}
		return rs;
	}

	/**
	 * 整个文件按记录集重写，每行以行分隔符结束
	 */
	protected void saveRows(Session session, RowSet rows) throws HgException {
		// Parent directories are created first so that a new table can be written.
		createParentDirs();
		Writer writer = openWriter(session);
		try {
			for (int i = 0; i < rows.size(); i++) {
				Row r = rows.get(i);
				for (int j = 0; j < columns.size(); j++) {
					if (j > 0)
						writer.write(fieldSeparator);
					// A null value is written as empty text through the "" default.
					writer.write(ValueConverter.toText(r.get(((Field) columns.get(j)).name, "")));
				}
				// Every row, including the last, ends with the row separator, which is the
				// trailing piece selectAll skips.
				writer.write(rowSeparator);
			}
			writer.close();
		} catch (IOException e) {
			throw new HgException("写入文本文件错误", e);
		}
	}

	/**
	 * "a,,b" with "," gives "a", "" and "b". An empty separator gives the whole string as one
	 * piece, and the result always has at least one element.
	 */
	private static String[] split(String s, String sep) {
		ArrayList list = new ArrayList();
		int from = 0;
		int at;
		while (sep.length() > 0 && (at = s.indexOf(sep, from)) >= 0) {
			list.add(s.substring(from, at));
			from = at + sep.length();
		}
		list.add(s.substring(from));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 由转义形式得到分隔符，如"\\n"为换行，"\\t"为制表符
	 */
	public static String decodeSeparator(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (n == 'n')
					sb.append('\n');
				else if (n == 'r')
					sb.append('\r');
				else if (n == 't')
					sb.append('\t');
				else
					sb.append(n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 分隔符转为转义形式，用于保存到元数据
	 */
	public static String encodeSeparator(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c == '\\')
				sb.append("\\\\");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
