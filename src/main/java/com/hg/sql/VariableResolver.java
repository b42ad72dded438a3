package com.hg.sql;

import com.hg.util.HgException;

/**
 * 查询系统变量使用的接口。各个模块通过实现此接口，解析扩展自己的系统变量。
 */
public interface VariableResolver {

	/**
	 * 解析系统局域变量。
	 * @param s 安全会话
	 * @param variableName 变量名
	 * @return 该变量的值
	 * @throws HgException
	 */
	public Object evaluate( Session s, String variableName ) throws HgException;
}
