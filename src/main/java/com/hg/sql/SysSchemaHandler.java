/*
 * Resolves a schema name only when it equals the system schema's name ignoring case; any other
 * name, or null, yields null.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 系统模式的解析：名称不区分大小写地解析为SYS模式（如 sys.task_log）。
 */
public class SysSchemaHandler extends ViewResolver {
	private Schema sys;

	public SysSchemaHandler(Schema sys) {
		this.sys = sys;
	}

	public Schema resolve(String name) throws HgException {
		if (name != null && name.equalsIgnoreCase(sys.name)) return sys;
		return null;
	}
}
