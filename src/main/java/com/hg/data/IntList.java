/*
 * Growable list of ints. The array starts at 16 slots and doubles when full, and count marks how
 * many slots are in use.
 */
package com.hg.data;

/**
 * 整数列表（字段类型 9002）
 */
public class IntList {
	private int[] values = new int[16];
	private int count = 0;

	public IntList() {
	}

	public void add(int value) {
		// When full the array doubles, so the 17th add grows it from 16 to 32 slots.
		if (count == values.length) {
			int[] nv = new int[values.length * 2];
			System.arraycopy(values, 0, nv, 0, count);
			values = nv;
		}
		values[count++] = value;
	}

	public int get(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		}
		return values[index];
	}

	/**
	 * 删除指定位置的值，其后的值前移
	 */
	public void remove(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		}
		// Shifts the later values one slot left; for example, removing index 1 of [5,6,7] gives
		// [5,7].
		System.arraycopy(values, index + 1, values, index, count - index - 1);
		count--;
	}

	public int size() {
		return count;
	}
}
