/*
 * Stateless static string helpers. There are text utilities (repeat, single-pass multi-replace,
 * split and join, padding, wildcard matching), command-line option and duration parsing, and
 * Base64 through java.util.Base64. formatValue picks a renderer from a format code and falls back
 * to the input text on any failure. The Chinese numeral renderers share toChinese and
 * chineseInteger, which read the integer part in four-digit sections using the CN_* tables.
 * toChineseMoney reuses chineseInteger for the yuan part and adds 角 and 分 itself.
 */
package com.hg.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串处理公共方法(含Base64编解码、中文数字、格式化)
 * <pre>
 * StringUtil、Utility为本类的别名。
 * </pre>
 */
public class Base64Codec {

	/**
	 * The digit tables are indexed by digit value, and the unit tables by a digit's place within a
	 * four-digit section (pos % 4).
	 */
	private static final String[] CN_NUM = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	private static final String[] CN_UNIT = { "", "十", "百", "千" };
	private static final String[] CN_UPPER_NUM = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	private static final String[] CN_UPPER_UNIT = { "", "拾", "佰", "仟" };
	/**
	 * The section suffixes are indexed by pos / 4, counted from the right. Index 3 covers digits
	 * 13 to 16, which is why chineseInteger rejects more than 16 digits.
	 */
	private static final String[] CN_SECTION = { "", "万", "亿", "万亿" };

