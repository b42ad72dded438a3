/*
 * Presents an in-memory RowSet as a read-only, scrollable JDBC ResultSet. Every cursor move
 * (beforeFirst, afterLast, first, last, next, previous, relative) goes through absolute, which
 * keeps a zero-based cursor into the row set. getRow and the is* position checks work out their
 * answers from that cursor and rowSet.size(). Most typed getters read the raw cell through
 * getObject, by index or by label, and then either convert it with ValueConverter or wrap its text
 * form in HgClob or HgBlob. The rowSet field must be filled in before any navigation or read,
 * because neither constructor sets it. Update calls either do nothing or throw
 * SQLFeatureNotSupportedException.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RemoteException;
import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The protected fields are shared with subclasses; the constructors here set at most the
 * connection, so statement and rowSet stay null unless something else assigns them.
 */
public class BaseResultSet implements ResultSet {

	/**
	 * Passed to every HgClob and HgBlob that the stream and LOB getters create; it is null when
	 * the no-arg constructor was used.
	 */
	protected Connection connection;
	/**
	 * getStatement returns this field as it is, and no code in this class assigns it.
	 */
	protected Statement statement;
	/**
	 * Backing data for every read and every cursor move: size() bounds the cursor, and
	 * getCellValue and get(cursor) supply the cell values. While it is null, any navigation or
	 * getter throws NullPointerException.
	 */
	protected RowSet rowSet;
	/**
	 * isClosed reports this flag.
	 */
	protected boolean closed = false;

	// zero-based index of the current row; -1 means before the first row
	protected int cursor = -1;
	/**
	 * Starts at 100 rows; setFetchSize replaces it only with a positive value.
	 */
	protected int fetchSize = 100;
	/**
	 * Fixed at scroll-insensitive and reported by getType; this class has no setter for it.
	 */
	private int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
	/**
	 * Holds whatever setFetchDirection was last given, starting at FETCH_UNKNOWN.
	 */
	private int fetchDirection = ResultSet.FETCH_UNKNOWN;

	public BaseResultSet() {

	}

	/**
	 * Stores only the connection; rowSet and statement remain null.
	 */
	public BaseResultSet(Connection conn) {
		connection = conn;
	}

