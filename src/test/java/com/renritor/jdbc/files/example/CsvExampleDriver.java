/*
 * Plugs CSV reading into the file-JDBC core and registers itself for jdbc:csv: URLs. It defines
 * the connection properties and the per-table options read from .ddl sidecars. The file scanner
 * names each table after its file and reads the header to build VARCHAR columns. For each table it
 * builds a MultipartTableReader that opens one CsvFileReader per file, wrapped by
 * OffsetLimitFileReader with the connection and table properties. The data source scanner wraps
 * that file scanner together with the partitioning strategy and regex taken from the connection
 * properties.
 */
package com.renritor.jdbc.files.example;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFDataSourceScannerImpl;
import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFOrderMappingStrategy;
import com.renritor.jdbc.files.FFPartitionedTableScannerImpl;
import com.renritor.jdbc.files.FFPartitioningResolver;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFTablePropertiesMergeStrategy;
import com.renritor.jdbc.files.FFTableStructureMergeStrategy;
import com.renritor.jdbc.files.GenericTableNameFactory;
import com.renritor.jdbc.files.MultipartTableReader;
import com.renritor.jdbc.files.OffsetLimitFileReader;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The library's one example of a format driver: comma-separated files with a header line, every
 * column VARCHAR unless a .ddl sidecar says otherwise. It hands the core its readers and nothing
 * more.
 */
