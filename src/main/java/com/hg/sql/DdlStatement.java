/*
 * Parses a DDL creation command into an object type, a name that may be schema-qualified, a column
 * or parameter list and a map of options, then creates that object through a session. prepare
 * drops the first six characters and an optional OR REPLACE, branches on the next keyword and
 * fills the matching name field along with columns, asQuery and options. execute reads only those
 * fields, so prepare has to run first. When OR REPLACE was given, execute first issues a DROP for
 * the same object and ignores any failure from it; it then checks the matching privilege and calls
 * the database to create the object. indexOfParen finds the first unquoted opening parenthesis for
 * the branches that take a list.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Statement for DDL statements.
 */
public class DdlStatement extends Statement2 {

   /** Object type (DATABASE, USER, ROLE, etc). */
   public String objectType;
   /** Database name. */
   public String databaseName;
   /** Schema name. */
   public String schemaName;
   /** User name. */
   public String userName;
   /** Role name. */
   public String roleName;
   /** Table name. */
   public String tableName;
   /** View name. */
   public String viewName;
   /** Sequence name. */
   public String sequenceName;
   /** Procedure name. */
   public String procedureName;
   /** Synonym name. */
   public String synonymName;
   /** Trigger name. */
   public String triggerName;
   /** Index name. */
   public String indexName;
   /** Directory path. */
   public String directoryPath;
   /** Dictionary name. */
   public String dictionaryName;
   /** Entity name. */
   public String entityName;
   /** Field list. */
   public ArrayList columns;
   /** As query string. */
   public String asQuery;

   /** Options (key and value). */
   public HashMap options = new HashMap();
   /** OR REPLACE flag. */
   public boolean orReplace = false;

   /*
    * Parsing
    */

   /**
    * Creates a new DdlStatement for a SQL command.
    *
    * @param scope ParseContext for the statement.
    * @param sql SQL text for the statement.
    */
   public DdlStatement(ParseContext scope, String sql) {
      // Nothing is parsed here; prepare later reads the inherited sql text and fills the public
      // fields.
      super(scope, sql);
   }

