package com.hg.util;

/**
 * Holder for a named setting with a label, value, description, extra text, and a width and height
 * that default to 0. toString returns the name, so lists display by name.
 */
public class PoolConfig {

	public String name;
	public String label;
	public String value;
	public String description;
	public String extra;
	public int width = 0;
	public int height = 0;
	
	public PoolConfig() {}

	public PoolConfig(String name, String label, String value, String description, String extra, int width, int height) {
		this.name = name;
		this.label = label;
		this.value = value;
		this.description = description;
		this.extra = extra;
		this.width = width;
		this.height = height;
	}

	public PoolConfig(String name, String label, String value, String description, String extra) {
		this(name, label, value, description, extra, 0, 0);
	}
	
	public String toString() {
		return name;
	}
	
}
