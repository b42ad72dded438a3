package com.hg.sql;

import java.util.ArrayList;

/**
 * 实体定义：名称、属性列表（EntityAttribute）及实现方式
 */
public class EntityInfo {
	public String name;
	public ArrayList attributes;
	public String implement;

	public EntityInfo(String name, ArrayList attributes, String implement) {
		this.name = name;
		this.attributes = attributes;
		this.implement = implement;
	}

	/**
	 * 属性列表，元素为Field
	 */
	public ArrayList getFields() {
		return attributes;
	}
}
