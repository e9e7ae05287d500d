/*
 * Forward-only, read-only JDBC result set over an FFTableReader. next pulls one row array per call
 * from the reader until the reader returns null or maxRows rows have been delivered, and
 * currentRowNumber counts delivered rows. Typed getters go through getRowValue, which checks the
 * index, applies the column's reader from the metadata and records the value for wasNull.
 * Positioning methods only move forward by calling next. close closes the reader once, and the set
 * also counts as closed once its statement is.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.model.AbstractJdbcResultSet;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;

import org.jkiss.utils.CommonUtils;

public class FFResultSet extends AbstractJdbcResultSet<FFStatement, FFJdbcResultSetMetaData> {
    private final FFTableReader<?> tableReader;
    /**
     * Null before the first next and after the reader runs out; getters then throw "No current
     * row".
     */
    private Object[] currentRow;
    /**
     * Last value returned by getRowValue, or null for a missing trailing column; read by wasNull.
     */
    private Object lastReadValue;
    /**
     * Zero or less means no limit.
     */
    private final long maxRows;
    private long currentRowNumber = 0;
    /**
     * Volatile so that a close from another thread is seen by ensureOpen.
     */
    private volatile boolean closed = false;

    public FFResultSet(FFStatement statement, FFJdbcResultSetMetaData metadata, FFTableReader<?> tableReader, long maxRows) {
        super(statement, metadata);
        this.tableReader = tableReader;
        this.maxRows = maxRows;
    }


    @Override
    public Object getObject(int columnIndex) throws SQLException {
        ensureOpen();
        if (currentRow == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 1 || columnIndex > metadata.columns().length) {
            throw new SQLException("Invalid column index: " + columnIndex);
        }
        // A row shorter than the metadata yields null for its missing trailing columns.
        if (columnIndex <= currentRow.length) {
            try {
                var type = metadata.columns()[columnIndex - 1].type();
                // Any failure of the type-based extraction falls back to the column reader's plain
                // value.
                return FFDriverUtils.extractColumnValueByType(type, this, columnIndex);
            } catch (Exception e) {
                return getRowValue(columnIndex);
            }
        }
        lastReadValue = null;
        return null;
    }

    @Override
    public boolean last() throws SQLException {
        // Consumes every remaining row. The last row read stays current, and false means there is
        // none.
        Object[] lastRow = currentRow;
        while (next()) {
            lastRow = currentRow;
        }
        currentRow = lastRow;
        return currentRow != null;
    }

    @Override
    public int getRow() throws SQLException {
        return (int) currentRowNumber;
    }

    /**
     * Only moves forward. A target at or before the current row returns true without moving, and 0
     * is accepted. At row 3, absolute(5) calls next twice and returns false if the reader ends
     * first.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        if (row < 0) {
            throw new SQLException("Row number must be positive");
        }
        while (currentRowNumber < row) {
            if (!next()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls next once per step and returns false when the rows run out before all steps are taken.
     */
    @Override
    public boolean relative(int rows) throws SQLException {
        if (rows == 0) {
            return true;
        }
        if (rows < 0) {
            throw new SQLException("Negative rows are not supported");
        }
        for (int i = 0; i < rows; i++) {
            if (!next()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        ensureOpen();
        var columns = metadata.columns();
        // Matches label or name ignoring case. The first matching column wins, and the result is
        // 1-based.
        for (int i = 0; i < columns.length; i++) {
            if (columnLabel.equalsIgnoreCase(columns[i].columnLabel()) || columnLabel.equalsIgnoreCase(columns[i].columnName())) {
                return i + 1;
            }
        }
        throw new SQLException("Column '" + columnLabel + "' not found in result set");
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        ensureOpen();
        return CommonUtils.toString(getRowValue(columnIndex), null);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        ensureOpen();
        return parseBoolean(getRowValue(columnIndex));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        ensureOpen();
        return (byte) CommonUtils.toInt(getRowValue(columnIndex));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        if (object == null) {
            return 0;
        }
        if (object instanceof Number) {
            // Narrowing, so 70000 becomes 4464.
            return ((Number) object).shortValue();
        }
        // Text is parsed as an int and then cast; text that does not parse throws
        // NumberFormatException rather than SQLException.
        return (short) Integer.parseInt(CommonUtils.toString(object));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        if (object == null) {
            return 0;
        }
        if (object instanceof Number) {
            return ((Number) object).intValue();
        }
        return Integer.parseInt(CommonUtils.toString(object));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        if (object == null) {
            return 0L;
        }
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        return Long.parseLong(CommonUtils.toString(object));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        if (object == null) {
            return 0.0f;
        }
        if (object instanceof Number n) {
            return n.floatValue();
        }
        return Float.parseFloat(CommonUtils.toString(object));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        if (object == null) {
            return 0.0;
        }
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        return Double.parseDouble(CommonUtils.toString(object));
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        try {
            if (object == null) {
                return null;
            } else if (object instanceof Date date) {
                return date;
            } else if (object instanceof java.util.Date dateValue) {
                return new Date(dateValue.getTime());
            } else {
                // Text must be in yyyy-[m]m-[d]d form for Date.valueOf. Any failure in this block
                // is wrapped in an SQLException naming the value.
                return Date.valueOf(object.toString());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to date", e);
        }
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        try {
            if (object == null) {
                return null;
            } else if (object instanceof Time time) {
                return time;
            } else if (object instanceof java.util.Date dateValue) {
                return new Time(dateValue.getTime());
            } else {
                // Three parses are tried in turn: the long pattern, then the short one, then
                // Time.valueOf, which needs hh:mm:ss. Only the last one's failure reaches the
                // outer catch.
                java.util.Date timeValue;
                try {
                    timeValue = FFDriverUtils.TIME_FORMAT_LONG.get().parse(object.toString());
                } catch (ParseException e) {
                    try {
                        timeValue = FFDriverUtils.TIME_FORMAT_SHORT.get().parse(object.toString());
                    } catch (ParseException ex) {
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
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        ensureOpen();
        var object = getRowValue(columnIndex);
        try {
            if (object == null) {
                return null;
            } else if (object instanceof Timestamp timestamp) {
                return timestamp;
            } else if (object instanceof java.util.Date dateValue) {
                return new Timestamp(dateValue.getTime());
            } else {
                // Same chain as getTime. Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...],
                // and only milliseconds survive, because just getTime() is carried into the
                // result.
                java.util.Date timeValue;
                try {
                    timeValue = FFDriverUtils.TIMESTAMP_FORMAT_LONG.get().parse(object.toString());
                } catch (ParseException e) {
                    try {
                        timeValue = FFDriverUtils.TIMESTAMP_FORMAT_SHORT.get().parse(object.toString());
                    } catch (ParseException ex) {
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
        // Checked before reading, so the reader is not advanced past the cap. With maxRows 2, the
        // third call returns false and currentRow keeps the second row.
        if (maxRows > 0 && currentRowNumber >= maxRows) {
            return false;
        }
        try {
            // A null from the reader marks the end and also clears currentRow.
            currentRow = tableReader.readRow();
            var next = currentRow != null;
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
        // Repeated calls do nothing. Only its own flag counts, as the statement counts as closed
        // before it closes this. The flag is set before the reader closes, so a failed reader
        // close is not retried.
        if (closed) {
            return;
        }
        closed = true;
        try {
            tableReader.close();
        } catch (IOException e) {
            throw new SQLException("Failed to close table reader", e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // The statement is checked first, so closing it makes every guarded call here fail even if
        // close was never called.
        return statement.isClosed() || closed;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only forward fetching is accepted.
        if (direction != FETCH_FORWARD) {
            throw new SQLException("Only FETCH_FORWARD is supported");
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        ensureOpen();
        // Also true before any value has been read, since lastReadValue starts null.
        return lastReadValue == null;
    }

    private Object getRowValue(int columnIndex) throws SQLException {
        ensureOpen();
        if (currentRow == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 1 || columnIndex > metadata.columns().length) {
            throw new SQLException("Invalid column index: " + columnIndex);
        }
        // Trailing columns the row lacks read as null without calling the column reader.
        if (columnIndex <= currentRow.length) {
            var reader = metadata.columns()[columnIndex - 1].reader();
            var value = reader.extractValue(currentRow[columnIndex - 1]);
            lastReadValue = value;
            return value;
        } else {
            lastReadValue = null;
            return null;
        }
    }

    private void ensureOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Result set is closed");
        }
    }

    /**
     * Numbers are judged by intValue, so 1.5 counts as true and 2 throws. Strings must be exactly
     * "true", "false", "1" or "0", so "TRUE" throws. These IllegalArgumentExceptions leave
     * getBoolean unwrapped.
     */
    private static boolean parseBoolean(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (boolean) value;
        } else if (value instanceof Number) {
            if (((Number) value).intValue() == 0) {
                return false;
            } else if (((Number) value).intValue() == 1) {
                return true;
            } else {
                throw new IllegalArgumentException("Invalid boolean value: " + value);
            }
        } else if (value instanceof String) {
            return switch ((String) value) {
                case "true", "1" -> true;
                case "false", "0" -> false;
                default -> throw new IllegalArgumentException("Invalid boolean value: " + value);
            };
        } else {
            throw new IllegalArgumentException("Invalid boolean value: " + value);
        }
    }
}
