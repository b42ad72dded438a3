/*
 * Presents a table whose columns map onto another table or query named by definition.source.
 * select runs the source as a query, filters the rows with the condition rewritten to source
 * column names, and copies them into the mapped column list. insert, insertAll, update and delete
 * translate column names through getColumnMap and forward to the target table, which resolveTarget
 * looks up on every call.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MappedExecutor extends Table {

	public TableDefinition definition;
	
public MappedExecutor(TableDefinition tdef, DataSource ds) throws HgException{
	name = tdef.name;
	this.definition = tdef;
	this.database = ds;
}

public RowSet select(Session session, ArrayList fields, String alias, Condition condition) throws HgException{
	// An empty source yields an empty RowSet with the definition's columns and the given alias.
	if (definition.source.length() > 0){
		Query query = new Query(null, definition.source);
		query.alias = alias;
		// 执行映射源查询
		query.execute(session);
		RowSet result;
		StringBuffer selStr = new StringBuffer();
		// 如果不指定字段，缺省按源表的字段返回。
		if (fields == null){
			// With no requested fields, every mapping becomes "expression name"; for example, a
			// mapping a+1 → x contributes "a+1 x".
			for (int i=0;i<definition.columnRefs.size();i++){
				if (i > 0) selStr.append(",");
				selStr.append(((ColumnRef)definition.columnRefs.get(i)).expression).append(" ").append(((ColumnRef)definition.columnRefs.get(i)).name);
			}
		}else{
			// 如果有指定字段，则根据定义重建字段列表，不在映射字段列表中的列被忽略。
			for (int i=0;i<fields.size();i++){
				Field fd = (Field)fields.get(i);
				int itm = 0;
				for (;itm<definition.columnRefs.size();itm++){
					if (((ColumnRef)definition.columnRefs.get(itm)).name.equals(fd.name)){
						if (selStr.length() > 0) selStr.append(",");
						selStr.append(((ColumnRef)definition.columnRefs.get(itm)).expression).append(" ").append(((ColumnRef)definition.columnRefs.get(itm)).name);
						break;
					}
				}
			}
		}
		// 避免字段列表为空情况
		if (selStr.length() == 0) selStr.append("'' NULL");
		// 过滤条件
		result = FieldCopier.filter(
				session, (RowSet)query.value, "", condition == null ? null : (Condition)rewriteParams(
						session, condition, definition.getColumnMap()));
		// 字段复制，重新映射字段
		result = FieldCopier.copyRows(
				session, result, new SelectList(null, selStr.toString()));
		return result;
	}else{
		RowSet result = new RowSet(definition.getColumns());
		result.alise = alias;
		return result;
	}
}

/**
 * 加入一条记录，该记录可以是由单列形成的，也可以是由多列形成的。因此输入的是HashMap。
 */
public synchronized int insert(Session session, HashMap exprs) throws HgException{
	// 将列名转换为目标数据源列名
	HashMap cols = new HashMap();
	// Keys with no mapping are dropped silently, and 1 is returned whatever the target insert
	// does.
	HashMap colMap = definition.getColumnMap();
	Iterator itr = exprs.keySet().iterator();
	while (itr.hasNext()){
		String kk = (String)itr.next();
		if (colMap.containsKey(kk))
			cols.put(colMap.get(kk), exprs.get(kk));
	}
	resolveTarget(session).insert(session, cols);
	return 1;
}

public synchronized void insertAll(Session session, RowSet rs) throws HgException{
	// 转换列
    RowSet result = new RowSet(resolveTarget(session).columns);
    HashMap cols = definition.getColumnMap();
    for (int i=0;i<rs.size();i++){
    	Row src = rs.get(i);
    	// Each input row adds one target row, even if none of its fields map.
    	Row dst = result.add();
    	for (int j=0;j<rs.fieldSize();j++)
    		// 忽略无法在结果集中匹配的字段
    		if (cols.containsKey(rs.fieldAt(j).name))
		    	dst.set((String)cols.get(rs.fieldAt(j).name), src.get(rs.fieldAt(j).name));
    }
    resolveTarget(session).insertAll(session, result);
}	

public synchronized int update(Session session, HashMap exprs, Condition condition) throws HgException{
	// 将列名转换为目标数据源列名
	HashMap cols = new HashMap();
	HashMap colMap = definition.getColumnMap();
	Iterator itr = exprs.keySet().iterator();
	while (itr.hasNext()){
		String kk = (String)itr.next();
		if (colMap.containsKey(kk))
			cols.put(colMap.get(kk), exprs.get(kk));
	}
	return resolveTarget(session).update(session, cols, (Condition)rewriteParams(
			session, condition, colMap));
}

/**
 * Walks the statement's children recursively. Each SqlExpression of kind 4 whose sortValue is a
 * mapped name gets the mapped name as its expression; other children are searched in turn. The
 * same object is modified and returned.
 */
private Statement2 rewriteParams(Session session, 
		Statement2 statement, HashMap colMap)throws HgException{
	ArrayList children = statement.getChildren(session);
	for (int i=0;i<children.size();i++){
		Statement2 st = (Statement2)children.get(i);
		if (st instanceof SqlExpression){
			// 列名映射
			if (((SqlExpression)st).kind == 4
					&& colMap.containsKey(((SqlExpression)st).sortValue)){
				((SqlExpression)st).setExpression((String)colMap.get(((SqlExpression)st).sortValue));
			}
		}else{
			rewriteParams(session, st, colMap);
		}
	}
	return statement;
}

public synchronized int delete(Session session, Condition condition) throws HgException{
	return resolveTarget(session).delete(session, (Condition)rewriteParams(
			session, condition, definition.getColumnMap()));
}

/**
 * 将映射名转换为实际数据存储对象。
 */
private Table resolveTarget(Session session) throws HgException{
	// ExprUtil splits definition.source into owner and name parts; the data source is found by the
	// owner and the table within it by the name.
	return session.database.getDataSource(ExprUtil.ownerPart(definition.source)).getTable(ExprUtil.namePart(definition.source));
}

}
