/*
 * Abstract base for a database back end. Subclasses must supply connect and the create, drop and
 * alter operations on a named database. The setParams, setFlag, prepare and init hooks do nothing
 * by default, and describe returns an empty ScriptExecutor.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

public abstract class DbContext
{
	public DbContext(){}
	public abstract Session connect(String name, String user, String password) throws HgException;
	public abstract void createDatabase(String name, HashMap options) throws HgException;
	public abstract void dropDatabase(String name, boolean cascade) throws HgException;
	public abstract void alterDatabase(String name, HashMap options) throws HgException;
	
	public void setParams(String name, HashMap params) throws HgException {}
	public void setFlag(String client, boolean selectMode) throws HgException {}
	public void prepare(String command, HashMap params) throws HgException {}
	public ScriptExecutor describe(String tableName, String schemaName) throws HgException {
		return new ScriptExecutor();
	}
	public void init() throws HgException {}
}
