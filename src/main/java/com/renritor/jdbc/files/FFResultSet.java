/*
 * Forward-only, read-only JDBC result set that pulls rows one at a time from an FFTableReader.
 * Each next() call asks the reader for one row, counts it and stops at maxRows when a cap is set.
 * Every typed getter goes through getObject, which applies the column's ValueReader to the raw
 * cell and records the value for wasNull. The typed getters then convert that value by type or by
 * parsing its string form. Closing it closes the reader, and it also counts as closed once its
 * statement is closed.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.base.ValueReader;
import com.renritor.jdbc.model.AbstractJdbcResultSet;

import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

public class FFResultSet extends AbstractJdbcResultSet<FFStatement, FFJdbcResultSetMetaData> {

    // SimpleDateFormat is not thread-safe, so each result set has its own.
    @NotNull
    private final SimpleDateFormat TIME_FORMAT_LONG = new SimpleDateFormat("HH:mm:ss.SSS");
    @NotNull
    private final SimpleDateFormat TIME_FORMAT_SHORT = new SimpleDateFormat("HH:mm:ss");

    @NotNull
    private final SimpleDateFormat TIMESTAMP_FORMAT_LONG = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    @NotNull
    private final SimpleDateFormat TIMESTAMP_FORMAT_SHORT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Source of rows; readRow returns null when there are no more rows, and the reader is closed
     * together with this result set.
     */
    @NotNull
    private final FFTableReader<?> tableReader;
    /**
     * Replaced on every next() that reaches the reader, so it is null before the first call and
     * after the reader runs out; hitting maxRows leaves it unchanged.
     */
    @Nullable
    private Object[] currentRow;
    /**
     * Value from the latest getObject, including calls made inside the typed getters; wasNull
     * reads it.
     */
    @Nullable
    private Object lastReadValue;
    /**
     * Zero or less means no cap; with 10, next() returns false after the tenth row without calling
     * the reader.
     */
    private final long maxRows;
    /**
     * Count of rows read so far, which is also the 1-based number of the current row; 0 before the
     * first next().
     */
    private long currentRowNumber = 0;

    /**
     * Volatile so that a close on one thread is seen by getters on another.
     */
    private volatile boolean closed = false;

    public FFResultSet(
        @NotNull FFStatement statement,
        @NotNull FFJdbcResultSetMetaData metadata,
        @NotNull FFTableReader<?> reader,
        long maxRows
    ) {
        super(statement, metadata);
        this.tableReader = reader;
        this.maxRows = maxRows;
    }

    @Override
    public @Nullable Object getObject(int columnIndex) throws SQLException {
        ensureOpen();
        if (currentRow == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 1 || columnIndex > metadata.columns().length) {
            throw new SQLException("Invalid column index: " + columnIndex);
        }
        // A row shorter than the metadata yields null for the missing columns, e.g. column 3 of a
        // two-value row.
        if (columnIndex > currentRow.length) {
            this.lastReadValue = null;
            return null;
        }
        // Column indexes are 1-based while the arrays are 0-based.
        ValueReader reader = metadata.columns()[columnIndex - 1].reader();
        var value = reader.extractValue(currentRow[columnIndex - 1]);
        this.lastReadValue = value;
        return value;
    }

    @Override
    public boolean last() throws SQLException {
        // Have to read all rows to find the last one, which stays current; false when there is none
        Object[] lastRow = currentRow;
        while (next()) {
            lastRow = currentRow;
        }
        // The final next() may have set currentRow to null, so the saved row is put back; the row
        // count stays at the number of rows read.
        currentRow = lastRow;
        return currentRow != null;
    }

    @Override
    public int getRow() throws SQLException {
        return (int) this.currentRowNumber;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        if (row < 0) {
            throw new SQLException("Row number must be positive");
        }
        // Moves forward only, one next() per step, e.g. going from row 1 to row 3 takes two calls;
        // returns false if rows run out first.
        while (currentRowNumber < row) {
            if (!next()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        // Set the current row pointer relative to the current position
        if (rows == 0) {
            return true;
        }
        if (rows < 0) {
            throw new SQLException("Negative rows are not supported");
        }
        // Each step is one next(), so relative(2) reads two rows and fails if fewer remain.
        for (int i = 0; i < rows; i++) {
            if (!next()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        ensureOpen();
        var columns = metadata.columns();
        // Exact, case-sensitive match on the column name; the first match wins and the result is
        // 1-based.
        for (int i = 0; i < columns.length; i++) {
            if (columnLabel.equals(columns[i].columnName())) {
                return i + 1;
            }
        }
        throw new SQLException("Column '" + columnLabel + "' not found in result set");
    }


    @Override
    public @Nullable String getString(int columnIndex) throws SQLException {
        ensureOpen();
        // A null value stays null instead of becoming a string.
        return CommonUtils.toString(getObject(columnIndex), null);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        ensureOpen();
        var value = getObject(columnIndex);
        return CommonUtils.toBoolean(value);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        ensureOpen();
        var value = getObject(columnIndex);
        // The cast keeps only the low 8 bits, so 300 becomes 44.
        return (byte) CommonUtils.toInt(value);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        ensureOpen();
        var value = getObject(columnIndex);
        return (short) CommonUtils.toInt(value);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getObject(columnIndex);
        // Null maps to 0, and wasNull then reports true.
        if (object == null) {
            return 0;
        }
        if (object instanceof Integer n) {
            return n;
        }
        // Values of any other type go through their string form, so Long 5 gives 5, while "4.2"
        // throws NumberFormatException rather than SQLException.
        return Integer.parseInt(CommonUtils.toString(object));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getObject(columnIndex);
        if (object == null) {
            return 0;
        }
        if (object instanceof Long n) {
            return n;
        }
        // Same rules as getInt: null gives 0, a Long is returned as is, anything else is parsed
        // from its string.
        return Long.parseLong(CommonUtils.toString(object));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getObject(columnIndex);
        if (object == null) {
            return 0;
        }
        if (object instanceof Float n) {
            return n;
        }
        // A Double value is not a Float, so it is converted by parsing its string form.
        return Float.parseFloat(CommonUtils.toString(object));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getObject(columnIndex);
        if (object == null) {
            return 0;
        }
        if (object instanceof Double n) {
            return n;
        }
        // Same rules as getInt: null gives 0, a Double is returned as is, anything else is parsed
        // from its string.
        return Double.parseDouble(CommonUtils.toString(object));
    }


    @Override
    public @Nullable Date getDate(int columnIndex, @Nullable Calendar cal) throws SQLException {
        ensureOpen();
        Object object = getObject(columnIndex);
        try {
            // A java.sql.Date is returned as is, any other java.util.Date is copied by its
            // milliseconds, and anything else must be a yyyy-[m]m-[d]d string for Date.valueOf;
            // every failure is wrapped in a SQLException.
            if (object == null) {
                return null;
            } else if (object instanceof Date) {
                return (Date) object;
            } else if (object instanceof java.util.Date) {
                return new Date(((java.util.Date) object).getTime());
            } else {
                return Date.valueOf(object.toString());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to date", e);
        }
    }

    @Override
    public @Nullable Time getTime(int columnIndex, @Nullable Calendar cal) throws SQLException {
        ensureOpen();
        Object object = getObject(columnIndex);
        try {
            if (object == null) {
                return null;
            } else if (object instanceof Time) {
                return (Time) object;
            } else if (object instanceof java.util.Date) {
                return new Time(((java.util.Date) object).getTime());
            } else {
                // Strings are tried with milliseconds first, then without, then Time.valueOf;
                // "10:15:30" fails the first pattern at the missing '.' and parses with the
                // second.
                java.util.Date timeValue;
                try {
                    timeValue = TIME_FORMAT_LONG.parse(object.toString());
                } catch (ParseException e) {
                    try {
                        timeValue = TIME_FORMAT_SHORT.parse(object.toString());
                    } catch (ParseException e1) {
                        timeValue = Time.valueOf(object.toString());
                    }
                }
                return new Time(timeValue.getTime());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to time", e);
        }
    }


    @Override
    public @Nullable Timestamp getTimestamp(int columnIndex, @Nullable Calendar cal) throws SQLException {
        ensureOpen();
        Object object = getObject(columnIndex);
        try {
            if (object == null) {
                return null;
            } else if (object instanceof Timestamp) {
                return (Timestamp) object;
            } else if (object instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) object).getTime());
            } else {
                // The string is tried with the two formatters in turn and then with
                // Timestamp.valueOf, which takes yyyy-mm-dd hh:mm:ss with optional fractional
                // seconds.
                java.util.Date timeValue;
                try {
                    timeValue = TIMESTAMP_FORMAT_LONG.parse(object.toString());
                } catch (ParseException e) {
                    try {
                        timeValue = TIMESTAMP_FORMAT_SHORT.parse(object.toString());
                    } catch (ParseException e1) {
                        timeValue = Timestamp.valueOf(object.toString());
                    }
                }
                return new Timestamp(timeValue.getTime());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to timestamp", e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        ensureOpen();
        // The cap is checked before reading, so the reader is never asked for a row past maxRows.
        if (maxRows > 0 && currentRowNumber >= maxRows) {
            return false; // No more rows available
        }
        try {
            currentRow = tableReader.readRow();
            boolean next = currentRow != null;
            // The counter moves only when a row was actually read, so the end of data does not
            // change getRow().
            if (next) {
                currentRowNumber++;
            }
            return next;
        } catch (IOException e) {
            throw new SQLException("Failed to read next row", e);
        }
    }

    @Override
    public void close() throws SQLException {
        // A second close does nothing.
        if (isClosed()) {
            return;
        }
        // Set before the reader is closed, so the result set stays closed even if the reader's
        // close fails.
        closed = true;
        try {
            this.tableReader.close();
        } catch (IOException e) {
            throw new SQLException("Failed to close table reader", e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // A closed statement makes this result set report closed even though its reader has not
        // been closed here.
        return statement.isClosed() || closed;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Rows come from a sequential reader, so no other direction can be honored.
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("Only FETCH_FORWARD is supported");
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        ensureOpen();
        // Also true before any value has been read, since lastReadValue starts as null.
        if (lastReadValue == null) {
            return true;
        } else {
            return false;
        }
    }

    private void ensureOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Result set is closed");
        }
    }

}
