/*
 * Describes one JDBC type-info row. of() fills the defaults: nullable and searchable, zero
 * precision, scales and radix, no literal affixes or create parameters, and the enum constant's
 * name as the local type name.
 */
package com.renritor.jdbc.files.database;

import java.sql.DatabaseMetaData;

/**
 * JDBC type information for a table column.
 * This record provides metadata about JDBC data types.
 */
public record FFTypeInfo(
    FFSQLType jdbcType,
    int precision,
    String literalPrefix,
    String literalSuffix,
    String createParams,
    int nullable,
    boolean caseSensitive,
    int searchable,
    boolean unsigned,
    boolean fixedPrecScale,
    boolean autoIncrement,
    String localTypeName,
    int minimumScale,
    int maximumScale,
    int radix
) {
    /**
     * For example, a type constant named VARCHAR gets "VARCHAR" as its local type name.
     */
    public static FFTypeInfo of(FFSQLType jdbcType) {
        return new FFTypeInfo(
            jdbcType,
            0,
            null,
            null,
            null,
            DatabaseMetaData.typeNullable,
            false,
            DatabaseMetaData.typeSearchable,
            false,
            false,
            false,
            jdbcType.name(),
            0,
            0,
            0
        );
    }
}
