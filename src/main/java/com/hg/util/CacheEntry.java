/*
 * Key, value and hit count of one ObjectCache entry.
 */
package com.hg.util;

public class CacheEntry {
	public String key;
	public Object value;
	public int hits = 1;
	
	public CacheEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
