/*
 * Column definition holding a name that may carry an alias prefix, a type code, an optional
 * sequence name and a not-null flag. It is cloneable so field lists can be copied.
 */
package com.hg.data;

import java.sql.Types;

/**
 * 字段定义
 */
public class Field implements Cloneable {
	/** 字段名，可带表别名前缀，如 alias.col */
	public String name;
	/** 数据类型：java.sql.Types 的值，9001 记录集，9002 整数列表 */
	public int type = Types.VARCHAR;
	/** 序列名，可带模式名前缀 */
	public String seq;
	/** 非空 */
	public boolean notnull = false;

	public Field() {
	}

	public Field(String name) {
		this(name, Types.VARCHAR);
	}

	public Field(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * 不带别名前缀的字段名（最后一个 '.' 之后的部分）
	 */
	public String getShortName() {
		// "t.a.b" gives "b", and a name without a dot is returned whole.
		int i = name.lastIndexOf('.');
		return i >= 0 ? name.substring(i + 1) : name;
	}

	/**
	 * A shallow copy, which is enough because every member is a String, an int or a boolean.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
