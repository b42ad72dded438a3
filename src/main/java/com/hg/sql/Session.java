/*
 * Represents one client session on a QueryContext. It runs SQL text, keeps the last result with
 * its type code, resolves names through synonyms and the PUBLIC schema, and drives transactions
 * across every schema except SYS. executeSql sends multi-statement, nested or CREATE text through
 * a fresh ParseContext, and single statements through a cached or newly built SqlStatement.
 * handleRequest wraps execute and query for remote callers and keeps returned row sets by id for
 * paging. The per-thread variable map and the auto-commit default are static, so all sessions
 * share them.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Request;
import com.hg.util.ResourceUtil;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.sql.Types;

public class Session
{
	/**
	 * 提供缓存数据的接口
	 */
	public QueryCache     scheduler;
	
	/**
	 * 输出结果集, 仅含OUTPUT字段
	 */
	public RowSet        outputRows;
	
	/**
	 * 查询结果集.(尚未使用)
	 */
	public HashMap resultCache=new HashMap();
	
	/**
	 * 全局环境变量存储,生命期为线程级
	 */
	private static ThreadLocal threadVars=null;
	
	/**
	 * 连接唯一号, 格式为连接配置名@对象hashcode(十六进制大写).
	 */
	public String        connId;	
	
	/**
	 * 当前连接的配置
	 */
	public QueryContext  database;
	
	/**
	 * 当前环境
	 */
	public TableInfo     user;

	/**
	 * 连接开始时间
	 */
	public String        startTime=DateUtil.nowDateTime();
	
	/**
	 * 上一次语句的返回值代码, 默认为-5, 需要输出文本.
	 */
	public int         resultCode=-5;
	
	/**
	 * 上一次语句的返回值
	 */
	public Object        result;		
	
	/**
	 * Copied into savedAutoCommit when a session is built. The static initializer reloads it from
	 * the db.autoCommit property, using the current value true as the fallback.
	 */
	private static boolean autoCommit=true;
	private boolean savedAutoCommit;
	public static final int MODE_NONE=0;
	public static final int MODE_SINGLE=1;
	public static final int MODE_MULTI=2;
	
	/**
	 * beginTransaction sets SINGLE while it calls begin on each schema, then 2 (MULTI) once all
	 * have begun; rollbackTransaction and commitTransaction set it back to NONE.
	 */
	private int transactionMode=MODE_NONE; //0,不在事务中; 1,事务中; 2事务已打开
	private boolean closed=false;	
	/**
	 * Row sets sent by writeRowSet, keyed by the decimal string of their hashCode. fetch_rows
	 * reads them and close_res removes them.
	 */
	private HashMap openResultSets=new HashMap();
	
	/**
	 * 当前连接的来自客户端地址
	 */
	public String host="127.0.0.1";
	
	/**
	 * 是否为数据库内部的系统会话
	 */
	public boolean system=false;
	
	public void setSystem(boolean system) {
		this.system=system;
	}
	
	/**
	 * Returned by getConnId for a null session or for the SYS data source.
	 */
	public static final String NULL_CONN_ID="nullConnId";

	/**
	 * The QueryCache is created on the first task added; the returned string is whatever its add
	 * gives back.
	 */
	public String addTask(String funcExp, Date startDate, long period) {
		if(this.scheduler==null) this.scheduler=new QueryCache(this); 
		return this.scheduler.add(funcExp, startDate, period);
	}
	/**
	 * Returns -1 when no task was ever added to this session; otherwise returns the result of the
	 * scheduler's remove.
	 */
	public int countRows(String taskId) {
		if(this.scheduler!=null) {
			return this.scheduler.remove(taskId); 
		}
		else return -1;
	}

	/**
	 * 获取线程级变量表
	 * @return
	 */
	private static HashMap threadMap() {
		// The ThreadLocal is created on first use, and each thread gets its own HashMap the first
		// time it asks.
		if(threadVars==null) {
			threadVars=new ThreadLocal();
		}
		HashMap map=(HashMap)threadVars.get();
		if(map==null) {
			map=new HashMap();
			threadVars.set(map);
		}
		return map;
	}

	/**
	 * 获取线程级变量
	 * @param name
	 * @return
	 */
	public static Object getThreadValue(String name) {
		return threadMap().get(name);
	}
	/**
	 * 设置线程级变量, 值为空时删除
	 * @param name
	 * @param val
	 */
	public static void setThreadValue(String name, Object val) {
		// Null and empty-string values are removed instead of stored, so getThreadValue returns
		// null for both.
		if(val==null||val.equals("")) threadMap().remove(name);
		else threadMap().put(name, val);
	}	
	
	/**
	 * 初始化输出结果集.
	 */
	public Session() {
		// Every session starts with an empty one-column OUTPUT row set.
		ArrayList fields=new ArrayList();
		fields.add(new Field("OUTPUT"));
		this.outputRows=new RowSet(fields);
	}
	
	public Session(QueryContext database, TableInfo user) {
		this();
		// Example: a database named MAIN and a hashCode of 0x1a2b give MAIN@1A2B.
		this.connId=new StringBuffer(String.valueOf(database.name)).append("@").append(Integer.toHexString(this.hashCode()).toUpperCase()).toString();
		this.database=database;
		this.user=user;
		this.savedAutoCommit=autoCommit;
	}
	
	/**
	 * 返回模式名称
	 * @param schemaName
	 * @return
	 */
	public String resolveSchema(String schemaName) {
		// An empty name selects the schema held in the session's TableInfo.
		if(schemaName.equals("")) return this.user.schema;
		else return schemaName;
	}
	
	/**
	 * 获取表模式
	 * @param schemaName
	 * @return
	 * @throws HgException
	 */
	public Schema getSchema(String schemaName) throws HgException {
		return database.getSchema(resolveSchema(schemaName));
	}
	
	/**
	 * 获取数据源, 未指定名称时为当前模式
	 * @param name
	 * @return
	 * @throws HgException
	 */
	public DataSource getDataSource(String name) throws HgException {
		return database.getDataSource(resolveSchema(name));
	}
	
	/**
	 * 获取表操作过程定义,即表的函数(select)定义
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws HgException
	 */
	public ProcedureDef findProcedure(String schemaName,  String tableName) throws HgException {
		String[] tName=this.resolveNames(schemaName, tableName);
		try {
			return getSchema(tName[0]).getProcedure(tName[1]);
		}
		catch(HgException e) {
			// Only an unqualified name falls back to PUBLIC. If that also fails, the first error
			// is rethrown, so the message refers to the original lookup.
			if(schemaName.length()==0) {
				try {
					return getSchema("PUBLIC").getProcedure(tName[1]);
				}
				catch(HgException e2) {
					throw e;
				}
			}
			else throw e;
		}
	}
	/**
	 * 获取序列
	 * @param schemaName
	 * @param seqName
	 * @return
	 * @throws HgException
	 */
	public SequenceDef getSequence(String schemaName, String seqName) throws HgException {
		String[] tName=this.resolveNames(schemaName, seqName);
		try {
			return getSchema(tName[0]).getSequence(tName[1]);
		}
		catch(HgException e) {
			// Same PUBLIC fallback and error choice as findProcedure.
			if(schemaName.length()==0) {
				try {
					return getSchema("PUBLIC").getSequence(tName[1]);
				}
				catch(HgException e2) {
					throw e;
				}
			}
			else throw e;
		}
	}
	/**
	 * 从表中检索数据
	 * @param schemaName
	 * @param tableName
	 * @param flds
	 * @param filter
	 * @return
	 * @throws HgException
	 */
	public RowSet queryRows(String schemaName, String tableName, ArrayList flds, String filter) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);
		return database.query(this, names[0], names[1], flds, filter, null);
	}
	/**
	 * 解析表的实际模式与名称, 未指定模式时依次在当前模式和PUBLIC中查找
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws HgException
	 */
	private String[] resolveTableName(String schemaName, String tableName) throws HgException {
		String[] names=this.resolveNames(schemaName, tableName);
		// Only an empty schema part is probed: the current schema is tried first and its name
		// fills the empty part, then PUBLIC. A name already qualified, including one from a
		// synonym, is passed on without checking the table exists.
		if(names[0].length()==0) {
			try {
				getSchema(names[0]).getTable(names[1]);
				names[0]=resolveSchema(schemaName);
			}
			catch(HgException e) {
				try {
					getSchema("PUBLIC").getTable(names[1]);
					names[0]="PUBLIC";
				}
				catch(HgException e2) {
					throw e;
				}
			}
		}
		return names;
	}
	public RowSet queryRowsWith(String schemaName, String tableName, ArrayList flds, String filter, Condition userContext) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);
		return database.query(this, names[0], names[1], flds, filter, userContext);
	}
	/**
	 * 执行更新数据
	 * @param schemaName
	 * @param tableName
	 * @param vals
	 * @return
	 * @throws HgException
	 */
	public int executeUpdate(String schemaName, String tableName, HashMap vals) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);
		return database.update(this, names[0], names[1], vals);
	}
	public int executeUpdateWith(String schemaName, String tableName, HashMap vals, Condition userContext) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);		
		return database.update(this, names[0], names[1], vals, userContext);
	}
	/**
	 * 批量插入数据到表
	 * @param schemaName
	 * @param tableName
	 * @param rows
	 * @return
	 * @throws HgException
	 */
	public int insertRows(String schemaName, String tableName, RowSet rows) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);
		database.load(this, names[0], names[1], rows);
		// Reports the number of rows handed in, not a count taken from load.
		return rows.size();
	}
	/**
	 * 删除
	 * @param schemaName
	 * @param tableName
	 * @param userContext
	 * @return
	 * @throws HgException
	 */
	public int executeFilter(String schemaName, String tableName, Condition userContext) throws HgException {
		String[] names=this.resolveTableName(schemaName, tableName);		
		return database.update(this, names[0], names[1], userContext);
	}
	/**
	 * 实际表名称
	 * @param schema
	 * @param tableName
	 * @return
	 * @throws HgException
	 */
	public String[] resolveNames(String schema, String tableName) throws HgException {
		// A synonym found in the given schema, or in PUBLIC when no schema was given, replaces
		// both parts: its text becomes the schema and its kind the table name. With no synonym,
		// the input pair comes back unchanged.
		String[] tName=new String[]{schema, tableName};
		ColumnValue cv=(ColumnValue)getSchema(schema).synonyms.get(tableName);
		if(cv==null&&schema.length()==0) {
			cv=(ColumnValue)getSchema("PUBLIC").synonyms.get(tableName);
		}		
		if(cv!=null) {
			tName[0]=cv.text;
			tName[1]=cv.kind;
		}
		return tName;	
	}
	/**
	 * 执行无参数命令
	 * @param sql
	 * @throws HgException
	 */
	public void execute(String sql) throws HgException{
		this.executeSql(sql, null);
	}
	/**
	 * 执行命令, 可指定上级解析上下文
	 * @param sql
	 * @param params
	 * @throws HgException
	 */
	public void executeSql(String sql, ParseContext params) throws HgException {
		// A closed session rejects all further SQL with the conn.1 resource message.
		if(this.closed) throw new HgException(ResourceUtil.getString("conn.1", new String[]{this.connId}));
		Log.debug(sql);
		String[] statements=ExprUtil.splitStatements(sql);
		if(statements.length>0) {
			// CREATE也经StatementParser, 过程、触发器与视图的内容保留原文(大小写)
			if(statements.length>1||params!=null||statements[0].startsWith("CREATE ")) {
				ParseContext statement=new ParseContext(params);
				statement.expression=ExprUtil.parseExpr(statement, sql);
				statement.execute(this);
				this.result=statement.value;
				this.resultCode=statement.dataType;
			}
			else {
				SqlStatement statement;
				SqlExpression e=null;
				statement=this.database.getConnection(statements[0]);
				if(statement!=null) {
					// Locking the statement keeps sessions that share a cached statement from
					// interleaving execute and the read of value. Clearing value afterwards stops
					// the shared object from holding this session's result.
					synchronized(statement) {
						statement.execute(this);
						this.result=statement.value;
						this.resultCode=statement.dataType;
						statement.value=null;
					}
				}
				else {
					statement=new SqlStatement(new ParseContext(null), statements[0]);
					statement.implicitSelect=true;
					synchronized(statement) {
						statement.execute(this);
						// Only statements whose kind is 2 are put into connectionPool under their
						// exact text for later calls.
						if(statement.kind==2) this.database.connectionPool.put(statements[0], statement);
						this.result=statement.value;
						this.resultCode=statement.dataType;
						statement.value=null;
					}
				}
			}
		}
		else {
			// Text with no statements gives an empty result with code 12.
			this.result="";
			this.resultCode=12;
		}
	}
	/**
	 * 查询并返回查询结果集
	 * @param sql
	 * @return
	 * @throws HgException
	 */
	public RowSet queryRowSet(String sql) throws HgException {
		this.execute(sql);
		return ValueConverter.toRowSet(this.result);
	}
	/**
	 * 查询并返回整数
	 * @param sql
	 * @return
	 * @throws HgException
	 */
	public int queryInt(String sql) throws HgException {
		this.execute(sql);
		// The result must be a String holding an integer; anything else throws a
		// ClassCastException or NumberFormatException.
		return Integer.parseInt((String)this.result);
	}
	/**
	 * 判断自动提交设置情况.
	 * @return
	 */
	public boolean isAutoCommit() {
		return this.savedAutoCommit;
	}
	/**
	 * 修改自动提交设置情况
	 * @param autoCommit
	 * @throws HgException
	 */
	public void setAutoCommit(boolean autoCommit) throws HgException {
		// While auto-commit is on, any change of setting first rolls back every schema's pending
		// updates, even when setting it to true again.
		if(this.savedAutoCommit) this.rollbackAll();
		this.savedAutoCommit=autoCommit;
	}
	/**
	 * 开始一个新事务
	 * @throws HgException
	 */
	public void beginTransaction() throws HgException {
		// SINGLE here means an earlier begin threw partway through, so those schemas are ended
		// first. A session already in MULTI keeps its transaction, and the call does nothing.
		if(this.transactionMode==MODE_SINGLE) {
			this.rollbackTransaction();
		}
		if(this.transactionMode==MODE_NONE) {
			this.transactionMode=MODE_SINGLE;
			Schema schema;
			Iterator it=this.database.tables.keySet().iterator();
			while(it.hasNext()) {
				String key=(String)it.next();
				// The SYS schema is skipped in every transaction loop.
				if(!key.equals("SYS")) {
					schema=(Schema)this.database.tables.get(key);
					schema.begin(this);
				}
			}
			this.transactionMode=2;
		}
	}
	/**
	 * 回滚事务
	 * @throws HgException
	 */
	public void rollbackTransaction() throws HgException {
		if(this.transactionMode!=MODE_NONE) {
			Schema schema;
			Iterator it=this.database.tables.keySet().iterator();
			while(it.hasNext()) {
				String key=(String)it.next();
				if(!key.equals("SYS")) {
					schema=(Schema)this.database.tables.get(key);
					schema.end(this);
				}
			}
			this.transactionMode=MODE_NONE;
		}
	}
	/**
	 * 提交当前事务
	 * @throws HgException
	 */
	public void commitTransaction() throws HgException {
		try {
			// Makes sure every schema has begun before commit; in MULTI this does nothing. A begin
			// failure ends all schemas and rethrows before anything is committed.
			this.beginTransaction();
		}
		catch(HgException e) {
			this.rollbackTransaction();
			throw e;
		}
		Schema schema;
		Iterator it=this.database.tables.keySet().iterator();
		while(it.hasNext()) {
			String key=(String)it.next();
			if(!key.equals("SYS")) {
				schema=(Schema)this.database.tables.get(key);
				schema.commit(this);
			}
		}
		this.transactionMode=MODE_NONE;
	}	
	/**
	 * 回滚所有更新
	 * @throws HgException
	 */
	public void rollbackAll() throws HgException {
		// An open transaction is ended first; then rollback is called on each schema except SYS,
		// whether or not a transaction was open.
		this.rollbackTransaction();
		Schema schema;
		Iterator it=this.database.tables.keySet().iterator();
		while(it.hasNext()) {
			String key=(String)it.next();
			if(!key.equals("SYS")) {
				schema=(Schema)this.database.tables.get(key);
				schema.rollback(this);
			}
		}
	}
	/**
	 * 关闭连接
	 * @throws HgException
	 */
	public void close() throws HgException {
		// Pending updates are rolled back before the session is removed and marked closed.
		this.rollbackAll(); //rollback last transaction
		this.result=null;
		this.database.removeSession(this);
		this.closed=true;
	}

	/**
	 * 会话的请求处理
	 * @param request
	 * @return
	 */
	public XmlResponse handleRequest(Request request){
			String cmd=request.cmd;
			XmlResponse response=new XmlResponse();			
			try {
			 if(cmd.equals("execute")) {
				 String sql=request.getString("sql");
				 this.execute(sql);
				 // res_type carries the result code. A row set is registered for paging and
				 // described by writeRowSet, while any other result is sent as text in res.
				 if(this.resultCode==9001) {
					 response.setString("res_type", String.valueOf(9001));
				 	 this.writeRowSet((RowSet)this.result, response);			 	
				 }
				 else {
					 response.setString("res_type", String.valueOf(this.resultCode));
					 response.setString("res", this.result.toString());
				 }
			 }
			 else if(cmd.equals("query")) {
				 String sql=request.getString("sql");
				 RowSet rows=this.queryRowSet(sql);
				 this.writeRowSet(rows, response);
			 }
			 else if(cmd.equals("fetch_rows")) {
				 String resId=request.getString("resid");
				 int offset=Integer.parseInt(request.getString("offset"));
				 int fetchSize=Integer.parseInt(request.getString("count"));
				 RowSet rows=(RowSet)this.openResultSets.get(resId);
				 if(rows==null) throw new HgException("无效结果集"+resId);
				 RowSet part=new RowSet(rows.cloneFields());
				 // Copies rows from offset up to offset+count, stopping at the end. Example: with
				 // 25 rows, offset 20 and count 10, rows 20 to 24 are sent; an offset past the end
				 // sends an empty part.
				 for(int i=offset;i<offset+fetchSize&&i<rows.size();i++) {
					 part.add(rows.get(i));
				 }
				 response.setRowSet("rowset", part);
			 }
			 else if(cmd.equals("close_res")) {
				 this.openResultSets.remove(request.getString("resid"));
			 }
			 else throw new HgException("无效命令"+cmd);
				// Any exception, including a bad number or an unknown command, becomes a failed
				// response carrying the message and stack trace rather than propagating.
				response.success=true;
			}
			catch(Exception e) {
				response.success=false;
				response.errorMessage=e.getMessage();
				response.causeMessage=HgException.getStackTraceMsg(e);
			}
			return response;
	}
	private void writeRowSet(RowSet rows, XmlResponse response) throws HgException{
		// The hashCode string is both the key in openResultSets and the resid sent to the client.
		// Only field names, field types and the row count are sent here; the rows themselves go
		// out through fetch_rows.
		this.openResultSets.put(String.valueOf(rows.hashCode()), rows);
		ArrayList fields=new ArrayList();
		fields.add(new Field("fname", Types.VARCHAR));
		fields.add(new Field("ftype", Types.BIGINT));
		RowSet fieldValues=new RowSet(fields);
		Field f;
		Row r;
		for(int i=0;i<rows.fieldSize();i++) {
			f=rows.fieldAt(i);
			r=fieldValues.add();
			r.set("fname", f.name);
			r.set("ftype", String.valueOf(f.type));
		}
		response.setString("resid", String.valueOf(rows.hashCode()));
		response.setString("count", String.valueOf(rows.size()));
		response.setRowSet("fields", fieldValues);
	}
	public Object evaluate(ParseContext statement, String e) throws HgException{
		SqlExpression expr=new SqlExpression(statement, e);
		// dataType is set to 9001 before executing. A RowSet value is returned as it is, and any
		// other value as text.
		expr.dataType=9001;
		expr.execute(this);
		if(expr.value instanceof RowSet) return expr.value;
		return ValueConverter.toText(expr.value);
	}
	/**
	 * 判断表是否可解析. 数据项简单判断是否为存在的表名称, 复杂数据项则查解析结果.
	 * @param schemaName
	 * @param name
	 * @return
	 */
	public boolean isResolvable(String schemaName, String name) {
		try {
			// Names ending in @ count as resolvable without any lookup. A trailing $ is dropped
			// before the table lookup, and any exception means false.
			if(!name.endsWith("@")) {
				if(name.endsWith("$")) name=name.substring(0,name.length()-1);
				this.resolveTableName(schemaName, name);
			}
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	/**
	 * 获取连接ID
	 * @param conn
	 * @param dataSrc
	 * @return
	 */
	public static String getConnId(Session conn, String dataSrc) {
		// SYS data sources always get NULL_CONN_ID, even when a session is given.
		if(conn!=null&&!dataSrc.equals("SYS")) return conn.connId;
		else return NULL_CONN_ID;
	}
	/**
	 * 获取配置中自动提交的设置情况
	 */
	public static void loadAutoCommitSetting() { 
		autoCommit=ValueConverter.toBooleanOrFalse(SysManager.getProperty("db.autoCommit" , String.valueOf(autoCommit)));
	}	
	static {
		// The property is read once when the class loads; later changes need another call to
		// loadAutoCommitSetting.
		loadAutoCommitSetting();
	}
	
	/**
	 * 执行更新命令序列
	 * @param sql
	 * @throws HgException
	 */
	public void executeBatch(String sql) throws HgException {
		// The SqlEngine is created on first use and kept in batch, so later calls load into the
		// same engine.
		if(this.batch==null) this.batch=new SqlEngine(this);
		this.batch.load(sql);
	}
	public SqlEngine batch;
	
	/**
	 * 解析成可以执行的语句
	 * @param testSql
	 * @return
	 * @throws HgException
	 */
	public CachedLookup execStatement(String testSql) throws HgException {
		// The owner and name parts of the text pass through synonym resolution first. Unlike the
		// other lookups, this one tries PUBLIC even when a schema was named, and it rethrows the
		// first error if both fail.
		String[] names=this.resolveNames(ExprUtil.ownerPart(testSql), ExprUtil.namePart(testSql));
		CachedLookup res;
		try {
			res=getSchema(names[0]).getLookup(names[1]);
		} catch(HgException e1) {
			try {
				res=this.getSchema("PUBLIC").getLookup(names[1]);
				names[0]="PUBLIC";
			}
			catch(HgException e2) {
				throw e1;
			}
		}
		return res;
	}
	
	/**
	 * 执行SELECT命令的预编译表达式
	 * @param selectExpr
	 * @param keyVal
	 * @return
	 * @throws HgException
	 */
	public Object executeFunction(String selectExpr, String keyVal) throws HgException {
		return this.execStatement(selectExpr).lookup(this, keyVal);
	}
}
