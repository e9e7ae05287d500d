/*
 * Base JDBC driver that turns a URL and properties into an FFConnection. It parses the URL into
 * data sources, checks that each path may be read, and scans every source with a scanner from the
 * subclass's factory. The found tables are merged into one FFDatabase grouped by schema. It then
 * builds either a SQLite-backed or a file-only statement factory. One CompletableFuture is handed
 * to the scanners and to the SQLite provider and is completed when the connection closes. Errors
 * from individual sources become connection warnings, and only a scan that finds no tables and has
 * errors makes the connection fail.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.BaseJdbcDriver;
import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFResult;
import com.renritor.jdbc.files.FFStatementFactory;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFSchema;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.engine.file.FileStatementFactory;
import com.renritor.jdbc.files.engine.sqlite.SQLiteConnectionProvider;
import com.renritor.jdbc.files.engine.sqlite.SQLiteStatementFactory;
import com.renritor.jdbc.files.engine.sqlite.SQLiteTableManager;
import com.renritor.jdbc.files.utils.FFExceptionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jkiss.api.verification.FileSystemAccessVerifyer;
import org.jkiss.api.verification.ObjectWithVerification;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * @param <T>  the type of file information used by the scanner
 * @param <TP> the type of table properties used by the scanner
 * @param <P>  the type of driver properties used by the scanner
 */
public abstract class FFJdbcDriver<T, TP extends FFTableProperties, P extends FFProperties> extends BaseJdbcDriver implements ObjectWithVerification {
    private static final Logger log = Logger.getLogger(FFJdbcDriver.class.getName());
    public static final char DEFAULT_QUOTE_CHAR = '"';
    public static final List<Character> QUOTE_CHARS = List.of(DEFAULT_QUOTE_CHAR, '\'', '`');

    public FFJdbcDriver(String driverUrlPrefix, int defaultVersionMajor, int defaultVersionMinor) {
        super(driverUrlPrefix, defaultVersionMajor, defaultVersionMinor);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // The URL is not used. The properties come only from info, and they are listed sorted by
        // property name.
        return getPropertiesFactory().createProperties(info).propertyInfos().stream()
            .sorted(Comparator.comparing(FFPropertyInfo::name))
            .map(FFPropertyInfo::toDriverPropertyInfo)
            .toArray(DriverPropertyInfo[]::new);
    }

    @NotNull
    @Override
    protected FFConnection connectImpl(
        @NotNull String url,
        @Nullable Properties info
    ) throws SQLException {
        try {
            // A null info is replaced by empty Properties. Any exception, including IOException
            // from URL parsing, is turned into a SQLException by wrapException.
            final P driverProperties = getPropertiesFactory().createProperties(info != null ? info : new Properties());
            return connectImpl(url, driverProperties);
        } catch (Exception e) {
            throw FFExceptionUtils.wrapException(e);
        }
    }

