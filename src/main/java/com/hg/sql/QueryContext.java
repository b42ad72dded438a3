/*
 * Sends a session's table queries, updates and loads to named Schema objects and declares many DDL
 * and security operations. getSchema first checks the tables map, then fallbackResolver when one
 * is set, and throws when neither yields a Schema. query, update, load, getTable and getDataSource
 * all depend on that lookup. In this class the create, alter, drop, grant, revoke and option
 * methods throw a fixed not-supported HgException, and getRole, getUser and getObject return null.
 * The connection pool is created on the first getConnection call.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ObjectCache;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryContext {
  public String name;
  /**
   * Maps a name to a Schema, not a Table; getSchema reads this map.
   */
  public HashMap tables = new HashMap();
  /**
   * Not read or written by any other method here; it is only returned by getProcedures.
   */
  public HashMap procedures = new HashMap();
  /**
   * Null until getConnection first runs, which creates it with maxSize 100 and loadOnMiss false.
   */
  public ObjectCache connectionPool;
  /**
   * 会话表, 以会话的connId为键
   */
  public HashMap sessions = new HashMap();
  public QueryCache defaultDataSource;
  public DbInfo dbInfo;
  public DirectoryNode directory;
  /**
   * When set, getSchema asks it for names missing from tables; the base ViewResolver always
   * answers null.
   */
  public ViewResolver fallbackResolver = null;

  public HashMap getTables() {
    return this.tables;
  }

  public HashMap getProcedures() {
    return this.procedures;
  }

  public SqlStatement getConnection(String dataSourceName) throws HgException {
    // Only the first call creates the pool; this method never adds entries itself, it only reads
    // by data source name and casts the result to SqlStatement.
    if (this.connectionPool == null) {
      this.connectionPool = new ObjectCache();
      this.connectionPool.loadOnMiss = false;
      this.connectionPool.maxSize = 100;
    }
    return (SqlStatement) this.connectionPool.get(dataSourceName);
  }

  // Select rowSet from table using condition text
  public RowSet query(Session bk, String schemaName, String tableName, ArrayList propertyNames,
      String whereClause) throws HgException {
    // Passes a null Condition to the six-argument overload, so only whereClause is supplied as a
    // filter.
    return this.query(bk, schemaName, tableName, propertyNames, whereClause, null);
  }

  /**
   * The schema is resolved through getSchema, so an unknown schema name throws before any query
   * runs.
   */
  public RowSet query(Session bk, String schemaName, String tableName, ArrayList propertyNames,
      String whereClause, Condition condition) throws HgException {
    Schema schema = this.getSchema(schemaName);
    return schema.query(bk, tableName, propertyNames, whereClause, condition);
  }

  // Update table with propertyValues in object
  public int update(Session bk, String schemaName, String tableName, HashMap propertyValues) throws HgException {
    // An unknown schema name throws from getSchema before any update reaches a schema.
    Schema schema = this.getSchema(schemaName);
    return schema.update(bk, tableName, propertyValues);
  }

  // Add rowSet to a table (or another object)
  public void load(Session bk, String schemaName, String tableName, RowSet inputValue) throws HgException {
    // The RowSet is passed on to the resolved schema's load together with the table name.
    Schema schema = this.getSchema(schemaName);
    schema.load(bk, tableName, inputValue);
  }

  // Command execution
  public int update(Session bk, String schemaName, String tableName, Condition condition) throws HgException {
    // This overload supplies a condition and no property values.
    Schema schema = this.getSchema(schemaName);
    return schema.update(bk, tableName, condition);
  }

  public int update(Session bk, String schemaName, String tableName, HashMap propertyValues, Condition condition)
      throws HgException {
    // Same lookup as the other overloads, passing both the values and the condition in one call.
    return this.getSchema(schemaName).update(bk, tableName, propertyValues, condition);
  }

  /**
   * Get cached table instance by name, falling back to the resolver
   */
  public Schema getSchema(String tableName) throws HgException {
    // A cached entry is used before the resolver; a resolved schema is not stored in tables, so
    // the resolver is asked again on each miss.
    Schema table = (Schema) this.getTables().get(tableName);
    if (table == null) {
      if (this.fallbackResolver != null) {
        table = this.fallbackResolver.resolve(tableName);
      }
    }
    if (table != null) {
      return (table);
    } else {
      // The message comes from resource key db.1, with the requested name as its only parameter.
      throw new HgException(ResourceUtil.getString("db.1", new String[] { tableName }));
    }
  }

  public Table getTable(String columnName) throws HgException {
    // A dot after the first character splits at the first dot, so hr.emp gives schema hr and table
    // emp, and a.b.c gives schema a and table b.c. A name with no dot, or one starting with a dot,
    // is looked up whole in the schema registered under the empty string.
    if (columnName.indexOf(".") > 0) {
      String schemaName = columnName.substring(0, columnName.indexOf("."));
      columnName = columnName.substring(columnName.indexOf(".") + 1);
      Schema schema = this.getSchema(schemaName);
      Table table = schema.getTable(columnName);
      return (table);
    } else {
      Schema schema = this.getSchema("");
      Table table = schema.getTable(columnName);
      return (table);
    }
  }

  /**
   * Returns null in this class, as do getUser and getObject.
   */
  public DbRole getRole(String sequenceName) throws HgException {
    return null;
  }

  /**
   * Dropping a table, like the other create, alter and drop methods below, throws through
   * throwUnsupported without reading any argument, so null arguments do not change the outcome.
   */
  public void dropTable(String schemaName, String tableName, boolean cascade) throws HgException {
    throwUnsupported();
  }

  public void dropView(String schemaName, String viewName) throws HgException {
    throwUnsupported();
  }

  public TableInfo getUser(String tableName) throws HgException {
    return null;
  }

  public void createTable(String schemaName, String tableName, ArrayList columns, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void dropIndex(String schemaName, String indexName) throws HgException {
    throwUnsupported();
  }

  public void alterTable(String tableName, HashMap columnInfo) throws HgException {
    throwUnsupported();
  }

  public void createView(String schemaName, String viewName, ArrayList columns, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void setAutoCommit(String schemaName, boolean flag) throws HgException {
	  throwUnsupported();
  }

  public void createIndex(String schemaName, String indexName, ArrayList columns, HashMap options) throws HgException {
    throwUnsupported();
  }

  /**
   * Procedure, trigger and sequence definitions cannot be created, changed or dropped through this
   * class; every such call throws.
   */
  public void createProcedure(String name, String flags, ArrayList param, HashMap body) throws HgException {
    throwUnsupported();
  }

  public void setFlag(String flag, String name, boolean val) throws HgException {
    throwUnsupported();
  }

  public void alterProcedure(String procedureName, String createMode, ArrayList args, HashMap body) throws HgException {
    throwUnsupported();
  }

  public void dropProcedure(String procName, String args) throws HgException {
    throwUnsupported();
  }

  public void createTrigger(String trgName, String flags, HashMap body) throws HgException {
    throwUnsupported();
  }

  public void dropTrigger(String triggerName, String tableName) throws HgException {
    throwUnsupported();
  }

  public void createSequence(String schemaName, String seqName, HashMap options)
      throws HgException {
    throwUnsupported();
  }

  public void dropSequence(String procName, String schemaName) throws HgException {
    throwUnsupported();
  }

  public void alterSequence(String seqName, String objectName, HashMap body) throws HgException {
    throwUnsupported();
  }

  /**
   * Privilege and access changes, including the grant, revoke and role methods further down, all
   * reject the call the same way.
   */
  public void grantPrivilege(String priv, String table) throws HgException {
    throwUnsupported();
  }

  public void createSynonym(String schemaName, ColumnValue synonym) throws HgException {
	throwUnsupported();
  }

  public void dropSynonym(String schemaName, String synonymName) throws HgException {
	throwUnsupported();
  }

  /**
   * Users, roles, schemas and directories cannot be created here; each call throws before touching
   * any state.
   */
  public void createUser(String userName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void createRole(String roleName) throws HgException {
    throwUnsupported();
  }

  public void createSchema(String schemaName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void createDirectory(String directoryName, String dirPath, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  /**
   * Sessions are keyed by their connId; a closed session is dropped from the table.
   */
  public void removeSession(Session bk) {
    this.sessions.remove(bk.connId);
  }

  public void dropRole(String roleName) throws HgException {
    throwUnsupported();
  }

  public void revokeUserPrivileges(String[] users, String[] privileges) throws HgException {
    throwUnsupported();
  }

  public void revokePrivileges(String[] roles, String[] privileges) throws HgException {
    throwUnsupported();
  }

  public void grantRoles(String[] users, String[] roles) throws HgException {
    throwUnsupported();
  }

  public void revokeRoles(String[] users, String[] roles) throws HgException {
    throwUnsupported();
  }

  public void setOptions(String[] srv, String optionText, String dir, boolean level) throws HgException {
    throwUnsupported();
  }

  public void setAccess(String[] priv, String table, String uid, boolean grant) throws HgException {
    throwUnsupported();
  }

  public void addIndexes(Table table, ArrayList keys) throws HgException {
    throwUnsupported();
  }

  public void dropIndexes(Table table, ArrayList keys) throws HgException {
    throwUnsupported();
  }

  public void setConstraintsEnabled(Table table, String[] constraintNames, boolean enabled) throws HgException {
    throwUnsupported();
  }

  public void alterView(String viewName, String type, HashMap query) throws HgException {
    throwUnsupported();
  }

  public void setTrigger(String deferChecking, ColumnValue triggerInfo) throws HgException {
    throwUnsupported();
  }

  public void dropIndexByName(String entityName, String indexName) throws HgException {
    throwUnsupported();
  }

  public Object getObject(String name) throws HgException {
    return null;
  }

  public void alterIndex(String entityName, String indexName, HashMap propertyValues) throws HgException {
    throwUnsupported();
  }

  public void renameObject(String name, String renameTo) throws HgException {
    throwUnsupported();
  }

  public void alterRole(String schemaName, String cmd, HashMap queryText) throws HgException {
    throwUnsupported();
  }

  public void alterSchema(String schemaName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void dropDirectory(String cmd, String basePath) throws HgException {
    throwUnsupported();
  }

  public void alterDirectory(String schemaName, String cmd, HashMap queryText) throws HgException {
    throwUnsupported();
  }

  /**
   * Server and link management methods throw regardless of the arguments passed.
   */
  public void createServer(String tableName, String schemaName, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  public void alterServer(String tableName, String cmd, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  public void dropServer(String srv, String query, ArrayList optionText) throws HgException {
    throwUnsupported();
  }

  public void createLink(String newPword, String createMode, ArrayList stmts) throws HgException {
    throwUnsupported();
  }

  public void createDatabaseLink(String tableName, String columnValue, String query, String schemaName) throws HgException {
    throwUnsupported();
  }

  public void grantAccess(String tableName, String cmd, String[] userName) throws HgException {
    throwUnsupported();
  }

  /**
   * 数据源, 默认为同名的模式
   */
  public DataSource getDataSource(String name) throws HgException {
    // Any name is treated as a schema name, so an unknown name throws HgException instead of
    // returning null.
    return this.getSchema(name);
  }

  /**
   * 查找用户, 不存在时返回null
   */
  public TableInfo findUser(String userName) {
    // Any HgException from getUser becomes null; in this class getUser already returns null, so
    // the result is null.
    try {
      return this.getUser(userName);
    } catch (HgException e) {
      return null;
    }
  }

  /**
   * 查找角色, 不存在时返回null
   */
  public DbRole findRole(String roleName) {
    // Any HgException from getRole is turned into null, so callers only need to check for null.
    try {
      return this.getRole(roleName);
    } catch (HgException e) {
      return null;
    }
  }

  /**
   * Entity and dictionary operations, along with the table and entity column changes below, all
   * throw through throwUnsupported.
   */
  public void createEntity(String schemaName, String entityName, ArrayList attributes, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void createDictionary(String schemaName, String dictionaryName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void dropSchema(String schemaName, boolean cascade) throws HgException {
    throwUnsupported();
  }

  public void dropUser(String userName) throws HgException {
    throwUnsupported();
  }

  public void dropDictionary(String schemaName, String dictionaryName) throws HgException {
    throwUnsupported();
  }

  public void dropEntity(String schemaName, String entityName) throws HgException {
    throwUnsupported();
  }

  public void alterUser(String userName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void alterDictionary(String schemaName, String dictionaryName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void setTableOptions(String schemaName, String tableName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void reloadTable(String schemaName, String tableName) throws HgException {
    throwUnsupported();
  }

  public void addColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  public void dropColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  public void modifyColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    throwUnsupported();
  }

  public void setEntityOptions(String schemaName, String entityName, HashMap options) throws HgException {
    throwUnsupported();
  }

  public void addAttributes(String schemaName, String entityName, ArrayList attributes) throws HgException {
    throwUnsupported();
  }

  public void dropAttributes(String schemaName, String entityName, ArrayList attributes) throws HgException {
    throwUnsupported();
  }

  public void modifyAttributes(String schemaName, String entityName, ArrayList attributes) throws HgException {
    throwUnsupported();
  }

  public void addRelation(String schemaName, String entityName, String targetEntity, String on) throws HgException {
    throwUnsupported();
  }

  public void dropRelations(String schemaName, String entityName, String[] targetEntities) throws HgException {
    throwUnsupported();
  }

  public void grantRolePrivilege(String[] roles, String privilege, String condition, boolean isOring) throws HgException {
    throwUnsupported();
  }

  public void grantUserPrivilege(String[] users, String privilege, String condition, boolean isOring) throws HgException {
    throwUnsupported();
  }

  /**
   * Every unsupported operation throws this same message, so the text alone does not show which
   * command was rejected.
   */
  private void throwUnsupported() throws HgException {
    throw new HgException("\u4e0d\u652f\u6301"); //Command not supported
  }
}
