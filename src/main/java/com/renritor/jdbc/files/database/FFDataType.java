/*
 * Describes a column type with fields that follow the columns of DatabaseMetaData.getTypeInfo:
 * JDBC type, precision, literal affixes, create params, nullability, case sensitivity,
 * searchability, sign, scale range and radix. Two shared constants provide ready-made VARCHAR and
 * NUMERIC descriptions that differ only in JDBC type and local type name.
 */
package com.renritor.jdbc.files.database;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public record FFDataType(
    @NotNull JDBCType jdbcType,
    int precision,
    @Nullable String literalPrefix,
    @Nullable String literalSuffix,
    @Nullable String createParams,
    int nullable,
    boolean caseSensitive,
    int searchable,
    boolean unsigned,
    boolean fixedPrecScale,
    boolean autoIncrement,
    @Nullable String localTypeName,
    int minimumScale,
    int maximumScale,
    int radix
) {

    /**
     * Precision, both scale limits and radix are all 0. The type is nullable, searchable,
     * case-insensitive, signed and not auto-increment.
     */
    public final static FFDataType VARCHAR = new FFDataType(
        JDBCType.VARCHAR,
        0,
        null,
        null,
        null,
        ResultSetMetaData.columnNullable,
        false,
        DatabaseMetaData.typeSearchable,
        false,
        false,
        false,
        "VARCHAR",
        0,
        0,
        0
    );

    public final static FFDataType NUMERIC = new FFDataType(
        JDBCType.NUMERIC,
        0,
        null,
        null,
        null,
        ResultSetMetaData.columnNullable,
        false,
        DatabaseMetaData.typeSearchable,
        false,
        false,
        false,
        "NUMERIC",
        0,
        0,
        0
    );
}
