/*
 * Turns a group of partitioned data files into tables. scan takes the group's first file as the
 * sample for table source names and structure, looks up a metadata file from that file and the
 * group's logical name, and gives all of the group's files to each table's source. Definitions
 * read from the metadata file are paired with source names by the mapping strategy. Each table's
 * structure is built lazily and merged with its definition when it has one. If reading or mapping
 * definitions fails, the tables are still returned, but their structure fails on first use with
 * the original exception as cause.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.exception.FFMappingException;
import com.renritor.jdbc.files.utils.FFLazyValue;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.utils.Pair;

public class FFPartitionedTableScannerImpl<T, TP extends FFTableProperties> implements FFFileScanner<T, TP> {

    private static final String METADATA_FILE_EXTENSION = "ddl";

    /**
     * Collaborators are injected and only read afterwards; the scanner keeps no state between
     * scans.
     */
    private final FFTableNameFactory tableNameFactory;
    private final FFDataFileMetadataReader<T, TP> metadataReader;
    private final FFExternalMetadataReader<TP> externalMetadataReader;
    private final FFTableReaderFactory<T, TP> tableReaderFactory;
    private final FFStructureMappingStrategy<T, TP> structureMappingStrategy;
    private final FFTableStructureMergeStrategy<T, TP> tableStructureMergeStrategy;

    public FFPartitionedTableScannerImpl(
        FFTableNameFactory tableNameFactory,
        FFDataFileMetadataReader<T, TP> metadataReader,
        FFExternalMetadataReader<TP> externalMetadataReader,
        FFTableReaderFactory<T, TP> tableReaderFactory,
        FFStructureMappingStrategy<T, TP> structureMappingStrategy,
        FFTableStructureMergeStrategy<T, TP> tableStructureMergeStrategy
    ) {
        this.tableNameFactory = tableNameFactory;
        this.metadataReader = metadataReader;
        this.externalMetadataReader = externalMetadataReader;
        this.tableReaderFactory = tableReaderFactory;
        this.structureMappingStrategy = structureMappingStrategy;
        this.tableStructureMergeStrategy = tableStructureMergeStrategy;
    }

    @Override
    public List<FFTable<T, TP>> scan(FFDataSource<?> dataSource, FFFileGroup group) throws IOException {
        // The group must hold at least one file, or get(0) throws; only this first file is read
        // for names and structure.
        Path dataFile = group.allDataFiles().get(0);
        String logicalName = group.logicalName();
        List<Path> dataFiles = group.allDataFiles();
        Path metadataFile = FFMetadataUtils.findMetadataFile(dataFile, logicalName);
        return performScan(dataSource, dataFile, dataFiles, metadataFile, logicalName);
    }

    private List<FFTable<T, TP>> performScan(
        FFDataSource<?> dataSource,
        Path dataFile,
        List<Path> allDataFiles,
        Path metadataFile,
        String logicalName
    ) throws IOException {
        var tableSourceNames = metadataReader.getTableSourceNames(dataFile);
        // A sample file that yields no table sources produces no tables, and the metadata file is
        // never read.
        if (tableSourceNames.isEmpty()) {
            return List.of();
        }
        var defaultTableNames = tableNameFactory.createTableNames(dataFile, tableSourceNames);
        // The schema comes from the first name the factory returns. If the factory returns none,
        // the data source's default schema is used, so every table of this scan shares one schema.
        FFSchemaName schemaName = defaultTableNames.isEmpty()
            ? new FFSchemaName(dataSource.properties().defaultSchema())
            : defaultTableNames.get(0).schema();

        // One name per source name, so tableNames and tableSourceNames keep the same length, as
        // the asserts below expect. A single source takes the group's logical name; several
        // sources each keep their own name, so they don't all share one.
        List<FFTableName> tableNames = tableSourceNames.stream().map(sourceName ->
            FFMetadataUtils.normalizeTableName(new FFTableName(
                schemaName,
                tableSourceNames.size() == 1 ? logicalName : sourceName
            ))
        ).toList();
        try {
            // Without a metadata file, the definition list is empty, so each source is mapped with
            // no definition and its structure comes from the data file alone.
            List<FFTableDefinition<T, TP>> definitions = metadataFile == null
                ? List.of()
                : externalMetadataReader.readTableDefinitions(tableNames.get(0).schema(), metadataFile);
            return buildTables(dataSource, dataFile, allDataFiles, metadataFile, tableNames, tableSourceNames, definitions);
        } catch (Exception mappingException) {
            return buildFallbackTables(dataSource, dataFile, allDataFiles, metadataFile, tableNames, tableSourceNames, mappingException);
        }
    }

    private List<FFTable<T, TP>> buildTables(
        FFDataSource<?> dataSource,
        Path dataFile,
        List<Path> allDataFiles,
        Path metadataFile,
        List<FFTableName> tableNames,
        List<String> tableSourceNames,
        List<FFTableDefinition<T, TP>> definitions
    ) throws FFMappingException {
        assert tableNames.size() == tableSourceNames.size();
        // The strategy decides which definition belongs to which source; a source left without one
        // gets a null definition.
        List<Pair<String, FFTableDefinition<T, TP>>> mappedTables = structureMappingStrategy.map(tableSourceNames, definitions);
        List<FFTable<T, TP>> tables = new ArrayList<>();
        for (int i = 0; i < mappedTables.size(); i++) {
            Pair<String, FFTableDefinition<T, TP>> mappedTable = mappedTables.get(i);
            String tableSource = mappedTable.getFirst();
            FFTableDefinition<T, TP> definition = mappedTable.getSecond();
            // Indexing by i relies on the mapped list keeping the order and length of
            // tableSourceNames, as the order strategy does.
            FFTableName tableName = tableNames.get(i);
            // A definition's own table name overrides the computed one, but the structure is still
            // read under the computed schema.
            FFTable<T, TP> table = new FFTable<>(
                definition != null
                ? definition.tableName()
                : tableName,
                buildTableStructureLazyValue(tableName.schema(), dataFile, tableSource, definition),
                new FFTableSource(
                dataSource,
                allDataFiles,
                metadataFile // Attach the foreign metadata file
            ), tableReaderFactory);
            tables.add(table);
        }
        return tables;
    }

    private List<FFTable<T, TP>> buildFallbackTables(
        FFDataSource<?> dataSource,
        Path dataFile,
        List<Path> allDataFiles,
        Path metadataFile,
        List<FFTableName> tableNames,
        List<String> tableSourceNames,
        Exception mappingException
    ) {
        assert tableNames.size() == tableSourceNames.size();
        // One lazy value is shared by all fallback tables and throws whenever its structure is
        // requested, with the mapping failure kept as the cause.
        var lazyValue = new FFLazyValue<FFTableStructure<T, TP>, IOException>() {
            @Override
            protected FFTableStructure<T, TP> initialize() throws IOException {
                throw new IOException("Failed to map table definitions to data sources", mappingException);
            }
        };
        return tableNames.stream().map(tableName -> new FFTable<>(
            tableName,
            lazyValue,
            new FFTableSource(
                dataSource,
                allDataFiles,
                metadataFile // Attach the foreign metadata file
            ),
            tableReaderFactory
        )).collect(Collectors.toList());
    }

    /**
     * Both branches defer file reads until the structure is requested, so scanning does no
     * structure work for tables that are never queried.
     */
    private FFLazyValue<FFTableStructure<T, TP>, IOException> buildTableStructureLazyValue(
        FFSchemaName schemaName,
        Path dataFile,
        String dataSourceName, FFTableDefinition<T, TP> definition) {
        if (definition != null) {
            return new FFLazyValue<>() {
                @Override
                protected FFTableStructure<T, TP> initialize() throws IOException {
                    // The definition's properties guide how the data file is read, and the merge
                    // then keeps the data file's column names and readers. The merge throws
                    // IllegalArgumentException when the two column counts differ.
                    FFTableStructure<T, TP> tableStructure = definition.tableStructure();
                    return tableStructureMergeStrategy.mergeStructures(
                        metadataReader.getTableStructure(schemaName, dataFile, dataSourceName, tableStructure.properties()),
                        tableStructure
                    );
                }
            };
        }
        return new FFLazyValue<>() {
            @Override
            protected FFTableStructure<T, TP> initialize() throws IOException {
                // With no definition, the structure is read from the data file with null
                // properties.
                return metadataReader.getTableStructure(schemaName, dataFile, dataSourceName, null);
            }
        };
    }
}
