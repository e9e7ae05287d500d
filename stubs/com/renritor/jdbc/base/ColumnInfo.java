/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLType;

/**
 * Describes one column of a result, with the reader that takes its value from a row.
 */
public class ColumnInfo<T> {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String columnName;
    private final String columnLabel;
    private final int type;
    private String typeName;
    private int precision;
    private final ValueReader<T> reader;
    private final int nullable;

    /**
     * The name is both column name and label.
     */
    public ColumnInfo(String name, SQLType type, ValueReader<T> reader) {
        this(null, null, null, name, name, type.getVendorTypeNumber(), type.getName(), 0, reader, ResultSetMetaData.columnNullable);
    }

    /**
     * A column with no reader of its own.
     */
    public ColumnInfo(String schemaName, String tableName, String columnName, String columnLabel, SQLType type) {
        this(null, schemaName, tableName, columnName, columnLabel, type.getVendorTypeNumber(), type.getName(), 0, null, ResultSetMetaData.columnNullable);
    }

    public ColumnInfo(
        String catalogName,
        String schemaName,
        String tableName,
        String columnName,
        String columnLabel,
        int type,
        String typeName,
        int precision,
        ValueReader<T> reader,
        int nullable
    ) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
        this.columnLabel = columnLabel;
        this.type = type;
        this.typeName = typeName;
        this.precision = precision;
        this.reader = reader;
        this.nullable = nullable;
    }

    public String catalogName() {
        return catalogName;
    }

    public String schemaName() {
        return schemaName;
    }

    public String tableName() {
        return tableName;
    }

    public String columnName() {
        return columnName;
    }

    public String columnLabel() {
        return columnLabel;
    }

    public int type() {
        return type;
    }

    public String typeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int precision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public ValueReader<T> reader() {
        return reader;
    }

    public int nullable() {
        return nullable;
    }
}
