/*
 * Infers a SQL type for single values and merges the types seen across values into one column
 * type. determineDataType(Object) maps Java classes directly and hands strings to the String
 * overload, which recognises numeric and boolean text. determineCommonDataType folds two such
 * results: NULL gives way to the other type, and any mismatch widens to VARCHAR. All methods are
 * static and keep no state.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.database.FFSQLType;

import java.sql.Date;
import java.sql.SQLType;
import java.sql.Time;
import java.sql.Timestamp;

public final class FFDataTypeUtils {

    private FFDataTypeUtils() {
    }

    /**
     * Example: NUMERIC with NULL gives NUMERIC, but NUMERIC with BOOLEAN gives VARCHAR, so folding
     * a column's values stops narrowing once two concrete types differ.
     */
    public static SQLType determineCommonDataType(SQLType type1, SQLType type2) {
        if (type1 == type2) {
            return type1;
        }

        if (type1 == FFSQLType.NULL) {
            return type2;
        }

        if (type2 == FFSQLType.NULL) {
            return type1;
        }

        // All other cases are treated as VARCHAR
        return FFSQLType.VARCHAR;
    }

    public static SQLType determineDataType(Object value) {
        if (value == null) {
            return FFSQLType.NULL;
        }

        if (value instanceof Boolean) {
            return FFSQLType.BOOLEAN;
        }

        // Every Number subtype, whether Integer, Long, BigDecimal or Double, collapses to NUMERIC.
        if (value instanceof Number) {
            return FFSQLType.NUMERIC;
        }

        if (value instanceof Date) {
            return FFSQLType.DATE;
        }

        if (value instanceof Time) {
            return FFSQLType.TIME;
        }

        if (value instanceof Timestamp) {
            return FFSQLType.TIMESTAMP;
        }

        if (value instanceof byte[]) {
            return FFSQLType.BINARY;
        }

        if (value instanceof String) {
            return determineDataType((String) value);
        }

        return FFSQLType.VARCHAR;
    }

    /**
     * Whitespace is not trimmed before the checks here.
     */
    public static SQLType determineDataType(String value) {
        if (value == null) {
            return FFSQLType.NULL;
        }

        // TODO handle different date, time and timestamp formats
        if (isLong(value) || isDouble(value)) {
            // Double.parseDouble also accepts text such as "1e3", "NaN", "Infinity" and
            // surrounding whitespace, so all of these count as NUMERIC.
            return FFSQLType.NUMERIC;
        }

        // Runs after the numeric check, so "1" and "0" are NUMERIC, not BOOLEAN; "TRUE" or "False"
        // match in any case.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return FFSQLType.BOOLEAN;
        }

        return FFSQLType.VARCHAR;
    }

    private static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    private static boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException ignored) {
        }
        return false;
    }
}
