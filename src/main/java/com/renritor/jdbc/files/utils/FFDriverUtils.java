/*
 * Shared helpers for the driver: closing several resources together, printing parsed statements,
 * quoting and unquoting names, reading a result-set column by its java.sql.Types code, formatting
 * temporal values and turning SQL LIKE patterns into regexes. extractColumnValueByType sends date,
 * time and timestamp columns to stringifyDate, which formats them with the per-thread
 * SimpleDateFormat instances held in the ThreadLocal fields. Apart from those formatters, the
 * methods share no state.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.api.FFJdbcDriver;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.statement.Statement;

public final class FFDriverUtils {

    private FFDriverUtils() {
    }

    /**
     * Closes all resources in the order L -> R. Collects all throwable exceptions and then throws composite exception
     *
     * @param closeables array of resources to close
     * @throws Exception if some exceptions were thrown during resources closing
     */
    public static void closeAll(AutoCloseable... closeables) throws Exception {
        // Failures are collected instead of thrown at once, so a resource that fails to close does
        // not stop the ones after it; null entries are skipped, and an empty array does nothing.
        List<Exception> suppressedExceptions = new ArrayList<>();

        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }

            try {
                closeable.close();
            } catch (Exception e) {
                suppressedExceptions.add(e);
            }
        }

        if (!suppressedExceptions.isEmpty()) {
            // The aggregate exception has no cause; each failure is attached with addSuppressed in
            // the order the resources were closed.
            Exception exception = new Exception("Failed to close some resources");
            for (Exception suppressedException : suppressedExceptions) {
                exception.addSuppressed(suppressedException);
            }

            throw exception;
        }
    }

    /**
     * Each statement is followed by the platform line separator, so non-empty output ends with one
     * and an empty list yields "".
     */
    public static String formatStatements(List<Statement> statements) {
        StringBuilder sb = new StringBuilder();
        for (Statement statement : statements) {
            sb.append(statement.toString());
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Example: abc becomes "abc"; quote characters already inside the value are left as they are.
     */
    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * A value counts as quoted only when its first and last characters are the same member of
     * FFJdbcDriver.QUOTE_CHARS. Quoted values lose just those two characters and keep their inner
     * spaces, while unquoted values are trimmed. An empty string makes charAt(0) throw.
     */
    public static String unquote(String value) {
        boolean isQuoted = FFJdbcDriver.QUOTE_CHARS.stream()
            .anyMatch(quoteChar -> quoteChar.equals(value.charAt(0)) && quoteChar.equals(value.charAt(value.length() - 1)));

        if (isQuoted) {
            return value.substring(1, value.length() - 1);
        }
        return value.trim();
    }

    /**
     * Numeric and boolean getters return 0 or false for SQL NULL, so those nulls are not kept,
     * while dates, times and timestamps become formatted strings, or null. BIT is read as an int,
     * and any type not listed is read with getString.
     */
    public static Object extractColumnValueByType(int type, ResultSet resultSet, int columnIndex) throws SQLException {
        return switch (type) {
            case Types.DECIMAL, Types.NUMERIC -> resultSet.getBigDecimal(columnIndex);
            case Types.TINYINT -> resultSet.getByte(columnIndex);
            case Types.SMALLINT -> resultSet.getShort(columnIndex);
            case Types.INTEGER, Types.BIT -> resultSet.getInt(columnIndex);
            case Types.BIGINT -> resultSet.getLong(columnIndex);
            case Types.REAL, Types.FLOAT -> resultSet.getFloat(columnIndex);
            case Types.DOUBLE -> resultSet.getDouble(columnIndex);
            case Types.BOOLEAN -> resultSet.getBoolean(columnIndex);
            case Types.DATE -> stringifyDate(resultSet.getDate(columnIndex), type);
            case Types.TIME -> stringifyDate(resultSet.getTime(columnIndex), type);
            case Types.TIMESTAMP -> stringifyDate(resultSet.getTimestamp(columnIndex), type);
            default -> resultSet.getString(columnIndex);
        };
    }

    // SimpleDateFormat is not thread-safe, so each thread has its own.
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT_LONG = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss.SSS"));
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT_SHORT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    /**
     * Used for TIMESTAMP columns, so the output always carries three millisecond digits, such as
     * 12:05:09.007 after the date.
     */
    public static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT_LONG = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
    public static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT_SHORT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    /**
     * type must be a java.sql.Types code, because JDBCType.valueOf throws IllegalArgumentException
     * for unknown codes. Formatting uses the JVM default time zone, and TIME uses the short
     * pattern, so milliseconds are dropped.
     */
    public static String stringifyDate(Date date, int type) {
        // SQL NULL values stay null
        if (date == null) {
            return null;
        }
        String result;
        switch (JDBCType.valueOf(type)) {
            case TIMESTAMP:
                result = TIMESTAMP_FORMAT_LONG.get().format(date);
                break;
            case DATE:
                result = DATE_FORMAT.get().format(date);
                break;
            case TIME:
                result = TIME_FORMAT_SHORT.get().format(date);
                break;
            default:
                // Reached only for types other than TIMESTAMP, DATE or TIME, and falls back to the
                // Date's own toString form.
                result = date.toString();
        }
        return result;
    }

    public static Pattern convertSqlPatternToRegexPattern(String sqlPattern) {
        if (sqlPattern == null) {
            // A null pattern matches any name.
            return Pattern.compile(".*");
        }
        // Escape all characters that have special meaning in regex and are not %, which is used in SQL LIKE
        String regex = sqlPattern.replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
        // Escaping is done first so the ".*" and "." added here stay active. Example: "t.x_%"
        // becomes "t\.x..*".
        regex = regex.replace("%", ".*");
        regex = regex.replace("_", ".");
        return Pattern.compile(regex);
    }
}
