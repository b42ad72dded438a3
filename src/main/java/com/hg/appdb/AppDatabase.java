/*
 * Builds and maintains an in-memory catalog of schemas, users and roles, backed by rows in the SYS
 * schema's metadata tables. The constructor creates the system session and the SYS schema from two
 * bootstrap tables whose rows define the remaining SYS tables. It then calls loadMetadata, which
 * reads users, roles, every registered JDBC, XML, TXT, EXCEL, RAM, BIN and HTML source, and the
 * cross-table constraints into schema objects kept in the inherited tables map. The public create,
 * drop, alter, grant and revoke methods write the matching SYS rows through the system session and
 * change the live objects, so loadMetadata finds them on the next start. Metadata filters are
 * SQL-like strings built by wrapping names in single quotes.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.FieldListParser;
import com.hg.sql.ForeignKeyConstraint;
import com.hg.sql.AccessTable;
import com.hg.sql.StringArrayCommand;
import com.hg.sql.FuncParam;
import com.hg.sql.SequenceDef;
import com.hg.sql.Session;
import com.hg.sql.SysSchemaHandler;
import com.hg.sql.FieldCopier;
import com.hg.sql.Trigger;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 应用数据库。管理元数据库中登记的各类数据源模式，以及用户、角色和各模式中的数据库对象。
 */

public class AppDatabase extends com.hg.sql.QueryContext {

	/**
	 * 注册在元库中的用户列表
	 */
	private HashMap users = new HashMap();

	/**
	 * 注册在元库中的角色列表
	 */
	private HashMap roles = new HashMap();

	/**
	 * 默认系统模式
	 */
	protected com.hg.sql.Schema database;

	protected String rootPath = "";

	/**
	 * 系统会话
	 */
	private Session session;

	/**
	 * 数据路径
	 */
	protected String dataPath = "";

	/**
	 * Charset given to the SYS schema's files and to the PUBLIC XML source row that loadMetadata
	 * appends in memory.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * 构建应用数据库实例
	 * 
	 * @param name
	 *            名称
	 * @param path
	 *            路径
	 * @throws HgException
	 *             异常信息
	 */
	public AppDatabase(String name, String path) throws HgException {
		String realPath;
		this.name = name;
		// dataPath is normalized once because it is resolved twice: here through
		// SysManager.getRealPath for the SYS schema location, and again at the end of loadMetadata
		// for the directory file SYS/T_DIRECTORY.XML.
		this.dataPath = com.hg.util.FilePath.normalize(path);

		// The system session is the one passed to every metadata insert, update, delete and load
		// in this class. It is built around a TableInfo named SYS and flagged as system.
		session = new InternalSqlSession(this, new com.hg.sql.TableInfo("SYS", "SYS", "SYS"));
		session.setSystem(true);
		// session.user.items is the role list of the session's user, the same kind of list that
		// loadMetadata and grantRoles fill for registered users. Adding a DBA role here gives the
		// system session that role without any USER_ROLE row.
		session.user.items.add(new com.hg.sql.DbRole("DBA"));

		realPath = SysManager.getRealPath(dataPath);
		com.hg.util.Log.info(
				new StringBuffer("启动数据库").append(name).append(",路径:").append(realPath).toString());

		// 加载系统模式
		database = new XmlDatabase("SYS", new StringBuffer(String.valueOf(realPath)).append("SYS").toString(), this);
		// The SYS schema lives at the real data path followed by "SYS" and is read with
		// DEFAULT_CHARSET. At this point its tables map holds nothing; the bootstrap tables below
		// are added by hand.
		database.charset = AppDatabase.DEFAULT_CHARSET;

		// SYS_DATASET 数据源表初始化
		XmlTable sys_dataset = new XmlTable("SYS_DATASET", null,
				new StringBuffer(getSysPrefix()).append("T_SYS_DATASET.XML").toString(), new ArrayList());
		// SYS_DATASET and SYS_DATASET_FIELD are declared in code with fixed columns and read from
		// class resources under getSysPrefix. The other SYS tables queried later by name (USER,
		// ROLE, INDEX, TRIGGER and the rest) exist only because rows of these two tables describe
		// them.
		sys_dataset.columns.add(new XmlAttrField("F_NAME", Types.VARCHAR));
		sys_dataset.columns.add(new XmlAttrField("F_TABLE", Types.VARCHAR));

		// SYS_DATASET_FIELD 数据源字段表初始化
		com.hg.sql.Table sysDatasetField = new XmlTable("SYS_DATASET_FIELD", null,
				new StringBuffer(getSysPrefix()).append("T_SYS_DATASET_FIELD.XML").toString(), new ArrayList());
		sysDatasetField.columns.add(new XmlAttrField("F_SET_NAME", Types.VARCHAR));
		sysDatasetField.columns.add(new XmlAttrField("F_NAME", Types.VARCHAR));
		sysDatasetField.columns.add(new XmlAttrField("F_TYPE", Types.VARCHAR));

		// Both bootstrap tables are put into the SYS schema before the loop, so the
		// index-and-trigger pass over database.tables below covers them too and they can be
		// reached by name like any other SYS table.
		database.tables.put(sys_dataset.name, sys_dataset);
		database.tables.put(sysDatasetField.name, sysDatasetField);

		// A null condition reads every row. Each described table becomes an XmlTable owned by the
		// SYS schema, reading the record's file stem with ".XML" appended, and is registered under
		// its name.
		ArrayList datasetList = DatasetRecord.fromRowSet(sys_dataset.query(null, "", null));
		for (int i = 0; i < datasetList.size(); i++) {
			DatasetRecord dsRecord = (DatasetRecord) datasetList.get(i);
			XmlTable xmlDataset = new XmlTable(dsRecord.name, database,
					new StringBuffer(String.valueOf(dsRecord.file)).append(".XML").toString(), new ArrayList());
			// Field rows are filtered per table by F_SET_NAME equal to the table name, so a table
			// with no field rows is created with an empty column list.
			ArrayList fieldset = FieldSpec
					.fromRowSet(sysDatasetField.query(null, "",new Condition(null, new StringBuffer("F_SET_NAME='").append(xmlDataset.name).append("'").toString())));
			for (int j = 0; j < fieldset.size(); j++) {
				FieldSpec fieldRecord = (FieldSpec) fieldset.get(j);
				XmlAttrField xmlField = new XmlAttrField(fieldRecord.name, fieldRecord.type);
				xmlDataset.columns.add(xmlField);
			}
			database.tables.put(xmlDataset.name, xmlDataset);
		}
		// loadIndexesAndTriggers itself queries the SYS tables INDEX and TRIGGER by name, so it is
		// run in a separate pass once every described SYS table has been registered.
		Iterator it = database.tables.keySet().iterator();
		while (it.hasNext()) {
			this.loadIndexesAndTriggers(database, (com.hg.sql.Table) database.tables.get(it.next()));
		}

		// TASK_LOG 任务日志表初始化
		ArrayList taskLogDataset = new ArrayList();
		// TASK_LOG is an in-memory dataset of five fields built from names only, owned by the SYS
		// schema.
		taskLogDataset.add(new Field("CONN_ID"));
		taskLogDataset.add(new Field("TASK_ID"));
		taskLogDataset.add(new Field("DATETIME"));
		taskLogDataset.add(new Field("SUCCESS"));
		taskLogDataset.add(new Field("RESULT"));
		new RamDataset("TASK_LOG", database, taskLogDataset);

		// DIC 数据字典库初始化
		XmlTable dic = new XmlTable("DIC", null, new StringBuffer(getSysPrefix()).append("T_DIC.XML").toString(),
				new ArrayList());
		// DIC and DIC_FIELD are added after the index-and-trigger pass above, so no INDEX or
		// TRIGGER rows are applied to them during construction.
		dic.columns.add(new XmlAttrField("F_TABLE", Types.VARCHAR));
		dic.columns.add(new XmlAttrField("F_DS_NAME", Types.VARCHAR));
		dic.columns.add(new XmlAttrField("F_COMMENT", Types.VARCHAR));
		database.tables.put(dic.name, dic);

		// DIC_FIELD 数据字典字段库初始化
		XmlTable dicField = new XmlTable("DIC_FIELD", null,
				new StringBuffer(getSysPrefix()).append("T_DIC_FIELD.XML").toString(), new ArrayList());
		dicField.columns.add(new XmlAttrField("F_NAME", Types.VARCHAR));
		dicField.columns.add(new XmlAttrField("F_DS_NAME", Types.VARCHAR));
		dicField.columns.add(new XmlAttrField("F_TABLE", Types.VARCHAR));
		dicField.columns.add(new XmlAttrField("F_DATA_TYPE", Types.VARCHAR));
		dicField.columns.add(new XmlAttrField("F_COMMENT", Types.VARCHAR));

		database.tables.put(dicField.name, dicField);


		// loadMetadata has to come last: it queries USER, ROLE, the *_DATASOURCE tables and others
		// through database.query, and those tables were registered in the SYS schema only by the
		// steps above.
		loadMetadata();
	}

	/**
	 * SYS模式元数据表所在的类资源路径前缀
	 * 
	 * @return SYS模式前缀
	 */
	private String getSysPrefix() {
		return "class://com.hg.appdb.AppdbConfig/SYS/";
	}

