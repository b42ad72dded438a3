/*
 * Plain holder of a name, a type string and a list of items, with no behaviour.
 */
package com.hg.doc;

import java.util.ArrayList;

public class NamedList {
	public String name;
	public String type;
	public ArrayList items;
}
