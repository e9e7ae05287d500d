/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.model;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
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
 * Read-only, forward-only result set. Subclasses move the cursor and read values by index; every
 * by-label getter goes through findColumn to its by-index form.
 */
public abstract class AbstractJdbcResultSet<S extends Statement, M extends ResultSetMetaData> implements ResultSet {
    protected final S statement;
    protected final M metadata;

    protected AbstractJdbcResultSet(S statement, M metadata) {
        this.statement = statement;
        this.metadata = metadata;
    }

    protected static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("Not supported by this result set");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return metadata;
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return getDate(columnIndex, null);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return getTime(columnIndex, null);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return getTimestamp(columnIndex, null);
    }

    /**
     * Built from the text of the value; null stays null.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }

    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    // By-label getters.
    @Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    @Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    @Override public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    @Override public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    @Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    @Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    @Override public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    @Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    @Override @SuppressWarnings("deprecation") public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Override public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    @Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    @Override public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    @Override @SuppressWarnings("deprecation") public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
    @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    @Override public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    @Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
    @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    @Override public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
    @Override public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    @Override public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
    @Override public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
    @Override public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
    @Override public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    @Override public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    @Override public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }

    // By-index getters this result set does not serve.
    @Override @Deprecated public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }
    @Override public byte[] getBytes(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
    @Override @Deprecated public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
    @Override public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }

    // Cursor movement and state this result set does not serve.
    @Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    @Override public void clearWarnings() throws SQLException { throw unsupported(); }
    @Override public String getCursorName() throws SQLException { throw unsupported(); }
    @Override public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
    @Override public boolean isAfterLast() throws SQLException { throw unsupported(); }
    @Override public boolean isFirst() throws SQLException { throw unsupported(); }
    @Override public boolean isLast() throws SQLException { throw unsupported(); }
    @Override public void beforeFirst() throws SQLException { throw unsupported(); }
    @Override public void afterLast() throws SQLException { throw unsupported(); }
    @Override public boolean first() throws SQLException { throw unsupported(); }
    @Override public boolean last() throws SQLException { throw unsupported(); }
    @Override public int getRow() throws SQLException { throw unsupported(); }
    @Override public boolean absolute(int row) throws SQLException { throw unsupported(); }
    @Override public boolean relative(int rows) throws SQLException { throw unsupported(); }
    @Override public boolean previous() throws SQLException { throw unsupported(); }
    @Override public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    @Override public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
    @Override public int getFetchSize() throws SQLException { throw unsupported(); }
    @Override public int getHoldability() throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }

    // Updates: the result set is read-only.
    @Override public boolean rowUpdated() throws SQLException { throw unsupported(); }
    @Override public boolean rowInserted() throws SQLException { throw unsupported(); }
    @Override public boolean rowDeleted() throws SQLException { throw unsupported(); }
    @Override public void insertRow() throws SQLException { throw unsupported(); }
    @Override public void updateRow() throws SQLException { throw unsupported(); }
    @Override public void deleteRow() throws SQLException { throw unsupported(); }
    @Override public void refreshRow() throws SQLException { throw unsupported(); }
    @Override public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    @Override public void moveToInsertRow() throws SQLException { throw unsupported(); }
    @Override public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    @Override public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
    @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
    @Override public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
    @Override public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
    @Override public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
    @Override public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
    @Override public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
    @Override public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
    @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
    @Override public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
    @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
    @Override public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
    @Override public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
    @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    @Override public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
    @Override public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
    @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
    @Override public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
    @Override public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
    @Override public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
    @Override public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
    @Override public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
    @Override public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
    @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
    @Override public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
    @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
    @Override public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
    @Override public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
    @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported(); }
    @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    @Override public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
    @Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
    @Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
    @Override public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
    @Override public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
    @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
    @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
    @Override public void updateNString(int columnIndex, String nString) throws SQLException { throw unsupported(); }
    @Override public void updateNString(String columnLabel, String nString) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw unsupported(); }
    @Override public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
    @Override public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
}