public class CsvExampleDriver extends FFJdbcDriver<String, CsvExampleDriver.TableProperties, CsvExampleDriver.Properties> {
    static {
        // Registering in the static initializer makes loading the class enough to make the driver
        // known to DriverManager. A failure is rethrown as ExceptionInInitializerError, because a
        // static initializer cannot throw a checked exception.
        try {
            DriverManager.registerDriver(new CsvExampleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public CsvExampleDriver() {
        // Passes the URL prefix and the version numbers 1 and 0 to the base driver.
        super("jdbc:csv:", 1, 0);
    }

    public static class Properties extends FFProperties {
        /**
         * The pattern is built from the file extensions that FFDataSourceFormat.CSV declares.
         */
        public static final FFPropertyInfo<String> WILDCARD_PROPERTY =
            buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.CSV.fileExtensions()));

        public Properties(java.util.Properties properties) {
            super(properties);
        }

        public Properties(Map<String, String> properties) {
            super(properties);
        }

        @Override
        public String wildcard() {
            return getProperty(WILDCARD_PROPERTY);
        }

        @Override
        public List<FFPropertyInfo<?>> implementationProperties() {
            // The wildcard is the one property this driver declares on top of those of
            // FFProperties.
            return List.of(WILDCARD_PROPERTY);
        }
    }

    /**
     * The table options of a .ddl file's WITH (...).
     */
    public record TableProperties(Map<String, String> options) implements FFTableProperties {
        @Override
        public Map<String, String> toPropertiesMap() {
            // The WITH options, such as firstRow and rowCount, reach the core exactly as this
            // record holds them.
            return options;
        }
    }

    /**
     * Reads one file: openNextTable consumes the header line, readRow splits the next line.
     */
    static class CsvFileReader implements FFFileReader<String> {
        private final Path file;
        private final BufferedReader reader;
        /**
         * Set by the first openNextTable call, so the header is consumed only once per file.
         */
        private boolean opened;

        CsvFileReader(Path file) throws IOException {
            this.file = file;
            this.reader = Files.newBufferedReader(file);
        }

        @Override
        public boolean openNextTable() throws IOException {
            // A CSV file holds a single table, so every call after the first reports that none are
            // left.
            if (opened) {
                return false;
            }
            opened = true;
            // The header line is read and discarded. A zero-byte file has no header and therefore
            // no table, so it contributes no rows to its group.
            return reader.readLine() != null;
        }

        @Override
        public String getCurrentTable() {
            // The table is named after the file without its extension, so people.csv gives people.
            return FFIOUtils.truncateFileExtension(file);
        }

        @Override
        public String[] readRow() throws IOException {
            String line = reader.readLine();
            // The limit of -1 keeps trailing empty fields, so "1,," yields three values rather
            // than one. A null return marks the end of the file.
            return line == null ? null : line.split(",", -1);
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }

    static class CsvMetadataReader implements FFDataFileMetadataReader<String, TableProperties> {
        @Override
        public List<String> getTableSourceNames(Path sourcePath) {
            // Each file is one source, named like its table after the file name without its
            // extension.
            return List.of(FFIOUtils.truncateFileExtension(sourcePath));
        }

        @Override
        public FFTableStructure<String, TableProperties> getTableStructure(
            FFSchemaName schemaName,
            Path filePath,
            String tableName,
            TableProperties properties
        ) throws IOException {
            String header;
            // Only the first line is read, and the file is closed again before the columns are
            // built.
            try (BufferedReader reader = Files.newBufferedReader(filePath)) {
                header = reader.readLine();
            }
            // An empty file gives no columns. Otherwise the header fields pass through
            // normalizeColumnNames before they are used as names.
            String[] names = header == null ? new String[0] : FFMetadataUtils.normalizeColumnNames(header.split(",", -1));
            List<ColumnInfo<String>> columns = Arrays.stream(names)
                .map(name -> new ColumnInfo<String>(null, schemaName.name(), tableName, name, name,
                    Types.VARCHAR, "VARCHAR", 0, v -> v, ResultSetMetaData.columnNullable))
                .toList();
            // With no sidecar options, an empty TableProperties is used, so the returned structure
            // never holds null properties.
            return new FFTableStructure<>(columns, properties != null ? properties : new TableProperties(Map.of()));
        }
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.CSV;
    }

    @Override
    public FFFileScannerFactory<String, TableProperties, Properties> getFileScannerFactory() {
        // Each createScanner call builds a fresh scanner. The reader factory given to it creates a
        // MultipartTableReader per table, which opens the table's files through CsvFileReader.
        return (dataSource, cancelled) -> new FFPartitionedTableScannerImpl<>(
            new GenericTableNameFactory(dataSource),
            new CsvMetadataReader(),
            new FFExternalMetadataReaderImpl<>(TableProperties::new),
            table -> new MultipartTableReader<>(
                table,
                (file, properties, tableProperties) ->
                    OffsetLimitFileReader.wrap(new CsvFileReader(file), properties, tableProperties),
                dataSource.properties(),
                false
            ),
            new FFOrderMappingStrategy<>(),
            new FFTableStructureMergeStrategy<>(new FFTablePropertiesMergeStrategy<>() {
            })
        );
    }

    @Override
    public FFDataSourceScannerFactory<String, TableProperties, Properties> getDataSourceScannerFactory(Properties properties) {
        // Builds on the file scanner factory and adds a resolver for the connection's
        // partitioningStrategy and partitioningRegex, such as FOLDER, or PATTERN with a regex.
        return (dataSource, process) -> new FFDataSourceScannerImpl<>(
            getFileScannerFactory().createScanner(dataSource, process),
            new FFPartitioningResolver(properties.getPartitioningStrategy(), properties.getPartitioningRegex())
        );
    }

    @Override
    public FFPropertiesFactory<Properties> getPropertiesFactory() {
        // Both factory methods just wrap the given settings into this driver's Properties.
        return new FFPropertiesFactory<>() {
            @Override
            public Properties createProperties(java.util.Properties properties) {
                return new Properties(properties);
            }

            @Override
            public Properties createProperties(Map<String, String> properties) {
                return new Properties(properties);
            }
        };
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        // Only the product name and version are overridden; all other metadata comes from
        // FFDatabaseMetaData.
        return new FFDatabaseMetaData(connection, url, database, getPropertiesFactory()) {
            @Override
            public String getDatabaseProductName() {
                return "CSV example";
            }

            @Override
            public String getDatabaseProductVersion() {
                return "1.0";
            }
        };
    }
}
