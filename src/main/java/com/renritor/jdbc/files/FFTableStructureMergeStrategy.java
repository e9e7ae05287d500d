package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines a structure read from a data file with one read from an external metadata file.
 */
public class FFTableStructureMergeStrategy<T, TP extends FFTableProperties> {

    private final FFTablePropertiesMergeStrategy<TP> tablePropertiesMergeStrategy;

    public FFTableStructureMergeStrategy(FFTablePropertiesMergeStrategy<TP> tablePropertiesMergeStrategy) {
        this.tablePropertiesMergeStrategy = tablePropertiesMergeStrategy;
    }

    /**
     * Merges the data structure with the external metadata file structure.
     * <p>
     * Column names and readers are taken from the data structure, all other
     * column attributes come from the external metadata unchanged.
     * Both structures must have the same number of columns.
     * </p>
     *
     * @param dataStructure  The structure obtained from the data file.
     * @param externalStructure          The structure obtained from the metadata file.
     *
     * @return A merged table structure.
     */
    public FFTableStructure<T, TP> mergeStructures(
        FFTableStructure<T, TP> dataStructure,
        FFTableStructure<T, TP> externalStructure
    ) {
        var columns = dataStructure.columns();
        var externalColumns = externalStructure.columns();
        // Columns are paired by position, so the counts must match. The exception is unchecked, so
        // it passes through callers that declare only IOException.
        if (columns.size() != externalColumns.size()) {
            throw new IllegalArgumentException("Mismatched number of columns: data structure has " + columns.size() +
                " columns, external metadata has " + externalColumns.size() + " columns.");
        }
        // Table properties go through the injected strategy. The default keeps the external
        // properties when they are not null.
        TP mergedTableProperties = tablePropertiesMergeStrategy.mergeTableProperties(
            dataStructure.properties(),
            externalStructure.properties()
        );
        // The primary key, indices and DDL come from the external structure only.
        return new FFTableStructure<>(
            externalStructure.primaryKey(),
            mergeColumns(columns, externalColumns),
            externalStructure.indices(),
            mergedTableProperties,
            externalStructure.ddl()
        );
    }

    private List<ColumnInfo<T>> mergeColumns(
        List<ColumnInfo<T>> columns,
        List<ColumnInfo<T>> externalColumns
    ) {
        List<ColumnInfo<T>> mergedColumns = new ArrayList<>(columns.size());
        // Pairing is by index, not by name. If the data file has id,name and the metadata lists
        // name,id, the column id receives the type of the metadata's name column.
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo<T> column = columns.get(i);
            ColumnInfo<T> externalColumn = externalColumns.get(i);
            // i always equals the list size here, so add(i, ...) appends.
            mergedColumns.add(i, new ColumnInfo<>(
                externalColumn.catalogName(),
                externalColumn.schemaName(),
                externalColumn.tableName(),
                column.columnName(),
                externalColumn.columnLabel(),
                externalColumn.type(),
                externalColumn.typeName(),
                externalColumn.precision(),
                column.reader(),
                externalColumn.nullable()
            ));
        }
        return mergedColumns;
    }
}
