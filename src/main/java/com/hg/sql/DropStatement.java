/*
 * Parses the text of a DROP statement into an object type, a name and, for some types, a schema
 * and a cascade flag, then drops that object from the session's database. prepare matches an
 * uppercase type keyword after the first four characters of the text and fills only the name field
 * for that type. execute runs prepare if it has not run yet, looks the object up, passes it to the
 * matching Privileges check and then calls the database drop method. Schema-qualified names are
 * split on the first dot. Unqualified names leave schemaName empty, and execute passes it to
 * sess.resolveSchema.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

/**
 * Class representing the SQL DROP statement to delete a table or view or any other database object. 
 */
public class DropStatement extends Statement2 {
	/**
	 * The string identifying a generic  object type. 
	 * Will be one of {DATABASE | SCHEMA | TABLE | VIEW | INDEX | USER | ROLE | SEQUENCE | PROCEDURE | TRIGGER | SYNONYM | ENTITY | DICTIONARY | DIRECTORY}
	 */
	public String objectType;
	/**
	 * The Name of the database
	 */
	public String databaseName;
	/**
	 * The name of the enclosing schema for the object
	 */
	public String schemaName;
	/**
	 * Name of a ROLE
	 */
	public String roleName;
	/**
	 * Name of a USER
	 */
	public String userName;
	/**
	 * Name of a TABLE
	 */
	public String tableName;
	/**
	 * Name of a VIEW
	 */
	public String viewName;
	/**
	 * Name of a SEQUENCE
	 */
	public String sequenceName;
	/**
	 * Name of a PROCEDURE
	 */
	public String procedureName;
	/**
	 * Name of a TRIGGER
	 */
	public String triggerName;
	/**
	 * Name of an INDEX
	 */
	public String indexName;
	/**
	 * Name of a SYNONYM
	 */
	public String synonymName;
	/**
	 * Name of a DIRECTORY
	 */
	public String directoryName;
	/**
	 * Name of a DICTIONARY
	 */
	public String dictionaryName;
	/**
	 * Name of a ENTITY
	 */
	public String entityName;
	/**
	 * Flag set by the FULLY option, specifying that dependent objects are also to be dropped
	 */
	public boolean cascade=false;
	/**
	 * Constructor for <tt>DropStatement</tt>
	 * @param parent The enclosing ParseContext 
	 * @param sql The SQL text
	 */
	public DropStatement(ParseContext parent, String sql) {
		// Only stores the scope and SQL text; prepared stays false, so parsing waits until prepare
		// or the first execute.
		super(parent,sql);
	}