	/**
	 * Rebuilds the whole catalog from SYS rows in a fixed order. Users come first because role
	 * membership resolves each F_USER through the users map. The SYS schema's own objects load
	 * before any external source, then each source type is read into schema objects that go into
	 * the inherited tables map. loadSessionObjects runs once all schemas are registered, since
	 * constraint rows name datasets in any schema. The helper objects are created last from the
	 * finished SYS schema.
	 */
	private void loadMetadata() throws HgException {
		UserRecord aUser;
		com.hg.sql.TableInfo user;
		RowSet userPrivilegeSet;
		RowSet filtered;
		Row aRow;
		int i, j;

		// Each USER row becomes a TableInfo built from name, password and default schema; login
		// later compares the given password with this object's type field, which alterUser also
		// updates.
		ArrayList userList = UserRecord.fromRowSet(database.query(null, "USER", "", ""));

		// USER_PRIVILEGE is read once and filtered per user in memory with FieldCopier.filter,
		// instead of issuing one metadata query per user.
		userPrivilegeSet = database.query(null, "USER_PRIVILEGE", "", "");
		for (i = 0; i < userList.size(); i++) {
			aUser = (UserRecord) userList.get(i);
			user = new com.hg.sql.TableInfo(aUser.name, aUser.password, aUser.schema);

			filtered = FieldCopier.filter(null, userPrivilegeSet, "",
					new Condition(null, new StringBuffer("F_USER = '").append(user.name).append("'").toString()));
			for (j = 0; j < filtered.size(); j++) {
				aRow = filtered.get(j);
				// Privileges are kept in user.map keyed by the F_PRIVILEGE value with the
				// F_CONDITION value as the entry; if one user has two rows for the same privilege,
				// the row read last replaces the earlier one.
				user.map.put(aRow.get("F_PRIVILEGE"), aRow.get("F_CONDITION"));
			}

			users.put(user.name, user);
		}

		// Role privileges and user-role links are likewise read once each and filtered per role in
		// the loop below.
		RowSet userRoleSet = database.query(null, "USER_ROLE", "", "");
		RowSet rolePrivilegeSet = database.query(null, "ROLE_PRIVILEGE", "", "");
		ArrayList roleList = NameRecord.fromRowSet(database.query(null, "ROLE", "", ""));
		for (i = 0; i < roleList.size(); i++) {
			NameRecord aRole = (NameRecord) roleList.get(i);
			com.hg.sql.DbRole role = new com.hg.sql.DbRole(aRole.name);

			filtered = FieldCopier.filter(null, rolePrivilegeSet, "",
					new Condition(null, new StringBuffer("F_ROLE = '").append(role.name).append("'").toString()));
			for (j = 0; j < filtered.size(); j++) {
				aRow = filtered.get(j);
				// role.options has the same shape as user.map: privilege name to condition, with a
				// later duplicate overwriting an earlier one.
				role.options.put(aRow.get("F_PRIVILEGE"), aRow.get("F_CONDITION"));
			}

			filtered = FieldCopier.filter(null, userRoleSet, "",
					new Condition(null, new StringBuffer("F_ROLE = '").append(role.name).append("'").toString()));
			for (j = 0; j < filtered.size(); j++) {
				aRow = filtered.get(j);
				// Every F_USER in USER_ROLE must name a user loaded above, because the looked-up
				// TableInfo is dereferenced at once.
				user = (com.hg.sql.TableInfo) users.get(aRow.get("F_USER"));
				// Membership is stored on both sides, the role in user.items and the user in
				// role.columns; dropUser, dropRole and grantRoles work on both lists, so they have
				// to stay in step.
				user.items.add(role);
				role.columns.add(user);
			}
			roles.put(role.name, role);
		}

		// The SYS schema's entities, views, sequences, procedures, synonyms and dictionaries are
		// loaded before it is registered under its name in the inherited tables map, where
		// createSchema and dropSchema look schemas up.
		loadDataSources(database);
		tables.put(database.name, database);

		DbSession jdbcDb;
		ArrayList jdbcDbList = JdbcDatasourceRecord.fromRowSet(database.query(null, "JDBC_DATASOURCE", "", ""));
		for (i = 0; i < jdbcDbList.size(); i++) {
			JdbcDatasourceRecord aJdbc = (JdbcDatasourceRecord) jdbcDbList.get(i);

			com.hg.util.JdbcInfo info = new com.hg.util.JdbcInfo();
			info.driver = aJdbc.driver;
			info.url = aJdbc.url;
			info.user = aJdbc.user;
			info.password = aJdbc.password;
			jdbcDb = new DbSession(aJdbc.name, info);
			// F_LOAD_TYPE holds the integer constant written as text by addJdbcDatasource or
			// alterSchema; a missing or unconvertible value falls back to LOAD_MANUAL.
			jdbcDb.loadType = com.hg.util.ValueConverter.toInt(aJdbc.loadType, DbSession.LOAD_MANUAL);
			jdbcDb.dbSchema = aJdbc.schema;
			// The JDBC schema's datasets are filled by loadSqlTables, either from JDBC_DATASET
			// metadata or by the schema's own loadTables, before its views, sequences and other
			// objects are loaded.
			loadSqlTables(jdbcDb);

			loadDataSources(jdbcDb);
			tables.put(aJdbc.name, jdbcDb);
		}

		XmlDatabase xmlDb;
		RowSet xmlDbSet = database.query(null, "XML_DATASOURCE", "", "");
		Row xmlDbRow;
		// A PUBLIC row with URL ${DBHOME}PUBLIC and the default charset is appended to the query
		// result, so PUBLIC is loaded as an XML source even without its own XML_DATASOURCE row;
		// dropSchema refuses to drop it.
		xmlDbRow = xmlDbSet.add();
		xmlDbRow.set("F_NAME", "PUBLIC");
		xmlDbRow.set("F_URL", "${DBHOME}PUBLIC");
		xmlDbRow.set("F_CHARSET", AppDatabase.DEFAULT_CHARSET);

		ArrayList xmlDbList = XmlDataSourceDef.fromRowSet(xmlDbSet);
		for (i = 0; i < xmlDbList.size(); i++) {
			XmlDataSourceDef aDef = (XmlDataSourceDef) xmlDbList.get(i);
			xmlDb = new XmlDatabase(aDef.name, aDef.url, this);
			xmlDb.charset = aDef.charset;
			// Dataset rows for this source are read with the same XmlDataSourceDef converter as
			// the source rows. Field rows for all of the source's datasets come back in one query
			// and are matched to each dataset by setName in the inner loop.
			ArrayList xmlDsList = XmlDataSourceDef
					.fromRowSet(database.query(null, "XML_DATASET", "", new StringBuffer("F_DS_NAME = '").append(xmlDb.name).append("'").toString()));
			ArrayList xmlFieldSet = FieldInfo
					.fromRowSet(database.query(null, "XML_DATASET_FIELD","", new StringBuffer("F_DS_NAME = '").append(xmlDb.name).append("'").toString()));
			for (j = 0; j < xmlDsList.size(); j++) {
				XmlDataSourceDef dsRecord = (XmlDataSourceDef) xmlDsList.get(j);
				XmlTable xmlDataset = new XmlTable(dsRecord.name, xmlDb, dsRecord.url, new ArrayList());
				xmlDataset.charset = dsRecord.charset;
				xmlDataset.rowTag = dsRecord.rowElement;
				xmlDataset.tableTag = dsRecord.tableElement;
				// rowPath is overridden only when the row has a non-empty XPath; otherwise the
				// value set when the XmlTable was constructed is kept.
				if (dsRecord.rowXpath != null && dsRecord.rowXpath.length() > 0) {
					xmlDataset.rowPath = dsRecord.rowXpath;
				}

				for (int k = 0; k < xmlFieldSet.size(); k++) {
					FieldInfo fieldRecord = (FieldInfo) xmlFieldSet.get(k);
					if (fieldRecord.setName.equals(xmlDataset.name)) {
						XmlAttrField xmlField = new XmlAttrField(fieldRecord.name, fieldRecord.type);
						// F_FORMAT must be numeric when present, since Integer.parseInt throws on
						// any other non-empty text and the exception ends the whole load.
						if (fieldRecord.format != null && fieldRecord.format.length() > 0)
							xmlField.kind = Integer.parseInt(fieldRecord.format);
						// Attribute and element names fall back to the field name: a field CODE
						// with neither an attribute nor an element set gets extra CODE and xmlName
						// CODE, while an element ITEM_CODE would give xmlName ITEM_CODE.
						if (fieldRecord.attribute != null && fieldRecord.attribute.length() > 0)
							xmlField.extra = fieldRecord.attribute;
						else
							xmlField.extra = fieldRecord.name;
						if (fieldRecord.element != null && fieldRecord.element.length() > 0)
							xmlField.xmlName = fieldRecord.element;
						else
							xmlField.xmlName = xmlField.name;

						xmlField.seq = fieldRecord.sequence;
						xmlField.notnull = fieldRecord.notNull;

						xmlDataset.columns.add(xmlField);
					}
				}
				// Indexes and triggers are attached once the dataset has all its columns, and only
				// then is the dataset registered in its schema under the metadata name.
				loadIndexesAndTriggers(xmlDb, xmlDataset);
				xmlDb.tables.put(dsRecord.name, xmlDataset);
			}

			loadDataSources(xmlDb);
			tables.put(aDef.name, xmlDb);
		}

		TxtFileTable textDb;
		ArrayList textDbList = FileSourceDef.fromRowSet(database.query(null, "TXT_DATASOURCE", "", ""));
		for (i = 0; i < textDbList.size(); i++) {
			FileSourceDef aDef = (FileSourceDef) textDbList.get(i);
			textDb = new TxtFileTable(aDef.name, aDef.url, this);
			textDb.charset = aDef.charset;

			// TXT dataset and field rows are filtered by the schema name; as in the XML branch,
			// fields are matched to datasets by setName.
			ArrayList dsTextList = TextFormatDef.fromRowSet(database.query(null, "TXT_DATASET", "", "F_DS_NAME = '" + textDb.name + "'"));
			ArrayList textFieldSet =FieldDef.fromRowSet(database.query(null, "TXT_DATASET_FIELD", "", "F_DS_NAME = '" + textDb.name + "'"));
			for (j = 0; j < dsTextList.size(); j++) {
				TextFormatDef dsRecord = (TextFormatDef) dsTextList.get(j);
				TxtDataset textDataset = new TxtDataset(dsRecord.name, textDb, dsRecord.url, new ArrayList());
				textDataset.charset = dsRecord.charset;
				// Separators are stored in encoded form by createTxtDatasetWithOptions and
				// setTableOptions, and decoded here into what the dataset uses.
				textDataset.rowSeparator = TxtDataset.decodeSeparator(dsRecord.rowSep);
				textDataset.fieldSeparator = TxtDataset.decodeSeparator(dsRecord.fieldSep);

				for (int k = 0; k < textFieldSet.size(); k++) {
					FieldDef fieldRecord = (FieldDef) textFieldSet.get(k);
					if (fieldRecord.setName.equals(textDataset.name)) {
						Field txtField = new Field(fieldRecord.name, fieldRecord.type);
						txtField.seq = fieldRecord.sequence;
						txtField.notnull = fieldRecord.notNull;

						textDataset.columns.add(txtField);
					}
				}
				loadIndexesAndTriggers(textDb, textDataset);
				textDb.tables.put(dsRecord.name, textDataset);
			}

			loadDataSources(textDb);
			tables.put(aDef.name, textDb);
		}

		ExcelDatabase excelDb;
		ArrayList excelDbList = NameUrlRecord.fromRowSet(database.query(null, "EXCEL_DATASOURCE", "", ""));
		for (i = 0; i < excelDbList.size(); i++) {
			NameUrlRecord axclDb = (NameUrlRecord) excelDbList.get(i);
			excelDb = new ExcelDatabase(axclDb.name, axclDb.url, this);

			ArrayList excelDsList = ExcelSource
					.fromRowSet(database.query(null, "EXCEL_DATASET", "", new StringBuffer("F_DS_NAME = '").append(excelDb.name).append("'").toString()));

			for (j = 0; j < excelDsList.size(); j++) {
				ExcelSource dsRecord = (ExcelSource) excelDsList.get(j);
				// Excel datasets take their sheet index, first row and first column from the
				// metadata row, the values written by createExcelDatasetWithOptions or
				// setTableOptions.
				ExcelSheet excelDs = new ExcelSheet(dsRecord.name, excelDb, dsRecord.url, new ArrayList());
				excelDs.sheetIndex = dsRecord.sheetIndex;
				excelDs.firstRow = dsRecord.beginRow;
				excelDs.firstColumn = dsRecord.beginColumn;

				// Unlike the XML and TXT branches, Excel fields are queried per dataset with both
				// F_DS_NAME and F_SET_NAME in the filter, so the inner loop needs no setName
				// check.
				ArrayList fieldList =FieldDef
						.fromRowSet(database.query(null, "EXCEL_DATASET_FIELD", "", new StringBuffer("F_DS_NAME = '").append(excelDb.name).append("' AND F_SET_NAME='").append(excelDs.name).append("'").toString()));
				for (int k = 0; k < fieldList.size(); k++) {
					FieldDef fieldRecord = (FieldDef) fieldList.get(k);
					Field excelField = new Field(fieldRecord.name, fieldRecord.type);
					excelField.seq = fieldRecord.sequence;
					excelField.notnull = fieldRecord.notNull;
					excelDs.columns.add(excelField);
				}
				loadIndexesAndTriggers(excelDb, excelDs);
				excelDb.tables.put(dsRecord.name, excelDs);
			}
			loadDataSources(excelDb);
			tables.put(axclDb.name, excelDb);
		}

		RamSource ramDb;
		ArrayList ramDbList = NameRecord.fromRowSet(database.query(null, "RAM_DATASOURCE", "", ""));
		for (i = 0; i < ramDbList.size(); i++) {
			NameRecord ramInfo = (NameRecord) ramDbList.get(i);
			ramDb = new RamSource(ramInfo.name);

			ArrayList dsSetList = DsNameRecord
					.fromRowSet(database.query(null, "RAM_DATASET", "", new StringBuffer("F_DS_NAME = '").append(ramDb.name).append("'").toString()));
			for (j = 0; j < dsSetList.size(); j++) {
				DsNameRecord dsname = (DsNameRecord) dsSetList.get(j);
				// RAM datasets start with an empty column list that the per-dataset field rows
				// below fill, again filtered by both schema and dataset name.
				RamDataset ramDs = new RamDataset(dsname.name, ramDb, new ArrayList());

				ArrayList fieldList = FieldDef
						.fromRowSet(database.query(null, "RAM_DATASET_FIELD", "", new StringBuffer("F_DS_NAME = '").append(ramDb.name).append("' AND F_SET_NAME='").append(ramDs.name).append("'").toString()));
				for (int k = 0; k < fieldList.size(); k++) {
					FieldDef fieldRecord = (FieldDef) fieldList.get(k);
					Field ramField = new Field(fieldRecord.name, fieldRecord.type);
					ramField.seq = fieldRecord.sequence;
					ramField.notnull = fieldRecord.notNull;
					ramDs.columns.add(ramField);
				}
				loadIndexesAndTriggers(ramDb, ramDs);
				ramDb.tables.put(dsname.name, ramDs);
			}
			loadDataSources(ramDb);
			tables.put(ramInfo.name, ramDb);
		}

		BinSource binDb;
		ArrayList binDbList = DbUrlEntry
				.fromRowSet(database.query(null, "BIN_DATASOURCE", "", ""));
		for (i = 0; i < binDbList.size(); i++) {
			DbUrlEntry binInfo = (DbUrlEntry) binDbList.get(i);
			binDb = new BinSource(binInfo.name, binInfo.url, this);

			ArrayList dsSetList = DataSourceDef
					.fromRowSet(database.query(null, "BIN_DATASET", "", new StringBuffer("F_DS_NAME = '").append(binDb.name).append("'").toString()));
			ArrayList fieldSetList = FieldDef
					.fromRowSet(database.query(null, "BIN_DATASET_FIELD", "", new StringBuffer("F_DS_NAME = '").append(binDb.name).append("'").toString()));
			for (j = 0; j < dsSetList.size(); j++) {
				DataSourceDef dsname = (DataSourceDef) dsSetList.get(j);
				// BIN datasets become MemoryTable objects given the dataset row's url; fields are
				// read once per source and matched by setName.
				MemoryTable binDs = new MemoryTable(dsname.name, binDb, dsname.url, new ArrayList());
				
				for (int k = 0; k < fieldSetList.size(); k++) {
					FieldDef fieldRecord = (FieldDef) fieldSetList.get(k);
					if (fieldRecord.setName.equals(binDs.name)) {
						Field binField = new Field(fieldRecord.name, fieldRecord.type);
						binField.seq = fieldRecord.sequence;
						binField.notnull = fieldRecord.notNull;
						binDs.columns.add(binField);
					}
				}
				loadIndexesAndTriggers(binDb, binDs);

				binDb.tables.put(dsname.name, binDs);
			}
			loadDataSources(binDb);
			tables.put(binInfo.name, binDb);
		}

		HtmlDatabase htmlDb;
		ArrayList htmlDbList = FileSourceDef.fromRowSet(database.query(null, "HTML_DATASOURCE", "", ""));
		for (i = 0; i < htmlDbList.size(); i++) {
			FileSourceDef aDef = (FileSourceDef) htmlDbList.get(i);
			htmlDb = new HtmlDatabase(aDef.name, aDef.url, this);
			htmlDb.charset = aDef.charset;
			ArrayList htmlDsList = XmlDataSourceDef
					.fromRowSet(database.query(null, "HTML_DATASET", "", new StringBuffer("F_DS_NAME = '").append(htmlDb.name).append("'").toString()));

			ArrayList htmlFieldSet = FieldInfo
					.fromRowSet(database.query(null, "HTML_DATASET_FIELD", "", new StringBuffer("F_DS_NAME = '").append(htmlDb.name).append("'").toString()));
			for (j = 0; j < htmlDsList.size(); j++) {
				XmlDataSourceDef dsRecord = (XmlDataSourceDef) htmlDsList.get(j);
				// HTML datasets reuse the XML dataset row format, but rowSelector is set from the
				// row XPath even when it is empty, whereas the XML branch keeps its default in
				// that case.
				WebSource htmlDataset = new WebSource(dsRecord.name, htmlDb, new ArrayList());
				htmlDataset.fileName = dsRecord.url;
				htmlDataset.charset = dsRecord.charset;
				htmlDataset.rowSelector = dsRecord.rowXpath;

				for (int k = 0; k < htmlFieldSet.size(); k++) {
					FieldInfo fieldRecord = (FieldInfo) htmlFieldSet.get(k);
					if (fieldRecord.setName.equals(htmlDataset.name)) {
						// HTML fields take format, attribute and element the same way as XML
						// fields, but sequence and not-null flags are not copied;
						// createHtmlDataset does not write them either.
						XmlAttrField htmlField = new XmlAttrField(fieldRecord.name, fieldRecord.type);
						if (fieldRecord.format != null && fieldRecord.format.length() > 0)
							htmlField.kind = Integer.parseInt(fieldRecord.format);
						if (fieldRecord.attribute != null && fieldRecord.attribute.length() > 0)
							htmlField.extra = fieldRecord.attribute;
						else
							htmlField.extra = fieldRecord.name;
						if (fieldRecord.element != null && fieldRecord.element.length() > 0)
							htmlField.xmlName = fieldRecord.element;
						else
							htmlField.xmlName = htmlField.name;
						htmlDataset.columns.add(htmlField);
					}
				}
				loadIndexesAndTriggers(htmlDb, htmlDataset);
				htmlDb.tables.put(dsRecord.name, htmlDataset);
			}
			loadDataSources(htmlDb);
			tables.put(aDef.name, htmlDb);
		}

		// Constraint wiring resolves datasets in every schema by name, so it runs only after all
		// sources are in the tables map.
		this.loadSessionObjects();

		// These inherited helpers are built from the fully loaded SYS schema; the directory file
		// sits under the real data path at SYS/T_DIRECTORY.XML.
		this.fallbackResolver = new SysSchemaHandler(database);
		this.dbInfo = new com.hg.sql.DbInfo(database);
		this.directory = new com.hg.sql.DirectoryNode(
				new StringBuffer(String.valueOf(SysManager.getRealPath(dataPath))).append("SYS/T_DIRECTORY.XML").toString());
	}

	/**
	 * Loads the non-dataset objects of one schema from SYS rows filtered by F_DS_NAME. It is
	 * called once for SYS and once for each external source after that source's datasets are
	 * registered; for SYS, loadViews also adds the built-in system views.
	 */
	private void loadDataSources(com.hg.sql.Schema aDb) throws HgException {
		loadEntities(aDb);
		loadViews(aDb);
		loadSequences(aDb);
		loadProcedures(aDb);
		loadSynonyms(aDb);
		loadDictionaries(aDb);
	}

	/**
	 * Attaches checks, foreign keys, primary keys and unique keys from the DATASET_* tables to
	 * datasets in any schema. Each row names its schema and dataset, which are resolved with
	 * getSchema and getTable, so every schema referenced there must already be registered.
	 */
	private void loadSessionObjects() throws HgException {
		int i;
		Row aRow;

		RowSet checkSet = database.query(null, "DATASET_CHECK", "", "");
		for (i = 0; i < checkSet.size(); i++) {
			aRow = checkSet.get(i);
			com.hg.sql.Schema aDb = this.getSchema(aRow.getString("F_DS_NAME"));
			com.hg.sql.Table table = aDb.getTable(aRow.getString("F_SET_NAME"));
			// F_ENABLE goes through toBooleanOrFalse, so a missing or unparseable flag loads the
			// constraint disabled.
			table.rules.add(new com.hg.sql.ConditionCheck(aRow.getString("F_NAME"),
					aRow.getString("F_CONDITION"), com.hg.util.ValueConverter.toBooleanOrFalse(aRow.get("F_ENABLE"))));
		}

		RowSet fkSet = database.query(null, "DATASET_FK", "", "");
		for (i = 0; i < fkSet.size(); i++) {
			aRow = fkSet.get(i);
			com.hg.sql.Table parent = this.getSchema(aRow.getString("F_PDS_NAME")).getTable(aRow.getString("F_PSET_NAME"));
			com.hg.sql.Table child = this.getSchema(aRow.getString("F_CDS_NAME")).getTable(aRow.getString("F_CSET_NAME"));

			ForeignKeyConstraint fKey = new ForeignKeyConstraint(aRow.getString("F_NAME"), com.hg.util.ValueConverter.toBooleanOrFalse(aRow.get("F_ENABLE")));
			// Field lists are stored comma-joined and split back in stored order, so F_PFIELDS
			// "ID,TYPE" becomes the array {"ID","TYPE"}.
			fKey.parentColumns = aRow.getString("F_PFIELDS").split(",");
			fKey.childColumns = aRow.getString("F_CFIELDS").split(",");
			fKey.parentTable = parent;
			fKey.childTable = child;
			// One constraint object is held by both tables, in the parent's cascadeRules and the
			// child's foreignKeys; dropTable and dropIndexes reach the other side through
			// parentTable and childTable to unlink it.
			parent.cascadeRules.add(fKey);
			child.foreignKeys.add(fKey);

		}

		RowSet pkSet = database.query(null, "DATASET_PK", "", "");
		for (i = 0; i < pkSet.size(); i++) {
			aRow = pkSet.get(i);
			com.hg.sql.Table table = this.getSchema(aRow.getString("F_DS_NAME")).getTable(aRow.getString("F_SET_NAME"));
			// A dataset holds a single primary key, so a second DATASET_PK row for the same
			// dataset replaces the first in memory; the key keeps a back reference to its table.
			table.primaryKey = new StringArrayCommand(aRow.getString("F_NAME"), aRow.getString("F_FIELDS").split(","),
					com.hg.util.ValueConverter.toBooleanOrFalse(aRow.get("F_ENABLE")));
			table.primaryKey.table = table;
		}

		RowSet ukSet = database.query(null, "DATASET_UK", "", "");
		for (i = 0; i < ukSet.size(); i++) {
			aRow = ukSet.get(i);
			com.hg.sql.Table table = this.getSchema(aRow.getString("F_DS_NAME")).getTable(aRow.getString("F_SET_NAME"));
			com.hg.sql.UniqueCheck aUk = new com.hg.sql.UniqueCheck(aRow.getString("F_NAME"), aRow.getString("F_FIELDS").split(","),
					com.hg.util.ValueConverter.toBooleanOrFalse(aRow.get("F_ENABLE")));
			aUk.table = table;
			// Unique keys, unlike the primary key, accumulate in a list on the dataset, each with
			// a back reference to it.
			table.uniqueKeys.add(aUk);
		}
	}

	/**
	 * 加载JDBC数据源模式元数据
	 * 
	 * @param dbParam
	 *            目标JDBC数据源模式实例
	 */
	private void loadSqlTables(DbSession dbParam) throws HgException {
		// Clearing first lets alterSchema call this again after reconnecting without leaving
		// earlier datasets behind. In manual mode datasets come from JDBC_DATASET and
		// JDBC_DATASET_FIELD rows; any other load type hands the work to the schema's own
		// loadTables.
		dbParam.tables.clear();
		if (dbParam.loadType == DbSession.LOAD_MANUAL) {
			ArrayList jdbcSet = DatasetRecord.fromRowSet(database.query(null, "JDBC_DATASET", "", "F_DS_NAME = '" + dbParam.name + "'"));
			for (int i = 0; i < jdbcSet.size(); i++) {
				DatasetRecord tabInfo = (DatasetRecord) jdbcSet.get(i);
				SqlTable jdbcDs = new SqlTable(tabInfo.name, dbParam, tabInfo.file, new ArrayList());

				ArrayList fieldList = FieldExprDef.fromRowSet(database.query(null, "JDBC_DATASET_FIELD", "",
						new StringBuffer("F_DS_NAME = '").append(dbParam.name).append("' AND F_SET_NAME='").append(jdbcDs.name).append("'").toString()));
				for (int k = 0; k < fieldList.size(); k++) {
					FieldExprDef fieldRow = (FieldExprDef) fieldList.get(k);
					// JDBC fields carry an expression next to name and type, read from the field
					// row.
					ColumnField info = new ColumnField(fieldRow.name, fieldRow.fieldExpr, fieldRow.type);
					jdbcDs.columns.add(info);
				}
				loadIndexesAndTriggers(dbParam, jdbcDs);
				dbParam.tables.put(tabInfo.name, jdbcDs);
			}
		} else {
			dbParam.loadTables();
		}
	}

	/**
	 * Registers five built-in SYS views, each backed by a class that receives this AppDatabase,
	 * given its name, bound to the SYS schema and put into sys.views. Indexes and triggers are
	 * loaded for them only after all five are registered. dropView refuses to drop these names.
	 */
	private void registerSysViews(com.hg.sql.Schema sys) throws HgException {
		CacheSqlTable cacheSqlView = new CacheSqlTable(this);
		cacheSqlView.name = "V_CACHE_SQL";
		cacheSqlView.database = sys;
		sys.views.put(cacheSqlView.name, cacheSqlView);

		ConnectionTable connectionView = new ConnectionTable(this);
		connectionView.name = "V_CONNECTION";
		connectionView.database = sys;
		sys.views.put(connectionView.name, connectionView);

		TableInfoTable jdbcTableView = new TableInfoTable(this);
		jdbcTableView.name = "V_JDBC_TABLE";
		jdbcTableView.database = sys;
		sys.views.put(jdbcTableView.name, jdbcTableView);

		ColumnInfoTable columnView = new ColumnInfoTable(this);
		columnView.name = "V_JDBC_TABLE_COLUMN";
		columnView.database = sys;
		sys.views.put(columnView.name, columnView);

		TaskTable taskView = new TaskTable(this);
		taskView.name = "V_TASK";
		taskView.database = sys;
		sys.views.put(taskView.name, taskView);

		loadIndexesAndTriggers(sys, cacheSqlView);
		loadIndexesAndTriggers(sys, connectionView);
		loadIndexesAndTriggers(sys, jdbcTableView);
		loadIndexesAndTriggers(sys, columnView);
		loadIndexesAndTriggers(sys, taskView);
	}

