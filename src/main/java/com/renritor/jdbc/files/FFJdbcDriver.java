package com.renritor.jdbc.files;

import com.renritor.jdbc.base.BaseJdbcDriver;
import com.renritor.jdbc.base.BaseJdbcUtils;
import com.renritor.jdbc.files.engine.file.FileStatementFactory;
import com.renritor.jdbc.files.engine.sqlite.SQLightStatementFactory;
import com.renritor.jdbc.files.engine.sqlite.SQLightTableManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.jkiss.api.DriverReference;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Base driver for flat-file data sources. Subclasses supply the property parsing, the scanner and
 * the metadata; this class turns the scan result into a catalog/schema/table tree and opens an
 * FFConnection on it.
 */
public abstract class FFJdbcDriver<P extends FFDriverProperties> extends BaseJdbcDriver {

    private static final Logger log = Logger.getLogger(FFJdbcDriver.class.getName());

    public static final char DEFAULT_QUOTE_CHAR = '"';

    public FFJdbcDriver(
        @NotNull String driverUrlPrefix,
        int defaultVersionMajor,
        int defaultVersionMinor
    ) {
        super(
            driverUrlPrefix,
            defaultVersionMajor,
            defaultVersionMinor
        );
    }

    /**
     * Connects to the database using the specified {@code url} and {@code info} properties.
     */
    @Override
    @NotNull
    protected Connection connectImpl(@NotNull String url, @Nullable Properties info) throws SQLException {
        // Everything after the driver prefix is taken as one file path, e.g. prefix "jdbc:x:" with
        // URL "jdbc:x:/data/a.csv" gives path "/data/a.csv".
        var jdbcUrl = parseJdbcUrl(url);
        // A null info is replaced by empty properties, so subclasses never receive null.
        var driverProperties = getDriverProperties(info != null ? info : new Properties());
        var database = scanDatasource(driverProperties, jdbcUrl.dataSources());
        // Use first catalog and schema as default
        var defaultCatalog = database.supportCatalogs() ? database.catalogs().get(0) : null;
        // The scan must yield at least one schema (and one catalog when catalogs are supported),
        // or this get(0) throws.
        var firstSchema = database.schemas(defaultCatalog).get(0);
        var defaultSchema = firstSchema.name();
        // Metadata is built through a callback because it needs the FFConnection, which does not
        // exist until this constructor runs.
        return new FFConnection(
            database,
            connection -> createDatabaseMetaData(connection, url, database),
            createStatementFactory(driverProperties),
            defaultCatalog,
            defaultSchema);
    }

    /**
     * @param connection The connection
     * @param url        The JDBC URL
     * @param database   The database
     * @return The database metadata
     */
    @NotNull
    protected abstract FFDatabaseMetaData createDatabaseMetaData(
        @NotNull FFConnection connection,
        @NotNull String url,
        @NotNull FFDatabase database
    );

    /**
     * @param info The JDBC properties
     * @return The driver properties
     */
    @NotNull
    protected abstract P getDriverProperties(@NotNull Properties info);

    /**
     * @param driverProps the driver properties
     * @return The datasource scanner
     */
    @NotNull
    protected abstract FFDataSourceScanner getDataSourceScanner(@NotNull P driverProps);

    /**
     * Creates a statement factory based on the driver properties.
     *
     * @param properties The driver properties
     * @return The statement factory
     */
    @NotNull
    private FFStatementFactory createStatementFactory(@NotNull FFDriverProperties properties) throws SQLException {
        // With the internal database, table data goes through a SQLite connection; the table
        // manager is initialized before the factory is handed out.
        if (properties.useInternalDatabase()) {
            var sqLiteConnection = createSQLiteConnection(properties.internalDatabaseFilePath());
            var tableManager = new SQLightTableManager(properties, sqLiteConnection);
            try {
                tableManager.init();
            } catch (SQLException e) {
                sqLiteConnection.close();
                throw e;
            }
            return new SQLightStatementFactory(tableManager, sqLiteConnection, new FileStatementFactory());
        } else {
            return new FileStatementFactory();
        }
    }

    /**
     * Creates a SQLite connection based on the driver properties.
     *
     * @param filePath The file path to the SQLite database or null to create a temporary file
     * @return The SQLite connection
     */
    @NotNull
    private Connection createSQLiteConnection(@Nullable String filePath) throws SQLException {
        try {
            var driver =
                BaseJdbcUtils.getDriverInstance(DriverReference.of("sqlite-ee:sqlite_ee"));
            // A missing SQLite driver is reported as SQLException rather than failing later on a
            // null driver.
            if (driver == null) {
                throw new SQLException("SQLite driver is not found");
            }
            // With no configured path, a new temporary file is used; it and its folder are deleted
            // when the JVM exits.
            var path = filePath != null ? filePath : createTempDbFile().toString();
            log.info("The internal database file path: " + path);
            var connection = driver.connect("jdbc:sqlite:" + path, new Properties());
            // Auto-commit is off, so work on this connection persists only on an explicit commit.
            connection.setAutoCommit(false);
            return connection;
        } catch (IOException e) {
            // The only IOException source here is temporary file creation.
            throw new SQLException("Failed to create temporary database file", e);
        }
    }

    @NotNull
    private Path createTempDbFile() throws IOException {
        var tempDir = Files.createTempDirectory("dbeaver-ff");
        // Registered before the file, so it is deleted after it.
        tempDir.toFile().deleteOnExit();
        var tempFile =
            Files.createTempFile(tempDir,
                getDriverUrlPrefix(),
                ".db");
        tempFile.toFile().deleteOnExit();
        return tempFile;
    }

    /**
     * At most one data source is accepted; an empty list skips scanning and yields an empty
     * database.
     */
    private FFDatabase scanDatasource(P properties, List<FFDataSource> dataSources) throws SQLException {
        if (dataSources.size() > 1) {
            throw new SQLException("Only one datasource is supported");
        }
        var dataSourceScanner = getDataSourceScanner(properties);
        for (var dataSource : dataSources) {
            dataSourceScanner.scan(dataSource);
        }
        // Regroups the scanner's flat schema-to-tables map into catalog -> schema -> tables.
        var dbTree = new HashMap<String, FFCatalog>();
        dataSourceScanner.getSchemaToTables().forEach((key, value) -> {
            var catalog = dbTree.computeIfAbsent(key.catalog(), FFCatalog::new);
            var schema =
                catalog.schema(key.name());
            // A schema is created on first sight; later entries with the same name add to it.
            if (schema == null) {
                schema = new FFSchema(new FFSchemaName(catalog.name(), key.name()));
                catalog.addSchema(schema);
            }
            // addTable keeps the first table of a given name and ignores later duplicates.
            value.forEach(schema::addTable);
        });
        return new FFDatabase(dbTree);
    }

    @NotNull
    private FFJdbcUrl parseJdbcUrl(@NotNull String url) {
        // Assumes the URL starts with the driver prefix; the remainder is not otherwise validated.
        var dataPath = url.substring(getDriverUrlPrefix().length());
        var path = Path.of(dataPath);
        var dataSource = new FFDataSource(List.of(path), null);
        return new FFJdbcUrl(List.of(dataSource));
    }
}
