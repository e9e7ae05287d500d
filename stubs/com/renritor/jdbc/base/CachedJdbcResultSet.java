/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcResultSet;
import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.function.Function;
import java.util.function.LongFunction;

/**
 * Forward-only cursor over rows held in memory. Each column's reader takes its value from the
 * current row; the typed getters convert that value.
 */
public class CachedJdbcResultSet<S extends AbstractJdbcStatement<?>, T> extends AbstractJdbcResultSet<S, CachedJdbcResultSetMetaData<S, T>> {
    private final T[] rows;
    private int cursor = -1;
    private boolean closed;
    private boolean lastWasNull;

    @SafeVarargs
    public CachedJdbcResultSet(S statement, CachedJdbcResultSetMetaData<S, T> metadata, T... rows) {
        super(statement, metadata);
        this.rows = rows;
    }

    @Override
    public boolean next() throws SQLException {
        ensureOpen();
        if (cursor < rows.length) {
            cursor++;
        }
        return cursor < rows.length;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        ensureOpen();
        return lastWasNull;
    }

    /**
     * Labels match ignoring case; the first match wins.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        ensureOpen();
        ColumnInfo<T>[] columns = metadata.columns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].columnLabel().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("Column '" + columnLabel + "' not found in result set");
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        ensureOpen();
        if (cursor < 0 || cursor >= rows.length) {
            throw new SQLException("No current row");
        }
        Object value = metadata.column(columnIndex).reader().extractValue(rows[cursor]);
        lastWasNull = value == null;
        return value;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    @Override public byte getByte(int columnIndex) throws SQLException { return getNumber(columnIndex).byteValue(); }
    @Override public short getShort(int columnIndex) throws SQLException { return getNumber(columnIndex).shortValue(); }
    @Override public int getInt(int columnIndex) throws SQLException { return getNumber(columnIndex).intValue(); }
    @Override public long getLong(int columnIndex) throws SQLException { return getNumber(columnIndex).longValue(); }
    @Override public float getFloat(int columnIndex) throws SQLException { return getNumber(columnIndex).floatValue(); }
    @Override public double getDouble(int columnIndex) throws SQLException { return getNumber(columnIndex).doubleValue(); }

    /**
     * The Calendar argument of this getter and of getTime and getTimestamp below is ignored in
     * this stub. ResultSet's getters that take a Calendar use it for the time zone when they build
     * the value.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getTemporal(columnIndex, Date.class, Date::new, Date::valueOf);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTemporal(columnIndex, Time.class, Time::new, Time::valueOf);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTemporal(columnIndex, Timestamp.class, Timestamp::new, Timestamp::valueOf);
    }

    /**
     * A value of the type as it is, another date by its milliseconds, anything else parsed from
     * its text; null stays null.
     */
    private <V extends java.util.Date> V getTemporal(
        int columnIndex,
        Class<V> type,
        LongFunction<V> fromMillis,
        Function<String, V> parse
    ) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof java.util.Date date) {
            return fromMillis.apply(date.getTime());
        }
        return convert(value, () -> parse.apply(value.toString()));
    }

    /**
     * SQL NULL gives 0; text is parsed.
     */
    private Number getNumber(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number number) {
            return number;
        }
        return convert(value, () -> new BigDecimal(value.toString().trim()));
    }

    private static <V> V convert(Object value, java.util.function.Supplier<V> conversion) throws SQLException {
        try {
            return conversion.get();
        } catch (IllegalArgumentException e) {
            throw new SQLException("Cannot convert value '" + value + "'", e);
        }
    }

    private void ensureOpen() throws SQLException {
        if (closed) {
            throw new SQLException("Result set is closed");
        }
    }
}
