package com.renritor.jdbc.files;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * The fields follow the columns of DatabaseMetaData.getTypeInfo, from PRECISION through
 * NUM_PREC_RADIX, after the JDBC type.
 */
public record FFDataType(
    @NotNull JDBCType jdbcType,
    /**
     * - For numeric types, it is the max. number of digits allowed for values of
     * this type
     * - For character types, it is the max. number of characters allowed
     * - For datetime data types, it is the number of digits in the string
     * - For binary data types, it is the max. number of bytes allowed
     * - For the ROWID data type, it is the number of digits in the string
     * - For the LOB data type, it is 2GB or 4GB
     */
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
     * Records are immutable, so one shared instance can describe every VARCHAR column. Precision,
     * both scales and radix are all 0.
     */
    public static final FFDataType VARCHAR = new FFDataType(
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
    
    /**
     * Shared constant like VARCHAR. Radix is 0, not 10, and precision is 0, so no digit limit is
     * reported.
     */
    public static final FFDataType NUMERIC = new FFDataType(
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
