/*
 * Caches values by string key in lists that are scanned linearly. get searches primary, then
 * secondary; it drops a secondary entry that isExpired reports stale and counts hits on the rest.
 * On a miss with loadOnMiss set, it calls load and caches any non-null result through put.
 * Subclasses override init, isExpired and load; by default nothing expires and load returns a new
 * Object.
 */
package com.hg.util;

import java.util.ArrayList;

/**
 * 使用两个列表存放数据的简单缓存
 */
public class ObjectCache {

	public boolean loadOnMiss = true;
	public int promoteThreshold = 10;
	public int maxSize = 0;
	public ArrayList primary = new ArrayList();
	public ArrayList secondary = new ArrayList();
	
	public ObjectCache() {
		init();
	}

	public ObjectCache(boolean loadOnMiss) {
		this();
		this.loadOnMiss = loadOnMiss;
	}
	
	/**
	 * Initializes the cache
	 */
	protected void init() {}		
	
	/**
	 * 根据键名取得数据
	 */
	public Object get(String key) throws HgException {
		CacheEntry entry = null;
		
		// First look in primary cache
		for (int i=0; i<primary.size(); ++i) {
			if (((CacheEntry)primary.get(i)).key.equals(key))
				entry = (CacheEntry)primary.get(i);
		}
			
		// If not found, look in secondary
		if (entry == null) {
			for (int i=0; i<secondary.size(); ++i) {
				if (((CacheEntry)secondary.get(i)).key.equals(key)) {
					entry = (CacheEntry)secondary.get(i);
					
					// Check for stale data
					if (isExpired(key, entry.value)) {
						secondary.remove(i);
						entry = null;
					}
					
					// Update usage count, moving entry to the front
					// of the secondary cache if necessary
					else {
						// An entry whose hits has reached promoteThreshold moves to the front and
						// restarts at zero. With the default of 10, an entry put with hits 1 moves
						// on its tenth get.
						if(entry.hits == promoteThreshold && i != 0) {
							secondary.remove(i);
							entry.hits = 0;
							secondary.add(0,entry);
						}else{
							entry.hits++;
						}
					}
					break;
				}
			}
		}
		
		if (entry == null) {
			if (loadOnMiss) {
				Object value = load(key);
				if (value != null)
					put(key, value);
				return value;
			} else
				return null;
		}
		
		return entry.value;
	}
	
	/**
	 * 指定键名是否超时
	 */
	protected boolean isExpired(String key, Object value) {
		return false;
	}

	/**
	 * 从加载次级缓存中数据
	 */
	protected Object load(String key) throws HgException {
		return (new Object());
	}

	/**
	 * 移除缓数据
	 */
	public void remove(String key) {
		for (int i=0; i<secondary.size(); ++i) {
			if (((CacheEntry)secondary.get(i)).key.equals(key)) {
				secondary.remove(i);
				break;
			}
		}
	}
	
	public void clear() {
		secondary.clear();
	}

	/**
	 * 向次级缓存中加入数据
	 */
	public void put(String key, Object val) {
		remove(key);
		// When maxSize is positive and reached, the last entry is evicted; new entries join the
		// end, so the one dropped is the most recently added.
		if (maxSize > 0 && secondary.size() >= maxSize)
			secondary.remove(secondary.size() - 1);
		secondary.add(new CacheEntry(key, val));
	}
}
