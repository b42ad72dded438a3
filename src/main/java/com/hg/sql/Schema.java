/*
 * Keeps a schema's sequences, procedures, synonyms, dictionaries and entities in name-keyed maps
 * beside its tables and views, and routes data access and transaction steps to tables. Lookups by
 * name throw an error naming the schema and object when nothing matches. Transaction methods pass
 * the step to every table and view in turn, and the single-table variants to one table.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据库模式。除数据表和视图外，还保存序列、存储过程、同义词、字典和实体，
 * 并将事务操作分发给各个数据表。
 */
public class Schema extends DataSource {
	public String charset = "";
	public boolean inMemory = false;
	public HashMap procedures = new HashMap(); // 名称 -> ProcedureDef
	public HashMap sequences = new HashMap(); // 名称 -> SequenceDef
	public HashMap synonyms = new HashMap(); // 同义词: 名称 -> ColumnValue
	public HashMap dictionaries = new HashMap(); // 字典: 名称 -> CachedLookup
	public HashMap entities = new HashMap(); // 实体

	public Schema() {
	}

	public Schema(String name) {
		this.name = name;
	}

	/**
	 * The message joins schema and object name with a dot, e.g. 序列'S.SEQ1'不存在 for schema S.
	 */
	private HgException notFound(String kind, String objName) {
		return new HgException(new StringBuffer(kind).append("'").append(name).append(".").append(objName).append("'不存在").toString());
	}

	public SequenceDef getSequence(String seqName) throws HgException {
		SequenceDef seq = (SequenceDef) sequences.get(seqName);
		if (seq == null) throw notFound("序列", seqName);
		return seq;
	}

	public ProcedureDef getProcedure(String procName) throws HgException {
		ProcedureDef proc = (ProcedureDef) procedures.get(procName);
		if (proc == null) throw notFound("过程", procName);
		return proc;
	}

	public CachedLookup getLookup(String dicName) throws HgException {
		CachedLookup dic = (CachedLookup) dictionaries.get(dicName);
		if (dic == null) throw notFound("字典", dicName);
		return dic;
	}

	public ColumnValue getSynonym(String synName) throws HgException {
		ColumnValue syn = (ColumnValue) synonyms.get(synName);
		if (syn == null) throw notFound("同义词", synName);
		return syn;
	}

	/**
	 * 在模式的数据表和视图中查找触发器
	 */
	public Trigger getTrigger(String trigName) throws HgException {
		Iterator it = allTables().iterator();
		while (it.hasNext()) {
			Table table = (Table) it.next();
			for (int i = 0; i < table.triggers.size(); i++) {
				Trigger trg = (Trigger) table.triggers.get(i);
				if (trg.name.equals(trigName)) return trg;
			}
		}
		throw notFound("触发器", trigName);
	}

	/**
	 * 在模式的数据表和视图中查找索引
	 */
	public AccessTable getIndex(String indexName) throws HgException {
		// Indexes are matched by objectName in each table's views list.
		Iterator it = allTables().iterator();
		while (it.hasNext()) {
			Table table = (Table) it.next();
			for (int i = 0; i < table.views.size(); i++) {
				AccessTable idx = (AccessTable) table.views.get(i);
				if (idx.objectName.equals(indexName)) return idx;
			}
		}
		throw notFound("索引", indexName);
	}

	/**
	 * Returns a new list holding tables first, then views.
	 */
	private ArrayList allTables() {
		ArrayList list = new ArrayList(tables.values());
		list.addAll(views.values());
		return list;
	}

//######################################## 事务 ##########################################

	/**
	 * 将会话的修改写入存储（第一阶段），之后可以commit确认或end撤销
	 */
	public void begin(Session session) throws HgException {
		// begin maps to each table's commit, end to rollback, commit to flush and rollback to
		// reload; an exception from one table stops the loop, leaving later tables unvisited.
		Iterator it = allTables().iterator();
		while (it.hasNext()) ((Table) it.next()).commit(session);
	}

	/**
	 * 撤销begin写入存储的修改，会话的修改仍然保留
	 */
	public void end(Session session) throws HgException {
		Iterator it = allTables().iterator();
		while (it.hasNext()) ((Table) it.next()).rollback(session);
	}

	/**
	 * 提交会话在本模式中的所有修改
	 */
	public void commit(Session session) throws HgException {
		Iterator it = allTables().iterator();
		while (it.hasNext()) ((Table) it.next()).flush(session);
	}

	/**
	 * 放弃会话在本模式中的所有修改
	 */
	public void rollback(Session session) throws HgException {
		Iterator it = allTables().iterator();
		while (it.hasNext()) ((Table) it.next()).reload(session);
	}

	public void commitTable(Session session, String tableName) throws HgException {
		getTable(tableName).flush(session);
	}

	public void rollbackTable(Session session, String tableName) throws HgException {
		getTable(tableName).reload(session);
	}

//######################################## 数据访问 ##########################################

	/**
	 * 查询表中符合条件的记录
	 * @param fields 返回的字段，null表示全部字段
	 * @param alias 表别名
	 */
	public RowSet query(Session session, String tableName, ArrayList fields, String alias, Condition condition) throws HgException {
		// T$（T@的为T$@）是T的原始数据：从存储读取，不经会话的缓存和未提交的修改；视图重新执行查询
		int i = tableName.endsWith("$@") ? tableName.length() - 2 : tableName.length() - 1;
		if (tableName.charAt(i) == '$') {
			Table table = getTable(tableName.substring(0, i) + tableName.substring(i + 1));
			// The raw read checks SELECT rights here, then a RefreshingView reruns through
			// selectRows while other tables use select.
			Privileges.checkTable(session, "SELECT", table);
			return table instanceof RefreshingView ? table.selectRows(session, fields, alias, condition) : table.select(session, fields, alias, condition);
		}
		return getTable(tableName).selectRows(session, fields, alias, condition);
	}

	/**
	 * 插入一条记录
	 */
	public int update(Session session, String tableName, HashMap values) throws HgException {
		// The three update overloads differ by arguments: values alone insert, a condition alone
		// deletes, both update; each returns the table's count.
		return getTable(tableName).insert(session, values);
	}

	/**
	 * 删除符合条件的记录
	 */
	public int update(Session session, String tableName, Condition condition) throws HgException {
		return getTable(tableName).delete(session, condition);
	}

	/**
	 * 修改符合条件的记录
	 */
	public int update(Session session, String tableName, HashMap values, Condition condition) throws HgException {
		return getTable(tableName).update(session, values, condition);
	}

	/**
	 * 插入多条记录
	 */
	public void load(Session session, String tableName, RowSet rows) throws HgException {
		// All rows go to the table's insertAll in one call.
		getTable(tableName).insertAll(session, rows);
	}
}
