/*
 * Pairs a name with an index and level; displays as the name.
 */
package com.hg.doc;

public class NamedEntry
{
	public String name;
	public int index,level;
	public NamedEntry(String name,int index,int level)
	{
		this.name=name;
		this.index=index;
		this.level=level;
	}
	public String toString()
	{
		return name;
	}
}