	/**
	 * 加载模式中的视图，SYS模式另外注册系统视图。
	 * 
	 * @param database
	 *            数据库模式
	 * @throws HgException
	 *             异常信息
	 */
	private void loadViews(com.hg.sql.Schema database) throws HgException {
		// The parameter shadows the field database, so this.database is used for the metadata
		// query while database is the schema being filled. Views are built from their stored SQL
		// and refresh delay with an empty column list.
		ArrayList viewList = SqlTask.fromRowSet(this.database.query(null, "VIEW_DATASET", "", "F_DS_NAME = '" + database.name + "'"));
		for (int i = 0; i < viewList.size(); i++) {
			SqlTask viewRow = (SqlTask) viewList.get(i);
			com.hg.sql.RefreshingView view = new com.hg.sql.RefreshingView(viewRow.name, database, viewRow.sql, new ArrayList(), viewRow.delay);
			loadIndexesAndTriggers(database, view);
			database.views.put(viewRow.name, view);
		}

		// The built-in views are added after any SYS views from VIEW_DATASET, so a stored SYS view
		// with one of their names is replaced in the map by the built-in one.
		if (database.name.equals("SYS")) {
			registerSysViews(database);
		}
	}

	private void loadEntities(com.hg.sql.Schema aDb) throws HgException {
		// For each entity row of the schema, its ENTITY_ATT rows are read and sorted by F_ROWNO
		// before the attribute list is built, so attribute order follows the stored row numbers.
		RowSet set = database.query(null, "ENTITY", "", new StringBuffer("F_DS_NAME = '").append(aDb.name).append("'").toString());
		for (int i = 0; i < set.size(); i++) {
			Row aRow = set.get(i);
			RowSet attset = database.query(null, "ENTITY_ATT", "", new StringBuffer("F_DS_NAME = '").append(aDb.name).append("' AND F_ENTITY_NAME='").append(aRow.get("F_NAME")).append("'").toString());
			FieldCopier.sortRows(null, attset, new com.hg.sql.OrderByClause(null, "F_ROWNO"), false);
			ArrayList attList = new ArrayList();
			for (int j = 0; j < attset.size(); j++) {
				Row att = attset.get(j);
				// Only the first element of parseImplement's result is kept, for attributes and
				// for the entity itself, as setEntityOptions and rewriteEntity also do.
				com.hg.sql.EntityAttribute attRec = new com.hg.sql.EntityAttribute(att.getString("F_NAME"), att.getInt("F_TYPE"),
						com.hg.sql.MetaUtil.parseImplement(att.getString("F_IMPLEMENT"))[0]);
				attList.add(attRec);
			}
			// Entities are keyed by the F_NAME value of their row and bound to the schema being
			// loaded.
			aDb.entities.put(aRow.get("F_NAME"), new com.hg.sql.Entity(new com.hg.sql.EntityInfo(aRow.getString("F_NAME"), attList,
					com.hg.sql.MetaUtil.parseImplement(aRow.getString("F_IMPLEMENT"))[0]), aDb));
		}
	}

	private void loadSequences(com.hg.sql.Schema aDb) throws HgException {
		// Each sequence is built from its parsed SEQUENCE row and is also handed the SYS SEQUENCE
		// table itself, then keyed by name in the schema.
		ArrayList list = com.hg.sql.SequenceDef2.fromRowSet(database.query(null, "SEQUENCE", "", new StringBuffer("F_DS_NAME = '").append(aDb.name).append("'").toString()));
		for (int i = 0; i < list.size(); i++) {
			com.hg.sql.SequenceDef2 info = (com.hg.sql.SequenceDef2) list.get(i);
			SequenceDef seq = new SequenceDef(aDb, database.getTable("SEQUENCE"), info);
			seq.name = info.name;
			aDb.sequences.put(info.name, seq);
		}
	}

	private void loadProcedures(com.hg.sql.Schema aDb) throws HgException {
		// Parameters are read per procedure from PROCEDURE_PARAM, filtered by schema and procedure
		// name, and turned into FuncParam objects of name and type.
		ArrayList procList = com.hg.sql.ProcedureDef2
				.fromRowSet(database.query(null, "PROCEDURE", "", new StringBuffer("F_DS_NAME = '").append(aDb.name).append("'").toString()));
		for (int i = 0; i < procList.size(); i++) {
			com.hg.sql.ProcedureDef2 procPara = (com.hg.sql.ProcedureDef2) procList.get(i);
			ArrayList paramset = FieldSpec
					.fromRowSet(database.query(null, "PROCEDURE_PARAM", "", new StringBuffer("F_DS_NAME = '").append(aDb.name).append("' AND F_PROC_NAME='").append(procPara.name).append("'").toString()));

			ArrayList paramList = new ArrayList();
			for (int j = 0; j < paramset.size(); j++) {
				FieldSpec para = (FieldSpec) paramset.get(j);
				paramList.add(new FuncParam(para.name, para.type));
			}
			// The procedure object combines the schema, the parsed PROCEDURE row and the parameter
			// list.
			aDb.procedures.put(procPara.name, new com.hg.sql.ProcedureDef(aDb, procPara, paramList));
		}
	}

	private void loadSynonyms(com.hg.sql.Schema aDb) throws HgException {
		RowSet set = database.query(null, "SYNONYM", "", "F_DS_NAME = '" + aDb.name + "'");
		for (int i = 0; i < set.size(); i++) {
			Row row = set.get(i);
			// A synonym is stored as a ColumnValue of its own name, this schema's name and the
			// F_FOR target, keyed by the F_NAME value.
			aDb.synonyms.put(row.get("F_NAME"),
					new com.hg.sql.ColumnValue(row.getString("F_NAME"), aDb.name, row.getString("F_FOR")));
		}
	}

	private void loadDictionaries(com.hg.sql.Schema aDb) throws HgException {
		RowSet dbSet = database.query(null, "DICTIONARY", "", "F_DS_NAME = '" + aDb.name + "'");
		for (int i = 0; i < dbSet.size(); i++) {
			Row row = dbSet.get(i);
			// Caching is on only when F_CACHE is exactly "TRUE"; "true" or "YES" load the
			// dictionary uncached, the same test used by createDictionary and alterDictionary.
			aDb.dictionaries.put(row.get("F_NAME"),
					new com.hg.sql.CachedLookup(row.getString("F_SQL"), row.getString("F_CACHE").equals("TRUE")));
		}
	}

	/**
	 * Attaches indexes and triggers to one dataset from SYS rows filtered by schema and dataset
	 * name. Indexes are AccessTable objects kept in the dataset's views list, the list dropTable
	 * and dropIndex work on; triggers go into its triggers list.
	 */
	private void loadIndexesAndTriggers(com.hg.sql.Schema aDb, com.hg.sql.Table aDs) throws HgException {
		Row aRow;
		int i, j;

		RowSet ixSet = database.query(null, "INDEX", "", "F_DS_NAME='" + aDb.name + "' AND F_SET_NAME='" + aDs.name + "'");
		ArrayList fieldList = new ArrayList();
		for (i = 0; i < ixSet.size(); i++) {
			aRow = ixSet.get(i);
			fieldList.clear();
			// F_FIELDS holds the comma-joined SQL of the index fields, the form createIndex
			// writes; FieldListParser parses it back into items.
			FieldListParser fieldsPara = new FieldListParser(null, aRow.getString("F_FIELDS"));
			fieldsPara.parse();
			for (j = 0; j < fieldsPara.items.size(); j++) {
				fieldList.add(fieldsPara.items.get(j));
			}
			aDs.views.add(new AccessTable(aRow.getString("F_NAME"), aDs, fieldList));
		}

		ArrayList triList = FieldMeta
				.fromRowSet(database.query(null, "TRIGGER", "", new StringBuffer("F_DS_NAME='").append(aDb.name).append("' AND F_SET_NAME='").append(aDs.name).append("'").toString()));
		for (i = 0; i < triList.size(); i++) {
			FieldMeta tris = (FieldMeta) triList.get(i);
			// Type SQL means F_SOURCE is script text handed to ScriptTrigger; any other type
			// treats F_SOURCE as a class name, instantiated through its no-argument constructor
			// and cast to Trigger.
			if (tris.type.equals("SQL")) {
				com.hg.sql.ScriptTrigger ta = new com.hg.sql.ScriptTrigger(tris.source, tris.name);
				// The trigger's schema comes from the row's F_DS_NAME and its table from the
				// dataset being loaded.
				ta.schema = tris.dsName;
				ta.table = aDs.name;
				aDs.triggers.add(ta);
			} else {
				// A trigger class that cannot be found, created or cast is logged and skipped, so
				// one bad row does not stop loading; createTrigger throws in the same situation
				// instead.
				try {
					Trigger ta = (Trigger) Class.forName(tris.source).newInstance();
					ta.name = tris.name;
					ta.schema = tris.dsName;
					ta.table = aDs.name;
					aDs.triggers.add(ta);
				} catch (Exception exp) {
					com.hg.util.Log.error(new StringBuffer("实例化触发器").append(tris.name).append("失败").toString());
				}
			}
		}
	}

	/**
	 * 执行用户通过用户名密码验证的登录过程，成功则返回登录会话对象，否则抛出相应异常。
	 * 
	 * @param user
	 *            登录用户名
	 * @param password
	 *            登录密码
	 * @return 登录会话对象
	 * @throws HgException
	 *             异常信息
	 */
	public InternalSqlSession login(String user, String password) throws HgException {
		// The name is upper-cased before the lookup, so a user is found only if stored under its
		// upper-case name. On a match the new session is kept in the inherited sessions map under
		// its connection id.
		com.hg.sql.TableInfo aUser = (com.hg.sql.TableInfo) users.get(user.toUpperCase());

		if (aUser == null) {
			throw new HgException("用户不存在！");
		} else if (aUser.type.equalsIgnoreCase(password)) {
			InternalSqlSession session = new InternalSqlSession(this, aUser);
			sessions.put(session.connId, session);
			return session;
		} else {
			throw new HgException("口令错误！");
		}
	}

	public InternalSqlSession createSession() throws HgException {
		// Creates a session with no user and registers it in sessions the same way login does.
		InternalSqlSession session = new InternalSqlSession(this, null);
		this.sessions.put(session.connId, session);
		return session;
	}

	/**
	 * 创建模式。
	 * 
	 * @param name
	 *            模式名称
	 * @param info
	 *            类型
	 * @throws HgException
	 *             异常信息
	 */
	public void createSchema(String name, HashMap info) throws HgException {
		// Fails if any schema is registered under the name. Defaults are TYPE XML, URL ${DBHOME}/
		// followed by the name, and no charset; createSchema("SALES", empty map) registers an XML
		// source at ${DBHOME}/SALES.
		if (this.tables.get(name) != null)
			throw new HgException("模式" + name + "已经存在");

		String type = com.hg.util.MapValues.getString(info, "TYPE", "XML");
		String url = com.hg.util.MapValues.getString(info, "URL", new StringBuffer("${DBHOME}/").append(name).toString());
		String charset = com.hg.util.MapValues.getString(info, "CHARSET", "");

		com.hg.sql.Schema database;

		// For most types the SYS row is written before the schema object is created; in the HTML
		// branch the object is created first.
		if (type.equals("BIN")) {
			this.addBinDatasource(name, url);
			database = new BinSource(name, url, this);
		} else if (type.equals("RAM")) {
			this.addRamDatasource(name);
			database = new RamSource(name);
		} else if (type.equals("XML")) {
			this.addXmlDatasource(name, url);
			database = new XmlDatabase(name, url, this);
		} else if (type.equals("TXT")) {
			this.addTxtDatasource(name, url);
			database = new TxtFileTable(name, url, this);
		} else if (type.equals("EXCEL")) {
			this.addNameUrlRecord(name, url);
			database = new ExcelDatabase(name, url, this);
		} else if (type.equals("JDBC")) {
			// Any LOADTYPE other than AUTO, including an unexpected value, selects manual loading;
			// AUTO is the default when the key is absent.
			String lType = com.hg.util.MapValues.getString(info, "LOADTYPE", "AUTO");
			int itype = DbSession.LOAD_AUTO;
			if (!lType.equals("AUTO")) {
				itype = DbSession.LOAD_MANUAL;
			}

			// The JDBC row records the connection settings and load type; only in AUTO mode are
			// loadType, dbSchema and the table list set on the new object here.
			addJdbcDatasource(name, (String) info.get("DRIVER"), (String) info.get("URL"), (String) info.get("USER"),
					(String) info.get("PASSWORD"), (String) info.get("DBSCHEMA"), itype);

			com.hg.util.JdbcInfo dbInfo = new com.hg.util.JdbcInfo();
			dbInfo.driver = (String) info.get("DRIVER");
			dbInfo.url = (String) info.get("URL");
			dbInfo.user = (String) info.get("USER");
			dbInfo.password = (String) info.get("PASSWORD");

			database = new DbSession(name,  dbInfo);
			if (itype == DbSession.LOAD_AUTO) {
				((DbSession) database).loadType = itype;
				((DbSession) database).dbSchema = (String) info.get("DBSCHEMA");
				((DbSession) database).loadTables();
			}
		} else if (type.equals("HTML")) {
			database = new HtmlDatabase(name, url, this);
			this.addHtmlDatasource(name, url);
		} else {
			throw new HgException("模式类型错误");
		}
		// The charset is set on every schema object whatever its type; for example a TXT schema
		// with CHARSET GBK then has its TXT_DATASOURCE row updated where F_NAME equals the name.
		database.charset = charset;
		// 文件型模式的字符集保存到元数据，重新打开后仍然有效
		if (charset.length() > 0 && (type.equals("XML") || type.equals("TXT") || type.equals("HTML"))) {
			HashMap csInfo = new HashMap();
			csInfo.put("F_CHARSET", charset);
			this.database.update(session, type + "_DATASOURCE", csInfo, new StringBuffer("F_NAME='").append(name).append("'").toString());
		}
		// The schema becomes visible in the tables map only after its metadata row has been
		// written.
		this.tables.put(database.name, database);
	}

	/**
	 * Removes a schema and its objects; SYS and PUBLIC are refused. Each kind of object is dropped
	 * while iterating over a clone of its map, because dropTable, dropView, dropProcedure,
	 * dropSequence and dropSynonym remove entries from the live map, which would break an iterator
	 * running over it.
	 */
	public void dropSchema(String db, boolean isDeep) throws HgException {
		if (this.tables.get(db) == null) {
			throw new HgException("模式不存在");
		}
		if (db.equals("PUBLIC") || db.equals("SYS"))
			throw new HgException(new StringBuffer("模式").append(db).append("不允许删除").toString());

		com.hg.sql.Schema dbObj = this.getSchema(db);
		Iterator keyIt = ((HashMap) dbObj.tables.clone()).keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			this.dropTable(dbObj.name, key, isDeep);
		}