	/**
	 * Accepts rows 0 through size+1 and stores row-1 in cursor, so 0 means before-first and size+1
	 * means after-last; it returns true only for a real row 1..size. With 3 rows: absolute(2) sets
	 * cursor 1 and returns true, absolute(4) sets cursor 3 and returns false, and absolute(5) or
	 * absolute(-1) leaves the cursor untouched and returns false. Negative rows are not counted
	 * from the end.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		if ((row >= 0) && (row <= rowSet.size() + 1))
			cursor = row - 1;
		if ((row > 0) && (row < rowSet.size() + 1))
			return true;
		return false;
	}

	@Override
	public void afterLast() throws SQLException {
		// Jumps to row size+1, so the cursor becomes size, one past the last index; with 3 rows,
		// getRow then gives 4.
		absolute(getRowCount() + 1);
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Row 0 maps to cursor -1.
		absolute(0);
	}

	@Override
	public void cancelRowUpdates() throws SQLException {

	}

	@Override
	public void clearWarnings() throws SQLException {

	}

	@Override
	public void close() throws SQLException {

	}

	@Override
	public void deleteRow() throws SQLException {

	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Adds one because getObject(int) subtracts one before calling getCellValue. The number
		// returned here, passed back to getObject(int), therefore reaches the same field index
		// that fieldIndex produced.
		int index = rowSet.fieldIndex(columnLabel);
		return index + 1;
	}

	@Override
	public boolean first() throws SQLException {
		// On an empty row set, row 1 still passes the first range test (1 <= 0+1), so the cursor
		// becomes 0, which is the after-last position, and the call returns false.
		return absolute(1);
	}

	@Override
	public Array getArray(int i) throws SQLException {
		return null;
	}

	@Override
	public Array getArray(String colName) throws SQLException {
		return null;
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		// Wraps the column's text form in an HgClob bound to this connection and returns that
		// object's ASCII stream, so the stream carries whatever string getString produced.
		return new HgClob(connection, getString(columnIndex)).getAsciiStream();
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return new HgClob(connection, getString(columnLabel)).getAsciiStream();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// The scale argument is not applied. The value is read as a double and passed to new
		// BigDecimal(double), which keeps the exact binary expansion: a cell of 0.1 yields
		// 0.1000000000000000055511151231257827021181583404541015625.
		return new BigDecimal(getDouble(columnIndex));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return null;
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		// Same pattern as the ASCII stream but through HgBlob, so the bytes come from the string
		// form of the cell.
		return new HgBlob(connection, getString(columnIndex)).getBinaryStream();
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return new HgBlob(connection, getString(columnLabel)).getBinaryStream();
	}

	@Override
	public Blob getBlob(int i) throws SQLException {
		// The Blob is built from the cell's text form, so its content is whatever getString makes
		// of the cell.
		return new HgBlob(connection, getString(i));
	}

	@Override
	public Blob getBlob(String colName) throws SQLException {
		return new HgBlob(connection, getString(colName));
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		// Reads the raw cell by index and leaves the conversion to ValueConverter, including how
		// null and non-boolean values come out.
		return ValueConverter.toBooleanOrFalse(getObject(columnIndex));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return ValueConverter.toBooleanOrFalse(getObject(columnLabel));
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return 0;
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return 0;
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		// Converts the cell to text first, then encodes it with String.getBytes(), which uses the
		// platform default charset. The same cell can therefore give different bytes on hosts with
		// different defaults.
		return ValueConverter.toText(getObject(columnIndex)).getBytes();
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public Clob getClob(int i) throws SQLException {
		return new HgClob(connection, getString(i));
	}

	@Override
	public Clob getClob(String colName) throws SQLException {
		return new HgClob(connection, getString(colName));
	}

	@Override
	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public String getCursorName() throws SQLException {
		return "";
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		// The plain date, time and timestamp forms go through toDateOrNow; the converted value's
		// millisecond count becomes the java.sql result.
		return new Date(ValueConverter.toDateOrNow(getObject(columnIndex)).getTime());
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// Only cal.getTime(), the calendar's current instant, reaches the converter as its second
		// argument; the calendar's time zone plays no further part, and a null cal throws
		// NullPointerException.
		return new Date(ValueConverter.toDate(getObject(columnIndex), cal.getTime()).getTime());
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return new Date(ValueConverter.toDateOrNow(getObject(columnLabel)).getTime());
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return new Date(ValueConverter.toDate(getObject(columnLabel), cal.getTime()).getTime());
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return ValueConverter.toDoubleOrZero(getObject(columnIndex));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return ValueConverter.toDoubleOrZero(getObject(columnLabel));
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return fetchDirection;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		// Narrows the double to float, which keeps only about seven significant digits:
		// 123456789.0 becomes 123456792.0.
		return (float) ValueConverter.toDoubleOrZero(getObject(columnIndex));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return (float) ValueConverter.toDoubleOrZero(getObject(columnLabel));
	}

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		// The int result comes straight from ValueConverter; getShort(int) narrows this value
		// further.
		return ValueConverter.toIntOrZero(getObject(columnIndex));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return ValueConverter.toIntOrZero(getObject(columnLabel));
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return ValueConverter.toLongOrZero(getObject(columnIndex));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return ValueConverter.toLongOrZero(getObject(columnLabel));
	}

	/**
	 * Builds a new RowSetMetaData on each call from the field list that cloneFields returns.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return new RowSetMetaData(rowSet.cloneFields());
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream(int) is not supported");
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream(String) is not supported");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob(int) is not supported");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob(String) is not supported");
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		// The N forms reuse getString, with no separate national-character handling.
		return getString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return getString(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		try {
			// JDBC column numbers are 1-based, so one is subtracted for getCellValue. The row
			// number is the raw cursor, so a read while before-first (-1) or after-last (size)
			// passes that position to the row set unchanged.
			return rowSet.getCellValue(cursor, columnIndex - 1);
		} catch (HgException e) {
			// An HgException from the row set is rethrown as RemoteException, carrying both its
			// message and the text from getStackTraceMsg.
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	@Override
	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored; the value comes back as the row set stores it.
		return getObject(i);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		try {
			// Looks the label up on the current row object rather than through fieldIndex, so
			// label matching follows that row's own get and may differ from findColumn.
			return rowSet.get(cursor).get(columnLabel);
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	@Override
	public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
		return getObject(colName);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Class.cast does no conversion: null passes through, and a value of another type throws
		// ClassCastException, for example asking for Long when the cell holds an Integer.
		return type.cast(getObject(columnIndex));
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return type.cast(getObject(columnLabel));
	}

	@Override
	public Ref getRef(int i) throws SQLException {
		return null;
	}

	@Override
	public Ref getRef(String colName) throws SQLException {
		return null;
	}

	/**
	 * This is not part of ResultSet; afterLast, last, isAfterLast and isLast all compare against
	 * it.
	 */
	public int getRowCount() {
		return rowSet.size();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// Row 0 corresponds to cursor -1, the position that beforeFirst sets.
		if (getRow() == 0)
			return true;
		return false;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// size+1 is the position that afterLast produces, and that next reaches when it steps past
		// the last row.
		if (getRow() == getRowCount() + 1)
			return true;
		return false;
	}

