/*
 * Builds the table list for one data file from the metadata stored in the data file itself and,
 * when a separate metadata file is given, overlays that file's names and structures onto those
 * tables. scan reads the data-file tables first, then the external metadata, then hands both lists
 * to the subclass's mergeTables. A failure in either of the last two steps is logged, and the
 * data-file tables are returned unchanged. Subclasses decide how tables pair with external entries
 * and can call mergeTable for each pair. That call keeps the data file's column readers and
 * data-file list and takes names, types, keys, indices and DDL from the external structure.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.Pair;

/**
 * T and P are shared by the reader factory and both metadata readers, so the tables and structures
 * they produce can be combined without casts.
 */
public abstract class FFTableScanner<T, P extends FFTableProperties> {

    private static final Logger log = Logger.getLogger(FFTableScanner.class.getName());

    /**
     * Passed to every table that mergeTable builds; it is protected so that subclasses can build
     * tables with the same factory.
     */
    @NotNull
    protected final FFTableReaderFactory<T, P> tableReaderFactory;

    @NotNull
    private final FFExternalMetadataReader<P> externalMetadataReader;
    @NotNull
    private final FFDataFileMetadataReader<T, P> dataFileMetadataReader;

    protected FFTableScanner(
        @NotNull FFTableReaderFactory<T, P> tableReaderFactory,
        @NotNull FFExternalMetadataReader<P> externalMetadataReader,
        @NotNull FFDataFileMetadataReader<T, P> dataFileMetadataReader)
    {
        this.tableReaderFactory = tableReaderFactory;
        this.externalMetadataReader = externalMetadataReader;
        this.dataFileMetadataReader = dataFileMetadataReader;
    }

    @NotNull
    public List<FFTable<T, P>> scan(@NotNull FFSchemaName schemaQualifier, @NotNull Path dataFile, @Nullable Path metadataFile) throws IOException {
        // Errors here propagate to the caller, while both later steps fall back to this list, so
        // it has to exist before anything else is tried.
        List<FFTable<T, P>> tables = dataFileMetadataReader.readMetadata(schemaQualifier, dataFile);
        if (metadataFile == null) {
            return tables;
        }
        List<Pair<String, FFTableStructure<T, P>>> tableAndStructure;
        // Any Exception, not only IOException, is caught, so an unreadable or malformed metadata
        // file degrades to the data-file tables instead of failing the scan.
        try {
            tableAndStructure = externalMetadataReader.readMetadata(schemaQualifier, metadataFile);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to read metadata file [dataFile=" + dataFile + ", metadataFile=" + metadataFile + "]", e);
            return tables;
        }
        try {
            // mergeStructures throws IllegalArgumentException on a column-count mismatch. Because
            // this catch covers the whole mergeTables call, one mismatched table discards the
            // merge for every table from this file.
            return mergeTables(tables, tableAndStructure, metadataFile);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to merge tables [dataFile=" + dataFile + ", metadataFile=" + metadataFile + "]", e);
            return tables;
        }
    }

    /**
     * Implementations pair data-file tables with the external name/structure pairs and return the
     * resulting list, typically by calling mergeTable for each pair.
     */
    protected abstract List<FFTable<T, P>> mergeTables(
                                                @NotNull List<FFTable<T, P>> tables,
                                                @NotNull List<Pair<String, FFTableStructure<T, P>>> tableAndStructure,
                                                @NotNull Path metadataFile
    );

    @NotNull
    protected FFTable<T, P> mergeTable(@NotNull FFTable<T, P> table,
                                @NotNull Pair<String, FFTableStructure<T, P>> nameAndStructure, @NotNull Path metadataFile)
    {
        // The schema comes from the data-file table and only the table name from the pair. For
        // example, schema s plus the pair ("orders", structure) gives table s.orders.
        FFTableName tableQualifier = new FFTableName(table.tableName().schema(), nameAndStructure.getFirst());
        FFTableStructure<T, P> structure = mergeStructures(table.structure(), nameAndStructure.getSecond());
        // The data files are kept as they were, and the metadata file is recorded as an extra
        // source of the merged table.
        FFTableSource tableSource = new FFTableSource(table.tableSource().dataFiles(), metadataFile);
        return new FFTable<>(tableQualifier, structure, tableSource, tableReaderFactory);
    }

    private FFTableStructure<T, P> mergeStructures(@NotNull FFTableStructure<T, P> dataStructure,
                                                   @NotNull FFTableStructure<T, P> externalStructure)
    {
        List<ColumnInfo<T>> columns = dataStructure.columns();
        List<ColumnInfo<T>> externalColumns = externalStructure.columns();
        // Columns are matched by position, so both lists must have the same length. For example, 3
        // data columns against 4 external columns throws here, and scan then falls back to the
        // unmerged tables.
        if (columns.size() != externalColumns.size()) {
            throw new IllegalArgumentException("Number of columns in the external structure does not match the number of columns in the data structure");
        }
        // Only the properties go through an overridable hook; the primary key, indices and DDL are
        // taken from the external structure alone.
        P mergedTableProperties = mergeTableProperties(dataStructure.properties(), externalStructure.properties());
        return new FFTableStructure<>(
                externalStructure.primaryKey(),
                mergedColumns(columns, externalColumns),
                externalStructure.indices(),
                mergedTableProperties,
                externalStructure.ddl()
        );
    }

    @NotNull
    private static <T> List<ColumnInfo<T>> mergedColumns(@NotNull List<ColumnInfo<T>> columns, @NotNull List<ColumnInfo<T>> externalColumns) {
        List<ColumnInfo<T>> mergedColumns = new ArrayList<>(columns.size());
        // Column i of the data file pairs with external column i. The merged column keeps only the
        // data column's reader and takes every other attribute from the external column.
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo<T> column = columns.get(i);
            ColumnInfo<T> externalColumn = externalColumns.get(i);
            mergedColumns.add(
                    i, new ColumnInfo<>(
                        externalColumn.tableName(),
                        externalColumn.schemaName(),
                        externalColumn.tableName(),
                        externalColumn.columnName(),
                        externalColumn.columnLabel(),
                        externalColumn.type(),
                        externalColumn.typeName(),
                        column.reader(),
                        externalColumn.nullable()
                    )
            );
        }
        return mergedColumns;
    }

    /**
     * By default the external properties replace the data-file properties entirely; subclasses can
     * override this to combine the two.
     */
    protected P mergeTableProperties(@NotNull P dataProperties, @NotNull P externalProperties) {
        return externalProperties;
    }
}
