/*
 * Turns a primary key, or an index treated as a key, into rows for JDBC getPrimaryKeys, with an
 * extra kind column.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.database.FFIndex;
import com.renritor.jdbc.files.database.FFPrimaryKey;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents primary key information for a table.
 */
public record FFPrimaryKeyInfo(
    String tableCatalog, // TABLE_CAT
    String tableSchema, // TABLE_SCHEM
    String tableName, // TABLE_NAME
    String columnName, // COLUMN_NAME
    int keySeq, // KEY_SEQ
    String pkName, // PK_NAME
    String kind // CUSTOM
) {
    /**
     * The key name is the table's string form, a dot and the quoted key name, and the kind is
     * always "PRIMARY KEY".
     */
    public static List<FFPrimaryKeyInfo> of(FFPrimaryKey primaryKey) {
        return prepareInfo(
            primaryKey.tableName(),
            primaryKey.columnNames(),
            primaryKey.tableName().asString() + "." + FFDriverUtils.quote(primaryKey.primaryKeyName()),
            "PRIMARY KEY"
        );
    }

    /**
     * Unlike the primary-key form, the name here is the quoted index name with "_key" appended and
     * no table prefix. The kind is whatever the caller passes.
     */
    public static Collection<FFPrimaryKeyInfo> of(FFIndex index, String kind) {
        return prepareInfo(
            index.tableName(),
            index.columnNames(),
            FFDriverUtils.quote(index.indexName() + "_key"),
            kind
        );
    }

    /**
     * One row per column, with KEY_SEQ starting at 1 and a null catalog. An empty column list
     * gives an empty list.
     */
    private static List<FFPrimaryKeyInfo> prepareInfo(FFTableName tableName, List<String> columnNames, String keyName, String kind) {
        final List<FFPrimaryKeyInfo> primaryKeyInfos = new ArrayList<>();
        for (int i = 0; i < columnNames.size(); i++) {
            primaryKeyInfos.add(new FFPrimaryKeyInfo(
                null,
                tableName.schema().name(),
                tableName.name(),
                columnNames.get(i),
                i + 1,
                keyName,
                kind
            ));
        }
        return primaryKeyInfos;
    }
}
