/*
 * A single row: a value array parallel to a field list that is shared with the owning RowSet. Name
 * lookups go through indexOf, which tries the full name and then the short name, with the alias
 * check for prefixed names. set converts a value to the field's type and marks the owning storage
 * as modified. toMap and the map constructor convert between rows and name/value maps.
 */
package com.hg.data;

import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据行：字段列表及各字段的值
 */
public class Row {
	/** 字段列表，与所属记录集共用 */
	public ArrayList fields;
	/** 字段值，按字段顺序 */
	public Object[] data;
	/** 行号，从 1 开始 */
	public int rowno;
	/** 表别名，取自所属记录集 */
	String alias;
	/** 所属记录集，改值时标记其已修改 */
	Storage owner;

	public Row(ArrayList fields) {
		this.fields = fields;
		this.data = new Object[fields.size()];
	}

	/**
	 * 以映射的键为字段名、值为字段值构造
	 */
	public Row(HashMap values) {
		// Field order follows the HashMap's iteration order, and each type is inferred from its
		// value, with null giving VARCHAR.
		fields = new ArrayList();
		data = new Object[values.size()];
		Iterator it = values.keySet().iterator();
		for (int i = 0; it.hasNext(); i++) {
			Object key = it.next();
			data[i] = values.get(key);
			fields.add(new Field(String.valueOf(key), DbTypes.getObjType(data[i])));
		}
	}

	/**
	 * 按名称查找字段序号：先比较完整名称，再比较不带别名的短名称；
	 * 名称带别名前缀时，前缀须与别名相同。找不到时返回 -1
	 */
	static int indexOf(ArrayList fields, String alias, String name) {
		// With fields ["T.ID", "NAME"] and alias "T": "t.id" matches in the first pass; "T.NAME"
		// passes the prefix check and its short name gives 1; "X.NAME" gives -1; and "ID" matches
		// the short name of "T.ID".
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < fields.size(); i++) {
			if (name.equalsIgnoreCase(((Field) fields.get(i)).name)) {
				return i;
			}
		}
		int p = name.lastIndexOf('.');
		if (p >= 0) {
			if (alias == null || !alias.equalsIgnoreCase(name.substring(0, p))) {
				return -1;
			}
			name = name.substring(p + 1);
		}
		for (int i = 0; i < fields.size(); i++) {
			if (name.equalsIgnoreCase(((Field) fields.get(i)).getShortName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 字段列表的深拷贝
	 */
	static ArrayList copyFields(ArrayList fields) {
		// Clones each Field so that renaming or retyping a copy leaves the original list
		// untouched.
		ArrayList list = new ArrayList(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			list.add(((Field) fields.get(i)).clone());
		}
		return list;
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	public Field getField(String name) {
		int i = indexOf(fields, alias, name);
		return i >= 0 ? fieldAt(i) : null;
	}

	/**
	 * 带别名前缀的字段名
	 */
	public String fullFieldNameAt(int index) {
		String name = fieldAt(index).name;
		// With alias "T", "ID" gives "T.ID", while names that already contain a dot are returned
		// unchanged.
		if (alias != null && alias.length() > 0 && name.indexOf('.') < 0) {
			return alias + "." + name;
		}
		return name;
	}

	public ArrayList cloneFields() {
		return copyFields(fields);
	}

	public Object get(int index) {
		return data[index];
	}

	/**
	 * 字段值，字段不存在时为 null
	 */
	public Object get(String name) {
		return get(name, null);
	}

	public Object get(String name, Object dflt) {
		int i = indexOf(fields, alias, name);
		// A null value returns dflt just as a missing field does.
		return i >= 0 && data[i] != null ? data[i] : dflt;
	}

	/**
	 * 字段值的文本，字段不存在或值为空时为 ""
	 */
	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String dflt) {
		return ValueConverter.toText(get(name), dflt);
	}

	public int getInt(String name) {
		return ValueConverter.toInt(get(name), 0);
	}

	/**
	 * 设置字段值，值转换为字段类型；字段不存在时忽略
	 */
	public void set(String name, Object value) {
		int i = indexOf(fields, alias, name);
		if (i >= 0) {
			set(i, value);
		}
	}

	public void set(int index, Object value) {
		// Values are always converted to the field's type before storing.
		data[index] = ValueConverter.convertToType(value, fieldAt(index).type);
		if (owner != null) {
			owner.modified = true;
		}
	}

	/**
	 * 按字段名从映射中取值，映射中没有的字段保持原值
	 */
	public void setData(HashMap values) {
		for (int i = 0; i < fields.size(); i++) {
			String name = fieldAt(i).name;
			// containsKey matches names exactly and case-sensitively, unlike indexOf; a key mapped
			// to null still sets that field.
			if (values.containsKey(name)) {
				set(i, values.get(name));
			}
		}
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			// Keys are the stored field names, so two fields with the same name keep only the
			// later value.
			map.put(fieldAt(i).name, data[i]);
		}
		return map;
	}

	/**
	 * 两行的值逐个相等时相等
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Row)) {
			return false;
		}
		// Compares values only; fields and alias are ignored, and hashCode follows the same rule.
		return Arrays.equals(data, ((Row) obj).data);
	}

	public int hashCode() {
		return Arrays.hashCode(data);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(fieldAt(i).name).append('=').append(ValueConverter.toText(data[i]));
		}
		return sb.toString();
	}
}
