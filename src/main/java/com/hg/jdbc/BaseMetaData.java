/*
 * Implements java.sql.DatabaseMetaData for the HGSQL driver with fixed answers. Most capability
 * checks report false, every getMax* limit reports 0, and most catalog queries throw SQLException;
 * getCatalogs and getTableTypes instead return rows wrapped in RowSetResultSet. The static helpers
 * newRowSet, addTable, addColumn and matches build and filter metadata rows in the JDBC layouts
 * named by TABLE_COLUMNS and COLUMN_COLUMNS. URL, user name, read-only state and getConnection all
 * come from the BaseConnection given to the constructor.
 */
package com.hg.jdbc;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.AppInfo;
import com.hg.util.HgException;
import com.hg.util.RemoteException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.sql.Types;

/**
 DatabaseMetaData的基类: 数据库及驱动的基本信息; 目录信息(表, 列, 模式)由子类提供.
*/
public class BaseMetaData implements DatabaseMetaData {

	// 所属连接
	protected BaseConnection connection;

	/**
	 * The connection is kept as given. getURL, getUserName, isReadOnly and getConnection read it
	 * each time they are called.
	 */
	public BaseMetaData(BaseConnection conn) {
		connection = conn;
	}

	/**
	 以给定的字段名(VARCHAR)建立空记录集.
	*/
	protected static RowSet newRowSet(String[] names) {
		// Every field is typed VARCHAR, so rows built here hold text. That is why addColumn stores
		// numbers such as DATA_TYPE through String.valueOf. Field order follows names;
		// TABLE_COLUMNS, for example, gives the ten getTables columns in JDBC order.
		ArrayList fields = new ArrayList();
		for (int i = 0; i < names.length; i ++) {
			fields.add(new Field(names[i], Types.VARCHAR));
		}
		return new RowSet(fields);
	}

