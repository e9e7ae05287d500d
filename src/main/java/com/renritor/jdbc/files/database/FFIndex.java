/*
 * Describes either an index or, through the second convenience constructor, a reference from
 * indexed columns to columns of a target table. Plain indexes have null targets, while reference
 * entries have no expression and are neither unique nor generated. checksum allows two index
 * definitions to be compared by a single number.
 */
package com.renritor.jdbc.files.database;

import java.util.List;
import java.util.zip.CRC32;

public record FFIndex(
        FFTableName tableName,
        String indexName,
        List<String> columnNames,
        String expression,
        boolean unique,
        boolean isGenerated,
        FFTableName targetTableName,
        List<String> targetColumnNames
) implements FFChecksumable {
    public FFIndex(
            FFTableName tableName,
            String indexName,
            List<String> columnNames,
            String expression,
            boolean unique,
            boolean isGenerated
    ) {
        this(tableName, indexName, columnNames, expression, unique, isGenerated, null, null);
    }

    public FFIndex(
            FFTableName tableName,
            String indexName,
            List<String> indexedColumns,
            FFTableName targetTableName,
            List<String> targetColumnNames
    ) {
        this(tableName, indexName, indexedColumns, null, false, false, targetTableName, targetColumnNames);
    }

    /**
     * The CRC32 covers the index name, each column name in order, the expression when present, and
     * the text true or false for uniqueness. The table name, the generated flag and the targets do
     * not affect it.
     */
    @Override
    public long checksum() {
        CRC32 crc32 = new CRC32();

        crc32.update(indexName.getBytes());

        for (String columnName : columnNames) {
            crc32.update(columnName.getBytes());
        }

        if (expression != null) {
            crc32.update(expression.getBytes());
        }

        crc32.update(Boolean.toString(unique).getBytes());

        return crc32.getValue();
    }
}