   /**
    * Prepares the statement.
    */
   public void prepare() throws HgException {
      // Skips the first six characters of the command without checking what they are, so text
      // shorter than six characters throws StringIndexOutOfBoundsException here.
      String s = sql.substring(6).trim();
      /* Check for OR REPLACE */
      if (s.startsWith("OR ")) {
         // "OR " is three characters long; the trim leaves the next word at the start so the
         // REPLACE test can match it.
         s = s.substring(3).trim();
         if (s.startsWith("REPLACE ")) {
            // REPLACE is seven characters, and the trim removes the space after it. Any other word
            // after OR is rejected below, so "OR" on its own never reaches the keyword checks.
            s = s.substring(7).trim();
            orReplace = true;
         }
         else {
            throw new HgException(ResourceUtil.getString(
               "parser.1", new String[] { "REPLACE" }));
         }
      }
      /* Check for CREATE DATABASE */
      if (s.length() > 8 && s.startsWith("DATABASE ")) {
         objectType = "DATABASE";
         // Only the keyword's eight characters are removed, and trim drops the separating space.
         // Each later branch does the same with its own keyword length.
         s = s.substring(8).trim();
         // A trailing " RESTORE" (eight characters with its space) is cut off before tokenizing so
         // it is not read as an option. Its presence is stored below as a boxed Boolean under
         // RESTORE, even when it is false.
         boolean restore = s.endsWith(" RESTORE");
         if (restore) {
            s = s.substring(0, s.length() - 8);
         }
         String[] a = ExprUtil.splitTokens(s);
         if (a.length > 0) {
            databaseName = a[0];
            ExprUtil.checkIdentifier(databaseName);
            // Tokens after the name are taken as key/value pairs. For tokens [db1, SIZE, 10, X],
            // SIZE maps to 10 and the unpaired X is dropped. A repeated key keeps its last value.
            for (int i = 1; i + 1 < a.length; i+=2) {
               options.put(a[i], a[i + 1]);
            }
         }
         options.put("RESTORE", restore);
      }
      /* Check for CREATE SCHEMA */
      else if (s.length() > 6 && s.startsWith("SCHEMA ")) {
         objectType = "SCHEMA";
         s = s.substring(6).trim();
         String[] a = ExprUtil.splitTokens(s);
         if (a.length > 0) {
            schemaName = a[0];
            ExprUtil.checkIdentifier(schemaName);
            for (int i = 1; i + 1 < a.length; i+=2) {
               options.put(a[i], a[i + 1]);
            }
         }
      }
      /* Check for CREATE USER */
      else if (s.length() > 4 && s.startsWith("USER ")) {
         objectType = "USER";
         s = s.substring(4).trim();
         String[] a = ExprUtil.splitTokens(s);
         if (a.length > 0) {
            userName = a[0];
            ExprUtil.checkIdentifier(userName);
            for (int i = 1; i + 1 < a.length; i+=2) {
               options.put(a[i], a[i + 1]);
            }
         }
      }
      /* Check for CREATE ROLE */
      else if (s.length() > 4 && s.startsWith("ROLE ")) {
         objectType = "ROLE";
         // Everything after ROLE, spaces included, becomes the role name. No identifier check is
         // made here.
         roleName = s.substring(4).trim().trim();
      }
      /* Check for CREATE VIEW */
      else if (s.length() > 4 && s.startsWith("VIEW ")) {
         objectType = "VIEW";
         s = s.substring(4).trim();
         // Splits at the first " AS " only, so an AS inside the query text stays in the tail.
         int i = s.indexOf(" AS ");
         if (i < 0) {
            throw new HgException(ResourceUtil.getString(
               "parser.1", new String[] { "AS" }));
         }
         String head = s.substring(0, i).trim();
         String tail = s.substring(i + 4).trim();
         /* Optional field list */
         if (indexOfParen(head) > 0) {
            int p = indexOfParen(head);
            String flist = head.substring(p + 1, head.length() - 1);
            columns = ExprUtil.parseList(flist);
            head = head.substring(0, p);
         }
         String[] a = ExprUtil.splitTokens(head);
         String name = a[0];
         if (name.length() == 0) {
            throw new HgException(ResourceUtil.getString("create.1"));
         }
         if (tail.length() == 0) {
            throw new HgException(ResourceUtil.getString("create.2"));
         }
         // Only a dot after the first character qualifies the name: "s.v1" gives schema s and view
         // v1, while ".v1" keeps the whole text as the view name with an empty schema. The same
         // rule splits names in every branch below.
         if (name.indexOf(".") > 0) {
            schemaName = name.substring(0, name.indexOf("."));
            viewName = name.substring(name.indexOf(".") + 1);
         }
         else {
            schemaName = "";
            viewName = name;
         }
         ExprUtil.checkIdentifier(viewName);
         // SQL is stored before the head options are copied, so an option named SQL written in the
         // head would replace the query text.
         options.put("SQL", tail);
         for (int n = 1; n + 1 < a.length; n+=2) {
            options.put(a[n], a[n + 1]);
         }
      }
      /* Check for CREATE TRIGGER */
      else if (s.length() > 7 && s.startsWith("TRIGGER ")) {
         objectType = "TRIGGER";
         s = s.substring(7).trim();
         int i = s.indexOf(" AS ");
         if (i < 0) {
            throw new HgException(ResourceUtil.getString(
               "parser.1", new String[] { "AS" }));
         }
         String head = s.substring(0, i).trim();
         String tail = s.substring(i + 4).trim();
         /* List options */
         String[] a = ExprUtil.splitTokens(head);
         if (a.length > 0) {
            String name = a[0];
            if (name.indexOf(".") > 0) {
               schemaName = name.substring(0, name.indexOf("."));
               triggerName = name.substring(name.indexOf(".") + 1);
            }
            else {
               schemaName = "";
               triggerName = name;
            }
            ExprUtil.checkIdentifier(triggerName);
            for (int n = 1; n + 1 < a.length; n+=2) {
               options.put(a[n], a[n + 1]);
            }
         }
         // TYPE is read only after the head options have been copied, so "TYPE JAVA" written
         // before AS makes the body be stored through encodeSource. Without it the body is kept as
         // plain text.
         String ttype = MapValues.getString(options, "TYPE", "SQL");
         if (ttype.equals("JAVA")) {
            options.put("SOURCE", ExprUtil.encodeSource(tail));
         }
         else {
            options.put("SOURCE", tail);
         }
      }
      /* Check for CREATE INDEX */
      else if (s.length() > 5 && s.startsWith("INDEX ")) {
         objectType = "INDEX";
         s = s.substring(5).trim();
         int i = s.indexOf(" ON ");
         if (i < 0) {
            throw new HgException(ResourceUtil.getString(
               "parser.1", new String[] { "ON" }));
         }
         String head = s.substring(0, i).trim();
         String tail = s.substring(i + 4).trim();
         // The column list has to close the statement. The closing parenthesis is cut off before
         // the table name and list are taken.
         if (!tail.endsWith(")")) {
            throw new HgException(ResourceUtil.getString("create.3"));
         }
         tail = tail.substring(0, tail.length() - 1);
         // A parenthesis at position 0, or no parenthesis at all, means there is no table name, so
         // both cases fail.
         if (tail.indexOf('(') <= 0) {
            throw new HgException(ResourceUtil.getString("create.5"));
         }
         options.put("TABLE", tail.substring(0, tail.indexOf('(')).trim());
         String list = tail.substring(tail.indexOf('(') + 1).trim();
         if (list.length() <= 0) {
            throw new HgException(ResourceUtil.getString("create.4"));
         }
         // The column list is parsed as a select list and only each item's expression is kept. For
         // "idx ON t1(a, b)" TABLE becomes t1 and columns holds the expressions for a and b.
         SelectList select = new SelectList(null, tail.substring(tail.indexOf('(') + 1));
         select.prepare();
         columns = new ArrayList();
         // This reuses the i declared for the " ON " position, which is no longer needed at this
         // point.
         for (i = 0; i < select.columns.size(); i++) {
            SelectItem item = (SelectItem)select.columns.get(i);
            columns.add(item.expr);
         }
         /* Object name */
         String[] a = ExprUtil.splitTokens(head);
         if (a.length > 0) {
            String name = a[0];
            if (name.indexOf(".") > 0) {
               schemaName = name.substring(0, name.indexOf("."));
               indexName = name.substring(name.indexOf(".") + 1);
            }
            else {
               schemaName = "";
               indexName = name;
            }
            ExprUtil.checkIdentifier(indexName);
         }
      }
      /* Check for CREATE SEQUENCE */
      else if (s.length() > 8 && s.startsWith("SEQUENCE ")) {
         objectType = "SEQUENCE";
         s = s.substring(8).trim();
         String[] a = ExprUtil.splitTokens(s);
         if (a.length > 0) {
            String name = a[0];
            if (name.indexOf(".") > 0) {
               schemaName = name.substring(0, name.indexOf("."));
               sequenceName = name.substring(name.indexOf(".") + 1);
            }
            else {
               schemaName = "";
               sequenceName = name;
            }
            ExprUtil.checkIdentifier(sequenceName);
            for (int i = 1; i + 1 < a.length; i+=2) {
               options.put(a[i], a[i + 1]);
            }
         }
      }
      /* Check for CREATE SYNONYM */
      else if (s.length() > 7 && s.startsWith("SYNONYM ")) {
         objectType = "SYNONYM";
         s = s.substring(7).trim();
         String[] a = ExprUtil.splitTokens(s);
         if (a.length > 0) {
            String name = a[0];
            if (name.indexOf(".") > 0) {
               schemaName = name.substring(0, name.indexOf("."));
               synonymName = name.substring(name.indexOf(".") + 1);
            }
            else {
               schemaName = "";
               synonymName = name;
            }
            ExprUtil.checkIdentifier(synonymName);
            for (int i = 1; i + 1 < a.length; i+=2) {
               options.put(a[i], a[i + 1]);
            }
         }
      }
      /* Check for CREATE TABLE */
      else if (s.length() > 5 && s.startsWith("TABLE ")) {
         objectType = "TABLE";
         s = s.substring(5).trim();
         // The query starts right after " AS " and is not trimmed. The head keeps only what comes
         // before it, so a query can follow the column list.
         if (s.indexOf(" AS ") >= 0) {
            asQuery = s.substring(s.indexOf(" AS ") + 4);
            s = s.substring(0, s.indexOf(" AS ")).trim();
         }
         int i = indexOfParen(s);
         String head = "";
         // An empty list, not null, tells execute that no columns were declared, so it derives
         // them from the AS query.
         columns = new ArrayList();
         if (i > 0) {
            head = s.substring(0, i).trim();
            // The list is assumed to run to the last character, so options must come before the
            // parenthesis: for "t1 TYPE XML (a INT)" the name is t1, TYPE is XML and the list is
            // "a INT".
            String flist = s.substring(i + 1, s.length() - 1);
            columns = ExprUtil.parseList(flist);
         }
         else {
            head = s;
         }
         String[] a = ExprUtil.splitTokens(head);
         // splitTokens is assumed to return at least one token here, because a[0] is read without
         // a length check.
         String name = a[0];
         if (name.indexOf(".") > 0) {
            schemaName = name.substring(0, name.indexOf("."));
            tableName = name.substring(name.indexOf(".") + 1);
         }
         else {
            schemaName = "";
            tableName = name;
         }
         ExprUtil.checkIdentifier(tableName);
         for (i = 1; i + 1 < a.length; i+=2) {
            options.put(a[i], a[i + 1]);
         }
      }
      /* Check for CREATE ENTITY */
      else if (s.length() > 6 && s.startsWith("ENTITY ")) {
         objectType = "ENTITY";
         s = s.substring(6).trim();
         int i = indexOfParen(s);
         String head = "";
         // Same layout as TABLE, but with no AS query: options come between the name and the
         // parenthesised field list.
         columns = new ArrayList();
         if (i > 0) {
            head = s.substring(0, i).trim();
            String flist = s.substring(i + 1, s.length() - 1);
            columns = ExprUtil.parseList(flist);
         }
         else {
            head = s;
         }
         String[] a = ExprUtil.splitTokens(head);
         String name = a[0];
         if (name.indexOf(".") > 0) {
            schemaName = name.substring(0, name.indexOf("."));
            entityName = name.substring(name.indexOf(".") + 1);
         }
         else {
            schemaName = "";
            entityName = name;
         }
         ExprUtil.checkIdentifier(entityName);
         for (i = 1; i + 1 < a.length; i+=2) {
            options.put(a[i], a[i + 1]);
         }
      }
      /* Check for CREATE PROCEDURE */
      else if (s.length() > 9 && s.startsWith("PROCEDURE ")) {
         objectType = "PROCEDURE";
         s = s.substring(9).trim();
         String head = "";
         String body = "";
         if (s.indexOf(" AS ") < 0) {
            throw new HgException(ResourceUtil.getString("create.6"));
         }
         // The three characters skip " AS" and leave the body with a leading space, which is not
         // trimmed.
         body = s.substring(s.indexOf(" AS ") + 3);
         s = s.substring(0, s.indexOf(" AS "));
         if (s.indexOf(" RETURN ") < 0) {
            // With no RETURN clause a VARCHAR return type is assumed, so the parsing below always
            // finds a RETURN pair.
            s += " RETURN VARCHAR";
         }
         // The return clause runs from " RETURN " to just before AS, so options for a procedure
         // are written after the return type: "RETURN INT TYPE JAVA" gives RETURN plus TYPE=JAVA.
         String ret = s.substring(s.indexOf(" RETURN "));
         head = s.substring(0, s.indexOf(" RETURN ")).trim();
         /* Check return type */
         String[] a = ExprUtil.splitTokens(ret);
         if (a.length > 0) {
            for (int i = 0; i + 1 < a.length; i+=2) {
               if (a[i].equals("RETURN")) {
                  // The type word is parsed as a parameter declaration under the name P. Only the
                  // resulting type code is kept, stored as a string.
                  Field f = ExprUtil.parseParameter("P " + a[i + 1]);
                  options.put("RETURN", String.valueOf(f.type));
               }
               else {
                  options.put(a[i], a[i + 1]);
               }
            }
         }
         /* Get parameter list */
         int i = indexOfParen(head);
         String namestr = "";
         columns = new ArrayList();
         if (i > 0) {
            namestr = head.substring(0, i).trim();
            String flist = head.substring(i + 1, head.length() - 1);
            columns = ExprUtil.parseList(flist);
         }
         else {
            namestr = head;
         }
         a = ExprUtil.splitTokens(namestr);
         namestr = a[0];
         if (namestr.indexOf(".") > 0) {
            schemaName = namestr.substring(0, namestr.indexOf("."));
            procedureName = namestr.substring(namestr.indexOf(".") + 1);
         }
         else {
            schemaName = "";
            procedureName = namestr;
         }
         ExprUtil.checkIdentifier(procedureName);
         /* Encode source */
         String ptype = MapValues.getString(options, "TYPE", "SQL");
         if (ptype.equals("JAVA")) {
            options.put("SOURCE", ExprUtil.encodeSource(body));
         }
         else {
            options.put("SOURCE", body);
         }
      }
      /* Check for CREATE DIRECTORY */
      else if (s.length() > 9 && s.startsWith("DIRECTORY ")) {
         objectType = "DIRECTORY";
         // The rest of the text is taken as the path as it stands, with no identifier check.
         directoryPath = s.substring(9).trim();
      }
      /* Check for CREATE DICTIONARY */
      else if (s.length() > 10 && s.startsWith("DICTIONARY ")) {
         objectType = "DICTIONARY";
         s = s.substring(10).trim();
         int i = s.indexOf(" AS ");
         if (i < 0) {
            throw new HgException(ResourceUtil.getString(
               "parser.1", new String[] { "AS" }));
         }
         String head = s.substring(0, i).trim();
         String tail = s.substring(i + 4).trim();
         /* List options */
         String[] a = ExprUtil.splitTokens(head);
         String name = a[0];
         if (name.length() == 0) {
            throw new HgException(ResourceUtil.getString("create.7"));
         }
         if (tail.length() == 0) {
            throw new HgException(ResourceUtil.getString("create.8"));
         }
         if (name.indexOf(".") > 0) {
            schemaName = name.substring(0, name.indexOf("."));
            dictionaryName = name.substring(name.indexOf(".") + 1);
         }
         else {
            schemaName = "";
            dictionaryName = name;
         }
         ExprUtil.checkIdentifier(dictionaryName);
         // As with VIEW, SQL is stored before the head options, so a head option with the same key
         // would replace it.
         options.put("SQL", tail);
         for (int n = 1; n + 1 < a.length; n+=2) {
            options.put(a[n], a[n + 1]);
         }
      }
      else {
         // Unknown keywords fail with the remaining text in the message, and prepared stays false.
         throw new HgException(ResourceUtil.getString("parser.2", new String[] { s }));
      }
      // Reached only when no branch has thrown.
      prepared = true;
   }

