package com.hg.sql;

/**
 * 模式中的实体对象
 */
public class Entity {
	public String name;
	public EntityInfo info;
	public Schema schema;

	public Entity(EntityInfo info, Schema schema) {
		this.name = info.name;
		this.info = info;
		this.schema = schema;
	}
}