	// getTables结果的字段
	protected static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS",
		"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
	// getColumns结果的字段
	protected static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
		"TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
		"COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
		"IS_AUTOINCREMENT"};

	/**
	 在getTables结果中加入一个表(类型TABLE)或视图(类型VIEW), 类型不在types中时不加.
	*/
	protected static void addTable(RowSet rs, String schema, String table, String type, String[] types) throws SQLException {
		// A null types array accepts every type. Otherwise the type must equal one element
		// exactly, case-sensitively. types {"TABLE"} keeps a TABLE row and skips a VIEW row, and
		// an empty array skips everything.
		if (types != null && !java.util.Arrays.asList(types).contains(type)) {
			return;
		}
		try {
			// Only TABLE_SCHEM, TABLE_NAME and TABLE_TYPE are set. The other seven columns keep
			// whatever a new row holds.
			Row row = rs.add();
			row.set("TABLE_SCHEM", schema);
			row.set("TABLE_NAME", table);
			row.set("TABLE_TYPE", type);
		} catch (HgException e) {
			// An HgException from the row set is rethrown as RemoteException, carrying its message
			// and stack trace text.
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	/**
	 在getColumns结果中加入一列.
	*/
	protected static void addColumn(RowSet rs, String schema, String table, Field field, int position) throws SQLException {
		// Fills nine of the nineteen COLUMN_COLUMNS entries from the Field, plus the given schema,
		// table and position.
		try {
			Row row = rs.add();
			row.set("TABLE_SCHEM", schema);
			row.set("TABLE_NAME", table);
			row.set("COLUMN_NAME", field.name);
			// DATA_TYPE is the numeric type code written as text, so Types.VARCHAR (12) becomes
			// "12". TYPE_NAME is the matching name from DbTypes.getTypeStr.
			row.set("DATA_TYPE", String.valueOf(field.type));
			row.set("TYPE_NAME", DbTypes.getTypeStr(field.type));
			// NULLABLE and IS_NULLABLE both come from field.notnull. notnull true gives "0"
			// (columnNoNulls) and "NO". false gives "1" (columnNullable) and "YES".
			row.set("NULLABLE", String.valueOf(field.notnull ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable));
			// position is written exactly as passed in. Nothing here computes or checks it.
			row.set("ORDINAL_POSITION", String.valueOf(position));
			row.set("IS_NULLABLE", field.notnull ? "NO" : "YES");
			// A non-null, non-empty seq marks the column as auto-increment. A null or empty seq
			// gives NO.
			row.set("IS_AUTOINCREMENT", field.seq != null && field.seq.length() > 0 ? "YES" : "NO");
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	/**
	 名称是否符合SQL LIKE模式(% 任意串, _ 任意字符), 模式为null时总是符合.
	*/
	protected static boolean matches(String pattern, String name) {
		// A null pattern means no filter, so every name matches.
		if (pattern == null) {
			return true;
		}
		// Each pattern character is translated on its own: % becomes .*, _ becomes ., and every
		// other character goes through Pattern.quote, so characters such as . or $ match
		// literally. There is no escape character, so % and _ are always wildcards.
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < pattern.length(); i ++) {
			char c = pattern.charAt(i);
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		// Both sides are upper-cased, so matching ignores case, and String.matches needs the whole
		// name to match. Example: pattern "t_%" becomes \Qt\E..* and then \QT\E..*. "T1" and "tab"
		// match, but "T" does not, because _ needs exactly one character.
		return name.toUpperCase().matches(regex.toString().toUpperCase());
	}

	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public String getURL() throws SQLException {
		return connection.url;
	}

	public String getUserName() throws SQLException {
		return connection.user;
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	/**
	 * None of the four null-ordering flags is reported true.
	 */
	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	/**
	 * The product and driver version strings both come from AppInfo.VERSION. The numeric driver
	 * and database versions are fixed constants, independent of it.
	 */
	public String getDatabaseProductName() throws SQLException {
		return "HGSQL";
	}

	public String getDatabaseProductVersion() throws SQLException {
		return AppInfo.VERSION;
	}

	public String getDriverName() throws SQLException {
		return "HGSQL JDBC";
	}

	public String getDriverVersion() throws SQLException {
		return AppInfo.VERSION;
	}

	public int getDriverMajorVersion() {
		return 1;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * Unquoted identifiers are reported as stored in upper case. Every other case flag, quoted or
	 * not, is false.
	 */
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * In JDBC, a single space means identifier quoting is not supported.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return " ";
	}

	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public String getSearchStringEscape() throws SQLException {
		return "";
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int a, int b) throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return false;
	}

	/**
	 * GROUP BY is reported, but grouping by columns unrelated to or beyond the select list is not.
	 */
	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return false;
	}

	/**
	 * Of the grammar levels, only minimum is reported. Core, extended and all three ANSI92 levels
	 * are false.
	 */
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return false;
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	/**
	 * Schemas are reported usable only in data manipulation and table definitions. Every other
	 * schema placement and every catalog placement is false.
	 */
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return false;
	}

	/**
	 * All five subquery forms are reported unsupported.
	 */
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	public boolean supportsUnion() throws SQLException {
		return false;
	}

	public boolean supportsUnionAll() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	/**
	 * In JDBC, zero for a getMax* limit means there is no limit or it is unknown. Every such
	 * method here returns 0.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * READ_COMMITTED is both the default and the only level supportsTransactionIsolationLevel
	 * accepts. For example, TRANSACTION_SERIALIZABLE returns false.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Transactions are reported as supported, but none of the four DDL-in-transaction flags after
	 * this is true.
	 */
	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return level == Connection.TRANSACTION_READ_COMMITTED;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	/**
	 * From here through getIndexInfo, every catalog query throws SQLException with a
	 * not-implemented message, except getCatalogs and getTableTypes.
	 */
	public ResultSet getProcedures(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getSchemas() throws SQLException {
		throw new SQLException("方法未实现");
	}

	/**
	 * Returns a one-column TABLE_CAT result with no rows added, in line with the false answers for
	 * every catalog placement.
	 */
	public ResultSet getCatalogs() throws SQLException {
		return new RowSetResultSet(newRowSet(new String[] {"TABLE_CAT"}));
	}

	/**
	 * Two rows in order, TABLE then VIEW. A failure while adding them surfaces as RemoteException,
	 * as in the other helpers.
	 */
	public ResultSet getTableTypes() throws SQLException {
		RowSet rs = newRowSet(new String[] {"TABLE_TYPE"});
		try {
			rs.add().set("TABLE_TYPE", "TABLE");
			rs.add().set("TABLE_TYPE", "VIEW");
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
		return new RowSetResultSet(rs);
	}

	public ResultSet getColumns(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getVersionColumns(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getImportedKeys(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getExportedKeys(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getTypeInfo() throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException {
		throw new SQLException("方法未实现");
	}

	/**
	 * Only forward-only and scroll-insensitive types are accepted. TYPE_SCROLL_SENSITIVE returns
	 * false.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_FORWARD_ONLY;
	}

	/**
	 * The type argument is ignored. Any type paired with CONCUR_READ_ONLY gives true, and
	 * CONCUR_UPDATABLE gives false.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * All nine visibility and detection checks return false, whatever the result set type.
	 */
	public boolean ownUpdatesAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int a) throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int a) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int a) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int a) throws SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return false;
	}

	public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	/**
	 * The BaseConnection field is returned as it is.
	 */
	public Connection getConnection() throws SQLException {
		return connection;
	}

	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	public ResultSet getSuperTypes(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getSuperTables(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	/**
	 * Only HOLD_CURSORS_OVER_COMMIT is supported, and it is also the reported default.
	 * CLOSE_CURSORS_AT_COMMIT returns false.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * The database version is fixed at 6.9 here, separate from the AppInfo.VERSION string.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return 6;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return 9;
	}

	/**
	 * Reports JDBC 4.0, the API level of methods in this class such as getRowIdLifetime and
	 * unwrap.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	/**
	 * Reports that SQLSTATE values follow the SQL convention rather than X/Open.
	 */
	public int getSQLStateType() throws SQLException {
		return DatabaseMetaData.sqlStateSQL;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	/**
	 * Row ids are reported unsupported.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public ResultSet getSchemas(String a, String b) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getFunctions(String a, String b, String c) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * Returns this only when this object is an instance of iface, such as DatabaseMetaData.class
	 * or BaseMetaData.class. Any other class throws SQLException naming it. The parameter is a raw
	 * Class, so the caller must cast the result.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) {
			return this;
		}
		throw new SQLException("不是" + iface.getName() + "的包装");
	}

	/**
	 * In this class it uses the same isInstance test as unwrap, so isWrapperFor(X) returning true
	 * means unwrap(X) returns instead of throwing.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}
}