		keyIt = ((HashMap) dbObj.views.clone()).keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			this.dropView(dbObj.name, key);
		}

		keyIt = ((HashMap) dbObj.procedures.clone()).keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			this.dropProcedure(dbObj.name, key);
		}
		keyIt = ((HashMap) dbObj.sequences.clone()).keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			this.dropSequence(dbObj.name, key);
		}
		keyIt = ((HashMap) dbObj.synonyms.clone()).keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			this.dropSynonym(dbObj.name, key);
		}
		
		// With isDeep, files are deleted only for FileDbSource schemas, from their real file path.
		if (isDeep) {
			if(dbObj instanceof FileDbSource)
				com.hg.util.FileUtil.deleteRecursive(((FileDbSource)dbObj).getRealFilePath());
		}
		// The source row is deleted from the table named after the schema type, for example
		// XML_DATASOURCE for an XML schema, and then the schema is unregistered.
		database.delete(session, dbObj.type+"_DATASOURCE", new StringBuffer("F_NAME='").append(db).append("'").toString());
		this.tables.remove(db);
	}

	/**
	 * Changes only the settings present in info, on the live schema object and in dbPara, which is
	 * written to the schema's <TYPE>_DATASOURCE row at the end. For example CHARSET GBK on an XML
	 * schema sets its charset and writes F_CHARSET.
	 */
	public void alterSchema(String dbName, HashMap info) throws HgException {
		com.hg.sql.Schema dbObj = this.getSchema(dbName);
		HashMap dbPara = new HashMap();

		// URL applies to every file-based type including EXCEL and BIN; charset, in the next
		// block, only to TXT, XML and HTML.
		if (dbObj.type.equals("TXT") || dbObj.type.equals("XML") || dbObj.type.equals("EXCEL")
				|| dbObj.type.equals("BIN") || dbObj.type.equals("HTML")) {
			if (info.get("URL") != null) {
				((FileDbSource) dbObj).dbPath = com.hg.util.MapValues.getString(info, "URL", "");
				dbPara.put("F_URL", ((FileDbSource) dbObj).dbPath);
			}
		}

		if (dbObj.type.equals("TXT") || dbObj.type.equals("XML") || dbObj.type.equals("HTML")) {
			if (info.get("CHARSET") != null) {
				((FileDbSource) dbObj).charset = com.hg.util.MapValues.getString(info, "CHARSET", "");
				dbPara.put("F_CHARSET", ((FileDbSource) dbObj).charset);
			}
		}

		// JDBC keys map to the columns addJdbcDatasource writes: DRIVER to F_DRIVER, URL to F_URL,
		// USER to F_USER, PASSWORD to F_PASS, DBSCHEMA to F_SCHEMA.
		if (dbObj.type.equals("JDBC")) {
			DbSession jDb = (DbSession) dbObj;

			if (info.get("DRIVER") != null) {
				jDb.info.driver = com.hg.util.MapValues.getString(info, "DRIVER", "");
				dbPara.put("F_DRIVER", jDb.info.driver);
			}

			if (info.get("URL") != null) {
				jDb.info.url = com.hg.util.MapValues.getString(info, "URL", "");
				dbPara.put("F_URL", jDb.info.url);
			}

			if (info.get("USER") != null) {
				jDb.info.user = com.hg.util.MapValues.getString(info, "USER", "");
				dbPara.put("F_USER", jDb.info.user);
			}

			if (info.get("PASSWORD") != null) {
				jDb.info.password = com.hg.util.MapValues.getString(info, "PASSWORD", "");
				dbPara.put("F_PASS", jDb.info.password);
			}

			if (info.get("LOADTYPE") != null) {
				if (com.hg.util.MapValues.getString(info, "LOADTYPE", "").equals("AUTO"))
					jDb.loadType = DbSession.LOAD_AUTO;
				else
					jDb.loadType = DbSession.LOAD_MANUAL;
				// Stored as the decimal text of the constant, which loadMetadata turns back with
				// toInt.
				dbPara.put("F_LOAD_TYPE", String.valueOf(jDb.loadType));
			}

			if (info.get("DBSCHEMA") != null) {
				jDb.dbSchema = com.hg.util.MapValues.getString(info, "DBSCHEMA", "");
				dbPara.put("F_SCHEMA", jDb.dbSchema);
			}
			// After the settings change the connection is reopened and the datasets rebuilt, since
			// loadSqlTables clears them and reloads for the current load type and schema.
			jDb.reconnect();
			this.loadSqlTables(jDb);
		}
		database.update(session, new StringBuffer(String.valueOf(dbObj.type)).append("_DATASOURCE").toString(), dbPara, new StringBuffer("F_NAME='").append(dbObj.name).append("'").toString());
	}

	/**
	 * These add methods only insert the source row into the matching SYS table; createSchema
	 * builds and registers the schema object itself.
	 */
	public void addXmlDatasource(String name, String url) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_URL", url);
		this.database.getTable("XML_DATASOURCE").insert(session, info);
	}

	public void addHtmlDatasource(String name, String url) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_URL", url);
		this.database.getTable("HTML_DATASOURCE").insert(session, info);
	}
	/**
	 * Writes to EXCEL_DATASOURCE, the table loadMetadata reads Excel sources from.
	 */
	public void addNameUrlRecord(String name, String url) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_URL", url);
		this.database.getTable("EXCEL_DATASOURCE").insert(session, info);
	}
	public void addTxtDatasource(String name, String url) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_URL", url);
		this.database.getTable("TXT_DATASOURCE").insert(session, info);
	}

	public void addJdbcDatasource(String name, String driver, String url, String user, String password, String schema,
			int loadType) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_DRIVER", driver);
		info.put("F_URL", url);
		info.put("F_USER", user);
		info.put("F_PASS", password);
		info.put("F_SCHEMA", schema);
		// The load type is stored as decimal text, read back by loadMetadata with toInt.
		info.put("F_LOAD_TYPE", String.valueOf(loadType));
		this.database.getTable("JDBC_DATASOURCE").insert(session, info);
	}

	public void addRamDatasource(String name) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		this.database.getTable("RAM_DATASOURCE").insert(session, info);
	}

	/**
	 * 创建数据集对象。实体的类型由实体所在模式的类型决定。如果实体已存在，则抛出异常。
	 * 
	 * @param db
	 *            实体所在模式名称
	 * @param table
	 *            实体名称
	 * @param fields
	 *            创建实体的初始字段
	 * @throws HgException
	 */
	public void createTable(String db, String table, ArrayList fields, HashMap param) throws HgException {
		// Creates the dataset object for the schema's type and writes its SYS rows, then applies
		// any constraints carried in the field list. The name must be free among both the schema's
		// tables and its views.
		com.hg.sql.Schema database = this.getSchema(db);
		if ((database.tables.get(table) != null || database.views.get(table) != null))
			throw new HgException(new StringBuffer("模式").append(db).append("已经存在对象").append(table).toString());

		String type = database.type;
		// Constraint definitions are collected from the original field list before it is
		// converted, and applied by addIndexes once the dataset exists.
		ArrayList constraints = com.hg.sql.ExprUtil.getIndexes(fields);
		boolean isNew = false;

		com.hg.sql.Table dataset = null;
		/**
		 * 缺省或BIN类型数据源
		 */
		if (type == null || type.equals("BIN")) {
			// A schema with no type falls into this BIN branch.
			isNew = true;
			this.addMemoryTable(table, db, fields, param);
			dataset = new MemoryTable(table, database, fields);
		} else if (type.equals("RAM")) {
			isNew = true;
			this.addRamDataset(table, db, fields);
			dataset = new RamDataset(table, database, fields);
		} else if (type.equals("XML")) {
			isNew = true;
			// XML and HTML schemas need XmlAttrField columns and JDBC needs ColumnField columns,
			// so fields are converted before the create helpers cast them.
			ArrayList nfields = this.toXmlAttrFields(fields);
			dataset = this.createXmlDataset(table, database, nfields, param);
		} else if (type.equals("TXT")) {
			isNew = true;
			dataset = this.createTxtDatasetWithOptions(table, database, fields, param);
		} else if (type.equals("EXCEL")) {
			isNew = true;
			dataset = this.createExcelDatasetWithOptions(table, database, fields, param);
		} else if (type.equals("JDBC")) {
			isNew = true;
			ArrayList nfields = this.toColumnFields(fields);
			dataset = this.createJdbcDatasetWithOptions(table, database, nfields, param);

			// MapValues returns the table name when DBTABLE is absent, so the schema's execute
			// step runs only when the dataset is not mapped to a differently named table; DBTABLE
			// T_ORDER for dataset ORDERS skips it.
			if (table.equals(com.hg.util.MapValues.getString(param,"DBTABLE",table))) {
				this.getSchema(db).execute(this, table, nfields);
			}
		} else if (type.equals("HTML")) {
			isNew = true;
			ArrayList nFields = this.toXmlAttrFields(fields);
			dataset = createHtmlDataset(table, database, nFields, param);
		}

		// isNew is set by every recognized type; for an unrecognized type dataset stays null and
		// no constraints are added.
		if (isNew) {
			this.addIndexes(dataset, constraints);
		}
	}

	/**
	 * Removes a dataset's SYS rows and constraint links and unregisters it; init is called on the
	 * dataset only when isDeep is set.
	 */
	public void dropTable(String db, String table, boolean isDeep) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		com.hg.sql.Table aDs = database.getTable(table);

		// Field and dataset rows live in tables named after the schema type, such as
		// XML_DATASET_FIELD and XML_DATASET.
		this.database.delete(session, database.type+"_DATASET_FIELD", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		this.database.delete(session, database.type+"_DATASET", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(table).append("'").toString());
		// Triggers are walked from the end because dropTrigger calls removeTrigger on this
		// dataset, which can shrink the list under a forward loop.
		for (int i = aDs.triggers.size() - 1; i >= 0; i--) {
			Trigger trigger = (Trigger) aDs.triggers.get(i);
			this.dropTrigger(db, trigger.name);
		}
		if (aDs.primaryKey != null) {
			this.database.delete(session, "DATASET_PK", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		}

		if (aDs.rules.size() > 0)
			this.database.delete(session, "DATASET_CHECK", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		if (aDs.uniqueKeys.size() > 0)
			this.database.delete(session, "DATASET_UK", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		// Before the DATASET_FK rows go, each key is unlinked from the other table: from the
		// parent's cascadeRules for keys where this dataset is child, and from the child's
		// foreignKeys where it is parent. The delete covers rows naming it on either side.
		if (aDs.foreignKeys.size() > 0 || aDs.cascadeRules.size() > 0) {
			int i;
			for (i = 0; i < aDs.foreignKeys.size(); i++) {
				ForeignKeyConstraint fk = (ForeignKeyConstraint) aDs.foreignKeys.get(i);
				fk.parentTable.cascadeRules.remove(fk);
			}
			for (i = 0; i < aDs.cascadeRules.size(); i++) {
				ForeignKeyConstraint fk = (ForeignKeyConstraint) aDs.cascadeRules.get(i);
				fk.childTable.foreignKeys.remove(fk);
			}
			this.database.delete(session, "DATASET_FK", new StringBuffer("(F_PDS_NAME='").append(db).append("' AND F_PSET_NAME='").append(table).append("') OR (F_CDS_NAME='").append(db).append("' AND F_CSET_NAME='").append(table).append("')").toString());
		}

		// The views list holds the dataset's indexes, so INDEX rows are deleted only when it has
		// any.
		if (aDs.views.size() > 0) {
			this.database.delete(session, "INDEX", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		}

		if (isDeep) {
			aDs.init();
		}

		// The dataset leaves the schema last, after the metadata rows referring to it are gone.
		database.tables.remove(table);
	}

	/**
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式
	 * @param fields
	 *            字段列表
	 * @throws HgException
	 *             异常信息
	 */
	public void createXmlDatasetWithOptions(String table, com.hg.sql.Schema set, ArrayList fields) throws HgException {
		// Discards the created dataset; callers that need it use createXmlDataset.
		this.createXmlDataset(table, set, fields, new HashMap());
	}

	/**
	 * 创建xml模式实体
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式
	 * @param fields
	 *            字段列表
	 * @param param
	 *            创建参数
	 * @return XML数据集对象
	 * @throws HgException
	 *             异常信息
	 */
	public com.hg.sql.Table createXmlDataset(String table, com.hg.sql.Schema set, ArrayList fields, HashMap param) throws HgException {
		// Writes one XML_DATASET row and one XML_DATASET_FIELD row per field, and returns the
		// XmlTable set to the same values. Defaults are URL table name plus ".XML", empty charset,
		// row element "row", table element "table" and row XPath "data/table/row"; table ORDERS
		// with no parameters uses ORDERS.XML. Every field must be an XmlAttrField.
		XmlTable aDs = new XmlTable(table, set, fields);
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_URL", com.hg.util.MapValues.getString(param, "URL", new StringBuffer(String.valueOf(table)).append(".XML").toString()));
		info.put("F_CHARSET", com.hg.util.MapValues.getString(param, "CHARSET", ""));
		info.put("F_DS_NAME", set.name);
		info.put("F_ROW_EL", com.hg.util.MapValues.getString(param, "ROWEL", "row"));
		info.put("F_TAB_EL", com.hg.util.MapValues.getString(param, "TABLEEL", "table"));
		info.put("F_ROW_XPATH", com.hg.util.MapValues.getString(param, "ROW_XPATH", "data/table/row"));

		// The object is set from info rather than param so it holds exactly what was written.
		aDs.fileName = (String) info.get("F_URL");
		aDs.charset = (String) info.get("F_CHARSET");
		aDs.rowTag = (String) info.get("F_ROW_EL");
		aDs.tableTag = (String) info.get("F_TAB_EL");
		aDs.rowPath = (String) info.get("F_ROW_XPATH");

		this.database.getTable("XML_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("XML_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			XmlAttrField field = (XmlAttrField) fields.get(i);
			// The same map is cleared and refilled for each field row, after the dataset row was
			// inserted with it.
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", set.name);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_FORMAT", String.valueOf(field.kind));
			info.put("F_ELE", field.xmlName);
			info.put("F_ATT", field.extra);
			// seq is put as it is, while type, format and not-null are stored as text.
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));
			fTable.insert(session, info);
		}

		return aDs;
	}

	/**
	 * 在txt模式中创建实体，使用默认参数
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式对象
	 * @param fields
	 *            字段列表
	 * @return 文本数据集
	 * @throws HgException
	 */
	public com.hg.sql.Table createTxtDataset(String table, com.hg.sql.Schema set, ArrayList fields) throws HgException {
		return this.createTxtDatasetWithOptions(table, set, fields, new HashMap());
	}

	/**
	 * 在txt模式中创建实体。
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式对象
	 * @param fields
	 *            字段列表
	 * @param param
	 *            创建参数
	 * @return 文本数据集
	 * @throws HgException
	 */
	public com.hg.sql.Table createTxtDatasetWithOptions(String table, com.hg.sql.Schema set, ArrayList fields, HashMap param) throws HgException {
		// Defaults are URL table name plus ".TXT", empty charset, field separator "," and row
		// separator "\n".
		TxtDataset aDs = new TxtDataset(table, set, fields);
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_URL", com.hg.util.MapValues.getString(param, "URL", new StringBuffer(String.valueOf(table)).append(".TXT").toString()));
		info.put("F_CHARSET", com.hg.util.MapValues.getString(param, "CHARSET", ""));
		info.put("F_DS_NAME", set.name);
		// Separators are encoded for storage, and the object gets them decoded back from the
		// stored form, the same values loadMetadata would produce.
		info.put("F_FIELD_SEP", TxtDataset.encodeSeparator(com.hg.util.MapValues.getString(param, "FIELDSEP", ",")));
		info.put("F_ROW_SEP", TxtDataset.encodeSeparator(com.hg.util.MapValues.getString(param, "ROWSEP", "\n")));

		aDs.fileName = (String) info.get("F_URL");
		aDs.charset = (String) info.get("F_CHARSET");
		aDs.fieldSeparator = TxtDataset.decodeSeparator((String) info.get("F_FIELD_SEP"));
		aDs.rowSeparator = TxtDataset.decodeSeparator((String) info.get("F_ROW_SEP"));

		this.database.getTable("TXT_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("TXT_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", set.name);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));

			fTable.insert(session, info);
		}

		return aDs;
	}
	/**
	 * 在excel模式中创建实体，使用默认参数
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式对象
	 * @param fields
	 *            字段列表
	 * @return excel数据集
	 * @throws HgException
	 */
	public com.hg.sql.Table createExcelDataset(String table, com.hg.sql.Schema set, ArrayList fields) throws HgException {
		return this.createExcelDatasetWithOptions(table, set, fields, new HashMap());
	}

	/**
	 * 在excel模式中创建实体。
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式对象
	 * @param fields
	 *            字段列表
	 * @param param
	 *            创建参数
	 * @return excel数据集
	 * @throws HgException
	 */
	public com.hg.sql.Table createExcelDatasetWithOptions(String table, com.hg.sql.Schema set, ArrayList fields, HashMap param) throws HgException {
		ExcelSheet eDataset = new ExcelSheet(table, set, fields);
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_URL", com.hg.util.MapValues.getString(param, "URL", new StringBuffer(String.valueOf(table)).append(".XLS").toString()));
		info.put("F_DS_NAME", set.name);
		// Sheet index, first row and first column default to 0; they are stored as text and parsed
		// back into the object.
		info.put("F_SHEET_INDEX", String.valueOf(com.hg.util.MapValues.getInt(param, "SHEET_INDEX", 0)));
		info.put("F_BEGIN_ROW", String.valueOf(com.hg.util.MapValues.getInt(param, "BEGIN_ROW", 0)));
		info.put("F_BEGIN_COLUMN", String.valueOf(com.hg.util.MapValues.getInt(param, "BEGIN_COLUMN", 0)));

		eDataset.fileName = (String) info.get("F_URL");
		eDataset.sheetIndex = Integer.parseInt((String) info.get("F_SHEET_INDEX"));
		eDataset.firstRow = Integer.parseInt((String) info.get("F_BEGIN_ROW"));
		eDataset.firstColumn = Integer.parseInt((String) info.get("F_BEGIN_COLUMN"));

		this.database.getTable("EXCEL_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("EXCEL_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", set.name);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));

			fTable.insert(session, info);
		}

		return eDataset;
	}

	/**
	 * 在jdbc模式中创建实体
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式
	 * @param fields
	 *            字段列表
	 * @throws HgException
	 */
	public com.hg.sql.Table createJdbcDataset(String table, com.hg.sql.Schema set, ArrayList fields) throws HgException {
		return this.createJdbcDatasetWithOptions(table, set, fields, new HashMap());
	}

	/**
	 * 在jdbc模式中创建实体
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式
	 * @param fields
	 *            字段列表
	 * @param param
	 *            创建参数。参数中可包括DBTABLE参数以指定创建实体要映射到的物理数据库表
	 * @throws HgException
	 */
	public com.hg.sql.Table createJdbcDatasetWithOptions(String table, com.hg.sql.Schema set, ArrayList fields, HashMap param) throws HgException {
		// DBTABLE defaults to the dataset name; the value becomes tableName on the object and
		// F_TABLE in JDBC_DATASET.
		SqlTable aDs = new SqlTable(table, set, fields);
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_DS_NAME", set.name);
		info.put("F_TABLE", com.hg.util.MapValues.getString(param, "DBTABLE", table));

		aDs.tableName = (String) info.get("F_TABLE");
		
		this.database.getTable("JDBC_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("JDBC_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			ColumnField field = (ColumnField) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			// Each field's expression is stored as F_FIELD_EXP beside its type, sequence and
			// not-null flag.
			info.put("F_FIELD_EXP", field.expression);
			info.put("F_DS_NAME", set.name);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));

			fTable.insert(session, info);
		}

		return aDs;
	}

	/**
	 * 向内存模块中插入实体
	 * 
	 * @param name
	 *            实体名称
	 * @param db
	 *            模式名称
	 * @param fields
	 *            字段列表
	 * @throws HgException
	 */
	public void addRamDataset(String name, String db, ArrayList fields) throws HgException {
		// Writes RAM metadata only; createTable creates the RamDataset object.
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_DS_NAME", db);
		this.database.getTable("RAM_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("RAM_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", db);
			info.put("F_SET_NAME", name);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));

			fTable.insert(session, info);
		}
	}

	/**
	 * 向二进制模块中插入二进制数据源
	 * 
	 * @param name
	 *            数据源名称
	 * @param url
	 *            二进制数据文件
	 * @throws HgException
	 */
	public void addBinDatasource(String name, String url) throws HgException {
		// Writes only the BIN_DATASOURCE row; createSchema creates the BinSource.
		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_URL", url);
		this.database.getTable("BIN_DATASOURCE").insert(session, info);
	}
	
	/**
	 * 在Html模式中创建实体
	 * 
	 * @param table
	 *            实体名称
	 * @param set
	 *            模式
	 * @param fields
	 *            字段列表
	 * @throws HgException
	 */
	public com.hg.sql.Table createHtmlDataset(String table, com.hg.sql.Schema set, ArrayList fields, HashMap param) throws HgException {
		// URL, charset and row XPath default to empty; field rows carry format, element and
		// attribute but no sequence or not-null flag.
		WebSource aDs = new WebSource(table, set, fields);
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_URL", com.hg.util.MapValues.getString(param, "URL", ""));
		info.put("F_CHARSET", com.hg.util.MapValues.getString(param, "CHARSET", ""));
		info.put("F_DS_NAME", set.name);
		info.put("F_ROW_XPATH", com.hg.util.MapValues.getString(param, "ROW_XPATH", ""));

		aDs.fileName = (String) info.get("F_URL");
		aDs.charset = (String) info.get("F_CHARSET");
		aDs.rowSelector = (String) info.get("F_ROW_XPATH");

		this.database.getTable("HTML_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("HTML_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			XmlAttrField field = (XmlAttrField) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", set.name);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_FORMAT", String.valueOf(field.kind));
			info.put("F_ELE", field.xmlName);
			info.put("F_ATT", field.extra);
			fTable.insert(session, info);
		}
		return aDs;
	}

	/**
	 * 向二进制模式中插入实体
	 * 
	 * @param table
	 *            实体名称
	 * @param db
	 *            数据库名称
	 * @param fields
	 *            字段列表
	 * @param param 创建参数
	 * @throws HgException
	 */
	public void addMemoryTable(String table, String db, ArrayList fields, HashMap param) throws HgException {
		// The URL defaults to the bare table name, without an extension.
		HashMap info = new HashMap();
		info.put("F_NAME", table);
		info.put("F_URL", com.hg.util.MapValues.getString(param, "URL", table));
		info.put("F_DS_NAME", db);
		this.database.getTable("BIN_DATASET").insert(session, info);

		com.hg.sql.Table fTable = this.database.getTable("BIN_DATASET_FIELD");
		for (int i = 0; i < fields.size(); i++) {
			Field rec = (Field) fields.get(i);
			info.clear();
			info.put("F_NAME", rec.name);
			info.put("F_DS_NAME", db);
			info.put("F_SET_NAME", table);
			info.put("F_TYPE", String.valueOf(rec.type));
			info.put("F_SEQUENCE", rec.seq);
			info.put("F_NOTNULL", String.valueOf(rec.notnull));

			fTable.insert(session, info);
		}
	}

	/**
	 * 修改实体。参数param包括新名称(NAME=name)、URL(URL=url)、字符集(CHARSET=charset)，
	 * 文本模式下包括域分隔符(FIELDSEP=sep）、行分隔符(ROWSEP=sep)
	 * 
	 * @param db
	 *            数据源名称
	 * @param table
	 *            表名称
	 * @param param
	 * @throws HgException
	 */
	public void setTableOptions(String db, String table, HashMap param) throws HgException {
		// Applies the options present in param to a dataset and its <TYPE>_DATASET row, then
		// reloads it. A rename updates F_SET_NAME in the field, TRIGGER, INDEX, DATASET_CHECK,
		// DATASET_UK and DATASET_PK rows and the parent or child name in DATASET_FK, then re-keys
		// the schema's tables map.
		com.hg.sql.Schema database = this.getSchema(db);
		HashMap info = new HashMap();
		com.hg.sql.Table aDs = database.getTable(table);

		if (param.get("NAME") != null && !aDs.name.equals(param.get("NAME"))) {
			HashMap info2 = new HashMap();
			// The new F_NAME goes into info and is written with the other options by the final
			// update, whose filter still uses the old name held in table.
			info.put("F_NAME", param.get("NAME"));
			info2.put("F_SET_NAME", param.get("NAME"));
			this.database.update(session, database.type+"_DATASET_FIELD", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			this.database.update(session, "TRIGGER", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			this.database.update(session, "INDEX", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			this.database.update(session, "DATASET_CHECK", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			this.database.update(session, "DATASET_UK", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			this.database.update(session, "DATASET_PK", info2, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_SET_NAME='").append(table).append("'").toString());
			HashMap fkInfo = new HashMap();
			fkInfo.put("F_PSET_NAME", param.get("NAME"));
			this.database.update(session, "DATASET_FK", fkInfo, new StringBuffer("F_PDS_NAME='").append(database.name).append("' AND F_PSET_NAME='").append(table).append("'").toString());
			fkInfo = new HashMap();
			fkInfo.put("F_CSET_NAME", param.get("NAME"));
			this.database.update(session, "DATASET_FK", fkInfo, new StringBuffer("F_CDS_NAME='").append(database.name).append("' AND F_CSET_NAME='").append(table).append("'").toString());

			database.tables.remove(table);
			aDs.name = (String) param.get("NAME");
			database.tables.put(aDs.name, aDs);
		}

		// 修改URL部分
		if (database.type.equals("XML") || database.type.equals("TXT") || database.type.equals("EXCEL") || database.type.equals("BIN") || database.type.equals("HTML")) {
			// For file-based schemas the dataset is cast to FileTable for URL and charset changes.
			if (param.get("URL") != null) {
				((FileTable) aDs).fileName = (String) param.get("URL");
				info.put("F_URL", ((FileTable) aDs).fileName);
			}
		}

		// 修改字符集部分
		if (database.type.equals("XML") || database.type.equals("TXT") || database.type.equals("HTML")) {
			if (param.get("CHARSET") != null) {
				((FileTable) aDs).charset = (String) param.get("CHARSET");
				info.put("F_CHARSET", ((FileTable) aDs).charset);
			}
		}

		// xml表的修改
		if (database.type.equals("XML")) {
			if (param.get("TABLEEL") != null) {
				((XmlTable) aDs).tableTag = (String) param.get("TABLEEL");
				info.put("F_TAB_EL", ((XmlTable) aDs).tableTag);
			}
			if (param.get("ROWEL") != null) {
				((XmlTable) aDs).rowTag = (String) param.get("ROWEL");
				info.put("F_ROW_EL", ((XmlTable) aDs).rowTag);
			}
			if (param.get("ROW_XPATH") != null) {
				((XmlTable) aDs).rowPath = (String) param.get("ROW_XPATH");
				info.put("F_ROW_XPATH", ((XmlTable) aDs).rowPath);
			}
		}

		// txt表的修改
		if (database.type.equals("TXT")) {
			if (param.get("ROWSEP") != null) {
				// The stored separator is the encoded form; the object gets it decoded again, as
				// in createTxtDatasetWithOptions.
				info.put("F_ROW_SEP", TxtDataset.encodeSeparator(com.hg.util.MapValues.getString(param, "ROWSEP", "\n")));
				((TxtDataset) aDs).rowSeparator = TxtDataset.decodeSeparator((String) info.get("F_ROW_SEP"));
			}
			if (param.get("FIELDSEP") != null) {
				info.put("F_FIELD_SEP", TxtDataset.encodeSeparator(com.hg.util.MapValues.getString(param, "FIELDSEP", ",")));
				((TxtDataset) aDs).fieldSeparator = TxtDataset.decodeSeparator((String) info.get("F_FIELD_SEP"));
			}
		}
		// Html表的修改
		if (database.type.equals("HTML")) {
			if (param.get("ROW_XPATH") != null) {
				((WebSource) aDs).rowSelector = (String) param.get("ROW_XPATH");
				info.put("F_ROW_XPATH", ((WebSource) aDs).rowSelector);
			}
		}
		// Excel表的修改
		if (database.type.equals("EXCEL")) {
			// Excel positions go through getInt with default 0 and are stored as text.
			if (param.get("SHEET_INDEX") != null) {
				((ExcelSheet) aDs).sheetIndex = com.hg.util.MapValues.getInt(param, "SHEET_INDEX", 0);
				info.put("F_SHEET_INDEX", String.valueOf(((ExcelSheet) aDs).sheetIndex));
			}
			if (param.get("BEGIN_ROW") != null) {
				((ExcelSheet) aDs).firstRow = com.hg.util.MapValues.getInt(param, "BEGIN_ROW", 0);
				info.put("F_BEGIN_ROW", String.valueOf(((ExcelSheet) aDs).firstRow));
			}
			if (param.get("BEGIN_COLUMN") != null) {
				((ExcelSheet) aDs).firstColumn = com.hg.util.MapValues.getInt(param, "BEGIN_COLUMN", 0);
				info.put("F_BEGIN_COLUMN", String.valueOf(((ExcelSheet) aDs).firstColumn));
			}
		}

		// JDBC表的修改
		if (database.type.equals("JDBC")) {
			if (param.get("DBTABLE") != null) {
				((SqlTable) aDs).tableName = (String) param.get("DBTABLE");
				info.put("F_TABLE", ((SqlTable) aDs).tableName);
			}
		}

		// The update is filtered by the original name, so it also renames the row when NAME was
		// given; reload then picks up the new settings.
		this.database.update(session, new StringBuffer(String.valueOf(database.type)).append("_DATASET").toString(), info, new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(table).append("'").toString());
		aDs.reload(session);
	}

	/**
	 * 给实体添加字段
	 * 
	 * @param db
	 *            数据库名称
	 * @param table
	 *            表名称
	 * @param fields
	 *            字段列表
	 * @throws HgException
	 */
	public void addColumns(String db, String table, ArrayList fields) throws HgException {
		// Every new name is checked against the existing columns before any write, so one
		// duplicate leaves metadata and the dataset unchanged.
		com.hg.sql.Schema database = this.getSchema(db);
		com.hg.sql.Table aDs = database.getTable(table);
		ArrayList oldfields = aDs.columns;

		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);

			for (int j = 0; j < oldfields.size(); j++) {
				Field oldField = (Field) aDs.columns.get(j);
				if (field.name.equals(oldField.name)) {
					throw new HgException(new StringBuffer("字段").append(field.name).append("已经存在").toString());
				}
			}
		}

		if (database.type.equals("JDBC")) {
			// Conversion follows the same rules as in createTable, so XML and HTML columns gain
			// format, element and attribute values and JDBC columns an expression.
			fields = this.toColumnFields(fields);
		} else if (database.type.equals("XML") || database.type.equals("HTML")) {
			fields = this.toXmlAttrFields(fields);
		}
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			HashMap info = new HashMap();
			info.put("F_SET_NAME", table);
			info.put("F_DS_NAME", db);
			info.put("F_NAME", field.name);
			info.put("F_TYPE", String.valueOf(field.type));
			if (database.type.equals("JDBC")) {
				info.put("F_FIELD_EXP", ((ColumnField) field).expression);
			} else if (database.type.equals("XML") || database.type.equals("HTML")) {
				info.put("F_FORMAT", String.valueOf(((XmlAttrField) field).kind));
				info.put("F_ELE", ((XmlAttrField) field).xmlName);
				info.put("F_ATT", ((XmlAttrField) field).extra);
			}
			// Rows go to the field table named after the schema type, with the type-specific
			// columns added.
			this.database.insert(session, new StringBuffer(String.valueOf(database.type)).append("_DATASET_FIELD").toString(), info);
		}
		// The dataset object is changed only after every row is written.
		aDs.addColumns(fields);
	}

	/**
	 * 删除实体指定的字段
	 * 
	 * @param dbName
	 *            数据库模式
	 * @param table
	 *            表名称
	 * @param fields
	 *            要删除的字段列表
	 * @throws HgException
	 */
	public void dropColumns(String dbName, String table, ArrayList fields) throws HgException {
		// Every name is validated first: the inner loop leaves index equal to the column count
		// only when nothing matched, which throws before any row is deleted.
		int index = 0;
		com.hg.sql.Schema database = this.getSchema(dbName);
		com.hg.sql.Table aDs = database.getTable(table);
		ArrayList oldfields = aDs.columns;

		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			for (index = 0; index < oldfields.size(); index++) {
				Field oldField = (Field) aDs.columns.get(index);
				if (field.name.equals(oldField.name)) {
					break;
				}
			}
			if (index == oldfields.size()) {
				throw new HgException(new StringBuffer("字段").append(field.name).append("不存在").toString());
			}
		}
		Field field;
		for (int i = 0; i < fields.size(); i++) {
			field = (Field) fields.get(i);
			this.database.delete(session, new StringBuffer(String.valueOf(database.type)).append("_DATASET_FIELD").toString(), new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_SET_NAME='").append(table).append("' AND F_NAME='").append(field.name).append("'").toString());
		}
		aDs.dropColumns(fields);
	}

	/**
	 * 修改实体字段信息。字段名称的格式为“旧名称,新名称”，以","分隔。
	 * 
	 * @param db
	 *            数据库模式名称
	 * @param table
	 *            实体名称
	 * @param fields
	 *            字段信息列表
	 * @throws HgException
	 *             异常
	 */
	public void modifyColumns(String db, String table, ArrayList fields) throws HgException {
		// Each entry's name has the form "old,new": "QTY,AMOUNT" renames QTY to AMOUNT, while
		// "QTY,QTY" keeps the name and changes only type or other settings. An entry without a
		// comma fails at split(",")[1].
		int i = 0, j = 0;
		com.hg.sql.Schema database = this.getSchema(db);
		com.hg.sql.Table aDs = database.getTable(table);
		ArrayList oldfields = aDs.columns;
		// changeFields的格式是[F_NAME1,F_NAME2]的格式
		for (i = 0; i < fields.size(); i++) {
			String oldName = ((Field) fields.get(i)).name.split(",")[0];
			for (j = 0; j < oldfields.size(); j++) {
				Field oldField = (Field) aDs.columns.get(j);
				if (oldName.equals(oldField.name)) {
					break;
				}
			}
			if (j == oldfields.size()) {
				throw new HgException(new StringBuffer("字段").append(oldName).append("不存在").toString());
			}
		}
		for (i = 0; i < fields.size(); i++) {
			Field nField = (Field) fields.get(i);
			String nName = nField.name.split(",")[1];
			// A new name is checked against existing columns only when it differs from the old
			// one, so keeping a name is no clash.
			if (!nField.name.split(",")[0].equals(nName)) {
				for (j = 0; j < oldfields.size(); j++) {
					Field oldField = (Field) aDs.columns.get(j);
					if (nName.equals(oldField.name)) {
						throw new HgException(new StringBuffer("字段").append(nName).append("已经存在").toString());
					}
				}
			}
		}

		Field field;
		if (database.type.equals("JDBC")) {
			fields = this.toColumnFields(fields);
		} else if (database.type.equals("XML") || database.type.equals("HTML")) {
			fields = this.toXmlAttrFields(fields);
		}
		HashMap info = new HashMap();

		// All field rows of the dataset are read into rs, matching rows are overwritten in memory,
		// then the stored rows are deleted and rs is loaded back, rewriting changed and unchanged
		// fields together.
		RowSet rs = this.database.query(null, new StringBuffer(String.valueOf(database.type)).append("_DATASET_FIELD").toString(), "", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		for (i = 0; i < fields.size(); i++) {
			info.clear();
			field = (Field) fields.get(i);
			// F_NAME takes the part after the comma, the new name.
			info.put("F_NAME", field.name.split(",")[1]);
			info.put("F_TYPE", String.valueOf(field.type));
			info.put("F_SEQUENCE", field.seq);
			info.put("F_NOTNULL", String.valueOf(field.notnull));
			if (database.type.equals("JDBC")) {
				info.put("F_FIELD_EXP", ((ColumnField) field).expression);
			} else if (database.type.equals("XML") || database.type.equals("HTML")) {
				info.put("F_FORMAT", String.valueOf(((XmlAttrField) field).kind));
				info.put("F_ELE", ((XmlAttrField) field).xmlName);
				info.put("F_ATT", ((XmlAttrField) field).extra);
			}
			String oldName = field.name.split(",")[0];
			Row rt;
			for (j = 0; j < rs.size(); j++) {
				rt = rs.get(j);
				// Rows are matched by the old name, the part before the comma.
				if (rt.getString("F_NAME").equals(oldName)) {
					rt.setData(info);
					break;
				}
			}
		}
		this.database.delete(session, new StringBuffer(String.valueOf(database.type)).append("_DATASET_FIELD").toString(),
				new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(table).append("'").toString());
		this.database.load(session, new StringBuffer(String.valueOf(database.type)).append("_DATASET_FIELD").toString(), rs);
		aDs.renameColumns(fields);
	}

	/**
	 * 重新加载指定的数据集。
	 * 
	 * @param dsName
	 *            模式名称
	 * @param table
	 *            数据集名称
	 */
	public void reloadTable(String dsName, String table) throws HgException {
		// Reloads through the system session.
		com.hg.sql.Schema database = this.getSchema(dsName);
		com.hg.sql.Table view = database.getTable(table);
		view.reload(session);
	}

	/**
	 * 给实体加上约束。约束类型(TYPE)为CHECK、UNIQUE、PRIMARY或FOREIGN，
	 * 是否启用由参数ENABLE指定；CHECK约束的条件为CONDITION，UNIQUE与PRIMARY约束的字段为FIELDS，
	 * FOREIGN约束的字段为FIELDS，引用表为PTABLE，引用字段为PFIELDS。
	 * @param dataset  实体
	 * @param constraints  约束数组
	 * @throws HgException  异常
	 */
	public void addIndexes(com.hg.sql.Table dataset, ArrayList constraints) throws HgException {
		// Each constraint is a CaseField whose caseMap gives TYPE and ENABLE; ENABLE must be a
		// non-null Boolean since it is unboxed. CHECK uses CONDITION, UNIQUE and PRIMARY use
		// FIELDS, FOREIGN uses FIELDS, PTABLE and PFIELDS; any other TYPE is ignored.
		com.hg.sql.CaseField ct;
		boolean enable;
		for (int i = 0; i < constraints.size(); i++) {
			ct = (com.hg.sql.CaseField) constraints.get(i);

			enable = (Boolean) ct.caseMap.get("ENABLE");
			if (ct.caseMap.get("TYPE").equals("CHECK")) {
				this.addCheck(dataset, new com.hg.sql.ConditionCheck(ct.name, (String) ct.caseMap.get("CONDITION"),
						enable));
			} else if (ct.caseMap.get("TYPE").equals("UNIQUE")) {
				this.addUniqueKey(dataset, new com.hg.sql.UniqueCheck(ct.name, ((String)ct.caseMap.get("FIELDS")).split(","), enable));
			} else if (ct.caseMap.get("TYPE").equals("PRIMARY")) {
				this.addPrimaryKey(dataset, new StringArrayCommand(ct.name, ((String)ct.caseMap.get("FIELDS")).split(","),
						enable));
			} else if (ct.caseMap.get("TYPE").equals("FOREIGN")) {
				// The foreign key is linked into both tables here, and addForeignKey only writes
				// the DATASET_FK row; PTABLE is resolved by getTable.
				ForeignKeyConstraint fKey = new ForeignKeyConstraint(ct.name, enable);
				fKey.parentColumns = ((String)ct.caseMap.get("PFIELDS")).split(",");
				fKey.childColumns = ((String)ct.caseMap.get("FIELDS")).split(",");
				fKey.childTable = dataset;
				fKey.parentTable = this.getTable((String) ct.caseMap.get("PTABLE"));
				fKey.parentTable.cascadeRules.add(fKey);
				fKey.childTable.foreignKeys.add(fKey);
				this.addForeignKey(dataset, fKey);
			}
		}
	}

	/**
	 * 删除实体的某些约束（名称存在于列表中）。
	 * 
	 * @param dataset  实体
	 * @param fields  约束字段列表
	 * @throws HgException  异常
	 */
	public void dropIndexes(com.hg.sql.Table dataset, ArrayList fields) throws HgException {
		// Names are gathered into a comma-wrapped list and each constraint is matched as ",name,",
		// so ",PK1,CK2," matches PK1 but not PK or CK. A match is deleted from the SYS table for
		// its kind and removed from the dataset.
		StringBuffer pu = new StringBuffer(",");
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			pu.append(field.name).append(",");
		}

		int i;
		// 从check约束中删除
		for (i = 0; i < dataset.rules.size(); i++) {
			com.hg.sql.NamedFlag ct = (com.hg.sql.NamedFlag) dataset.rules.get(i);
			if (pu.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
				this.database.delete(session, "DATASET_CHECK", new StringBuffer("F_NAME='").append(ct.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
				// remove(i--) keeps the loop on the element that slides into position i.
				dataset.rules.remove(i--);
			}
		}

		// 从unique中删除
		for (i = 0; i < dataset.uniqueKeys.size(); i++) {
			com.hg.sql.NamedFlag ct = (com.hg.sql.NamedFlag) dataset.uniqueKeys.get(i);
			if (pu.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
				this.database.delete(session, "DATASET_UK", new StringBuffer("F_NAME='").append(ct.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
				dataset.uniqueKeys.remove(i--);
			}
		}

		// 从foreignkey中删除
		for (i = 0; i < dataset.foreignKeys.size(); i++) {
			com.hg.sql.NamedFlag ct = (com.hg.sql.NamedFlag) dataset.foreignKeys.get(i);
			if (pu.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
				// FK rows are filtered by the child columns F_CDS_NAME and F_CSET_NAME, since this
				// dataset is the child; the key also leaves the parent's cascadeRules.
				this.database.delete(session, "DATASET_FK", new StringBuffer("F_NAME='").append(ct.name).append("' AND F_CDS_NAME='").append(dataset.database.name).append("' AND F_CSET_NAME='").append(dataset.name).append("'").toString());
				((ForeignKeyConstraint) ct).parentTable.cascadeRules.remove(ct);
				dataset.foreignKeys.remove(i--);
			}
		}

		// 从primary中删除
		if (dataset.primaryKey != null) {
			StringArrayCommand pk = dataset.primaryKey;
			if (pu.indexOf(new StringBuffer(",").append(pk.name).append(",").toString()) >= 0) {
				this.database.delete(session, "DATASET_PK", new StringBuffer("F_NAME='").append(pk.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
				dataset.primaryKey = null;
			}
		}
	}

	/**
	 * 设置实体的某些约束（名称存在于列表中，列表为空时为全部约束）的启用状态。
	 * 
	 * @param dataset 实体
	 * @param fields  约束名称列表
	 * @param enable  启用状态
	 * @throws HgException 异常
	 */
	public void setConstraintsEnabled(com.hg.sql.Table dataset, String[] fields, boolean enable) throws HgException {
		// Names are joined into ",A,B," and matched as ",name,"; an empty array affects every
		// constraint. Only constraints whose state differs are updated, in SYS and in memory:
		// fields {"CK1"} with enable false updates CK1 only if it is enabled.
		String af = new StringBuffer(",").append(com.hg.util.StringUtil.join(fields, ",")).append(",").toString();

		com.hg.sql.NamedFlag ct;
		int i;
		HashMap info = new HashMap();
		// F_ENABLE is written as the text "true" or "false".
		info.put("F_ENABLE", String.valueOf(enable));

		for (i = 0; i < dataset.rules.size(); i++) {
			ct = (com.hg.sql.NamedFlag) dataset.rules.get(i);
			if (ct.enabled != enable) {
				if (fields.length == 0 || af.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
					this.database.update(session, "DATASET_CHECK", info, new StringBuffer("F_NAME='").append(ct.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
					ct.enabled = enable;
				}
			}
		}

		for (i = 0; i < dataset.uniqueKeys.size(); i++) {
			ct = (com.hg.sql.NamedFlag) dataset.uniqueKeys.get(i);
			if (ct.enabled != enable) {
				if (fields.length == 0 || af.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
					this.database.update(session, "DATASET_UK", info, new StringBuffer("F_NAME='").append(ct.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
					ct.enabled = enable;
				}
			}
		}

		for (i = 0; i < dataset.foreignKeys.size(); i++) {
			ct = (com.hg.sql.NamedFlag) dataset.foreignKeys.get(i);
			if (ct.enabled != enable) {
				if (fields.length == 0 || af.indexOf(new StringBuffer(",").append(ct.name).append(",").toString()) >= 0) {
					this.database.update(session, "DATASET_FK", info, new StringBuffer("F_NAME='").append(ct.name).append("' AND F_CDS_NAME='").append(dataset.database.name).append("' AND F_CSET_NAME='").append(dataset.name).append("'").toString());
					ct.enabled = enable;
				}
			}
		}

		if (dataset.primaryKey != null) {
			StringArrayCommand pk = dataset.primaryKey;
			if (pk.enabled != enable) {
				if (fields.length == 0 || af.indexOf(new StringBuffer(",").append(pk.name).append(",").toString()) >= 0) {
					this.database.update(session, "DATASET_PK", info, new StringBuffer("F_NAME='").append(pk.name).append("' AND F_DS_NAME='").append(dataset.database.name).append("' AND F_SET_NAME='").append(dataset.name).append("'").toString());
					pk.enabled = enable;
				}
			}
		}
	}

	private void addForeignKey(com.hg.sql.Table dataset, ForeignKeyConstraint fKey) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", fKey.name);
		info.put("F_PSET_NAME", fKey.parentTable.name);
		info.put("F_PDS_NAME", fKey.parentTable.database.name);
		info.put("F_PFIELDS", com.hg.util.StringUtil.join(fKey.parentColumns, ","));
		info.put("F_CSET_NAME", fKey.childTable.name);
		info.put("F_CDS_NAME", fKey.childTable.database.name);
		info.put("F_CFIELDS", com.hg.util.StringUtil.join(fKey.childColumns, ","));
		// Here F_ENABLE is put as a Boolean rather than text; loadSessionObjects reads it through
		// toBooleanOrFalse.
		info.put("F_ENABLE", fKey.enabled);
		this.database.insert(session, "DATASET_FK", info);
	}

	/**
	 * Replaces any primary key the dataset held in memory and sets the key's back reference.
	 */
	private void addPrimaryKey(com.hg.sql.Table dataset, StringArrayCommand prim) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", prim.name);
		info.put("F_SET_NAME", dataset.name);
		info.put("F_DS_NAME", dataset.database.name);
		info.put("F_FIELDS", com.hg.util.StringUtil.join(prim.keyColumns, ","));
		info.put("F_ENABLE", prim.enabled);
		this.database.insert(session, "DATASET_PK", info);
		prim.table = dataset;
		dataset.primaryKey = prim;
	}

	private void addUniqueKey(com.hg.sql.Table dataset, com.hg.sql.UniqueCheck uki) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", uki.name);
		info.put("F_SET_NAME", dataset.name);
		info.put("F_DS_NAME", dataset.database.name);
		info.put("F_FIELDS", com.hg.util.StringUtil.join(uki.keyColumns, ","));
		info.put("F_ENABLE", uki.enabled);
		this.database.insert(session, "DATASET_UK", info);
		uki.table = dataset;
		dataset.uniqueKeys.add(uki);
	}

	private void addCheck(com.hg.sql.Table dataset, com.hg.sql.ConditionCheck checkLimit) throws HgException {
		HashMap info = new HashMap();
		info.put("F_NAME", checkLimit.name);
		info.put("F_SET_NAME", dataset.name);
		info.put("F_DS_NAME", dataset.database.name);
		// The condition is stored as SQL text through toSql, which loadSessionObjects hands back
		// to ConditionCheck as a string.
		info.put("F_CONDITION", checkLimit.condition.toSql());
		info.put("F_ENABLE", checkLimit.enabled);
		this.database.insert(session, "DATASET_CHECK", info);
		dataset.rules.add(checkLimit);
	}

	/**
	 * 将数据集字段转换为xml数据集字段，复制名称、类型、序列、非空标志，
	 * 以及格式、元素、属性设置
	 * 
	 * @param fields  源字段列表
	 * @return 目标字段列表
	 */
	private ArrayList toXmlAttrFields(ArrayList fields) {
		// A plain Field is rewrapped from its name and type only, so its seq and notnull come from
		// the new CaseField.
		ArrayList list = new ArrayList();
		for (int i = 0; i < fields.size(); i++) {
			com.hg.sql.CaseField srcInfo;
			if (fields.get(i) instanceof com.hg.sql.CaseField)
				srcInfo = (com.hg.sql.CaseField) fields.get(i);
			else {
				Field schemaField = (Field) fields.get(i);
				srcInfo = new com.hg.sql.CaseField(schemaField.name, schemaField.type);
			}
			XmlAttrField dstInfo = new XmlAttrField(srcInfo.name, srcInfo.type);
			// 修改字段时名称为“旧名称,新名称”，元素名取新名称
			dstInfo.xmlName = srcInfo.name.substring(srcInfo.name.indexOf(',') + 1);
			dstInfo.seq = srcInfo.seq;
			dstInfo.notnull = srcInfo.notnull;
			// FORMAT goes through XmlAttrField.typeOf into kind, ELEMENT replaces the xmlName
			// taken from the name, and ATTRIBUTE sets extra; empty values keep what was set
			// before.
			if (com.hg.util.MapValues.getString(srcInfo.caseMap, "FORMAT", "").length() > 0) {
				dstInfo.kind = XmlAttrField.typeOf(com.hg.util.MapValues.getString(srcInfo.caseMap, "FORMAT", ""));
			}
			if (com.hg.util.MapValues.getString(srcInfo.caseMap, "ELEMENT", "").length() > 0) {
				dstInfo.xmlName = com.hg.util.MapValues.getString(srcInfo.caseMap, "ELEMENT", "");
			}
			if (com.hg.util.MapValues.getString(srcInfo.caseMap, "ATTRIBUTE", "").length() > 0) {
				dstInfo.extra = com.hg.util.MapValues.getString(srcInfo.caseMap, "ATTRIBUTE", "");
			}
			list.add(dstInfo);
		}

		return list;
	}

	/**
	 * Same rewrapping as toXmlAttrFields; a non-empty FIELD_EXP sets the column expression.
	 */
	private ArrayList toColumnFields(ArrayList fields) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < fields.size(); i++) {
			com.hg.sql.CaseField srcInfo;
			if (fields.get(i) instanceof com.hg.sql.CaseField)
				srcInfo = (com.hg.sql.CaseField) fields.get(i);
			else {
				Field schemaField = (Field) fields.get(i);
				srcInfo = new com.hg.sql.CaseField(schemaField.name, schemaField.type);
			}
			ColumnField dstInfo = new ColumnField(srcInfo.name, srcInfo.type);
			dstInfo.seq = srcInfo.seq;
			dstInfo.notnull = srcInfo.notnull;
			if (com.hg.util.MapValues.getString(srcInfo.caseMap, "FIELD_EXP", "").length() > 0) {
				dstInfo.expression = com.hg.util.MapValues.getString(srcInfo.caseMap, "FIELD_EXP", "");
			}

			list.add(dstInfo);
		}

		return list;
	}

	/**
	 * 添加用户。
	 * 
	 * @param user  用户名称
	 * @param info  用户参数，包括PASSWORD和SCHEMA
	 * @throws HgException 异常
	 */
	public void createUser(String user, HashMap info) throws HgException {
		// Password defaults to empty and schema to PUBLIC. The name is stored exactly as given,
		// while login upper-cases the name it looks up.
		if (this.users.get(user) == null) {
			HashMap rowInfo = new HashMap();
			rowInfo.put("F_NAME", user);
			rowInfo.put("F_PASS", com.hg.util.MapValues.getString(info, "PASSWORD", ""));
			rowInfo.put("F_DS_NAME", com.hg.util.MapValues.getString(info, "SCHEMA", "PUBLIC"));

			this.database.getTable("USER").insert(session, rowInfo);

			com.hg.sql.TableInfo aUser = new com.hg.sql.TableInfo(user, (String) rowInfo.get("F_PASS"), (String) rowInfo.get("F_DS_NAME"));
			this.users.put(aUser.name, aUser);
		} else
			throw new HgException("用户已经存在");
	}

	/**
	 * 删除用户。
	 * 
	 * @param user  用户名称
	 * @throws HgException  异常
	 */
	public void dropUser(String user) throws HgException {
		int j;
		// getUser throws for an unknown name before any row is deleted; the user is then removed
		// from each role's member list so no role keeps a reference to it.
		com.hg.sql.TableInfo aUser = this.getUser(user);

		this.database.delete(session, "USER_ROLE",  new StringBuffer("F_USER='").append(user).append("'").toString());
		for (j = 0; j < aUser.items.size(); j++) {
			com.hg.sql.DbRole role = (com.hg.sql.DbRole) aUser.items.get(j);
			role.columns.remove(aUser);
		}

		this.database.delete(session, "USER_PRIVILEGE", new StringBuffer("F_USER='").append(user).append("'").toString());

		this.database.delete(session, "USER", new StringBuffer("F_NAME='").append(user).append("'").toString());

		this.users.remove(user);
	}

	/**
	 * Only PASSWORD and SCHEMA are handled; the password goes into the user's type field, which
	 * login compares.
	 */
	public void alterUser(String userstr, HashMap info) throws HgException {
		com.hg.sql.TableInfo user = (com.hg.sql.TableInfo) this.users.get(userstr);

		if (user == null) {
			throw new HgException("用户不存在");
		}

		HashMap info2 = new HashMap();
		if (info.get("PASSWORD") != null) {
			info2.put("F_PASS", info.get("PASSWORD"));
			user.type = (String) info.get("PASSWORD");
		}

		if (info.get("SCHEMA") != null) {
			info2.put("F_DS_NAME", info.get("SCHEMA"));
			// The schema value is read back from info2 after being copied there from SCHEMA.
			user.schema = (String) info2.get("F_DS_NAME");
		}
		this.database.update(session, "USER", info2, new StringBuffer("F_NAME='").append(userstr).append("'").toString());
	}

	public com.hg.sql.TableInfo getUser(String user) throws HgException {
		if (this.users.get(user) != null) {
			return (com.hg.sql.TableInfo) this.users.get(user);
		} else
			throw new HgException("用户不存在");
	}

	/**
	 * Stored in ROLE and in roles under the name as given; the new role has no privileges or
	 * members.
	 */
	public void createRole(String role) throws HgException {
		if (this.roles.get(role) == null) {
			HashMap aRow = new HashMap();
			aRow.put("F_NAME", role);

			this.database.getTable("ROLE").insert(session, aRow);

			this.roles.put(role, new com.hg.sql.DbRole(role));
		} else
			throw new HgException("角色已经存在");
	}

	public com.hg.sql.DbRole getRole(String role) throws HgException {
		if (this.roles.get(role) != null) {
			return (com.hg.sql.DbRole) this.roles.get(role);
		} else
			throw new HgException("角色不存在");
	}

	/**
	 * Mirrors dropUser: USER_ROLE rows go first, the role is removed from each member's items,
	 * then its privileges and its ROLE row are deleted.
	 */
	public void dropRole(String role) throws HgException {
		int i;
		com.hg.sql.DbRole aRole = this.getRole(role);

		this.database.delete(session, "USER_ROLE", new StringBuffer("F_ROLE='").append(role).append("'").toString());
		for (i = 0; i < aRole.columns.size(); i++) {
			com.hg.sql.TableInfo aUser = (com.hg.sql.TableInfo) aRole.columns.get(i);
			aUser.items.remove(aRole);
		}

		this.database.delete(session, "ROLE_PRIVILEGE", new StringBuffer("F_ROLE='").append(role).append("'").toString());

		this.database.delete(session, "ROLE", new StringBuffer("F_NAME='").append(role).append("'").toString());

		this.roles.remove(role);
	}

	/**
	 * 从指定用户中回收指定角色，删除用户角色表中的对应记录。
	 */
	public void revokeRoles(String[] users, String[] roles) throws HgException {
		// Builds one filter for all pairs: users U1 and U2 with roles R1 and R2 give "F_USER='U1'
		// AND F_ROLE IN ('R1','R2') OR F_USER='U2' AND F_ROLE IN ('R1','R2')".
		int i, j;
		StringBuffer condition = new StringBuffer();
		condition.append("F_ROLE IN (");
		for (i = 0; i < roles.length; i++) {
			if (i > 0)
				condition.append(",");
			condition.append("'").append(roles[i]).append("'");
		}
		condition.append(")");

		StringBuffer qw = new StringBuffer();
		for (i = 0; i < users.length; i++) {
			if (i > 0)
				qw.append(" OR ");
			qw.append("F_USER='").append(users[i]).append("' AND ").append(condition);
		}
		this.database.delete(session, "USER_ROLE", qw.toString());

		// 用户中去掉相应的角色
		com.hg.sql.TableInfo user;
		for (i = 0; i < users.length; i++) {
			// Users not in the users map are skipped in memory.
			user = (com.hg.sql.TableInfo) this.users.get(users[i]);
			if (user != null) {
				for (j = 0; j < user.items.size(); j++) {
					com.hg.sql.DbRole role = (com.hg.sql.DbRole) user.items.get(j);
					// A role is matched by finding its quoted name in the condition text, which
					// starts with "F_ROLE IN (" so any match lies past index 0; j-- keeps the loop
					// on the entry that slid into place.
					if (condition.indexOf(new StringBuffer("'").append(role.name).append("'").toString()) > 0) {
						user.items.remove(j);
						j--;
					}
				}
			}
		}
	}

	/**
	 * Same filter shape as revokeRoles, over F_ROLE and F_PRIVILEGE.
	 */
	private void deleteRolePrivileges(String[] roles, String[] arrs) throws HgException {
		int i;
		StringBuffer condition = new StringBuffer();
		condition.append("F_PRIVILEGE IN (");
		for (i = 0; i < arrs.length; i++) {
			if (i > 0)
				condition.append(",");
			condition.append("'").append(arrs[i]).append("'");
		}
		condition.append(")");

		StringBuffer qw = new StringBuffer();
		for (i = 0; i < roles.length; i++) {
			if (i > 0)
				qw.append(" OR ");
			qw.append("F_ROLE='").append(roles[i]).append("' AND ").append(condition);
		}
		this.database.delete(session, "ROLE_PRIVILEGE", qw.toString());
	}

	/**
	 * 从指定角色中回收指定权限。
	 */
	public void revokePrivileges(String[] roles, String[] privileges) throws HgException {
		int i, j;
		// SYS rows go first, then each known role's options lose the named privileges.
		this.deleteRolePrivileges(roles, privileges);

		com.hg.sql.DbRole aRole;
		for (i = 0; i < roles.length; i++) {
			aRole = (com.hg.sql.DbRole) this.roles.get(roles[i]);
			if (aRole != null) {
				for (j = 0; j < privileges.length; j++) {
					aRole.options.remove(privileges[j]);
				}
			}
		}
	}

	/**
	 * Same filter shape as revokeRoles, over F_USER and F_PRIVILEGE.
	 */
	private void deleteUserPrivileges(String[] users, String[] privileges) throws HgException {
		int i;
		StringBuffer condition = new StringBuffer();
		condition.append("F_PRIVILEGE IN (");
		for (i = 0; i < privileges.length; i++) {
			if (i > 0)
				condition.append(",");
			condition.append("'").append(privileges[i]).append("'");
		}
		condition.append(")");

		StringBuffer qw = new StringBuffer();
		for (i = 0; i < users.length; i++) {
			if (i > 0)
				qw.append(" OR ");
			qw.append("F_USER='").append(users[i]).append("' AND ").append(condition);
		}
		this.database.delete(session, "USER_PRIVILEGE", qw.toString());
	}

	/**
	 * 从指定用户中回收指定权限。
	 * 
	 * @param users  用户名
	 * @param privileges  权限
	 * @throws HgException
	 */
	public void revokeUserPrivileges(String[] users, String[] privileges) throws HgException {
		int i, j;
		// SYS rows go first, then each known user's map loses the named privileges.
		this.deleteUserPrivileges(users, privileges);

		com.hg.sql.TableInfo aUser;
		for (i = 0; i < users.length; i++) {
			aUser = (com.hg.sql.TableInfo) this.users.get(users[i]);
			if (aUser != null) {
				for (j = 0; j < privileges.length; j++) {
					aUser.map.remove(privileges[j]);
				}
			}
		}
	}

	/**
	 * 将角色授予指定的用户，用户角色信息表添加对应的记录。
	 * 
	 * @param users  用户名
	 * @param roles  要授予的角色名称
	 * @throws HgException
	 */
	public void grantRoles(String[] users, String[] roles) throws HgException {
		// Builds a RowSet of role-user pairs for every named user and role that exists, loads it
		// into USER_ROLE in one call, then links each pair in memory; unregistered names are
		// skipped in both steps.
		int i, j;
		ArrayList module = new ArrayList();
		module.add(new Field("F_ROLE"));
		module.add(new Field("F_USER"));
		RowSet aDs = new RowSet(module);

		com.hg.sql.TableInfo aUser;
		Row aRow;
		for (i = 0; i < users.length; i++) {
			aUser = (com.hg.sql.TableInfo) this.users.get(users[i]);
			if (aUser != null) {
				for (j = 0; j < roles.length; j++) {
					com.hg.sql.DbRole aRole = (com.hg.sql.DbRole) this.roles.get(roles[j]);
					if (aRole != null) {
						aRow = aDs.add();
						aRow.set("F_ROLE", aRole.name);
						aRow.set("F_USER", aUser.name);
					}
				}
			}
		}
		this.database.load(session, "USER_ROLE", aDs);

		for (i = 0; i < users.length; i++) {
			aUser = (com.hg.sql.TableInfo) this.users.get(users[i]);
			if (aUser != null) {
				for (j = 0; j < roles.length; j++) {
					com.hg.sql.DbRole aRole = (com.hg.sql.DbRole) this.roles.get(roles[j]);
					// contains prevents adding the same role twice to a user's list in memory.
					if (aRole != null && !aUser.items.contains(aRole)) {
						aUser.items.add(aRole);
						aRole.columns.add(aUser);
					}
				}
			}
		}
	}

	/**
	 * 将某种权限授予给规定的角色成员，修改角色权限信息表对应的记录。
	 * 
	 * @param roles 已有的角色名
	 * @param privilege  要授予的权限名
	 * @param condition  条件列表
	 * @param isOring 是否组合原有条件
	 * @throws HgException  异常
	 */
	public void grantRolePrivilege(String[] roles, String privilege, String condition, boolean isOring) throws HgException {
		// Replaces a privilege for the named roles: its ROLE_PRIVILEGE rows are deleted first,
		// then one row per known role is loaded. With isOring the old in-memory condition, which
		// the delete leaves alone, is joined with the new one: old A=1 and new B=2 give "A=1 OR
		// B=2".
		this.deleteRolePrivileges(roles, new String[] { privilege });

		ArrayList module = new ArrayList();
		module.add(new Field("F_ROLE"));
		module.add(new Field("F_PRIVILEGE"));
		module.add(new Field("F_CONDITION"));
		RowSet aDs = new RowSet(module);

		Row aRow;
		com.hg.sql.DbRole aRole;
		for (int i = 0; i < roles.length; i++) {
			aRole = (com.hg.sql.DbRole) this.roles.get(roles[i]);
			if (aRole != null) {
				aRow = aDs.add();
				aRow.set("F_ROLE", aRole.name);
				aRow.set("F_PRIVILEGE", privilege);
				aRow.set("F_CONDITION", condition);

				if (isOring && aRole.options.get(privilege) != null) {
					aRow.set("F_CONDITION", new StringBuffer().append(aRole.options.get(privilege)).append(" OR ").append(condition).toString());
				} else {
					aRow.set("F_CONDITION", condition);
				}

        // options takes the condition just written, so memory matches the stored row.
        aRole.options.put(privilege, aRow.get("F_CONDITION"));
			}
		}
		this.database.load(session, "ROLE_PRIVILEGE", aDs);
	}

	/**
	 * 将某种权限授予给规定的用户成员，修改用户权限信息表对应的记录。
	 * 
	 * @param users  已有的用户名
	 * @param privilege  要授予的权限名
	 * @param condition  条件列表
	 * @param isOring 是否组合原有条件
	 * @throws HgException  异常
	 */
	public void grantUserPrivilege(String[] users, String privilege, String condition, boolean isOring) throws HgException {
		// Same steps as grantRolePrivilege, over USER_PRIVILEGE and each user's map.
		this.deleteUserPrivileges(users, new String[] { privilege });

		ArrayList module = new ArrayList();
		module.add(new Field("F_USER"));
		module.add(new Field("F_PRIVILEGE"));
		module.add(new Field("F_CONDITION"));
		RowSet aDs = new RowSet(module);

		Row aRow;
		com.hg.sql.TableInfo aUser;
		for (int i = 0; i < users.length; i++) {
			aUser = (com.hg.sql.TableInfo) this.users.get(users[i]);
			if (aUser != null) {
				aRow = aDs.add();
				aRow.set("F_USER", aUser.name);
				aRow.set("F_PRIVILEGE", privilege);

				if (isOring && aUser.map.get(privilege) != null) {
					aRow.set("F_CONDITION", new StringBuffer().append(aUser.map.get(privilege)).append(" OR ").append(condition).toString());
				} else {
					aRow.set("F_CONDITION", condition);
				}
        aUser.map.put(privilege, aRow.get("F_CONDITION"));
			}
		}
		this.database.load(session, "USER_PRIVILEGE", aDs);
	}

	/**
	 * 向模式中插入视图。
	 * 
	 * @param db
	 *            模式名称
	 * @param viewName
	 *            视图名称
	 * @param fields
	 *            视图字段信息列表
	 * @param param
	 *            创建参数，包括:SQL SQL定义语句 DELAY 更新延迟
	 * @throws HgException
	 */
	public void createView(String db, String viewName, ArrayList fields, HashMap param) throws HgException {
		// Writes the VIEW_DATASET row, shortens each field name in place with getShortName, builds
		// the view and writes one VIEW_DATASET_FIELD row per field. DELAY defaults to "0". Only
		// views are checked for a name clash.
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.views.get(viewName) != null)
			throw new HgException(new StringBuffer("模式").append(db).append("已经存在对象").append(viewName).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", viewName);
		info.put("F_DS_NAME", db);
		info.put("F_DELAY", com.hg.util.MapValues.getString(param, "DELAY", "0"));
		info.put("F_SQL", param.get("SQL"));

		this.database.insert(session, "VIEW_DATASET", info);

		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			String name = field.getShortName();
			// The caller's Field objects are changed, so the list passed in ends up holding the
			// short names.
			field.name = name;
		}

		com.hg.sql.RefreshingView aView = new com.hg.sql.RefreshingView(viewName, database, (String) param.get("SQL"), fields, com.hg.util.MapValues.getString(param, "DELAY", "0"));

		com.hg.sql.Table fTable = this.database.getTable("VIEW_DATASET_FIELD");
		info = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			info.clear();
			info.put("F_NAME", field.name);
			info.put("F_DS_NAME", db);
			info.put("F_VIEW_NAME", viewName);
			info.put("F_TYPE", String.valueOf(field.type));

			fTable.insert(session, info);
		}

		database.views.put(viewName, aView);
	}

	public void dropView(String db, String viewName) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		// The five built-in SYS views added by registerSysViews cannot be dropped.
		if (database.name.equals("SYS")) {
			if (viewName.equals("V_CACHE_SQL") || viewName.equals("V_CONNECTION")
					|| viewName.equals("V_JDBC_TABLE") || viewName.equals("V_JDBC_TABLE_COLUMN")
					|| viewName.equals("V_TASK")) {
				throw new HgException(new StringBuffer("视图SYS.").append(viewName).append("不允许删除").toString());
			}
		}

		// TRIGGER and INDEX rows for the view are deleted along with its field and definition
		// rows.
		this.database.delete(session, "TRIGGER", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(viewName).append("'").toString());
		this.database.delete(session, "INDEX", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_SET_NAME='").append(viewName).append("'").toString());
		this.database.delete(session, "VIEW_DATASET_FIELD", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_VIEW_NAME='").append(viewName).append("'").toString());
		this.database.delete(session, "VIEW_DATASET", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(viewName).append("'").toString());
		database.views.remove(viewName);
	}

	/**
	 * Only DELAY is handled; when present it is written and applied through setRefreshInterval
	 * after parsing.
	 */
	public void alterView(String db, String viewName, HashMap param) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		HashMap info = new HashMap();

		com.hg.sql.RefreshingView aView = (com.hg.sql.RefreshingView) database.getView(viewName);

		if (param.get("DELAY") != null) {
			info.put("F_DELAY", com.hg.util.MapValues.getString(param, "DELAY", "0"));
			this.database.update(session, "VIEW_DATASET", info, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_NAME='").append(viewName).append("'").toString());
			aView.setRefreshInterval(com.hg.util.StringUtil.parseInt(com.hg.util.MapValues.getString(param, "DELAY", "0")));
		}
	}

	/**
	 * 在指定名称的模式中创建序列。序列参数包括起始值(START)、递增步长(STEP)、缓存值(CACHE)、前缀(PREFIX)和后缀(POSTFIX)
	 * 
	 * @param db  数据库名称
	 * @param name  序列名称
	 * @param param  序列参数
	 * @throws HgException  异常信息
	 */
	public void createSequence(String db, String name, HashMap param) throws HgException {
		// Defaults are START 1, STEP 1, CACHE 100 and empty prefix and postfix. F_VAL is stored
		// one step below START, so START 10 with STEP 5 stores 5. The SequenceDef is built from
		// the same map that was inserted.
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.sequences.get(name) != null)
			throw new HgException(new StringBuffer("模式").append(db).append("已经存在对象").append(name).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_DS_NAME", db);
		info.put("F_START", String.valueOf(com.hg.util.MapValues.getInt(param, "START", 1)));
		info.put("F_STEP", String.valueOf(com.hg.util.MapValues.getInt(param, "STEP", 1)));
		info.put("F_VAL", String.valueOf(com.hg.util.MapValues.getInt(param, "START", 1) - com.hg.util.MapValues.getInt(param, "STEP", 1)));
		info.put("F_CACHE", String.valueOf(com.hg.util.MapValues.getInt(param, "CACHE", 100)));
		info.put("F_PREFIX", com.hg.util.MapValues.getString(param, "PREFIX", ""));
		info.put("F_POSTFIX", com.hg.util.MapValues.getString(param, "POSTFIX", ""));
		this.database.insert(session, "SEQUENCE", info);

		SequenceDef seq = new SequenceDef(database, this.database.getTable("SEQUENCE"), new com.hg.sql.SequenceDef2(info));
		database.sequences.put(name, seq);
	}

	public void dropSequence(String db, String name) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.sequences.get(name) != null) {
			this.database.delete(session, "SEQUENCE", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(name).append("'").toString());
			database.sequences.remove(name);
		} else
			throw new HgException(new StringBuffer("序列").append(name).append("不存在").toString());
	}

	/**
	 * 在指定模式中添加同义词。
	 */
	public void createSynonym(String db, com.hg.sql.ColumnValue synonym) throws HgException {
		// The synonym's label is its name and its value the target stored in F_FOR; the caller's
		// object is registered as it is.
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.synonyms.get(synonym.label) != null)
			throw new HgException(new StringBuffer("模式").append(db).append("已经存在对象").append(synonym.label).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", synonym.label);
		info.put("F_DS_NAME", db);
		info.put("F_FOR", (String) synonym.value);
		this.database.insert(session, "SYNONYM", info);

		database.synonyms.put(synonym.label, synonym);
	}

	/**
	 * 删除同义词。同义词不存在时抛出异常。
	 */
	public void dropSynonym(String dbName, String name) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.synonyms.get(name) != null) {
			this.database.delete(session, "SYNONYM", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(name).append("'").toString());
			database.synonyms.remove(name);
		} else
			throw new HgException(new StringBuffer("同义词").append(name).append("不存在").toString());
	}

	/**
	 * 在模式中添加实体
	 * 
	 * @param db
	 *            数据库模式名称
	 * @param entityName
	 *            实体名称
	 * @param att
	 *            实体属性列表
	 * @param param
	 *            创建参数，包括:IMPLEMENT属性指定实体的实现类
	 * @throws HgException
	 */
	public void createEntity(String db, String entityName, ArrayList att, HashMap param) throws HgException {
		// Writes ENTITY and one ENTITY_ATT row per attribute, reusing one map whose F_NAME, F_TYPE
		// and F_IMPLEMENT are overwritten each time. Attributes must be CaseField objects whose
		// caseMap may give IMPLEMENT.
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.entities.get(entityName) != null)
			throw new HgException(new StringBuffer("模式").append(db).append("已经存在对象").append(entityName).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", entityName);
		info.put("F_DS_NAME", db);
		info.put("F_IMPLEMENT", com.hg.util.MapValues.getString(param, "IMPLEMENT", ""));
		this.database.insert(session, "ENTITY", info);

		info = new HashMap();
		info.put("F_DS_NAME", db);
		info.put("F_ENTITY_NAME", entityName);
		ArrayList list = new ArrayList();

		for (int i = 0; i < att.size(); i++) {
			com.hg.sql.CaseField attInfo = (com.hg.sql.CaseField) att.get(i);
			com.hg.sql.EntityAttribute rec = new com.hg.sql.EntityAttribute(attInfo.name, attInfo.type,
					com.hg.util.MapValues.getString(attInfo.caseMap, "IMPLEMENT", ""));
			list.add(rec);
			info.put("F_NAME", rec.name);
			info.put("F_TYPE", String.valueOf(rec.type));
			info.put("F_IMPLEMENT", rec.implement);

			this.database.insert(session, "ENTITY_ATT", info);
		}

		com.hg.sql.Entity entity = new com.hg.sql.Entity(
				new com.hg.sql.EntityInfo(entityName, list, com.hg.util.MapValues.getString(param, "IMPLEMENT", "")), database);
		database.entities.put(entityName, entity);
	}

	public void dropEntity(String db, String name) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.entities.get(name) != null) {
			this.database.delete(session, "ENTITY_ATT", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_ENTITY_NAME='").append(name).append("'").toString());
			this.database.delete(session, "ENTITY", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(name).append("'").toString());
			database.entities.remove(name);
		} else {
			throw new HgException(new StringBuffer("实体").append(database.name).append(".").append(name).append("不存在").toString());
		}
	}

	/**
	 * Returns without change when the entity is missing. IMPLEMENT defaults to the current value;
	 * the raw text is stored while the entity keeps the first element of parseImplement.
	 */
	public void setEntityOptions(String dbName, String entityName, HashMap param) throws HgException {
		com.hg.sql.Entity entity = (com.hg.sql.Entity) this.getSchema(dbName).entities.get(entityName);
		if (entity == null)
			return;
		HashMap info = new HashMap();
		info.put("F_IMPLEMENT", com.hg.util.MapValues.getString(param, "IMPLEMENT", entity.info.implement));
		this.database.update(session, "ENTITY", info, new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(entityName).append("'").toString());
		entity.info.implement = com.hg.sql.MetaUtil.parseImplement((String) info.get("F_IMPLEMENT"))[0];
	}

	/**
	 * 向数据源中添加存储过程。参数param包括类型TYPE（缺省为SQL）、
	 * 过程内容SOURCE（不能为空）和返回值类型RETURN。
	 * 
	 * @param dbName  数据库模式名称
	 * @param procName  存储过程名称
	 * @param parameters 输入参数列表
	 * @param param 参数列表
	 * @throws HgException 异常信息
	 */
	public void createProcedure(String dbName, String procName, ArrayList parameters, HashMap param) throws HgException {
		// Defaults are TYPE SQL and RETURN the VARCHAR type code as text. An empty SOURCE is
		// rejected before anything is written. Parameters are stored with F_ORDER equal to their
		// position, starting at 0.
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.procedures.get(procName) != null)
			throw new HgException(new StringBuffer("模式").append(dbName).append("已经存在存储过程").append(procName).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", procName);
		info.put("F_DS_NAME", dbName);
		info.put("F_TYPE", com.hg.util.MapValues.getString(param, "TYPE", "SQL"));
		info.put("F_SOURCE", com.hg.util.MapValues.getString(param, "SOURCE", ""));
		info.put("F_RES_TYPE", com.hg.util.MapValues.getString(param, "RETURN", String.valueOf(Types.VARCHAR)));

		if (info.get("F_SOURCE").equals(""))
			throw new HgException("存储过程内容不能为空");

		this.database.insert(session, "PROCEDURE", info);

		com.hg.sql.ProcedureDef2 procPara = new com.hg.sql.ProcedureDef2(info);

		ArrayList list = new ArrayList();
		if (parameters.size() > 0) {
			// Parameter rows are built against PROCEDURE_PARAM's own columns and loaded in one
			// call.
			RowSet aDs = new RowSet(this.database.getTable("PROCEDURE_PARAM").columns);
			for (int i = 0; i < parameters.size(); i++) {
				Field field = (Field) parameters.get(i);
				Row row = aDs.add();
				row.set("F_NAME", field.name);
				row.set("F_TYPE", String.valueOf(field.type));
				row.set("F_ORDER", String.valueOf(i));
				row.set("F_PROC_NAME", procName);
				row.set("F_DS_NAME", dbName);
				list.add(new FuncParam(field.name, field.type));
			}
			this.database.load(session, "PROCEDURE_PARAM", aDs);
			aDs.clear();
		}
		com.hg.sql.ProcedureDef proc = new com.hg.sql.ProcedureDef(database, procPara, list);
		database.procedures.put(procPara.name, proc);
	}

	public void dropProcedure(String db, String proc) throws HgException {
		com.hg.sql.Schema database = this.getSchema(db);
		if (database.procedures.get(proc) != null) {
			this.database.delete(session, "PROCEDURE_PARAM", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_PROC_NAME='").append(proc).append("'").toString());
			this.database.delete(session, "PROCEDURE", new StringBuffer("F_DS_NAME='").append(db).append("' AND F_NAME='").append(proc).append("'").toString());
			database.procedures.remove(proc);
			this.dbInfo.reset();
		} else
			throw new HgException(new StringBuffer("存储过程").append(proc).append("不存在").toString());
	}

	/**
	 * 添加触发器
	 * 
	 * @param dbName
	 *            数据库名称
	 * @param triggerName
	 *            触发器名称
	 * @param param
	 *            触发器参数，包括FOR、TYPE和SOURCE
	 * @throws HgException
	 *             异常信息
	 */
	public void createTrigger(String dbName, String triggerName, HashMap param) throws HgException {
		// Trigger names are unique per schema, whatever dataset they belong to. FOR must name a
		// dataset of the schema and SOURCE must be non-empty. The trigger object is built before
		// the row is inserted, so a class that cannot be instantiated throws with nothing written.
		com.hg.sql.Schema database = this.getSchema(dbName);
		RowSet aRow = this.database.query(null, "TRIGGER", "", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(triggerName).append("'").toString());
		if (aRow.size() != 0) {
			throw new HgException(new StringBuffer("模式").append(dbName).append("已经存在触发器").append(triggerName).toString());
		}

		HashMap info = new HashMap();
		info.put("F_NAME", triggerName);
		info.put("F_DS_NAME", dbName);
		info.put("F_SET_NAME", com.hg.util.MapValues.getString(param, "FOR", ""));
		info.put("F_TYPE", com.hg.util.MapValues.getString(param, "TYPE", "SQL"));
		info.put("F_SOURCE", com.hg.util.MapValues.getString(param, "SOURCE", ""));

		if (info.get("F_SET_NAME").equals(""))
			throw new HgException("表名称不能为空");
		com.hg.sql.Table table = database.getTable((String) info.get("F_SET_NAME"));
		if (info.get("F_SOURCE").equals(""))
			throw new HgException("内容不能为空");

		FieldMeta tris = new FieldMeta(info);

		Trigger trigger;
		if (tris.type.equals("SQL")) {
			trigger = new com.hg.sql.ScriptTrigger(tris.source, tris.name);
			trigger.schema = tris.dsName;
			trigger.table = table.name;
		} else {
			try {
				trigger = (Trigger) Class.forName(tris.source).newInstance();
				trigger.name = tris.name;
				trigger.schema = tris.dsName;
				trigger.table = table.name;
			} catch (Exception e) {
				throw new HgException(new StringBuffer("实例化触发器").append(tris.name).append("失败").toString());
			}
		}
		this.database.insert(session, "TRIGGER", info);

		table.triggers.add(trigger);
	}

	/**
	 * The TRIGGER row is read first to learn its dataset, then deleted, then the trigger is
	 * removed from that dataset by name.
	 */
	public void dropTrigger(String dbName, String triggerName) throws HgException {
		com.hg.sql.Table table;
		com.hg.sql.Schema database = this.getSchema(dbName);
		RowSet aSet = this.database.query(null, "TRIGGER", "", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(triggerName).append("'").toString());
		if (aSet.size() > 0) {
			this.database.delete(session, "TRIGGER", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(triggerName).append("'").toString());
			table = database.getTable(aSet.get(0).getString("F_SET_NAME"));
			table.removeTrigger(triggerName);

		} else {
			throw new HgException(new StringBuffer("触发器").append(triggerName).append("不存在").toString());
		}
	}

	/**
	 * 创建索引
	 */
	public void createIndex(String dbName, String indexName, ArrayList fields, HashMap param) throws HgException {
		// Index names are unique per schema. TABLE names the dataset; each field must be a
		// SqlExpression, and F_FIELDS stores their SQL comma-joined, for example "A,B", which
		// loadIndexesAndTriggers parses back. The index joins the dataset before its row is
		// written.
		com.hg.sql.Table table = null;

		// 判断是否已经存在该索引
		RowSet aSet = this.database.query(null, "INDEX", "", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(indexName).append("'").toString());
		if (aSet.size() != 0) {
			throw new HgException(new StringBuffer("模式").append(dbName).append("已经存在索引").append(indexName).toString());
		}

		String tabName = (String) param.get("TABLE");
		com.hg.sql.Schema database = this.getSchema(dbName);
		table = database.getTable(tabName);

		AccessTable indexInfo = new AccessTable(indexName, table, fields);
		table.views.add(indexInfo);

		HashMap info = new HashMap();
		info.put("F_DS_NAME", dbName);
		info.put("F_NAME", indexName);
		info.put("F_SET_NAME", tabName);
		StringBuffer fieldStr = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				fieldStr.append(',');
			com.hg.sql.SqlExpression attrib = (com.hg.sql.SqlExpression) fields.get(i);
			fieldStr.append(attrib.getSql());
		}
		info.put("F_FIELDS", fieldStr.toString());
		this.database.insert(session, "INDEX", info);
	}

	/**
	 * As in dropTrigger, the INDEX row gives the dataset, the row is deleted and the index removed
	 * from the dataset's views.
	 */
	public void dropIndex(String dbName, String indexName) throws HgException {
		com.hg.sql.Table table;
		com.hg.sql.Schema dbModel = this.getSchema(dbName);
		RowSet idxSet = this.database.query(null, "INDEX", "", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(indexName).append("'").toString());
		if (idxSet.size() > 0) {
			this.database.delete(session, "INDEX", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(indexName).append("'").toString());
			table = dbModel.getTable(idxSet.get(0).getString("F_SET_NAME"));
			table.removeView(indexName);
		} else
			throw new HgException(new StringBuffer("索引").append(indexName).append("不存在").toString());

	}

	/**
	 * Runs the statement in the system session and returns whatever the session left in result.
	 */
	public Object loadConstraintsFor(String str) throws HgException {
		this.session.execute(str);
		return this.session.result;
	}

	/**
	 * 创建字典
	 */
	public void createDictionary(String dbName, String name, HashMap param) throws HgException {
		// CACHE defaults to "TRUE"; caching is on only for exactly "TRUE".
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.dictionaries.get(name) != null)
			throw new HgException(new StringBuffer("模式").append(dbName).append("已经存在对象").append(name).toString());

		HashMap info = new HashMap();
		info.put("F_NAME", name);
		info.put("F_DS_NAME", dbName);
		info.put("F_SQL", com.hg.util.MapValues.getString(param, "SQL", ""));
		info.put("F_CACHE", com.hg.util.MapValues.getString(param, "CACHE", "TRUE"));
		this.database.insert(session, "DICTIONARY", info);

		com.hg.sql.CachedLookup dic = new com.hg.sql.CachedLookup((String) info.get("F_SQL"), info.get("F_CACHE").equals("TRUE"));
		database.dictionaries.put(name, dic);
	}

	public void dropDictionary(String dbName, String name) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.dictionaries.get(name) != null) {
			this.database.delete(session, "DICTIONARY", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_NAME='").append(name).append("'").toString());
			database.dictionaries.remove(name);
		} else
			throw new HgException(new StringBuffer("字典").append(name).append("不存在").toString());
	}

	/**
	 * Only CACHE and RELOAD are handled; RELOAD triggers a load through the system session
	 * whenever the key is present, whatever its value.
	 */
	public void alterDictionary(String dbName, String name, HashMap param) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		HashMap info = new HashMap();
		com.hg.sql.CachedLookup dic = database.getLookup(name);

		if (param.get("CACHE") != null) {
			info.put("F_CACHE", com.hg.util.MapValues.getString(param, "CACHE", "TRUE"));
			this.database.update(session, "DICTIONARY", info, new StringBuffer("F_DS_NAME='").append(database.name).append("' AND F_NAME='").append(name).append("'").toString());
			dic.setCacheMode(com.hg.util.MapValues.getString(param, "CACHE", "TRUE").equals("TRUE"));
		}

		if (param.containsKey("RELOAD")) {
			dic.load(session);
		}

	}

	/**
	 * 为实体添加属性，并按元数据重新加载实体的属性列表。
	 */
	public void addAttributes(String dbName, String name, ArrayList att) throws HgException {
		// Each attribute row also stores F_ROWNO from ROWNO, default 0. The in-memory list is
		// appended to, then rewriteEntity rebuilds it from ENTITY_ATT sorted by F_ROWNO, so the
		// final order follows row numbers.
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.entities.get(name) == null)
			throw new HgException(new StringBuffer("实体").append(database.name).append(".").append(name).append("不存在").toString());
		com.hg.sql.Entity dataset = (com.hg.sql.Entity) database.entities.get(name);

		HashMap info = new HashMap();
		info.put("F_DS_NAME", database.name);
		info.put("F_ENTITY_NAME", dataset.name);
		for (int i = 0; i < att.size(); i++) {
			com.hg.sql.CaseField info2 = (com.hg.sql.CaseField) att.get(i);
			com.hg.sql.EntityAttribute rec = new com.hg.sql.EntityAttribute(info2.name, info2.type,
					com.hg.util.MapValues.getString(info2.caseMap, "IMPLEMENT", ""));
			info.put("F_NAME", rec.name);
			info.put("F_TYPE", String.valueOf(rec.type));
			info.put("F_IMPLEMENT", rec.implement);
			info.put("F_ROWNO", String.valueOf(com.hg.util.MapValues.getInt(info2.caseMap, "ROWNO", 0)));
			this.database.insert(session, "ENTITY_ATT", info);
			dataset.info.attributes.add(rec);
		}
		this.rewriteEntity(database, dataset);
	}

	/**
	 * Names not among the entity's attributes are ignored; for a found name its row is deleted and
	 * the first matching attribute removed, and rewriteEntity then rebuilds the list.
	 */
	public void dropAttributes(String dbName, String name, ArrayList attributes) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.entities.get(name) == null)
			throw new HgException(new StringBuffer("实体").append(database.name).append(".").append(name).append("不存在").toString());
		com.hg.sql.Entity dataset = (com.hg.sql.Entity) database.entities.get(name);

		com.hg.sql.CaseField attInfo;
		for (int i = 0; i < attributes.size(); i++) {
			attInfo = (com.hg.sql.CaseField) attributes.get(i);
			for (int j = 0; j < dataset.info.attributes.size(); j++) {
				if (((com.hg.sql.EntityAttribute) dataset.info.attributes.get(j)).name.equals(attInfo.name)) {
					this.database.delete(session, "ENTITY_ATT", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_ENTITY_NAME='").append(name).append("' AND F_NAME='").append(attInfo.name).append("'").toString());
					dataset.info.attributes.remove(j);
					break;
				}
			}
		}

		this.rewriteEntity(database, dataset);
	}

	/**
	 * Uses the same "old,new" naming and checks as modifyColumns; entries must be CaseField since
	 * IMPLEMENT and ROWNO come from caseMap. All ENTITY_ATT rows are read, edited in memory,
	 * deleted and loaded back.
	 */
	public void modifyAttributes(String dbName, String name, ArrayList att) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		com.hg.sql.Entity aDs = (com.hg.sql.Entity) database.entities.get(name);
		ArrayList oldfields = aDs.info.getFields();
		int i, j;
		// changeFields的格式是[F_NAME1,F_NAME2]的格式
		for (i = 0; i < att.size(); i++) {
			String oldName = ((Field) att.get(i)).name.split(",")[0];
			for (j = 0; j < oldfields.size(); j++) {
				Field oldField = (Field) oldfields.get(j);
				if (oldName.equals(oldField.name)) {
					break;
				}
			}
			if (j == oldfields.size()) {
				throw new HgException(new StringBuffer("属性").append(oldName).append("不存在").toString());
			}
		}
		for (i = 0; i < att.size(); i++) {
			Field add = (Field) att.get(i);
			String newName = add.name.split(",")[1];
			if (!add.name.split(",")[0].equals(newName)) {
				for (j = 0; j < oldfields.size(); j++) {
					Field old = (Field) oldfields.get(j);
					if (newName.equals(old.name)) {
						throw new HgException(new StringBuffer("属性").append(newName).append("已经存在").toString());
					}
				}
			}
		}

		HashMap info = new HashMap();
		RowSet set = this.database.query(null, "ENTITY_ATT", "", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_ENTITY_NAME='").append(name).append("'").toString());

		for (i = 0; i < att.size(); i++) {
			info.clear();
			Field rec = (Field) att.get(i);
			String newName = rec.name.split(",")[1];
			info.put("F_NAME", newName);
			info.put("F_TYPE", String.valueOf(rec.type));
			info.put("F_IMPLEMENT", com.hg.util.MapValues.getString(((com.hg.sql.CaseField) rec).caseMap, "IMPLEMENT", ""));
			info.put("F_ROWNO", String.valueOf(com.hg.util.MapValues.getInt(((com.hg.sql.CaseField) rec).caseMap, "ROWNO", 0)));

			String oldName = rec.name.split(",")[0];
			Row row;
			for (j = 0; j < set.size(); j++) {
				row = set.get(j);
				if (row.getString("F_NAME").equals(oldName)) {
					row.setData(info);
					break;
				}
			}
		}
		// 删除实际数据库中记录
		this.database.delete(session, "ENTITY_ATT", new StringBuffer("F_DS_NAME='").append(dbName).append("' AND F_ENTITY_NAME='").append(name).append("'").toString());
		this.database.load(session, "ENTITY_ATT", set);
		this.rewriteEntity(database, aDs);

	}

	/**
	 * Clears and refills the entity's existing attribute list from ENTITY_ATT sorted by F_ROWNO,
	 * so any holder of that list object sees the new content.
	 */
	private void rewriteEntity(com.hg.sql.Schema database, com.hg.sql.Entity entityInfo) throws HgException {
		RowSet entitySet = this.database.query(null, "ENTITY_ATT", "", new StringBuffer("F_DS_NAME = '").append(database.name).append("' AND F_ENTITY_NAME='").append(entityInfo.name).append("'").toString());
		FieldCopier.sortRows(null, entitySet, new com.hg.sql.OrderByClause(null, "F_ROWNO"), false);
		ArrayList attList = entityInfo.info.attributes;
		attList.clear();

		for (int i = 0; i < entitySet.size(); i++) {
			Row row = entitySet.get(i);
			com.hg.sql.EntityAttribute attInfo = new com.hg.sql.EntityAttribute(row.getString("F_NAME"), row.getInt("F_TYPE"),
					com.hg.sql.MetaUtil.parseImplement(row.getString("F_IMPLEMENT"))[0]);
			attList.add(attInfo);
		}

		entityInfo.info.attributes = attList;
	}

	/**
	 * F_ENTITY1 is the schema-qualified name, F_ENTITY2 the schema-qualified entity1 and F_ON
	 * entity2 as given: schema SALES, entity ORDER and entity1 CUSTOMER give "SALES.ORDER" and
	 * "SALES.CUSTOMER". Only the first entity is checked to exist.
	 */
	public void addRelation(String dbName, String name, String entity1, String entity2) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.entities.get(name) == null)
			throw new HgException(new StringBuffer("实体").append(database.name).append(".").append(name).append("不存在").toString());
		HashMap info = new HashMap();
		info.put("F_ENTITY1", new StringBuffer(String.valueOf(database.name)).append(".").append(name).toString());
		info.put("F_ENTITY2", new StringBuffer(String.valueOf(database.name)).append(".").append(entity1).toString());
		info.put("F_ON", entity2);

		this.database.insert(session, "RELATION", info);
	}

	/**
	 * 删除实体与指定实体之间的关系
	 */
	public void dropRelations(String dbName, String name, String[] entities) throws HgException {
		com.hg.sql.Schema database = this.getSchema(dbName);
		if (database.entities.get(name) == null)
			throw new HgException(new StringBuffer("实体").append(database.name).append(".").append(name).append("不存在").toString());
		for (int i = 0; i < entities.length; i++) {
			// Each related name is trimmed and single quotes are doubled before quoting, so " O'X
			// " in schema SALES becomes SALES.O''X in the filter.
			String e1 = new StringBuffer(String.valueOf(database.name)).append(".").append(name).toString().replace("'", "''");
			String e2 = new StringBuffer(String.valueOf(database.name)).append(".").append(entities[i].trim()).toString().replace("'", "''");
			this.database.delete(session, "RELATION", new StringBuffer("F_ENTITY1='").append(e1).append("' AND F_ENTITY2='").append(e2).append("'").toString());
		}
	}

	public void addRelationsStub(String entityName, String relateEntity, String[] fields) throws HgException {

	}
}