	@Override
	public boolean isFirst() throws SQLException {
		if (getRow() == 1)
			return true;
		return false;
	}

	@Override
	public boolean isLast() throws SQLException {
		// On an empty row set, the before-first position has row 0, which equals the count 0, so
		// this also returns true there.
		if (getRow() == getRowCount())
			return true;
		return false;
	}

	@Override
	public boolean last() throws SQLException {
		// On an empty row set this becomes absolute(0), which moves to before-first and returns
		// false.
		return absolute(getRowCount());
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		// Passes an absolute target to absolute, so a step landing outside 0..size+1 leaves the
		// cursor where it was. From row 2 of 3, relative(-5) targets -3 and does nothing, while
		// relative(2) targets 4, the after-last position.
		return absolute(getRow() + rows);
	}

	@Override
	public boolean next() throws SQLException {
		// From before-first (row 0) this asks for row 1. Once at after-last (size+1), the target
		// size+2 is out of range, so repeated calls keep returning false without moving.
		return absolute(getRow() + 1);
	}

	@Override
	public boolean previous() throws SQLException {
		// From before-first the target is -1, which absolute rejects, so the cursor stays at -1
		// and the call returns false.
		return absolute(getRow() - 1);
	}

	@Override
	public int getRow() throws SQLException {
		// Converts the zero-based cursor to JDBC's 1-based row number: -1 gives 0, and size gives
		// size+1.
		return cursor + 1;
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId(int) is not supported");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId(String) is not supported");
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		// The cast keeps only the low 16 bits of the int: 70000 becomes 4464 and 40000 becomes
		// -25536.
		return (short) getInt(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return 0;
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML(int) is not supported");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML(String) is not supported");
	}

	@Override
	public Statement getStatement() throws SQLException {
		return statement;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// The Clob, Blob, stream and N forms all build on getString, so a change in how
		// ValueConverter.toText renders a value reaches all of them.
		return ValueConverter.toText(getObject(columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return ValueConverter.toText(getObject(columnLabel));
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return new Time(ValueConverter.toDateOrNow(getObject(columnIndex)).getTime());
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return new Time(ValueConverter.toDate(getObject(columnIndex), cal.getTime()).getTime());
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return new Time(ValueConverter.toDateOrNow(getObject(columnLabel)).getTime());
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return new Time(ValueConverter.toDate(getObject(columnLabel), cal.getTime()).getTime());
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		// The Timestamp takes its time from the converted value's millisecond count, so its
		// nanosecond field holds no precision finer than a millisecond.
		return new Timestamp(ValueConverter.toDateOrNow(getObject(columnIndex)).getTime());
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return new Timestamp(ValueConverter.toDate(getObject(columnIndex), cal.getTime()).getTime());
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return new Timestamp(ValueConverter.toDateOrNow(getObject(columnLabel)).getTime());
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return new Timestamp(ValueConverter.toDate(getObject(columnLabel), cal.getTime()).getTime());
	}

	@Override
	public int getType() throws SQLException {
		return resultSetType;
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		// Returns the same stream that getAsciiStream builds from the column's text.
		return new HgClob(connection, getString(columnIndex)).getAsciiStream();
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return new HgClob(connection, getString(columnLabel)).getAsciiStream();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return null;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void insertRow() throws SQLException {

	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Matches unwrap: it is true exactly when this object is an instance of iface, which is
		// when unwrap's cast succeeds.
		return iface.isInstance(this);
	}

	@Override
	public void moveToCurrentRow() throws SQLException {

	}

	@Override
	public void moveToInsertRow() throws SQLException {

	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return false;
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return false;
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return false;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// Any int is stored without checking it against the FETCH_ constants.
		fetchDirection = direction;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// Zero or negative values are ignored and the previous size is kept, so setFetchSize(0)
		// right after construction leaves 100.
		if (rows > 0)
			fetchSize = rows;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Class.cast throws ClassCastException when this object is not an instance of iface.
		return iface.cast(this);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Always false; no getter in this class records whether the cell it read was null.
		return false;
	}

	@Override
	public void refreshRow() throws SQLException {

	}

	/**
	 * Updates that take typed values or int-length streams have empty bodies: they return normally
	 * and the row set keeps its values.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {

	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {

	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {

	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {

	}

	/**
	 * The stream updates with a long length or no length throw SQLFeatureNotSupportedException
	 * instead of returning quietly.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream(int, InputStream, long) is not supported");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream(String, InputStream, long) is not supported");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream(int, InputStream) is not supported");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream(String, InputStream) is not supported");
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {

	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {

	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {

	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {

	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream(int, InputStream, long) is not supported");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream(String, InputStream, long) is not supported");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream(int, InputStream) is not supported");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream(String, InputStream) is not supported");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {

	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {

	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob(int, InputStream, long) is not supported");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob(String, InputStream, long) is not supported");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob(int, InputStream) is not supported");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob(String, InputStream) is not supported");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {

	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {

	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {

	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {

	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {

	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {

	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {

	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {

	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream(int, Reader, long) is not supported");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream(String, Reader, long) is not supported");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream(int, Reader) is not supported");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream(String, Reader) is not supported");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {

	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {

	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob(int, Reader, long) is not supported");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob(String, Reader, long) is not supported");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob(int, Reader) is not supported");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob(String, Reader) is not supported");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {

	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {

	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {

	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {

	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {

	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {

	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {

	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {

	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {

	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {

	}

	/**
	 * Every national-character stream, NClob and NString update throws, matching the N getters
	 * that are also unsupported.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream(int, Reader, long) is not supported");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream(String, Reader, long) is not supported");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream(int, Reader) is not supported");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream(String, Reader) is not supported");
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(int, NClob) is not supported");
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(String, NClob) is not supported");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(int, Reader, long) is not supported");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(String, Reader, long) is not supported");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(int, Reader) is not supported");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob(String, Reader) is not supported");
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString(int, String) is not supported");
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString(String, String) is not supported");
	}

	/**
	 * updateNull is a no-op as well, so later reads of the column return the stored value.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {

	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {

	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {

	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {

	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {

	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {

	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {

	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {

	}

	/**
	 * updateRow, like insertRow and deleteRow, does nothing, and rowUpdated, rowInserted and
	 * rowDeleted go on returning false.
	 */
	@Override
	public void updateRow() throws SQLException {

	}

	/**
	 * RowId updates throw, just as getRowId does.
	 */
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId(int, RowId) is not supported");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId(String, RowId) is not supported");
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {

	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {

	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML(int, SQLXML) is not supported");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML(String, SQLXML) is not supported");
	}

	/**
	 * updateString is a no-op, so getString keeps returning the stored value.
	 */
	@Override
	public void updateString(int columnIndex, String x) throws SQLException {

	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {

	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {

	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {

	}

	/**
	 * Like the other typed updates, the timestamp passed in is discarded and the cell is
	 * unchanged.
	 */
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {

	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {

	}
}
