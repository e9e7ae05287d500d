/*
 * Maps SQL type names used in column definitions to JDBC type codes and exposes each constant as a
 * SQLType. parse resolves a type name, or one of its aliases, through a lookup table built once
 * when the enum loads. valueOf(int) goes the other way, from a java.sql.Types code back to a
 * constant. Spatial and similar types all share Types.OTHER, so they can be told apart by name but
 * not by code.
 */
package com.renritor.jdbc.files.database;

import java.sql.SQLType;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum FFSQLType implements SQLType {
    BIT(java.sql.Types.BIT),

    TINYINT(java.sql.Types.TINYINT),

    SMALLINT(java.sql.Types.SMALLINT),

    INTEGER(java.sql.Types.INTEGER, Set.of("INT")),

    BIGINT(java.sql.Types.BIGINT),

    FLOAT(java.sql.Types.FLOAT),

    REAL(java.sql.Types.REAL),

    DOUBLE(java.sql.Types.DOUBLE),

    NUMERIC(java.sql.Types.NUMERIC),

    DECIMAL(java.sql.Types.DECIMAL),

    CHAR(java.sql.Types.CHAR),

    VARCHAR(java.sql.Types.VARCHAR),

    LONGVARCHAR(java.sql.Types.LONGVARCHAR),

    DATE(java.sql.Types.DATE),

    TIME(java.sql.Types.TIME),

    TIMESTAMP(java.sql.Types.TIMESTAMP, Set.of("DATETIME")),

    BINARY(java.sql.Types.BINARY),

    VARBINARY(java.sql.Types.VARBINARY),

    LONGVARBINARY(java.sql.Types.LONGVARBINARY),

    STRUCT(java.sql.Types.STRUCT),

    ARRAY(java.sql.Types.ARRAY),

    BLOB(java.sql.Types.BLOB),

    CLOB(java.sql.Types.CLOB),

    BOOLEAN(java.sql.Types.BOOLEAN),

    NCHAR(java.sql.Types.NCHAR),

    NVARCHAR(java.sql.Types.NVARCHAR),

    LONGNVARCHAR(java.sql.Types.LONGNVARCHAR),

    NCLOB(java.sql.Types.NCLOB),

    SQLXML(java.sql.Types.SQLXML),

    TIME_WITH_TIMEZONE(java.sql.Types.TIME_WITH_TIMEZONE),

    TIMESTAMP_WITH_TIMEZONE(java.sql.Types.TIMESTAMP_WITH_TIMEZONE),

    NULL(java.sql.Types.NULL),

    /**
     * This is the first constant with Types.OTHER, so valueOf(Types.OTHER) returns GEOMETRY and
     * never any later constant with that code.
     */
    GEOMETRY(java.sql.Types.OTHER),

    GEOGRAPHY(java.sql.Types.OTHER),

    POINT(java.sql.Types.OTHER),

    LINESTRING(java.sql.Types.OTHER),

    POLYGON(java.sql.Types.OTHER),

    MULTIPOINT(java.sql.Types.OTHER),

    MULTILINESTRING(java.sql.Types.OTHER),

    MULTIPOLYGON(java.sql.Types.OTHER),

    GEOMETRYCOLLECTION(java.sql.Types.OTHER),

    CIRCULARSTRING(java.sql.Types.OTHER),

    COMPOUNDCURVE(java.sql.Types.OTHER),

    CURVEPOLYGON(java.sql.Types.OTHER),

    MULTICURVE(java.sql.Types.OTHER),

    MULTISURFACE(java.sql.Types.OTHER),

    POLYHEDRALSURFACE(java.sql.Types.OTHER),

    TIN(java.sql.Types.OTHER),

    TRIANGLE(java.sql.Types.OTHER),

    RASTER(java.sql.Types.OTHER),

    TOPOGEOMETRY(java.sql.Types.OTHER),

    BOX2D(java.sql.Types.OTHER),

    BOX3D(java.sql.Types.OTHER);

    private final Integer type;
    private final Set<String> aliases;

    FFSQLType(Integer type) {
        this(type, null);
    }

    /**
     * A null alias set is replaced by an empty one, so the lookup-table build can iterate aliases
     * without a null check.
     */
    FFSQLType(Integer type, Set<String> aliases) {
        this.type = type;
        this.aliases = aliases != null ? aliases : Set.of();
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getVendor() {
        return "com.renritor.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return type;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code matches. A
     * code with no matching constant raises IllegalArgumentException.
     */
    public static FFSQLType valueOf(int type) {
        for (FFSQLType sqlType : FFSQLType.values()) {
            if (sqlType.type == type) {
                return sqlType;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }


    private static final Map<String, FFSQLType> LOOKUP_MAP;

    static {
        // Constant names and aliases share one map, so INT and INTEGER resolve to the same
        // constant. A later put for an existing key replaces the earlier entry.
        Map<String, FFSQLType> map = new HashMap<>();
        for (FFSQLType sqlType : FFSQLType.values()) {
            map.put(sqlType.name().toUpperCase(Locale.ROOT), sqlType);
            sqlType.aliases.forEach(a ->
                    map.put(a.toUpperCase(Locale.ROOT), sqlType));
        }
        LOOKUP_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null for null, blank or unknown input. Only surrounding whitespace and letter case
     * are normalized, so " int " gives INTEGER, while "VARCHAR(255)" gives null because the whole
     * string must equal a key.
     */
    public static SQLType parse(String columnDataTypeDefinition) {
        if (columnDataTypeDefinition == null || columnDataTypeDefinition.isBlank()) {
            return null;
        }

        String normalized = columnDataTypeDefinition.trim().toUpperCase(Locale.ROOT);

        return LOOKUP_MAP.get(normalized);
    }

}
