/*
 * Holds a name, a length and an arbitrary value; the constructor sets all three.
 */
package com.hg.util;

public class NamedValue {
	public String name = "";
	public int length = 12;
	public Object value;
	public NamedValue(String name, int length,Object value) {
		super();
		this.name = name;
		this.length = length;
		this.value = value;
	}	
}
