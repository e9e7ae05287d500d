/*
 * Describes one index column as a row of JDBC getIndexInfo, with extra target columns for indexes
 * that point at another table.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.database.FFIndex;
import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;

/**
 * Represents indexes of the data source.
 */
public record FFIndexInfo(
    String tableCatalog, // TABLE_CAT
    String tableSchema, // TABLE_SCHEM
    String tableName, // TABLE_NAME
    boolean nonUnique, // NON_UNIQUE
    String indexQualifier, // INDEX_QUALIFIER
    String indexName, // INDEX_NAME
    int type, // TYPE
    int ordinalPosition, // ORDINAL_POSITION
    String columnName, // COLUMN_NAME
    String ascOrDesc, // ASC_OR_DESC
    long cardinality, // CARDINALITY
    long pages, // PAGES
    String filterCondition, // FILTER_CONDITION
    String targetCatalog, // TARGET_CATALOG (CUSTOM)
    String targetSchema, // TARGET_SCHEMA (CUSTOM)
    String targetTableName, // TARGET_TABLE (CUSTOM)
    String targetColumnName // TARGET_COLUMN_NAME (CUSTOM)
) {
    /**
     * Returns one row per index column, numbered from 1, with the same table and index values
     * repeated on each row. Type is always tableIndexOther, order is "A", and cardinality and
     * pages are 0. The qualifier is the table's string form, a dot and the quoted index name.
     * Example: columns (a, b) with target columns [x] give two rows; the first has target column
     * x, and the second gets null because index 1 is past the target list. A null target table
     * leaves the target schema and table null.
     */
    public static List<FFIndexInfo> of(
        @NotNull FFIndex index
    ) {
        final List<FFIndexInfo> indexInfos = new ArrayList<>();
        for (int i = 0; i < index.columnNames().size(); i++) {
            indexInfos.add(new FFIndexInfo(
                null,
                index.tableName().schema().name(),
                index.tableName().name(),
                !index.unique(),
                index.tableName().asString() + "." + FFDriverUtils.quote(index.indexName()),
                index.indexName(),
                DatabaseMetaData.tableIndexOther,
                i + 1,
                index.columnNames().get(i),
                "A",
                0,
                0,
                null,
                null,
                index.targetTableName() == null ? null : index.targetTableName().schema().name(),
                index.targetTableName() == null ? null : index.targetTableName().name(),
                index.targetColumnNames() == null || i >= index.targetColumnNames().size() ? null : index.targetColumnNames().get(i)
            ));
        }
        return indexInfos;
    }
}
