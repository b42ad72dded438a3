/*
 * Tree node data with title, key, kind, URL, icon and children; displays as its title.
 */
package com.hg.doc;

public class DocInfo
{
	public String       title;
	public String       key;
	public String       kind;
	public String       url;
	public String       icon;
	public java.util.ArrayList  children;
	public String toString()
	{
		return title;
	}
}