   /*
    * Execute
    */

   /**
    * Executes the statement.
    *
    * @param session Session to use.
    */
   public void execute(Session session) throws HgException {
      // The superclass step runs before anything is dropped or created.
      super.execute(session);
      /* Drop existing object if OR REPLACE flag is set */
      if (orReplace) {
         // Builds a DROP for the same object; for CREATE OR REPLACE VIEW s.v1 this gives "DROP
         // VIEW s.v1". The schema prefix is added only when a schema was written.
         String s = "DROP " + objectType + " ";
         if (objectType.equals("SCHEMA")) {
            s += schemaName;
         }
         else if (objectType.equals("USER")) {
            s += userName;
         }
         else if (objectType.equals("ROLE")) {
            s += roleName;
         }
         else if (objectType.equals("TABLE")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += tableName;
         }
         else if (objectType.equals("VIEW")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += viewName;
         }
         else if (objectType.equals("SEQUENCE")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += sequenceName;
         }
         else if (objectType.equals("PROCEDURE")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += procedureName;
         }
         else if (objectType.equals("TRIGGER")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += triggerName;
         }
         else if (objectType.equals("INDEX")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += indexName;
         }
         else if (objectType.equals("SYNONYM")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += synonymName;
         }
         else if (objectType.equals("DICTIONARY")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += dictionaryName;
         }
         else if (objectType.equals("ENTITY")) {
            if (schemaName.length() > 0) {
               s += schemaName + ".";
            }
            s += entityName;
         }
         else if (objectType.equals("DIRECTORY")) {
            s += directoryPath;
         }
         // A failed DROP is ignored so that replacing an object that does not exist still goes on
         // to create it. Any other DROP error is swallowed in the same way.
         try {
            session.execute(s);
         }
         catch (Exception e) {
            /* OK if there is no existing object */
         }
      }
      /* Create a schema */
      if (objectType.equals("SCHEMA")) {
         // This Schema object is built only to carry the name and TYPE (XML by default) into the
         // privilege check; the creation itself gets the name and the options map.
         Schema schema = new Schema(schemaName);
         schema.type = MapValues.getString(options, "TYPE", "XML");
         Privileges.checkSchema(session, "CREATE_SCHEMA", schema);
         session.database.createSchema(schemaName, options);
      }
      /* Create a user */
      else if (objectType.equals("USER")) {
         Privileges.checkUser(session, "CREATE_USER", new TableInfo(userName, null, null));
         session.database.createUser(userName, options);
      }
      /* Create a role */
      else if (objectType.equals("ROLE")) {
         Privileges.checkRole(session, "CREATE_ROLE", new DbRole(roleName));
         session.database.createRole(roleName);
      }
      /* Create a table */
      else if (objectType.equals("TABLE")) {
         // This Table is filled in only for the privilege check and is not passed to createTable.
         Table t = new Table();
         t.name = tableName;
         t.database = session.getSchema(schemaName);
         Privileges.checkTable(session, "CREATE_TABLE", t);
         RowSet rs = null;
         // For CREATE TABLE ... AS, the query is run first so that its rows, and when needed its
         // fields, are available before the table exists.
         if (asQuery != null && asQuery.length() > 0) {
            SelectStatement sql = new SelectStatement(scope, asQuery);
            sql.execute(session);
            rs = (RowSet)sql.value;
            // When no columns were declared, the query's fields are cloned and renamed to their
            // short names, so the new table takes its layout from the result set.
            if (columns.size() == 0) {
               columns = rs.cloneFields();
               for (int i = 0; i < columns.size(); i++) {
                  Field f = (Field)columns.get(i);
                  f.name = f.getShortName();
               }
            }
            // Rows are reshaped to the column list before insertion, and the new table is flushed
            // once the copy is done.
            rs = FieldCopier.copyFields(rs, columns);
            session.database.createTable(session.resolveSchema(schemaName),
               tableName, columns, options);
            session.insertRows(session.resolveSchema(schemaName), tableName, rs);
            session.getSchema(schemaName).getTable(tableName).flush(session);
         }
         else {
            session.database.createTable(session.resolveSchema(schemaName),
               tableName, columns, options);
         }
      }
      /* Create an entity */
      else if (objectType.equals("ENTITY")) {
         Privileges.checkEntity(session, "CREATE_TABLE",
            session.resolveSchema(schemaName), entityName);
         session.database.createEntity(session.resolveSchema(schemaName),
            entityName, columns, options);
      }
      /* Create a view */
      else if (objectType.equals("VIEW")) {
         // The SQL key was set in prepare from the text after AS; the view object here serves only
         // for the privilege check.
         String sql = (String)options.get("SQL");
         RefreshingView v = new RefreshingView(viewName, session.getSchema(schemaName), sql, null, "0");
         Privileges.checkView(session, "CREATE_VIEW", v);
         // Only a VIEW without a parenthesised list leaves columns null, and in that case the
         // fields come from running the view's query once.
         if (columns == null) {
            RowSet rs = session.queryRowSet(sql);
            columns = rs.cloneFields();
         }
         session.database.createView(session.resolveSchema(schemaName),
            viewName, columns, options);
      }
      /* Create a sequence */
      else if (objectType.equals("SEQUENCE")) {
         // Passing the name into the sequence privilege check relies on getSchema returning a
         // schema object for the parsed schema name.
         SequenceDef sd = new SequenceDef(session.getSchema(schemaName), null, null);
         sd.name = sequenceName;
         Privileges.checkSequence(session, "CREATE_SEQUENCE", sd.schema.name, sd.name);
         session.database.createSequence(session.resolveSchema(schemaName),
            sequenceName, options);
      }
      /* Create a procedure */
      else if (objectType.equals("PROCEDURE")) {
         ProcedureDef spd = new ProcedureDef(session.getSchema(schemaName), null, null);
         spd.name = procedureName;
         // The language comes from the same TYPE option that chose how the SOURCE was stored in
         // prepare.
         spd.language = MapValues.getString(options, "TYPE", "SQL");
         Privileges.checkProcedure(session, "CREATE_PROCEDURE", spd.schema.name, spd.name);
         session.database.createProcedure(session.resolveSchema(schemaName),
            procedureName, columns, options);
      }
      /* Create a trigger */
      else if (objectType.equals("TRIGGER")) {
         Trigger td = new Trigger();
         td.name = triggerName;
         td.schema = schemaName;
         // The table a trigger belongs to is given by its FOR option. If FOR is missing, the table
         // name passed to the privilege check is empty.
         td.table = MapValues.getString(options, "FOR", "");
         Privileges.checkTrigger(session, "CREATE_TRIGGER", td);
         session.database.createTrigger(session.resolveSchema(schemaName),
            triggerName, options);
      }
      /* Create an index */
      else if (objectType.equals("INDEX")) {
         AccessTable i = new AccessTable();
         i.objectName = indexName;
         i.schemaName = schemaName;
         // TABLE was set in prepare from the text before the column list, so it is always present
         // once prepare has succeeded.
         i.tableName = MapValues.getString(options, "TABLE", "");
         Privileges.checkIndex(session, "CREATE_INDEX", i);
         session.database.createIndex(session.resolveSchema(schemaName),
            indexName, columns, options);
      }
      /* Create a synonym */
      else if (objectType.equals("SYNONYM")) {
         // The synonym target is the FOR option, empty if it was not given. The same object is
         // used for both the privilege check and the creation.
         ColumnValue s = new ColumnValue(synonymName, schemaName,
            MapValues.getString(options, "FOR", ""));
         Privileges.checkSynonym(session, "CREATE_SYNONYM", s);
         session.database.createSynonym(session.resolveSchema(schemaName), s);
      }
      /* Create a dictionary */
      else if (objectType.equals("DICTIONARY")) {
         Privileges.checkDictionary(session, "CREATE_DICTIONARY",
            session.resolveSchema(schemaName), dictionaryName);
         session.database.createDictionary(session.resolveSchema(schemaName),
            dictionaryName, options);
      }
      /* Create a directory */
      else if (objectType.equals("DIRECTORY")) {
         // No privilege check is made here before the directory is created through the database's
         // directory object.
         session.database.directory.createDirectory(session, directoryPath);
      }
      else {
         // Object types with no branch above end up here.
         throw new HgException(ResourceUtil.getString("parser.2", new String[] { objectType }));
      }
   }

   /**
    * Finds the index of the first unquoted "(" character in the string.
    *
    * @param s String to parse.
    * @return Index position of the "(".
    */
   private static int indexOfParen(String s) {
      // The default -1 is returned when the string has no unquoted "(". Callers test for a value
      // above 0, so a parenthesis at position 0 counts as no list.
      int i = -1;
      boolean openQuot = false;
      boolean closeQuot = false;
      for (int n = 0; n < s.length(); n++) {
         char c = s.charAt(n);
         // A quote followed by a non-quote ends the quoted section; a doubled quote ('') is read
         // as an escaped quote and keeps the section open.
         if (c != '\'' && closeQuot) {
            openQuot = false;
            closeQuot = false;
         }
         // For "a'b''c'(x": the quote at 1 opens, the one at 3 sets the close flag, the one at 4
         // clears it, the one at 6 sets it again, and '(' at 7 ends the quote and is returned.
         if (c == '\'') {
            if (! openQuot) {
               openQuot = true;
            }
            else if (! closeQuot) {
               closeQuot = true;
            }
            else {
               closeQuot = false;
            }
         }
         else if (! openQuot && c == '(') {
            return n;
         }
      }
      return i;
   }

}
