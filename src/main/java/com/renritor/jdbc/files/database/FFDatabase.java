/*
 * Answers metadata lookups over an in-memory tree of schemas and their tables, filtering schemas,
 * tables and columns by regular expressions. The pattern-based tables method narrows the schemas
 * first, then resolves each matching table name through table. columns builds on that result by
 * reading each table's structure. Patterns must match the whole name, since matches is used rather
 * than find, and only a null or empty catalog is accepted.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.base.ColumnInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

public class FFDatabase {

    private final SortedMap<FFSchemaName, FFSchema> dbTree;

    public FFDatabase(SortedMap<FFSchemaName, FFSchema> dbTree) {
        this.dbTree = dbTree;
    }

    /**
     * Returns a new list in the map's sort order, so callers may modify it without touching the
     * tree.
     */
    public List<FFSchemaName> schemas() {
        return new ArrayList<>(dbTree.keySet());
    }

    public List<FFSchemaName> schemas(String catalog, Pattern schemaPattern) throws SQLException {
        if (catalog != null && !catalog.isEmpty()) {
            throw new SQLFeatureNotSupportedException("Catalogs are not supported");
        }

        return schemas()
                .stream()
                .filter(schema -> schemaPattern.matcher(schema.name()).matches())
                .toList();
    }

    /**
     * An unknown schema yields an empty set rather than an error.
     */
    public Set<FFTableName> tables(FFSchemaName schemaName) {
        FFSchema schema = dbTree.get(schemaName);

        if (schema == null) {
            return Set.of();
        }

        return schema.tables();
    }

    public List<FFTable<?, ?>> tables(
            String catalog,
            Pattern schemaPattern,
            Pattern tableNamePattern) throws SQLException {
        List<FFTable<?, ?>> list = new ArrayList<>();

        // Results follow the schema sort order, and within a schema they follow the iteration
        // order of the returned Set.
        for (FFSchemaName schema : schemas(catalog, schemaPattern)) {
            for (FFTableName tableName : tables(schema)) {
                if (tableNamePattern.matcher(tableName.name()).matches()) {
                    FFTable<?, ?> table = table(tableName);

                    list.add(table);
                }
            }
        }

        return list;
    }

    /**
     * Fails both when the schema is absent and when the schema has no such table, because a null
     * from FFSchema.table leaves the Optional empty.
     */
    public FFTable<?, ?> table(FFTableName tableName) throws SQLException {
        return Optional.ofNullable(dbTree.get(tableName.schema()))
                .map(s -> s.table(tableName))
                .orElseThrow(() -> new SQLException("Table not found: " + tableName));
    }

    public List<ColumnInfo<?>> columns(
            String catalog,
            Pattern schemaPattern,
            Pattern tablePattern,
            Pattern columnPattern) throws SQLException {

        List<ColumnInfo<?>> result = new ArrayList<>();

        // Reading a structure may throw IOException, which is wrapped to keep the SQLException
        // contract. A single failing table aborts the whole listing.
        try {
            for (FFTable<?, ?> table : tables(catalog, schemaPattern, tablePattern)) {
                FFTableStructure<?, ?> structure = table.structure();

                for (ColumnInfo<?> column : structure.columns()) {
                    if (columnPattern.matcher(column.columnName()).matches()) {
                        result.add(column);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }

        return result;
    }

}
