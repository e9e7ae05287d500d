/*
 * Answers metadata queries over a tree of catalogs keyed by name, each holding schemas, which in
 * turn hold tables. A catalog stored under the null key means the source has no catalogs, and that
 * changes how every lookup treats catalog arguments. The pattern-based methods chain: columns
 * filters tables, and tables filters schemas. Each stage requires a pattern to match the whole
 * name and skips lookups that fail instead of aborting.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class FFDatabase {
    private final Map<String, FFCatalog> dbTree;

    protected FFDatabase(Map<String, FFCatalog> dbTree) {
        this.dbTree = dbTree;
    }

    /**
     * Catalogs count as unsupported exactly when the null key is present. For example, keys {null}
     * and {null, "a"} report false, while {"a", "b"} reports true.
     */
    public boolean supportCatalogs() {
        return !dbTree.containsKey(null);
    }

    @NotNull
    public List<String> catalogs() throws SQLException {
        if (!supportCatalogs()) {
            throw new SQLFeatureNotSupportedException("Catalogs are not supported");
        }
        return new ArrayList<>(dbTree.keySet());
    }

    @NotNull
    public List<FFSchemaName> schemas(@Nullable String catalog) throws SQLException {
        if (!supportCatalogs() && catalog != null) {
            throw new SQLFeatureNotSupportedException("Catalogs are not supported");
        }

        // With catalogs supported and no catalog named, the schemas of every catalog are merged.
        // Otherwise the named catalog, or the null-key catalog when catalogs are unsupported, is
        // used, and an unknown name gives an empty list.
        if (supportCatalogs() && catalog == null) {
            return dbTree.values().stream()
                    .flatMap(x -> x.schemas()
                        .stream())
                    .toList();
        }

        FFCatalog c = dbTree.get(catalog);
        if (c == null) {
            return List.of();
        }
        return c.schemas();
    }

    @NotNull
    public Stream<FFSchemaName> schemas(
        @Nullable String catalog,
        @NotNull Pattern schemaPattern
    ) throws SQLException {

        // Same rules as schemas(String), but the unsupported case throws a plain SQLException
        // here.
        if (!supportCatalogs() && catalog != null) {
            throw new SQLException("Catalogs are not supported");
        }

        if (supportCatalogs() && catalog == null) {
            return catalogs().stream()
                    .flatMap(c -> {
                        try {
                            return schemas(c).stream();
                        } catch (SQLException e) {
                            // Each c comes from the map's keys while catalogs are supported, so
                            // schemas(c) reaches no throw; this branch only satisfies the checked
                            // exception.
                            return Stream.empty();
                        }
                    })
                    .filter(q -> schemaPattern.matcher(q.name()).matches());
        }
        // Filter the schemas of the given catalog by schema pattern
        return schemas(catalog).stream()
                .filter(q -> schemaPattern.matcher(q.name()).matches());
    }

    @NotNull
    public List<FFTableName> tables(@NotNull FFSchemaName schemaQualifier) throws SQLException {
        // A missing catalog or schema yields an empty list rather than an error.
        FFCatalog catalog = dbTree.get(schemaQualifier.catalog());
        if (catalog == null) {
            return List.of();
        }
        
        FFSchema schema = catalog.schema(schemaQualifier.name());
        if (schema == null) {
            return List.of();
        }
        
        return schema.tables();
    }

    @NotNull
    public Stream<FFTableName> tables(
        @Nullable String catalog,
        @NotNull Pattern schemaPattern,
        @NotNull Pattern tableNamePattern
    ) throws SQLException {
        return schemas(catalog, schemaPattern)
                .flatMap(it -> {
                    try {
                        return tables(it).stream();
                    } catch (SQLException e) {
                        return Stream.empty();
                    }
                })
                .filter(t -> tableNamePattern.matcher(t.name()).matches());
    }

    @NotNull
    public FFTable<?, ?> table(@NotNull FFTableName tableQualifier) throws SQLException {
        // Walks catalog, schema, then table. A missing level at any step empties the Optional and
        // ends in an SQLException naming the qualifier.
        return Optional.ofNullable(dbTree.get(tableQualifier.schema().catalog()))
                .map(c -> c.schema(tableQualifier.schema().name()))
                .map(s -> s.table(tableQualifier.name()))
                .orElseThrow(() -> new SQLException("Table not found: " + tableQualifier));
    }

    @NotNull
    public Stream<ColumnInfo<?>> columns(
        @Nullable String catalog,
        @NotNull Pattern schemaPattern,
        @NotNull Pattern tablePattern,
        @NotNull Pattern columnPattern
    ) throws SQLException {
        return tables(catalog, schemaPattern, tablePattern)
                // Tables that fail to load are skipped
                .map(tableName -> {
                    try {
                        return table(tableName);
                    } catch (SQLException e) {
                        // Null marks a failed load so that the nonNull filter below drops it.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .map(FFTable::structure)
                .flatMap(it -> Arrays.stream(it.columns())
                        .filter(column -> columnPattern.matcher(column.columnName()).matches())
                );
    }

}
