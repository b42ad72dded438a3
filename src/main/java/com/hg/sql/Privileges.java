/*
 * Checks whether the session's user may perform a named privilege on an object. buildCondition
 * merges the rule text stored for that privilege on the user and on each of its roles into one OR
 * expression. Each check method binds the target object's names into a Row, evaluates the
 * expression as a Condition against the session, and throws an HgException with a localized
 * message when it is false. Row-level methods append a table's qualified name to an "@" privilege
 * and evaluate the rule against the data rows themselves. A null session skips every check.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.HashMap;

public class Privileges {
  /**
   * Privilege names double as keys into the rule maps read by buildCondition, so a constant's text
   * must match the key stored for a user or role.
   */
  public static final String CREATE_ROLE = "CREATE_ROLE";
  public static final String DROP_ROLE = "DROP_ROLE";
  public static final String GRANT_ROLE = "GRANT_ROLE";
  public static final String REVOKE_ROLE = "REVOKE_ROLE";
  public static final String CREATE_USER = "CREATE_USER";
  public static final String DROP_USER = "DROP_USER";
  public static final String ALTER_USER = "ALTER_USER";
  public static final String GRANT_USER = "GRANT_USER";
  public static final String REVOKE_USER = "REVOKE_USER";
  public static final String CREATE_SCHEMA = "CREATE_SCHEMA";
  public static final String DROP_SCHEMA = "DROP_SCHEMA";
  public static final String ALTER_SCHEMA = "ALTER_SCHEMA";
  public static final String EXECUTE_SCHEMA = "EXECUTE_SCHEMA";
  public static final String CREATE_TABLE = "CREATE_TABLE";
  public static final String DROP_TABLE = "DROP_TABLE";
  public static final String ALTER_TABLE = "ALTER_TABLE";
  public static final String INSERT = "INSERT";
  public static final String DELETE = "DELETE";
  public static final String UPDATE = "UPDATE";
  public static final String SELECT = "SELECT";
  public static final String INSERT_AT = "INSERT@";
  public static final String DELETE_AT = "DELETE@";
  public static final String UPDATE_AT = "UPDATE@";
  public static final String SELECT_AT = "SELECT@";
  public static final String CREATE_VIEW = "CREATE_VIEW";
  public static final String DROP_VIEW = "DROP_VIEW";
  public static final String ALTER_VIEW = "ALTER_VIEW";
  public static final String CREATE_PROCEDURE = "CREATE_PROCEDURE";
  public static final String DROP_PROCEDURE = "DROP_PROCEDURE";
  public static final String EXECUTE_PROCEDURE = "EXECUTE_PROCEDURE";
  public static final String CREATE_SEQUENCE = "CREATE_SEQUENCE";
  public static final String DROP_SEQUENCE = "DROP_SEQUENCE";
  public static final String EXECUTE_SEQUENCE = "EXECUTE_SEQUENCE";
  public static final String CREATE_TRIGGER = "CREATE_TRIGGER";
  public static final String DROP_TRIGGER = "DROP_TRIGGER";
  public static final String CREATE_INDEX = "CREATE_INDEX";
  public static final String DROP_INDEX = "DROP_INDEX";
  public static final String CREATE_SYNONYM = "CREATE_SYNONYM";
  public static final String DROP_SYNONYM = "DROP_SYNONYM";
  public static final String CREATE_DIRECTORY = "CREATE_DIRECTORY";
  public static final String DROP_DIRECTORY = "DROP_DIRECTORY";
  public static final String ALTER_DIRECTORY = "ALTER_DIRECTORY";
  public static final String LIST_DIRECTORY = "LIST_DIRECTORY";
  public static final String CREATE_DICTIONARY = "CREATE_DICTIONARY";
  public static final String DROP_DICTIONARY = "DROP_DICTIONARY";
  public static final String ALTER_DICTIONARY = "ALTER_DICTIONARY";
  /**
   * All three share the text "ENTITY", so they select the same rule.
   */
  public static final String ENTITY_FIRST = "ENTITY";
  public static final String ENTITY_SECOND = "ENTITY";
  public static final String ENTITY_THIRD = "ENTITY";
  public static final String KILL_SESSION = "KILL_SESSION";
  public static final String COMMENT = "COMMENT";
  
  // Joins the user's and its roles' rules with OR; an empty result means no check is needed.
  public static String buildCondition(TableInfo user, String privilege) {
    StringBuffer buf = new StringBuffer();
    // user.map holds the user's own rule per privilege and user.items its roles; only the roles'
    // options are read for role rules.
    String text = (String)user.map.get(privilege);
    boolean allDenied = true;
    // A missing or empty rule becomes the never-true 1=2, keeping the OR chain well formed while
    // granting nothing; e.g. user rule SCHEMA_NAME='A' with one rule-less role gives
    // SCHEMA_NAME='A' OR 1=2.
    if ((text == null) || (text.length() == 0)) {
      text = "1=2";
    } else {
      allDenied = false;
    }
    buf.append(text);
    // Roles are visited in list order and each adds one OR term, so n roles give n+1 terms.
    for (int i = 0; i < user.items.size(); i++) {
      DbRole role = (DbRole)user.items.get(i);
      // A DBA role anywhere in the list ends the scan with an empty string, lifting every check
      // even after other terms were appended.
      if (role.name.equals("DBA")) {
        return "";
      }
      text = (String)role.options.get(privilege);
      if ((text == null) || (text.length() == 0)) {
        text = "1=2";
      } else {
        allDenied = false;
      }
      buf.append(" OR ").append(text);
    }
    // With no rule at all, a plain privilege keeps 1=2 OR 1=2 and is denied, but an "@" row
    // privilege returns empty and allows every row; the > 0 test means "@" must follow at least
    // one character.
    if ((allDenied) && (privilege.indexOf("@") > 0)) {
      return "";
    }
    return buf.toString();
  }
  
  /**
   * The session's user is the one whose rules apply; the user argument is only the target, bound
   * as USER_NAME so a rule can name which users may be acted on.
   */
  public static void checkUser(Session session, String privilege, TableInfo user) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("USER_NAME", user.name);
      // The binds map is wrapped in a Row and assigned before isTrue, so the rule text can refer
      // to USER_NAME as a value.
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      // A false result, including the all-1=2 chain when nobody holds the privilege, raises the
      // error; a true one returns normally.
      if (!c.isTrue(session)) {
        // The message combines the localized object-type label, a colon and the target name, plus
        // the privilege, e.g. "<user label>:U1" and CREATE_USER.
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.user"))).append(":").append(user.name).toString(), privilege }));
      }
    }
  }
  
  public static void checkRole(Session session, String privilege, DbRole role) throws HgException 
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("ROLE_NAME", role.name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.role"))).append(":").append(role.name).toString(), privilege }));
      }
    }
    // This runs after the rule check, so even a DBA, whose condition is empty, cannot drop the DBA
    // role; a null session returns earlier and skips it.
    if (role.name.equals("DBA") && privilege.equals("DROP_ROLE")) {
      throw new HgException("不能删除DBA角色");
    }
  }
  
  /**
   * Binds the data source's name and type, so a rule may limit schemas by kind as well as by name.
   */
  public static void checkSchema(Session session, String privilege, DataSource ds) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", ds.name);
      binds.put("SCHEMA_TYPE", ds.type);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.schema"))).append(":").append(ds.name).toString(), privilege }));
      }
    }
  }
  
  /**
   * Binds the schema name and type from the table's database along with the table name; the
   * message shows the qualified name.
   */
  public static void checkTable(Session session, String privilege, Table tab) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", tab.database.name);
      binds.put("SCHEMA_TYPE", tab.database.type);
      binds.put("TABLE_NAME", tab.name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.table"))).append(":").append(tab.getQualifiedName()).toString(), privilege }));
      }
    }
  }
  
  /**
   * Unlike checkTable, only SCHEMA_NAME and VIEW_NAME are bound; the message joins schema and view
   * with a dot.
   */
  public static void checkView(Session session, String privilege, Table view) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", view.database.name);
      binds.put("VIEW_NAME", view.name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.view"))).append(":").append(view.database.name).append(".").append(view.name).toString(), privilege }));
      }
    }
  }
  
  /**
   * Schema and procedure arrive as plain strings and are bound as SCHEMA_NAME and PROC_NAME.
   */
  public static void checkProcedure(Session session, String privilege, String scm, String proc) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", scm);
      binds.put("PROC_NAME", proc);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.procedure"))).append(":").append(scm).append(".").append(proc).toString(), privilege }));
      }
    }
  }
  
  /**
   * Same pattern as checkProcedure with SEQUENCE_NAME as the object bind.
   */
  public static void checkSequence(Session session, String privilege, String scm, String seq) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", scm);
      binds.put("SEQUENCE_NAME", seq);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.sequence"))).append(":").append(scm).append(".").append(seq).toString(), privilege }));
      }
    }
  }
  
  /**
   * Binds the trigger's schema, table and name; the message leaves out the table.
   */
  public static void checkTrigger(Session session, String privilege, Trigger trig) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", trig.schema);
      binds.put("TABLE_NAME", trig.table);
      binds.put("TRIGGER_NAME", trig.name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.trigger"))).append(":").append(trig.schema).append(".").append(trig.name).toString(), privilege }));
      }
    }
  }
  
  /**
   * Always checks KILL_SESSION, binding the target connection id as CONNID; the message spells the
   * privilege with a space.
   */
  public static void checkKillSession(Session session, String connId) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, "KILL_SESSION");
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("CONNID", connId);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.conn"))).append(":").append(connId).toString(), "KILL SESSION" }));
      }
    }
  }
  
  /**
   * Reads the names an AccessTable copied from its Table at construction, with objectName bound as
   * INDEX_NAME.
   */
  public static void checkIndex(Session session, String privilege, AccessTable table) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", table.schemaName);
      binds.put("TABLE_NAME", table.tableName);
      binds.put("INDEX_NAME", table.objectName);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.index"))).append(":").append(table.schemaName).append(".").append(table.objectName).toString(), privilege }));
      }
    }
  }
  
  /**
   * SCHEMA_NAME comes from the ColumnValue's tableName and SYNONYM_NAME from its label.
   */
  public static void checkSynonym(Session session, String privilege, ColumnValue colv) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", colv.tableName);
      binds.put("SYNONYM_NAME", colv.label);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.synonym"))).append(":").append(colv.tableName).append(".").append(colv.label).toString(), privilege }));
      }
    }
  }
  
  /**
   * Binds scm and name as SCHEMA_NAME and DIC_NAME.
   */
  public static void checkDictionary(Session session, String privilege, String scm, String name) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", scm);
      binds.put("DIC_NAME", name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.dictionary"))).append(":").append(scm).append(".").append(name).toString(), privilege }));
      }
    }
  }
  
  /**
   * Binds schema and entity as SCHEMA_NAME and ENTITY_NAME.
   */
  public static void checkEntity(Session session, String privilege, String schema, String entity) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("SCHEMA_NAME", schema);
      binds.put("ENTITY_NAME", entity);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", 
        		new String[] {new StringBuffer(String.valueOf(ResourceUtil.getString("obj.entity"))).append(":").append(schema).append(".").append(entity).toString(), privilege }));
      }
    }
  }
  
  /**
   * The privilege key is the "@" prefix plus the qualified table name, and the data row itself is
   * the bind source, so the rule tests the row's column values; failure uses message key privi.2
   * with the row's text.
   */
  public static void checkTableRow(Session session, String privilege, Table tab, Row row) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege + tab.getQualifiedName());
    if (script.length() > 0) {
      Condition c = new Condition(null,script);
      c.row = row;
      // A row that does not match the built condition is rejected, so the row rules act as an
      // allow list.
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.2", new String[] { tab.getQualifiedName(), row.toString() }));
      }
    }
  }
  
  public static void checkTableRows(Session session, String privilege, Table tab, RowSet rows) throws HgException {
    if (session == null) return;
    String script = buildCondition(session.user, privilege + tab.getQualifiedName());
    if (script.length() > 0) {
      // One Condition is reused and its row swapped on each pass, since the rule text is the same
      // for every row.
      Condition c = new Condition(null,script);
      // Stops at the first row that does not match, so rows before it are not affected by this call.
      for (int i = 0; i < rows.size(); i++) {
        c.row = rows.get(i);
        if (!c.isTrue(session)) {
          throw new HgException(ResourceUtil.getString("privi.2", new String[] { tab.getQualifiedName(), rows.get(i).toString() }));
        }
      }
    }
  }
  
  /**
   * Returns the match result directly, so a matching row counts as allowed here, as it does in
   * checkTableRow. Without a session or a condition, every row is allowed.
   */
  public static boolean isTableRowAllowed(Session session, String privilege, Table tab, Row row) throws HgException {
    if (session == null) return true;
    String script = buildCondition(session.user, privilege + tab.getQualifiedName());
    if (script.length() > 0) {
      Condition c = new Condition(null,script);
      c.row = row;
      return c.isTrue(session);
    }
    return true;
  }
  
  /**
   * Removes rows in place rather than throwing, leaving only rows the rule accepts.
   */
  public static void filterTableRows(Session session, String privilege, Table tab, RowSet rows) throws HgException {
    if (session == null) return;
    // An empty condition, from a DBA role or an "@" privilege without rules, leaves the set
    // unchanged.
    String script = buildCondition(session.user, privilege + tab.getQualifiedName());
    if (script.length() > 0) {
      Condition c = new Condition(null,script);
      for (int i = 0; i < rows.size(); i++) {
        c.row = rows.get(i);
        if (!c.isTrue(session)) {
          // Deleting shifts every later row down by one slot.
          rows.remove(i);
          // Stepping back keeps the row that slid into slot i from being skipped: with rows
          // r0,r1,r2 and r1 rejected, i goes to 0, then 1, which now holds r2.
          i--;
        }
      }
    }
  }
  
  /**
   * Generic check binding only NAME; the message carries the bare name without a type label.
   */
  public static void checkName(Session session, String privilege, String name) throws HgException
  {
    if (session == null) return;
    String script = buildCondition(session.user, privilege);
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("NAME", name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.1", new String[] { name, privilege }));
      }
    }
  }
  
  /**
   * Always checks COMMENT, binding the object type and name, and reports failure under key
   * privi.3.
   */
  public static void checkComment(Session session, String objType, String name) throws com.hg.util.HgException {
    if (session == null) return;
    String script = buildCondition(session.user, "COMMENT");
    if (script.length() > 0) {
      HashMap binds = new HashMap();
      binds.put("OBJ_TYPE", objType);
      binds.put("OBJ_NAME", name);
      Condition c = new Condition(null,script);
      c.row = new Row(binds);
      if (!c.isTrue(session)) {
        throw new HgException(ResourceUtil.getString("privi.3", new String[] { objType, name }));
      }
    }
  }
}
