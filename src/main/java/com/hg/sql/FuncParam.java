/*
 * A Field that names one input parameter of a FunctionCall.
 */
package com.hg.sql;

import com.hg.data.Field;

public class FuncParam extends Field
{	
	public FuncParam(String name, int type){
		super(name, type);
	}
}
