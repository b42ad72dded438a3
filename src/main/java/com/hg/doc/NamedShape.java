/*
 * Pairs a shape with a name and an integer index, which defaults to 0 when omitted.
 */
package com.hg.doc;

import java.awt.Shape;

public class NamedShape {

	public Shape shape;
	public int index;
	public String name;
	
	public NamedShape(String name, Shape shape)
	{
		this(name,shape, 0);
	}
	public NamedShape(String name, Shape shape, int index) 
	{
		this.shape = shape;
		this.index = index;
		this.name = name;
	}
}
