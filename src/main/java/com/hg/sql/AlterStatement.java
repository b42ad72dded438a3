/*
 * Parses the text of an ALTER statement into public fields and then applies it to the session's
 * database. prepare() skips the first five characters, picks the object kind from the next
 * keyword, and fills alterType, actionCode, the object names, options, columnDefs or
 * constraintNames. execute() then dispatches on alterType and actionCode, checks the matching
 * privilege through Privileges, and calls the matching database or directory method. prepare must
 * run first, because execute reads only the fields that prepare set. Keywords are matched
 * case-sensitively as upper-case prefixes that include a trailing space.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 修改模式、表结构等ALTER语句
 * 
 */
public class AlterStatement extends Statement2 {

	/** 设置表属性 */
	public final static int ACTION_SET_TABLE = 1;
	/** 增加一个表字段 */
	public final static int ACTION_ADD_TABLE_COLUMN = 2;
	/** 删除一个表字段 */
	public final static int ACTION_DROP_TABLE_COLUMN = 3;
	/** 修改一个表字段 */
	public final static int ACTION_MODIFY_TABLE_COLUMN = 4;
	/** 重载表定义到内存 */
	public final static int ACTION_RELOAD_TABLE = 5;
	/** 启用约束 */
	public final static int ACTION_ENABLE_CONSTRAINT = 6;
	/** 禁用约束 */
	public final static int ACTION_DISABLE_CONSTRAINT = 7;
	/** 结束会话 */
	public final static int ACTION_KILL_SESSION = 8;
	/**
	 * Codes 9 to 20 have no description here; the DIRECTORY branch of prepare stores 9, 10 and 11
	 * for rename, add item and drop item, and execute's DIRECTORY branch tests those same numbers.
	 */
	public final static int ACTION_SET_ENTITY = 9;
	public final static int ACTION_ADD_ENTITY_ATTRIBUTE = 10;
	public final static int ACTION_DROP_ENTITY_ATTRIBUTE = 11;
	public final static int ACTION_MODIFY_ENTITY_ATTRIBUTE = 12;
	public final static int ACTION_ADD_ENTITY_RELATION_PLACEHOLDER = 13;
	public final static int ACTION_DROP_ENTITY_RELATION = 14;
	public final static int ACTION_START_SERVER = 15;
	public final static int ACTION_STOP_SERVER = 16;
	public final static int ACTION_RENAME_DIRECTORY = 17;
	public final static int ACTION_ADD_DIRECTORY_ITEM = 18;
	public final static int ACTION_DROP_DIRECTORY_ITEM =19;
	public final static int ACTION_ENTITY_RELATION_TARGETS =20;

