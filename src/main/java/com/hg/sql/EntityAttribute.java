package com.hg.sql;

import com.hg.data.Field;

/**
 * 实体属性：名称、类型及实现方式
 */
public class EntityAttribute extends Field {
	public String implement = "";

	public EntityAttribute(String name, int type, String implement) {
		super(name, type);
		this.implement = implement;
	}
}