    protected FFConnection connectImpl(
        @NotNull String url,
        @NotNull P driverProperties
    ) throws SQLException, IOException {
        final FFJdbcUrl<P> connectionString = parseConnectionString(url, driverProperties);
        // Every data source is access-checked before any of them is scanned, so one denied path
        // fails the whole connect.
        validateConnectionString(connectionString);
        // Shared by the scanners and the SQLite provider. It is completed when the connection's
        // own close future completes, or here if building the statement factory fails.
        final CompletableFuture<Void> connectionClosedFuture = new CompletableFuture<>();
        final FFResult<FFDatabase, Exception> result = scanDataSources(connectionString.dataSources(), connectionClosedFuture);
        final FFDatabase database = result.result();
        final List<Exception> scanningErrors = result.errors();
        // A null database means no tables were found and at least one error occurred. All those
        // errors are combined into the thrown exception.
        if (database == null) {
            throw (SQLException) FFExceptionUtils.combine(SQLException::new, "Failed to scan data sources", scanningErrors);
        }
        final List<FFSchemaName> schemas = database.schemas();
        // The schema is matched to the defaultSchema property ignoring case, and falls back to the
        // first listed schema. Example: schemas [Main, Other] with property "other" pick Other,
        // while property "x" picks Main. With no schemas the connection starts with a null schema.
        final FFSchemaName defaultSchema = schemas.stream()
            .filter(schemaName -> schemaName.name().equalsIgnoreCase(driverProperties.defaultSchema()))
            .findFirst()
            .orElseGet(() -> schemas.isEmpty() ? null : schemas.get(0));
        final FFStatementFactory statementFactory;
        try {
            statementFactory = createStatementFactory(driverProperties, connectionClosedFuture);
        } catch (SQLException | RuntimeException e) {
            // No connection will complete the future, so what was handed it is released here.
            connectionClosedFuture.complete(null);
            throw e;
        }
        final FFConnection ffConnection = new FFConnection(
            database,
            connection -> createDatabaseMetaData(connection, url, database),
            statementFactory,
            defaultSchema == null ? null : defaultSchema.name()
        );
        // Scanning errors of sources that did not stop the connect are kept as warnings on the
        // connection.
        scanningErrors.forEach(ffConnection::addWarning);
        // Passes the connection's close, normal or exceptional, on to the future shared with
        // scanners and the statement factory.
        ffConnection.getCloseFuture().whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                connectionClosedFuture.completeExceptionally(throwable);
            } else {
                connectionClosedFuture.complete(null);
            }
        });
        return ffConnection;
    }

    protected abstract FFDatabaseMetaData createDatabaseMetaData(@NotNull FFConnection connection, String url, @NotNull FFDatabase database);

    @NotNull
    private FFStatementFactory createStatementFactory(
        @NotNull FFProperties properties,
        @NotNull CompletableFuture<Void> connectionClosedFuture
    ) throws SQLException {
        // In internal-database mode the SQLite table manager is initialized before the factory is
        // returned, so a failed init throws here, before any connection exists.
        if (properties.useInternalDatabase()) {
            final SQLiteConnectionProvider sqLiteConnectionProvider = new SQLiteConnectionProvider(properties, connectionClosedFuture);
            final SQLiteTableManager tableManager = new SQLiteTableManager(properties, sqLiteConnectionProvider);
            tableManager.init();
            return new SQLiteStatementFactory(tableManager, sqLiteConnectionProvider, new FileStatementFactory());
        }
        return new FileStatementFactory();
    }

    @NotNull
    private FFResult<FFDatabase, Exception> scanDataSources(
        @NotNull List<FFDataSource<P>> dataSources,
        @NotNull CompletableFuture<Void> connectionClosedFuture
    ) {
        // Tables from different sources with the same schema name end up in one FFSchema. The
        // TreeMap orders schemas by FFSchemaName's ordering.
        final SortedMap<FFSchemaName, FFSchema> dbTree = new TreeMap<>();
        final List<Exception> errors = new ArrayList<>();
        for (FFDataSource<P> dataSource : dataSources) {
            final FFResult<List<FFTable<T, TP>>, Exception> result = scanDataSource(dataSource, connectionClosedFuture);
            // A scanner must return a non-null table list, even when it also returns errors.
            for (FFTable<?, ?> table : Objects.requireNonNull(result.result())) {
                final FFSchemaName schemaName = table.tableName().schema();
                final FFSchema schema = dbTree.computeIfAbsent(schemaName, FFSchema::new);
                schema.addTable(table);
            }
            errors.addAll(result.errors());
        }

        // No tables and no errors still gives an empty database, so a connection can open with no
        // schemas.
        if (dbTree.isEmpty() && !errors.isEmpty()) {
            return new FFResult<>(null, errors);
        }

        if (!errors.isEmpty()) {
            return new FFResult<>(new FFDatabase(dbTree), errors);
        }

        return new FFResult<>(new FFDatabase(dbTree), errors);
    }

    @NotNull
    private FFResult<List<FFTable<T, TP>>, Exception> scanDataSource(
        @NotNull FFDataSource<P> dataSource,
        @NotNull CompletableFuture<Void> connectionClosedFuture
    ) {
        // Any failure of one source, including creating its scanner, becomes an error entry with
        // no tables, so the other sources are still scanned.
        try {
            final FFDataSourceScannerFactory<T, TP, P> scannerFactory = getDataSourceScannerFactory(dataSource.properties());
            final FFDataSourceScanner<T, TP, P> dataSourceScanner = scannerFactory
                .createDataSourceScanner(dataSource, connectionClosedFuture);
            return dataSourceScanner.scan(dataSource);
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to scan data source [dataSource=" + dataSource + "]", e);
            return new FFResult<>(List.of(), List.of(e));
        }
    }

    private FFJdbcUrl<P> parseConnectionString(@NotNull String url, @NotNull P properties) throws IOException {
        return FFJdbcUrl.parse(this, getDriverUrlPrefix(), url, properties, getPropertiesFactory());
    }

    private void validateConnectionString(FFJdbcUrl<P> jdbcUrl) throws SQLException {
        try {
            for (FFDataSource<P> dataSource : jdbcUrl.dataSources()) {
                validateFileReadAccess(dataSource);
            }
        } catch (IOException e) {
            throw new SQLException("Failed to validate connection string", e);
        }
    }

    private void validateFileReadAccess(@NotNull FFDataSource<P> dataSource) throws IOException {
        // The check runs only when the context parameter "fs.verifier" holds a
        // FileSystemAccessVerifyer; otherwise every path is allowed.
        if (getObjectContextParameter("fs.verifier") instanceof FileSystemAccessVerifyer accessVerifier) {
            final Path sourcePath = dataSource.path();
            if (!accessVerifier.isPathReadAllowed(sourcePath)) {
                throw new IOException("Access denied for path: " + sourcePath);
            }
        }
    }

    /**
     * Hooks that subclasses supply for one file format: its scanners, its properties and the kind
     * of metadata it builds.
     */
    public abstract FFDataSourceFormat getSupportedDataSourceFormat();

    public abstract FFFileScannerFactory<T, TP, P> getFileScannerFactory();

    public abstract FFDataSourceScannerFactory<T, TP, P> getDataSourceScannerFactory(P properties);

    public abstract FFPropertiesFactory<P> getPropertiesFactory();
}