	/**
	 * 字符串重复n次，n不大于0时为空串
	 */
	public static String repeat(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 唯一标识，可用作文件名
	 */
	public static String randomUuid() {
		// Removing the hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 替换全部(非正则)
	 */
	public static String replace(String text, String from, String to) {
		return replaceEach(text, new String[] { from }, new String[] { to });
	}

	/**
	 * 一次扫描同时替换多组字符串，替换结果不再参与匹配；同一位置按数组顺序优先
	 */
	public static String replaceEach(String text, String[] from, String[] to) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		// At each position the first from entry that matches wins, its replacement is appended,
		// and scanning resumes after the match. For example, text "aab" with from {"a","aa"}
		// appends to[0] twice, because "a" is tried before "aa". Empty from entries are skipped,
		// so every pass advances i.
		next: while (i < text.length()) {
			for (int k = 0; k < from.length; k++) {
				if (from[k].length() > 0 && text.startsWith(from[k], i)) {
					sb.append(to[k]);
					i += from[k].length();
					continue next;
				}
			}
			// No entry matched at this position, so the character is copied unchanged.
			sb.append(text.charAt(i++));
		}
		return sb.toString();
	}

	/**
	 * 左侧用pad补足到width长度
	 */
	public static String padLeft(String s, int width, String pad) {
		StringBuffer sb = new StringBuffer();
		// The whole pad string is appended each time, so a multi-character pad can overshoot
		// width. For example, s "7", width 4 and pad "00" give "00007". A string already at or
		// over width is returned unchanged.
		while (sb.length() + s.length() < width) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}

	public static byte[] decodeBase64(String s) {
		// The MIME decoder ignores line separators and characters outside the Base64 alphabet, so
		// wrapped input decodes.
		return Base64.getMimeDecoder().decode(s);
	}

	public static String encodeBase64(byte[] data) {
		// Produces one unbroken line, unlike the wrapped MIME form that decodeBase64 also accepts.
		return Base64.getEncoder().encodeToString(data);
	}

	public static String join(String[] items, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * 去掉数组中每项的首尾空白，数组为null时不处理
	 */
	public static void trimAll(String[] items) {
		// Trims in place, so the caller's array is modified.
		for (int i = 0; items != null && i < items.length; i++) {
			items[i] = items[i].trim();
		}
	}

	/**
	 * 按分隔符(非正则)拆分，保留空段；空分隔符时不拆分
	 */
	public static String[] split(String s, String sep) {
		ArrayList list = new ArrayList();
		int p = 0;
		int i;
		// Empty segments are kept. "a,,b" with "," gives ["a","","b"], and a trailing separator
		// gives a trailing "". With an empty sep the loop never runs, and the whole string is the
		// only element.
		while (sep.length() > 0 && (i = s.indexOf(sep, p)) >= 0) {
			list.add(s.substring(p, i));
			p = i + sep.length();
		}
		list.add(s.substring(p));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 去掉尾部空白
	 */
	public static String stripTrailing(String s) {
		int n = s.length();
		// Any char at or below the space character counts as whitespace, including control
		// characters.
		while (n > 0 && s.charAt(n - 1) <= ' ') {
			n--;
		}
		return s.substring(0, n);
	}

	/**
	 * 通配符(*)匹配
	 */
	public static boolean matchesPattern(String s, String pattern) {
		// Literal parts are quoted so that regex metacharacters match themselves, and each *
		// becomes .*. For example, "a*.txt" becomes quoted "a", then .*, then quoted ".txt".
		// DOTALL lets * span line breaks, and matches() requires the whole string to match.
		String[] parts = split(pattern, "*");
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(s).matches();
	}

	/**
	 * 解析命令行参数：-名称 值，或单独的 -名称(值为空串)
	 */
	public static Map parseOptions(String[] args) {
		Map options = new HashMap();
		for (int i = 0; i < args.length; i++) {
			// A lone "-" is not an option. The next argument becomes the value unless it also
			// starts with "-", in which case it is read as the next option. For example,
			// {"-n","5","-v"} gives n=5 and v="". Other loose arguments are ignored, and a
			// repeated name keeps its last value.
			if (args[i].startsWith("-") && args[i].length() > 1) {
				String key = args[i].substring(1);
				String value = "";
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					value = args[++i];
				}
				options.put(key, value);
			}
		}
		return options;
	}

	/**
	 * 时间长度转为秒：数字后可带单位s(秒)、m(分)、h(时)、d(天)，无单位为秒
	 */
	public static long parseDurationSeconds(String s) {
		// Only the last character is checked for a unit. For example, "1.5h" gives 1.5 * 3600 =
		// 5400, and the long cast drops any fraction of a second.
		s = s.trim().toLowerCase();
		long unit = 1;
		if (s.endsWith("s")) {
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("m")) {
			unit = 60;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("h")) {
			unit = 3600;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("d")) {
			unit = 86400;
			s = s.substring(0, s.length() - 1);
		}
		return (long) (ValueConverter.toDoubleOrZero(s.trim()) * unit);
	}

	/**
	 * 按格式代码格式化：d:日期模式、n(数字)、c(货币)、p(百分比)、u/l(大/小写)、t(去空白)、
	 * cn(中文数字)、cbn(中文大写数字)、rmb(大写人民币)、cd(中文日期)、map:值=文字;…;其它、
	 * 其它“x:模式”按数字模式。无法格式化时返回原值。
	 */
	public static String formatValue(String value, String format) {
		try {
			// The prefix codes d: and map: are tested before the exact codes, and the general
			// "x:pattern" branch comes last, so a d: code never reaches DecimalFormat. An
			// exception in any branch falls through to returning value unchanged.
			if (format.startsWith("d:")) {
				return DateUtil.format2(DateUtil.parseDateLenient(value), format.substring(2));
			} else if (format.startsWith("map:")) {
				// Entries are tried in order, and an entry without "=" matches anything and gives
				// the default. For example, "map:1=Yes;0=No;Other" gives "Other" for "2". With no
				// match and no default, value is returned as is.
				String[] items = split(format.substring(4), ";");
				for (int i = 0; i < items.length; i++) {
					int eq = items[i].indexOf('=');
					if (eq < 0 || items[i].substring(0, eq).equals(value)) {
						return items[i].substring(eq + 1);
					}
				}
				return value;
			} else if (format.equals("n")) {
				// The n, c and p codes use the default locale's formats.
				return NumberFormat.getInstance().format(ValueConverter.toDoubleOrZero(value));
			} else if (format.equals("c")) {
				return NumberFormat.getCurrencyInstance().format(ValueConverter.toDoubleOrZero(value));
			} else if (format.equals("p")) {
				return NumberFormat.getPercentInstance().format(ValueConverter.toDoubleOrZero(value));
			} else if (format.equals("u")) {
				return value.toUpperCase();
			} else if (format.equals("l")) {
				return value.toLowerCase();
			} else if (format.equals("t")) {
				return value.trim();
			} else if (format.equals("cn")) {
				return toChineseNumber(value);
			} else if (format.equals("cbn")) {
				return toChineseUpperNumber(value);
			} else if (format.equals("rmb")) {
				return toChineseMoney(value);
			} else if (format.equals("cd")) {
				// Each year digit is written on its own, with 〇 for zero, while month and day are
				// read as numbers through toChineseNumber, so month 12 becomes 十二.
				Calendar c = Calendar.getInstance();
				c.setTime(DateUtil.parseDateLenient(value));
				String year = String.valueOf(c.get(Calendar.YEAR));
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < year.length(); i++) {
					sb.append(year.charAt(i) == '0' ? "〇" : CN_NUM[year.charAt(i) - '0']);
				}
				return sb.append("年").append(toChineseNumber(String.valueOf(c.get(Calendar.MONTH) + 1))).append("月")
						.append(toChineseNumber(String.valueOf(c.get(Calendar.DAY_OF_MONTH)))).append("日").toString();
			} else if (format.length() > 2 && format.charAt(1) == ':') {
				return new DecimalFormat(format.substring(2)).format(ValueConverter.toDoubleOrZero(value));
			}
		} catch (Exception e) {
			// 无法格式化时返回原值
		}
		return value;
	}

	/**
	 * 列表编号：style为1(数字)、a/A(字母)、ⅰ/Ⅰ(罗马数字)、一(中文)、壹(中文大写)、①、⑴、㈠
	 */
	public static String numeralFor(char style, int n) {
		switch (style) {
		case 'a':
		case 'A':
			String s = "";
			// This is bijective base 26: 1 is a, 26 is z, 27 is aa and 28 is ab, with k - 1
			// shifting to zero-based before each letter. An n of zero or less gives "".
			for (int k = n; k > 0; k = (k - 1) / 26) {
				s = (char) (style + (k - 1) % 26) + s;
			}
			return s;
		case 'ⅰ':
		case 'Ⅰ':
			// Unicode has single Roman-numeral characters for 1 to 12, starting at style. Beyond
			// that range toRoman builds the letters, lowercased for the ⅰ style.
			if (n >= 1 && n <= 12) {
				return String.valueOf((char) (style + n - 1));
			}
			return style == 'Ⅰ' ? toRoman(n) : toRoman(n).toLowerCase();
		case '一':
			return toChineseNumber(String.valueOf(n));
		case '壹':
			return toChineseUpperNumber(String.valueOf(n));
		case '①':
		case '⑴':
			// The circled and parenthesized digits run for 20 consecutive characters and ㈠ runs
			// for 10, so a larger or non-positive n falls back to plain digits.
			return n >= 1 && n <= 20 ? String.valueOf((char) (style + n - 1)) : String.valueOf(n);
		case '㈠':
			return n >= 1 && n <= 10 ? String.valueOf((char) (style + n - 1)) : String.valueOf(n);
		default:
			return String.valueOf(n);
		}
	}

	private static String toRoman(int n) {
		// This is greedy subtraction over a table that includes the subtractive pairs, so 14 gives
		// X then IV. An n of zero or less gives "".
		int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] romans = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			for (; n >= values[i]; n -= values[i]) {
				sb.append(romans[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 中文数字，如 1205.3 为 一千二百零五点三；非数字返回原值
	 */
	public static String toChineseNumber(String s) {
		return toChinese(s, CN_NUM, CN_UNIT);
	}

	/**
	 * 中文大写数字，如 1205.3 为 壹仟贰佰零伍点叁；非数字返回原值
	 */
	public static String toChineseUpperNumber(String s) {
		return toChinese(s, CN_UPPER_NUM, CN_UPPER_UNIT);
	}

	private static String toChinese(String s, String[] num, String[] unit) {
		BigDecimal d;
		try {
			d = new BigDecimal(s.trim());
		} catch (Exception e) {
			return s;
		}
		// The sign is handled separately, and toPlainString avoids exponent form, so "1E3" reads
		// as 一千.
		String plain = d.abs().toPlainString();
		int dot = plain.indexOf('.');
		String res = chineseInteger(dot < 0 ? plain : plain.substring(0, dot), num, unit);
		// An integer part of more than 16 digits is past the section table, so the original text
		// is returned.
		if (res == null) {
			return s;
		}
		// 十几读作十几而非一十几
		if (num == CN_NUM && res.startsWith("一十")) {
			res = res.substring(1);
		}
		if (dot >= 0) {
			res += "点";
			// Fraction digits are read one by one without units, and trailing zeros are kept, so
			// "1.50" gives 一点五零.
			for (int i = dot + 1; i < plain.length(); i++) {
				res += num[plain.charAt(i) - '0'];
			}
		}
		return d.signum() < 0 ? "负" + res : res;
	}

	/**
	 * 整数部分按四位一节读出，超过16位时返回null
	 */
	private static String chineseInteger(String digits, String[] num, String[] unit) {
		if (digits.length() > 16) {
			return null;
		}
		// All-zero digits, such as "0" or "000", read as a single zero digit.
		if (new BigDecimal(digits).signum() == 0) {
			return num[0];
		}
		StringBuffer sb = new StringBuffer();
		boolean zero = false;
		boolean sectionHasDigit = false;
		// pos is the power of ten of the current digit. A run of zeros emits one 零 before the next
		// nonzero digit, but the flag is cleared at each section end. For example, 1205 gives
		// 一千二百零五, and 100005 gives 一十万零五, which toChinese shortens to 十万零五.
		for (int i = 0; i < digits.length(); i++) {
			int c = digits.charAt(i) - '0';
			int pos = digits.length() - 1 - i;
			if (c == 0) {
				zero = true;
			} else {
				if (zero && sb.length() > 0) {
					sb.append(num[0]);
				}
				zero = false;
				sectionHasDigit = true;
				sb.append(num[c]).append(unit[pos % 4]);
			}
			// A section suffix is written only when the section had a nonzero digit, so 100000000
			// gives 一亿 and not 一亿万.
			if (pos % 4 == 0 && sectionHasDigit) {
				sb.append(CN_SECTION[pos / 4]);
				sectionHasDigit = false;
				zero = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 大写人民币金额，四舍五入到分，如 1205.3 为 壹仟贰佰零伍元叁角；非数字返回原值
	 */
	public static String toChineseMoney(String s) {
		BigDecimal d;
		try {
			d = new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (Exception e) {
			return s;
		}
		// cents is the absolute amount in fen after rounding. For example, 1205.3 becomes 120530,
		// which gives yuan 1205, jiao 3 and fen 0.
		long cents = d.abs().movePointRight(2).longValue();
		String yuan = chineseInteger(String.valueOf(cents / 100), CN_UPPER_NUM, CN_UPPER_UNIT);
		if (yuan == null) {
			return s;
		}
		int jiao = (int) (cents / 10 % 10);
		int fen = (int) (cents % 10);
		StringBuffer sb = new StringBuffer(d.signum() < 0 ? "负" : "");
		// 元 is written when there is a whole-yuan part or the amount is zero, so 0 gives 零元整 and
		// 0.5 gives just 伍角.
		if (cents / 100 > 0 || cents == 0) {
			sb.append(yuan).append("元");
		}
		if (jiao == 0 && fen == 0) {
			return sb.append("整").toString();
		}
		if (jiao > 0) {
			sb.append(CN_UPPER_NUM[jiao]).append("角");
		} else if (cents / 100 > 0) {
			sb.append(CN_UPPER_NUM[0]);
		}
		if (fen > 0) {
			sb.append(CN_UPPER_NUM[fen]).append("分");
		}
		return sb.toString();
	}
}
