/*
 * Table of rows kept in Storage as one Object[] per row, added and read through addObj, getObj and
 * setObj. Row objects are built on demand by rowOf around that array, carrying the shared field
 * list and the alias. writeValue and readValue define the per-row binary form Storage uses when
 * saving to and loading from files. createRowSet shares the field list itself rather than a copy.
 */
package com.hg.data;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;

/**
 * 记录集：字段列表加按行存放的值（每行一个 Object[]），行数据由 Storage 缓存并可写入文件
 */
public class RowSet extends Storage {
	/** 字段列表 */
	private ArrayList fields;
	/** 表别名 */
	public String alise;

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(ArrayList fields) {
		this.fields = fields;
	}

	/**
	 * 以文件保存的记录集，已有数据从 basePath 载入
	 */
	public RowSet(ArrayList fields, String basePath) throws HgException {
		this(fields);
		// baseName must be set before readData so the load reads from basePath.
		this.baseName = basePath;
		readData();
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	/**
	 * 字段序号（从 0 开始），找不到时返回 -1
	 */
	public int fieldIndex(String name) {
		return Row.indexOf(fields, alise, name);
	}

	public Field getField(String name) {
		int i = fieldIndex(name);
		return i >= 0 ? fieldAt(i) : null;
	}

	public ArrayList cloneFields() {
		return Row.copyFields(fields);
	}

	/**
	 * 同字段（及别名）的空记录集
	 */
	public RowSet createRowSet() {
		// The new set shares the same fields list object, so changes to that list show in both
		// sets.
		RowSet rs = new RowSet(fields);
		rs.alise = alise;
		return rs;
	}

	/**
	 * 本记录集字段的新行，各值为字段类型的缺省值；不加入记录集
	 */
	public Row createRow() {
		return rowOf(newData());
	}

	public Object[] getData(int index) throws HgException {
		return (Object[]) getObj(index);
	}

	public Row get(int index) throws HgException {
		// rowno is 1-based, and owner is set so that Row.set marks this set as modified.
		Row row = rowOf(getData(index));
		row.rowno = index + 1;
		row.owner = this;
		return row;
	}

	public Object getCellValue(int row, int col) throws HgException {
		return getData(row)[col];
	}

	public void setCellValue(int row, int col, Object value) throws HgException {
		Object[] data = getData(row);
		// The value is converted to the column type, then the array is stored again with setObj.
		data[col] = ValueConverter.convertToType(value, fieldAt(col).type);
		setObj(row, data);
	}

	/**
	 * 在末尾加一空行并返回
	 */
	public Row add() throws HgException {
		return add(size());
	}

	public Row add(int index) throws HgException {
		// An index past the end is clamped to an append.
		if (index > size()) {
			index = size();
		}
		addObj(index, newData());
		// Returns the newly stored row, filled with the type defaults from newData.
		return get(index);
	}

	/**
	 * 加入行值的副本；行的字段与本记录集不同时按字段名取值
	 */
	public void add(Row row) throws HgException {
		addObj(valuesOf(row));
	}

	public void add(int index, Row row) throws HgException {
		addObj(index, valuesOf(row));
	}

	public void set(int index, Row row) throws HgException {
		setObj(index, valuesOf(row));
	}

	public void addAll(RowSet rows) throws HgException {
		for (int i = 0; i < rows.size(); i++) {
			add(rows.get(i));
		}
	}

	private Row rowOf(Object[] data) {
		Row row = new Row(fields);
		row.data = data;
		row.alias = alise;
		return row;
	}

	private Object[] newData() {
		Object[] data = new Object[fields.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = ValueConverter.defaultForType(fieldAt(i).type);
		}
		return data;
	}

	private Object[] valuesOf(Row row) {
		// The layouts count as the same when the list is the same object, or when the counts match
		// and the names agree case-insensitively position by position; then the value array is
		// cloned.
		boolean same = row.fields == fields || row.fields.size() == fields.size();
		for (int i = 0; same && row.fields != fields && i < fields.size(); i++) {
			same = fieldAt(i).name.equalsIgnoreCase(row.fieldAt(i).name);
		}
		if (same) {
			return row.data.clone();
		}
		// Otherwise each value is looked up by name with Row's alias rules and converted; for
		// example, target (ID, NAME) fed a row of (NAME, ID) is mapped by name, and absent fields
		// get a converted null.
		Object[] data = new Object[fields.size()];
		for (int i = 0; i < data.length; i++) {
			Field f = fieldAt(i);
			data[i] = ValueConverter.convertToType(row.get(f.name), f.type);
		}
		return data;
	}

	/**
	 * 每行按字段顺序写：一个字节标记是否有值，有值时按字段类型写值（与 TypedStorage 相同）
	 */
	protected void writeValue(Object value) throws HgException {
		Object[] data = (Object[]) value;
		for (int i = 0; i < fields.size(); i++) {
			Object v = data[i];
			writeBoolean(v != null);
			if (v == null) {
				continue;
			}
			int type = fieldAt(i).type;
			// Converted to the field's type before the cast that follows.
			v = ValueConverter.convertToType(v, type);
			if (type == Types.BOOLEAN) {
				writeBoolean(((Boolean) v).booleanValue());
			} else if (type == Types.SMALLINT) {
				writeShort(((Short) v).shortValue());
			} else if (type == Types.INTEGER) {
				writeInt(((Integer) v).intValue());
			} else if (type == Types.BIGINT) {
				writeLong(((Long) v).longValue());
			} else if (type == Types.DATE) {
				writeDate((java.util.Date) v);
			} else if (type == Types.FLOAT) {
				writeFloat(((Float) v).floatValue());
			} else if (type == Types.DOUBLE) {
				writeDouble(((Double) v).doubleValue());
			} else if (type == 9002) {
				IntList list = (IntList) v;
				// Integer lists are written as a count followed by that many ints.
				writeInt(list.size());
				for (int j = 0; j < list.size(); j++) {
					writeInt(list.get(j));
				}
			} else {
				// Types not listed above, VARCHAR among them, are written as their toString text.
				writeString(v.toString());
			}
		}
	}

	protected Object readValue() throws HgException {
		Object[] data = new Object[fields.size()];
		for (int i = 0; i < data.length; i++) {
			// A false flag leaves the slot null and reads nothing more for that field.
			if (!readBoolean()) {
				continue;
			}
			int type = fieldAt(i).type;
			if (type == Types.BOOLEAN) {
				data[i] = Boolean.valueOf(readBoolean());
			} else if (type == Types.SMALLINT) {
				data[i] = new Short(readShort());
			} else if (type == Types.INTEGER) {
				data[i] = new Integer(readInt());
			} else if (type == Types.BIGINT) {
				data[i] = new Long(readLong());
			} else if (type == Types.DATE) {
				data[i] = readDate();
			} else if (type == Types.FLOAT) {
				data[i] = new Float(readFloat());
			} else if (type == Types.DOUBLE) {
				data[i] = new Double(readDouble());
			} else if (type == 9002) {
				IntList list = new IntList();
				int count = readInt();
				for (int j = 0; j < count; j++) {
					list.add(readInt());
				}
				data[i] = list;
			} else {
				data[i] = readString();
			}
		}
		return data;
	}

	/**
	 * 行长度不定，逐行读过
	 */
	protected void skipValues(int length) throws HgException {
		// Rows have no fixed length, so each row is decoded in full in order to skip it.
		for (int i = 0; i < length; i++) {
			readValue();
		}
	}
}