	/** ALTER命令类型 */
	public int actionCode;
	/** ALTER类型，目前支持：TABLE, ENTITY, DATABASE, SCHEMA, SERVER等 */
	public String alterType;
	/** 要ALTER的对象名称 */
	public String databaseName, schemaName, userName;
	/**
	 * Each of these names holds only the part after the first dot of the object name. The part
	 * before the dot goes to schemaName, which is set to "" when there is no dot, and execute
	 * later passes schemaName through session.resolveSchema.
	 */
	public String tableName;
	public String entityName;
	public String viewName;
	public String dictionaryName;
	/** 要KILL的会话 */
	public String sessionId;
	/** 其他设置项目 */
	public HashMap options = new HashMap();
	/** 对于ADD COLUMN,DROP COLUMN及MODIFY COLUMN语句使用 */
	public ArrayList columnDefs;
	/** 对于ENABLE、DISABLE或DROP约束时使用 */
	public String[] constraintNames;
	/** 目录服务使用 */
	public String directoryName, newDirectoryName, itemName, forName;
	
public AlterStatement(ParseContext scope, String sql){
	super(scope, sql);
}

/**
 * Reads name/value pairs from optstr into options. An optional leading "SET " is dropped, and the
 * rest is split by SqlUtil.splitOptions and taken two tokens at a time; an odd last token gets an
 * empty value, so tokens [A, 1, B] give A=1 and B="". Empty input throws parse.1, and nothing left
 * after SET throws alter.1.
 */
private void parseOptions(String optstr) throws HgException{
	if (optstr.length() > 0){
		if (optstr.startsWith("SET "))
			optstr = optstr.substring(4).trim();
		if (optstr.length() > 0){
			String[] n = SqlUtil.splitOptions(optstr);
			// The ++i inside the body moves past the value, so each pass of the loop consumes one
			// name and its value.
			for (int i = 0; i < n.length; i++)
				if (i + 1 < n.length)
					options.put(n[i], n[++i]);
				else
					options.put(n[i], "");
		}else
			throw new HgException(ResourceUtil.getString("alter.1"));
	}else
		throw new HgException(ResourceUtil.getString("parse.1", new String[]{"SET"}));
}

public void prepare() throws HgException{
	// The first five characters, the ALTER keyword, are skipped. Each branch below requires the
	// text to be longer than its keyword and to start with the keyword followed by a space.
	String s = sql.substring(5).trim();
	// DATABASE
	if (s.length() > 8 && s.startsWith("DATABASE ")){
		alterType = "DATABASE";
		s = s.substring(8).trim();
		// A name must be followed by more text. For example, "DATABASE db SET A 1" becomes s = "db
		// SET A 1", so databaseName is "db" and options gets A=1; a bare "db" throws alter.2.
		if (s.indexOf(' ') > 0){
			databaseName = s.substring(0, s.indexOf(' '));
			parseOptions(s.substring(s.indexOf(' ')).trim());
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// SERVER
	else if (s.length() > 6 && s.startsWith("SERVER ")){
		alterType = "SERVER";
		s = s.substring(7).trim();
		// START may stand alone or be followed by options, while STOP must stand alone; anything
		// else throws alter.2.
		if (s.equals("START")){
			actionCode = 12;
		}else if (s.startsWith("START ")){
			actionCode = 12;
			// substring(5) drops "START" and trim removes the space after it; parseOptions accepts
			// the options with or without a leading SET.
			parseOptions(s.substring(5).trim());
		}else if (s.equals("STOP")){
			actionCode = 13;
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// SYSTEM
	else if (s.length() > 6 && s.startsWith("SYSTEM ")){
		alterType = "SYSTEM";
		s = s.substring(6).trim();
		// ALTER SYSTEM KILL SESSION 'session-id'
		if (s.startsWith("KILL ")){
			actionCode = 8;
			// "SESSION" is optional, so both "KILL SESSION x" and "KILL x" set sessionId to x; the
			// surrounding single quotes, if any, are removed.
			s = s.substring(4).trim();
			if (s.startsWith("SESSION "))
				s = s.substring(7).trim();
			// The length test keeps a lone "'" as it is instead of stripping it to an empty id.
			if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
				s = s.substring(1, s.length() - 1);
			sessionId = s;
		}else
			throw new HgException(ResourceUtil.getString("alter.3"));
	}
	// SCHEMA
	else if (s.length() > 6 && s.startsWith("SCHEMA ")){
		alterType = "SCHEMA";
		s = s.substring(6).trim();
		if (s.indexOf(' ') > 0){
			schemaName = s.substring(0, s.indexOf(' '));
			parseOptions(s.substring(s.indexOf(' ')).trim());
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// USER
	else if (s.length() > 4 && s.startsWith("USER ")){
		alterType = "USER";
		s = s.substring(4).trim();
		if (s.indexOf(' ') > 0){
			userName = s.substring(0, s.indexOf(' '));
			parseOptions(s.substring(s.indexOf(' ')).trim());
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// VIEW
	else if (s.length() > 4 && s.startsWith("VIEW ")){
		alterType = "VIEW";
		s = s.substring(4).trim();
		// 第一个空格作为对象名结束分隔符，后部是选项。
		if (s.indexOf(' ') > 0){
			// n is the qualified name and o is the rest. For example, "s1.v1 SET A 1" gives
			// schemaName "s1", viewName "v1" and options A=1.
			String n = s.substring(0, s.indexOf(" ")).trim();
			String o = s.substring(s.indexOf(" ")).trim();
			if (n.indexOf(".") > 0){
				schemaName = n.substring(0, n.indexOf("."));
				viewName = n.substring(n.indexOf(".") + 1);
			}else{
				schemaName = "";
				viewName = n;
			}
			parseOptions(o);
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// DICTIONARY
	else if (s.length() > 10 && s.startsWith("DICTIONARY ")){
		alterType = "DICTIONARY";
		s = s.substring(10).trim();
		// 第一个空格作为对象名结束分隔符，后部是选项。
		if (s.indexOf(' ') > 0){
			String n = s.substring(0, s.indexOf(" ")).trim();
			String o = s.substring(s.indexOf(" ")).trim();
			if (n.indexOf(".") > 0){
				schemaName = n.substring(0, n.indexOf("."));
				dictionaryName = n.substring(n.indexOf(".") + 1);
			}else{
				schemaName = "";
				dictionaryName = n;
			}
			// A bare RELOAD is stored as the key RELOAD with an empty value, without calling
			// parseOptions.
			if (o.equals("RELOAD"))
				options.put("RELOAD", "");
			else
				parseOptions(o);
		}else
			throw new HgException(ResourceUtil.getString("alter.2"));
	}
	// SESSION
	else if (s.length() > 7 && s.startsWith("SESSION ")){
		alterType = "SESSION";
		// Everything after SESSION is parsed as options, but execute only acts on AUTOCOMMIT.
		parseOptions(s.substring(7).trim());
	}
	// TABLE
	else if (s.length() > 5 && s.startsWith("TABLE ")){
		alterType = "TABLE";
		s = s.substring(5).trim();
		// 第一个空格作为对象名结束分隔符，表名可以加一层模式名作为前缀，分隔符为"."。
		String n = s.substring(0, s.indexOf(" ")).trim();
		String o = s.substring(s.indexOf(" ")).trim();
		if (n.indexOf(".") > 0){
			schemaName = n.substring(0, n.indexOf("."));
			tableName = n.substring(n.indexOf(".") + 1);
		}else{
			schemaName = "";
			tableName = n;
		}
		// 设置表选项
		if (o.startsWith("SET ")){
			actionCode = 1;
			parseOptions(o);
		}
		// 增加字段
		else if (o.startsWith("ADD ")){
			// The COLUMN keyword is optional; the remaining text is parsed by SqlUtil.parseColumns
			// into the definitions that execute adds.
			actionCode = 2;
			String p = o.substring(4);
			if (p.startsWith("COLUMN ")) p = p.substring(7);
			columnDefs = SqlUtil.parseColumns(p);
		}
		// 删除约束
		else if (o.startsWith("DROP CONSTRAINT ")){
			// This test must come before the generic "DROP " test. It shares code 3 with DROP
			// COLUMN but leaves columnDefs empty, so execute drops only the named constraints.
			// Names are split on bare commas here and trimmed in execute.
			actionCode = 3;
			columnDefs = new ArrayList();
			constraintNames = o.substring(16).trim().split(",");
		}
		// 删除字段
		else if (o.startsWith("DROP ")){
			actionCode = 3;
			String p = o.substring(5);
			if (p.startsWith("COLUMN ")) p = p.substring(7);
			columnDefs = SqlUtil.parseColumns(p);
		}
		// 修改字段
		else if (o.startsWith("MODIFY ")){
			actionCode = 4;
			String p = o.substring(7);
			if (p.startsWith("COLUMN ")) p = p.substring(7);
			String[] q = SqlUtil.split(p, ',');
			// 每个修改是用"TO"分隔的前后2个字段定义，将其解析为CaseField。因此修改后列的名称以COLUMNNAME,ATTRIBUTES形式表示。
			int i = -1;
			columnDefs = new ArrayList();
			for (int j = 0; j < q.length; j++){
				p = q[j].trim();
				// p.substring(i + 4) skips " TO ". For example, "c1 TO c2 VARCHAR(20)" gives usage
				// "c1", and if parseColumn names the definition "c2" its name becomes "c1,c2". A
				// part without " TO " throws parser.1.
				i = p.indexOf(" TO ");
				if (i > 0){
					String usage = p.substring(0, i).trim();
					CaseField cs = SqlUtil.parseColumn(p.substring(i + 4));
					cs.name = usage + "," + cs.name;
					columnDefs.add(cs);
				}else
					throw new HgException(ResourceUtil.getString("parser.1", new String[]{"TO"}));
			}
		}
		// 重载到内存
		else if (o.equals("RELOAD"))
			actionCode = 5;
		// 启用约束
		else if (o.startsWith("ENABLE ")){
			actionCode = 6;
			o = o.substring(7).trim();
			if (o.startsWith("CONSTRAINT ")) o = o.substring(11).trim();
			// Names are split on commas with surrounding spaces removed, so "c1, c2" gives "c2".
			constraintNames = o.split("\\s*,\\s*");
		}
		// 禁用约束
		else if (o.startsWith("DISABLE ")){
			actionCode = 7;
			o = o.substring(8).trim();
			if (o.startsWith("CONSTRAINT ")) o = o.substring(11).trim();
			constraintNames = o.split("\\s*,\\s*");
		}
		else
			throw new HgException(ResourceUtil.getString("alter.4"));
	}
	// ENTITY
	else if (s.length() > 6 && s.startsWith("ENTITY ")){
		alterType = "ENTITY";
		s = s.substring(6).trim();
		// 第一个空格作为对象名结束分隔符。
		String n = s.substring(0, s.indexOf(" ")).trim();
		String o = s.substring(s.indexOf(" ")).trim();
		if (n.indexOf(".") > 0){
			schemaName = n.substring(0, n.indexOf("."));
			entityName = n.substring(n.indexOf(".") + 1);
		}else{
			schemaName = "";
			entityName = n;
		}
		// 设置实体选项
		if (o.startsWith("SET ")){
			// The ENTITY branch of execute tests these same literal codes, 15 to 20, one per
			// sub-command.
			actionCode = 15;
			parseOptions(o);
		}
		// 增加属性或者关系
		else if (o.startsWith("ADD ")){
			String p = o.substring(4);
			if (p.startsWith("RELATION ")){
				actionCode = 19;
				p = p.substring(9).trim();
				// 例如：ADD RELATION aaa ON bbb
				if (p.indexOf(" ON ") > 0){
					// The split is at the first " ON ". For example, "ADD RELATION orders ON id =
					// oid" gives TAR_ENTITY "orders" and TAR_ON "id = oid".
					options.put("TAR_ENTITY", p.substring(0, p.indexOf(" ON ")));
					options.put("TAR_ON", p.substring(p.indexOf(" ON ") + 4));
				}else
					throw new HgException(ResourceUtil.getString("parser.1", "ON"));
			}else{
				if (p.startsWith("ATTRIBUTE ")) p = p.substring(10);
				columnDefs = SqlUtil.parseColumns(p);
				actionCode = 16;
			}
		}
		// 删除属性或关系
		else if (o.startsWith("DROP ")){
			String p = o.substring(5);
			if (p.startsWith("RELATION ")){
				actionCode = 20;
				p = p.substring(9).trim();
				// TAR_ENTITYS holds a String[] rather than a String, and execute casts it back.
				// The names are split on bare commas and are not trimmed.
				options.put("TAR_ENTITYS", p.split(","));
			}else{
				if (p.startsWith("ATTRIBUTE ")) p = p.substring(10);
				columnDefs = SqlUtil.parseColumns(p);
				actionCode = 17;
			}
		}
		// 修改属性
		else if (o.startsWith("MODIFY ")){
			actionCode = 18;
			String p = o.substring(7);
			if (p.startsWith("ATTRIBUTE ")) p = p.substring(10);
			String[] q = SqlUtil.split(p, ',');
			// 每个修改是用"TO"分隔的前后2个字段定义，将其解析为CaseField。因此修改后列的名称以COLUMNNAME,ATTRIBUTES形式表示。
			int i = -1;
			columnDefs = new ArrayList();
			for (int j = 0; j < q.length; j++){
				p = q[j].trim();
				i = p.indexOf(" TO ");
				if (i > 0){
					String usage = p.substring(0, i).trim();
					CaseField cs = SqlUtil.parseColumn(p.substring(i + 4));
					cs.name = usage + "," + cs.name;
					columnDefs.add(cs);
				}else
					throw new HgException(ResourceUtil.getString("parser.1", new String[]{"TO"}));
			}
		}
		else
			throw new HgException(ResourceUtil.getString("alter.4"));
	}
	// DIRECTORY
	else if (s.length() > 9 && s.startsWith("DIRECTORY ")){
		alterType = "DIRECTORY";
		s = s.substring(9).trim();
		// RENAME directory
		if (s.indexOf(" RENAME ") > 0){
			actionCode = ACTION_SET_ENTITY;
			directoryName = s.substring(0, s.indexOf(" RENAME ")).trim();
			newDirectoryName = s.substring(s.indexOf(" RENAME ") + 8).trim();
		}
		// ADD item
		else if (s.indexOf(" ADD ") > 0){
			actionCode = ACTION_ADD_ENTITY_ATTRIBUTE;
			directoryName = s.substring(0, s.indexOf(" ADD ")).trim();
			itemName = s.substring(s.indexOf(" ADD ") + 5).trim();
		}
		else if (s.indexOf(" DROP ") > 0){
			actionCode = ACTION_DROP_ENTITY_ATTRIBUTE;
			directoryName = s.substring(0, s.indexOf(" DROP ")).trim();
			itemName = s.substring(s.indexOf(" DROP ") + 6).trim();
		}
		else if (s.startsWith("ADD ")){
			actionCode = ACTION_ADD_ENTITY_ATTRIBUTE;
			directoryName = "";
			itemName = s.substring(4).trim();
		}
		else if (s.startsWith("DROP ")){
			actionCode = ACTION_DROP_ENTITY_ATTRIBUTE;
			directoryName = "";
			itemName = s.substring(5).trim();
		}
		// itemName is set only by the ADD and DROP forms, hence the null test. For example, "d1
		// ADD ITEM x FOR y" gives itemName "x FOR y" here, and then forName "y" and itemName "x"
		// below.
		if (itemName != null && itemName.startsWith("ITEM "))
			itemName = itemName.substring(5).trim();
		// ADD ITEM a FOR b
		if (actionCode == ACTION_ADD_ENTITY_ATTRIBUTE){
			if (itemName.indexOf(" FOR ") > 0){
				forName = itemName.substring(itemName.indexOf(" FOR ") + 5).trim();
				itemName = itemName.substring(0, itemName.indexOf(" FOR ")).trim();
			}else
				throw new HgException(ResourceUtil.getString("parser.1", new String[]{"FOR"}));
		}
	}
	else
		throw new HgException(ResourceUtil.getString("parser.2", new String[]{s}));
	// Any exception thrown above leaves prepared unset.
	prepared = true;
}

/**
 * 执行修改操作
 */
public void execute(Session session)throws HgException{
	super.execute(session);
	// ALTER SYSTEM
	if (alterType.equals("SYSTEM")){
		// ALTER SYSTEM KILL SESSION
		if (actionCode == ACTION_KILL_SESSION){
			Privileges.checkKillSession(session, sessionId);
			// The target is looked up by id in the database's session map and closed. If it shares
			// this session's connection id, session.database is cleared so this session no longer
			// refers to the database.
			Session sess = (Session)session.database.sessions.get(sessionId);
			if (sess != null){
				sess.close();
				if (sess.connId.equals(session.connId)){
					// 结束当前会话
					session.database = null;
				}
			}
			else
				throw new HgException(ResourceUtil.getString("obj.1", new String[]{sessionId}));
		}
	}
	// ALTER SCHEMA
	else if (alterType.equals("SCHEMA")){
		// The privilege check runs against the data source for the resolved schema name, while
		// alterSchema receives schemaName as it was parsed.
		Privileges.checkSchema(session, "ALTER_SCHEMA", session.database.getDataSource(session.resolveSchema(schemaName)));
		session.database.alterSchema(schemaName, options);
	}
	// ALTER USER
	else if (alterType.equals("USER")){
		Privileges.checkUser(session, "ALTER_USER", session.database.getUser(userName));
		session.database.alterUser(userName, options);
	}
	// ALTER VIEW
	else if (alterType.equals("VIEW")){
		DataSource ds = session.database.getDataSource(session.resolveSchema(schemaName));
		Privileges.checkView(session, "ALTER_VIEW", ds.getView(viewName));
		session.database.alterView(ds.name, viewName, options);
	}
	// ALTER DICTIONARY
	else if (alterType.equals("DICTIONARY")){
		Privileges.checkDictionary(session, "ALTER_DICTIONARY", session.resolveSchema(schemaName), dictionaryName);
		session.database.alterDictionary(session.resolveSchema(schemaName), dictionaryName, options);
	}
	// ALTER SESSION
	else if (alterType.equals("SESSION")){
		// Only AUTOCOMMIT is handled: its value is read as a boolean with a default of false, and
		// options without it throw alter.5.
		if (options.get("AUTOCOMMIT") != null)
			session.setAutoCommit(com.hg.util.MapValues.getBoolean(options, "AUTOCOMMIT", false));
		else
			throw new HgException(ResourceUtil.getString("alter.5"));
	}
	// ALTER TABLE
	else if (alterType.equals("TABLE")){
		// inds starts empty so that the size checks below still work when columnDefs is null, as
		// it is for SET, RELOAD, ENABLE and DISABLE.
		ArrayList inds = new ArrayList();
		// Index definitions are derived from the column definitions and applied after the columns
		// themselves for ADD, DROP and MODIFY.
		if (columnDefs != null)
			inds = SqlUtil.getIndexes(columnDefs);
		DataSource ds = session.database.getDataSource(session.resolveSchema(schemaName));
		// The privilege check on the found table runs before any change is made.
		Privileges.checkTable(session, "ALTER_TABLE", ds.findTable(tableName));
		// SET
		if (actionCode == 1){
			// 设置表选项。
			session.database.setTableOptions(session.resolveSchema(schemaName), tableName, options);
			// If NAME is among the options, the table is reloaded under that name; for example,
			// SET NAME t2 reloads t2.
			session.database.reloadTable(session.resolveSchema(schemaName), options.get("NAME") != null ? (String) options.get("NAME") : tableName);
		}
		// ADD COLUMN
		else if (actionCode == 2){
			// 增加字段
			if (columnDefs.size() > 0)
				session.database.addColumns(session.resolveSchema(schemaName), tableName, columnDefs);
			// 增加索引
			if (inds.size() > 0)
				session.database.addIndexes(ds.findTable(tableName), inds);
		}
		// DROP COLUMN
		else if (actionCode == 3){
			// 删除字段
			if (columnDefs.size() > 0)
				session.database.dropColumns(session.resolveSchema(schemaName), tableName, columnDefs);
			// 删除索引
			if (inds.size() > 0)
				session.database.dropIndexes(ds.findTable(tableName), inds);
			// 删除约束
			if (constraintNames != null){
				// Each trimmed constraint name is wrapped in a Field, and the list goes to
				// dropIndexes, the same call that drops column indexes above.
				ArrayList names = new ArrayList();
				for (int i = 0; i < constraintNames.length; i++)
					names.add(new com.hg.data.Field(constraintNames[i].trim()));
				session.database.dropIndexes(ds.findTable(tableName), names);
			}
		}
		// MODIFY COLUMN
		else if (actionCode == 4){
			// 修改列。每个表达式中包括列名与修改后的属性，列名与属性中间用","分开。
			session.database.modifyColumns(session.resolveSchema(schemaName), tableName, columnDefs);
			// 增加修改后定义中的约束
			if (inds.size() > 0)
				session.database.addIndexes(ds.findTable(tableName), inds);
		}
		// RELOAD
		else if (actionCode == 5){
			session.database.reloadTable(session.resolveSchema(schemaName), tableName);
		}
		// ENABLE
		else if (actionCode == 6){
			// The schema is resolved through resolveSchema, so an empty schema means the current one.
			session.database.setConstraintsEnabled(session.database.getDataSource(session.resolveSchema(schemaName)).getTable(tableName), constraintNames, true);
		}
		// DISABLE
		else if (actionCode == 7){
			session.database.setConstraintsEnabled(session.database.getDataSource(session.resolveSchema(schemaName)).getTable(tableName), constraintNames, false);
		}
	}
	// ALTER ENTITY
	else if (alterType.equals("ENTITY")){
		// Entities are checked with the ALTER_TABLE privilege name, using the resolved schema and
		// the entity name.
		Privileges.checkEntity(session, "ALTER_TABLE", session.resolveSchema(schemaName), entityName);
		// SET
		if (actionCode == 15){
			session.database.setEntityOptions(session.resolveSchema(schemaName), entityName, options);
		}
		// ADD ATTRIBUTE
		else if (actionCode == 16){
			session.database.addAttributes(session.resolveSchema(schemaName), entityName, columnDefs);
		}
		// DROP ATTRIBUTE
		else if (actionCode == 17){
			session.database.dropAttributes(session.resolveSchema(schemaName), entityName, columnDefs);
		}
		// MODIFY ATTRIBUTE
		else if (actionCode == 18){
			session.database.modifyAttributes(session.resolveSchema(schemaName), entityName, columnDefs);
		}
		// ADD RELATION
		else if (actionCode == 19){
			// The target entity and the ON text come from the options map that prepare filled for
			// ADD RELATION.
			session.database.addRelation(session.resolveSchema(schemaName), entityName, (String)options.get("TAR_ENTITY"),(String)options.get("TAR_ON"));
		}
		// DROP RELATION
		else if (actionCode == 20){
			session.database.dropRelations(session.resolveSchema(schemaName), entityName, (String[])options.get("TAR_ENTITYS"));
		}
	}
	// ALTER DIRECTORY
	else if (alterType.equals("DIRECTORY")){
		// Codes 9, 10 and 11 are the ones prepare set for RENAME, ADD and DROP.
		if (actionCode == 9){
			session.database.directory.renameItem(session, directoryName, newDirectoryName);
		}
		// ADD item
		else if (actionCode == 10){
			// 完整路径
			String path = directoryName.length() > 0 ? directoryName + "/" + itemName : itemName;
			// With directoryName "d1" and itemName "x" the path is "d1/x"; an empty directoryName
			// leaves just "x".
			session.database.directory.addItem(session, path, forName);
		}
		// DROP item
		else if (actionCode == 11){
			// 完整路径
			String path = directoryName.length() > 0 ? directoryName + "/" + itemName : itemName;
			session.database.directory.removeItem(session, path);
		}
	}
	else {
		throw new HgException(ResourceUtil.getString("parser.2", new String[]{alterType}));
	}
}

}
