/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Result columns described by ColumnInfo; column numbers count from 1.
 */
public class CachedJdbcResultSetMetaData<S extends AbstractJdbcStatement<?>, T> implements ResultSetMetaData {
    private final S statement;
    private final ColumnInfo<T>[] columns;

    public CachedJdbcResultSetMetaData(S statement, ColumnInfo<T>[] columns) {
        this.statement = statement;
        this.columns = columns;
    }

    public ColumnInfo<T>[] columns() {
        return columns;
    }

    protected ColumnInfo<T> column(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SQLException("Invalid column index: " + column);
        }
        return columns[column - 1];
    }

    @Override public int getColumnCount() throws SQLException { return columns.length; }
    @Override public String getColumnLabel(int column) throws SQLException { return column(column).columnLabel(); }
    @Override public String getColumnName(int column) throws SQLException { return column(column).columnName(); }
    @Override public int getColumnType(int column) throws SQLException { return column(column).type(); }
    @Override public String getColumnTypeName(int column) throws SQLException { return column(column).typeName(); }
    @Override public String getCatalogName(int column) throws SQLException { return column(column).catalogName(); }
    @Override public String getSchemaName(int column) throws SQLException { return column(column).schemaName(); }
    @Override public String getTableName(int column) throws SQLException { return column(column).tableName(); }
    @Override public int getPrecision(int column) throws SQLException { return column(column).precision(); }
    @Override public int isNullable(int column) throws SQLException { return column(column).nullable(); }

    // Members these results do not serve.
    @Override public boolean isAutoIncrement(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isCaseSensitive(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isSearchable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isCurrency(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isSigned(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getColumnDisplaySize(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getScale(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isReadOnly(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isDefinitelyWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getColumnClassName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * In this stub unwrap and isWrapperFor always throw. Under java.sql.Wrapper, isWrapperFor
     * answers true or false, and unwrap returns the object when it wraps the requested interface.
     */
    @Override public <X> X unwrap(Class<X> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