	public void prepare() throws HgException {
		// Skips the first four characters of the statement and trims. The keyword tests below are
		// case-sensitive, so a lower-case type word falls through to the error at the end.
		String rem = sql.substring(4).trim();
		if(rem.length()>8 && rem.startsWith("DATABASE ")){
			objectType = "DATABASE";
			// Example: "DATABASE db1 FULLY" becomes "db1 FULLY", and the suffix check below
			// removes the last six characters to leave "db1" with cascade set.
			rem = rem.substring(8).trim();
			if(rem.trim().endsWith(" FULLY")){
				databaseName = rem.trim().substring(0,rem.length()-6).trim();
				cascade = true;
			}else
				databaseName = rem.trim();
		}else if(rem.length()>6 && rem.startsWith("SCHEMA ")){
			objectType = "SCHEMA";
			rem = rem.substring(6).trim();
			// Only the first word after SCHEMA is the name. The rest sets cascade only when it is
			// exactly FULLY, and any other trailing text is discarded.
			if(rem.indexOf(' ')>0){
				String flag = rem.substring(rem.indexOf(' ')).trim();
				if(flag.equals("FULLY"))
					cascade = true;
				rem = rem.substring(0,rem.indexOf(' ')).trim();
			}
			schemaName = rem;
		}else if(rem.length()>4 && rem.startsWith("USER ")){
			objectType = "USER";
			userName = rem.substring(4).trim();
		}else if(rem.length()>4 && rem.startsWith("ROLE ")){
			objectType = "ROLE";
			roleName = rem.substring(4).trim();
		}else if(rem.length()>5 && rem.startsWith("TABLE ")){
			objectType = "TABLE";
			rem = rem.substring(5).trim();
			// Same rule as for SCHEMA: "TABLE s1.t1 FULLY" leaves rem as "s1.t1" with cascade
			// true, and the split below gives schemaName "s1" and tableName "t1".
			if(rem.indexOf(' ')>0){
				String flag = rem.substring(rem.indexOf(' ')).trim();
				if(flag.equals("FULLY"))
					cascade = true;
				rem = rem.substring(0,rem.indexOf(' ')).trim();
			}
			// Splits at the first dot only, so "a.b.c" gives schema "a" and name "b.c". A dot at
			// position 0 is not taken as a qualifier, and the whole text becomes the name.
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				tableName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				tableName = rem;
			}
		}else if(rem.length()>4 && rem.startsWith("VIEW ")){
			objectType = "VIEW";
			// VIEW and the types after it take no FULLY option, so any text after the name stays
			// part of it; "v1 FULLY" gives viewName "v1 FULLY".
			rem = rem.substring(5).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				viewName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				viewName = rem;
			}
		}else if(rem.length()>8 && rem.startsWith("SEQUENCE ")){
			objectType = "SEQUENCE";
			rem = rem.substring(9).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				sequenceName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				sequenceName = rem;
			}
		}else if(rem.length()>6 && rem.startsWith("ENTITY ")){
			objectType = "ENTITY";
			rem = rem.substring(6).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				entityName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				entityName = rem;
			}
		}else if(rem.length()>7 && rem.startsWith("SYNONYM ")){
			objectType = "SYNONYM";
			rem = rem.substring(8).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				synonymName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				synonymName = rem;
			}
		}else if(rem.length()>9 && rem.startsWith("PROCEDURE ")){
			objectType = "PROCEDURE";
			rem = rem.substring(10).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				procedureName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				procedureName = rem;
			}
		}else if(rem.length()>7 && rem.startsWith("TRIGGER ")){
			objectType = "TRIGGER";
			rem = rem.substring(8).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				triggerName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				triggerName = rem;
			}
		}else if(rem.length()>5 && rem.startsWith("INDEX ")){
			objectType = "INDEX";
			rem = rem.substring(5).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				indexName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				indexName = rem;
			}
		}else if(rem.length()>10 && rem.startsWith("DICTIONARY ")){
			objectType = "DICTIONARY";
			rem = rem.substring(10).trim();
			if(rem.indexOf(".")>0){
				schemaName = rem.substring(0,rem.indexOf("."));
				dictionaryName = rem.substring(rem.indexOf(".")+1);
			}
			else{
				schemaName = "";
				dictionaryName = rem;
			}
		}else if(rem.length()>9 && rem.startsWith("DIRECTORY ")){
			objectType = "DIRECTORY";
			// DIRECTORY, like USER and ROLE, has no schema part, so the whole remainder, dots
			// included, is the name.
			directoryName = rem.substring(9).trim();
		}else{
			// Reached for an unknown or lower-case keyword, or for a keyword with nothing after
			// it; the message argument is the trimmed remainder.
			throw new HgException(ResourceUtil.getString("parser.2", new String[]{rem}));	
		}
		// Set only after a successful parse, so a prepare that threw runs again on the next
		// execute.
		prepared = true;
	}
	public void execute(Session sess) throws HgException{
		// Statement2.execute calls prepare when prepared is false and then blocks in
		// waitWhilePaused, so every branch below works on parsed fields.
		super.execute(sess);//Prepare if not already done
		if(objectType.equals("SCHEMA")){
			DataSource s = sess.database.getSchema(schemaName);
			Privileges.checkSchema(sess, "DROP_SCHEMA", s);
			// cascade is passed to the database only here and in the TABLE branch.
			sess.database.dropSchema(schemaName, cascade);
		}else if(objectType.equals("USER")){
			TableInfo a = sess.database.getUser(userName);
			Privileges.checkUser(sess, "DROP_USER",a);
			sess.database.dropUser(userName);
		}else if(objectType.equals("ROLE")){
			DbRole a = sess.database.getRole(roleName);
			Privileges.checkRole(sess, "DROP_ROLE", a);
			sess.database.dropRole(roleName);
		}else if(objectType.equals("TABLE")){
			// The schema is resolved once and its name is reused for the drop. The other
			// schema-qualified branches call resolveSchema separately for the lookup and for the
			// drop.
			DataSource schema = sess.database.getSchema(sess.resolveSchema(schemaName));
			Table t = schema.getTable(tableName);
			Privileges.checkTable(sess, "DROP_TABLE", t);
			sess.database.dropTable(schema.name,tableName, cascade);
		}else if(objectType.equals("VIEW")){
			Table v = sess.database.getSchema(sess.resolveSchema(schemaName)).getView(viewName);
			Privileges.checkView(sess, "DROP_VIEW",v);
			sess.database.dropView(sess.resolveSchema(schemaName), viewName);
		}else if(objectType.equals("SEQUENCE")){
			SequenceDef seq = sess.database.getSchema(sess.resolveSchema(schemaName)).getSequence(sequenceName);
			// The check receives the schema and name read from the looked-up definition, not from
			// the parsed text.
			Privileges.checkSequence(sess, "DROP_SEQUENCE",seq.schema.name, seq.name);
			sess.database.dropSequence(sess.resolveSchema(schemaName), sequenceName);
		}else if(objectType.equals("PROCEDURE")){
			ProcedureDef proc = sess.database.getSchema(sess.resolveSchema(schemaName)).getProcedure(procedureName);
			Privileges.checkProcedure(sess, "DROP_PROCEDURE",proc.schema.name, proc.name);
			sess.database.dropProcedure(sess.resolveSchema(schemaName), procedureName);
		}else if(objectType.equals("TRIGGER")){
			Trigger trig = sess.database.getSchema(sess.resolveSchema(schemaName)).getTrigger(triggerName);
			Privileges.checkTrigger(sess, "DROP_TRIGGER",trig);
			sess.database.dropTrigger(sess.resolveSchema(schemaName), triggerName);
		}else if(objectType.equals("INDEX")){
			AccessTable ndx = sess.database.getSchema(sess.resolveSchema(schemaName)).getIndex(indexName);
			Privileges.checkIndex(sess, "DROP_INDEX",ndx);
			sess.database.dropIndex(sess.resolveSchema(schemaName), indexName);
		}else if(objectType.equals("SYNONYM")){
			ColumnValue sy = sess.database.getSchema(sess.resolveSchema(schemaName)).getSynonym(synonymName);
			Privileges.checkSynonym(sess, "DROP_SYNONYM",sy);
			sess.database.dropSynonym(sess.resolveSchema(schemaName), synonymName);
		}else if(objectType.equals("DIRECTORY")){
			// This branch makes no Privileges call; the session is passed to dropDirectory
			// instead.
			sess.database.directory.dropDirectory(sess, directoryName);
		}else if(objectType.equals("DICTIONARY")){
			// The DICTIONARY and ENTITY checks receive the resolved schema name and the object
			// name rather than a looked-up object.
			Privileges.checkDictionary(sess,"DROP_DICTIONARY", sess.resolveSchema(schemaName),dictionaryName);
			sess.database.dropDictionary(sess.resolveSchema(schemaName), dictionaryName);
		}else if(objectType.equals("ENTITY")){
			Privileges.checkEntity(sess,  "ENTITY", sess.resolveSchema(schemaName), entityName);
			sess.database.dropEntity(sess.resolveSchema(schemaName), entityName);
		}else{
			// DATABASE, which prepare accepts but which has no branch above, ends here with its
			// type as the message argument.
			throw new HgException(ResourceUtil.getString("parser.2", new String[]{objectType}));
		}
	}
}
