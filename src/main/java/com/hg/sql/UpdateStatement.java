/*
 * Parses UPDATE text into a schema and table name, a map from column name to SqlExpression, and
 * the text after WHERE. prepare does the parsing, and the getters read its results. Text that does
 * not begin with "UPDATE " leaves these unset but still marks the statement prepared.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

public class UpdateStatement extends SqlStatement
{
	private String tableName;
	private String schemaName;
	private HashMap assignments;
	private String whereClause="";

	public UpdateStatement(ParseContext context, String testSql) {
		super(context, testSql);
	}
	public String getTableName() {
		return tableName;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public HashMap getAssignments() {
		return assignments;
	}
	public String getWhereClause() {
		return whereClause;
	}
	public void prepare() throws HgException {
		String sql=this.sql.trim();
		if(sql.startsWith("UPDATE ")) {
			sql=sql.substring(7).trim();
			if(sql.length()<=0) throw new HgException("表名无效"); 
			if(sql.indexOf(" SET ")<=0) throw new HgException("缺少SET表达式");
			String name=sql.substring(0, sql.indexOf(" SET ")).trim();
			this.schemaName=ExprUtil.ownerPart(name);
			this.tableName=ExprUtil.namePart(name);
			sql=sql.substring(sql.indexOf(" SET ")+5);
			// Example: 'A=1 WHERE B=2' keeps ' B=2' as the where text, since cutting at intWhere+6
			// leaves the leading space, and keeps 'A=1' for the assignments.
			int intWhere=ExprUtil.indexOf(sql, " WHERE ", false);
			if(intWhere>0) {
				this.whereClause=sql.substring(intWhere+6);
				sql=sql.substring(0, intWhere);
			}
			String[] segs=ExprUtil.split(sql, ',');
			this.assignments=new HashMap();
			for(int i=0;i<segs.length;i++) {
				// Each segment splits at its first =, so the expression on the right may itself
				// contain =.
				SqlExpression expr=new SqlExpression(this.scope, segs[i].substring(segs[i].indexOf("=")+1));
				assignments.put(segs[i].substring(0,segs[i].indexOf("=")).trim(), expr);
			}
		}
		this.prepared=true;
	}
}
