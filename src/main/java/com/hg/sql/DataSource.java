package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据源（模式）的基类。按名称保存数据表和视图，并提供按表名访问数据的方法。
 */
public abstract class DataSource {
	public String name = "";
	public String type = ""; // XML,TXT,EXCEL,BIN,RAM,JDBC,HTML
	public boolean readOnly = false;
	public HashMap tables = new HashMap(); // 表名 -> Table
	public HashMap views = new HashMap(); // 视图名 -> Table(RefreshingView或VirtualTable)

	/**
	 * 登记数据表
	 */
	public void addTable(Table table) {
		tables.put(table.name, table);
	}

	/**
	 * 查找数据表或视图，不存在时返回null
	 */
	public Table findTable(String tableName) {
		Table table = (Table) tables.get(tableName);
		if (table == null) table = (Table) views.get(tableName);
		return table;
	}

	/**
	 * 获取数据表或视图，不存在时抛出异常
	 */
	public Table getTable(String tableName) throws HgException {
		Table table = findTable(tableName);
		if (table == null)
			throw new HgException(new StringBuffer("表'").append(name).append(".").append(tableName).append("'不存在").toString());
		return table;
	}

	/**
	 * 获取视图，不存在时抛出异常
	 */
	public Table getView(String viewName) throws HgException {
		Table view = (Table) views.get(viewName);
		if (view == null)
			throw new HgException(new StringBuffer("视图'").append(name).append(".").append(viewName).append("'不存在").toString());
		return view;
	}

	private static Condition toCondition(String where) {
		if (where == null || where.trim().length() == 0) return null;
		return new Condition(null, where);
	}

	/**
	 * 查询表中符合条件的记录
	 * @param tableName 表名
	 * @param alias 表别名，空串表示无别名
	 * @param where 条件，空串表示全部记录
	 */
	public RowSet query(Session session, String tableName, String alias, String where) throws HgException {
		return getTable(tableName).query(session, alias, toCondition(where));
	}

	/**
	 * 插入一条记录
	 */
	public int insert(Session session, String tableName, HashMap values) throws HgException {
		return getTable(tableName).insert(session, values);
	}

	/**
	 * 修改符合条件的记录，返回修改的记录数
	 */
	public int update(Session session, String tableName, HashMap values, String where) throws HgException {
		return getTable(tableName).update(session, values, toCondition(where));
	}

	/**
	 * 删除符合条件的记录，返回删除的记录数
	 */
	public int delete(Session session, String tableName, String where) throws HgException {
		return getTable(tableName).delete(session, toCondition(where));
	}

	/**
	 * 在数据源中创建数据表（由各类数据源实现）
	 */
	public void execute(QueryContext context, String tableName, ArrayList columns) throws HgException {
		throw new HgException(new StringBuffer("模式'").append(name).append("'不能创建表").append(tableName).toString());
	}

	/**
	 * 解析远程目录项（只有JDBC数据源支持）
	 */
	public Map findRemoteEntries(Session session, String[] paths, int level) throws HgException {
		throw new HgException(new StringBuffer("模式'").append(name).append("'不是JDBC模式").toString());
	}
}
