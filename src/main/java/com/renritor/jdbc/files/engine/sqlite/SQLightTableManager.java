package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFConnection;
import com.renritor.jdbc.files.FFDatabase;
import com.renritor.jdbc.files.FFDriverProperties;
import com.renritor.jdbc.files.FFTable;
import com.renritor.jdbc.files.FFTableName;
import com.renritor.jdbc.files.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.files.utils.FFExceptionUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;

/**
 * Manages loading tables from files into the internal SQLite database.
 */
public class SQLightTableManager implements AutoCloseable {

    private static final Logger log = Logger.getLogger(SQLightTableManager.class.getName());

    /**
     * The connection to the internal SQLite database.
     */
    @NotNull
    private final Connection connection;
    /**
     * Properties for the driver.
     */
    @NotNull
    private final FFDriverProperties properties;

    /**
     * Creates a new {@link SQLightTableManager} with the specified internal connection and driver properties.
     * @param properties The properties for the driver.
     * @param connection The connection to the internal SQLite database.
     */
    public SQLightTableManager(@NotNull final FFDriverProperties properties, @NotNull final Connection connection) {
        this.connection = connection;
        this.properties = properties;
    }

    /**
     * Initializes the {@link SQLightTableManager} by creating the metadata table if it does not exist.
     * @throws SQLException If an SQL error occurs.
     */
    public void init() throws SQLException {
        log.info("Initializing SQLightTableManager by creating the metadata table.");
        // Each row records the quoted table name, the FFTable checksum at load time, and when the
        // load finished. The name is the primary key, so there is at most one row per table.
        final String sql = "create table if not exists table_registry\n"
            + "    (\n"
            + "        name                    varchar(255) primary key,\n"
            + "        checksum                integer,\n"
            + "        date                    timestamp\n"
            + "    );\n";
        try (final Statement statement = connection.createStatement()) {
            statement.execute(sql);
            log.info("Metadata table created successfully.");
        } catch (final SQLException e) {
            log.severe("Failed to create metadata table: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Checks if the specified table is loaded in the internal database.
     * @param table The table to check.
     * @return {@code true} if the table is loaded, {@code false} otherwise.
     * @throws SQLException If an SQL error occurs.
     */
    boolean isLoaded(@NotNull final FFTable<?, ?> table) throws SQLException {
        final String sql = "select name, checksum, date from table_registry where name = ?";
        try (final PreparedStatement statement = connection.prepareStatement(sql)) {
            // The key is the qualifier string quoted once more. It must match the key written in
            // updateMetadata, or lookups never find the row.
            statement.setString(1, FFDriverUtils.quote(table.qualifier().asString()));
            statement.execute();
            final ResultSet resultSet = statement.getResultSet();
            if (!resultSet.next()) {
                return false;
            }
            try {
                // A stored checksum that differs from the current one means the files, structure
                // or name changed, and the table is reloaded. An IOException, such as a vanished
                // data file, also counts as not loaded.
                return resultSet.getLong("checksum") == table.checksum();
            } catch (final IOException e) {
                log.severe("Failed to check if the table is loaded: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Ensures that the specified tables are loaded from files into the internal SQLite database.
     * If a table is not loaded, it will be loaded.
     * @param tables The tables to ensure are loaded.
     * @param connection The connection to the files.
     * @param canceled The flag to check if the operation is canceled.
     * @throws SQLException If an SQL error occurs.
     */
    void ensureLoaded(
        @NotNull final Set<FFTableName> tables,
        @NotNull final FFConnection connection,
        @NotNull final AtomicBoolean canceled
    ) throws SQLException {
        final FFDatabase database = connection.getDatabase();
        for (final FFTableName table : tables) {
            // Cancellation is checked before each table. Tables loaded earlier in the loop stay
            // loaded.
            if (canceled.get()) {
                throw new SQLException("The statement was canceled.");
            }
            final FFTable<?, ?> tableMetadata = database.table(table);
            if (!isLoaded(tableMetadata)) {
                loadTable(tableMetadata, connection, canceled);
            }
        }
    }

    /**
     * Loads the specified table from files into the internal SQLite database.
     * The table is created and data is loaded into it.
     * The metadata of the table is updated.
     * @param table     The table to load.
     * @param ffConnection The connection to the files.
     * @param canceled  The flag to check if the operation is canceled.
     * @throws SQLException If an SQL error occurs.
     */
    private void loadTable(
        @NotNull final FFTable<?, ?> table,
        @NotNull final FFConnection ffConnection,
        @NotNull final AtomicBoolean canceled
    ) throws SQLException {
        final FFTableName ffTableName = table.qualifier();
        log.info("Starting to load table '" + ffTableName.asString() + "' into the internal database.");
        // The registry row is written last. If creating or loading fails, the row stays absent or
        // stale, so the next isLoaded returns false and the table is rebuilt.
        createTable(table);
        loadData(table, ffConnection, canceled);
        updateMetadata(table, canceled);
    }

    /**
     * Creates the specified table in the internal SQLite database.
     * The table is dropped if it already exists.
     * The columns of the table are created based on the metadata of the table.
     * @param tableMetadata The metadata of the table to create.
     * @throws SQLException If an SQL error occurs.
     */
    private void createTable(@NotNull final FFTable<?, ?> tableMetadata) throws SQLException {
        final FFTableName tableQualifier = tableMetadata.qualifier();
        final FFTableStructure<?, ?> structure = tableMetadata.structure();
        log.info("Creating table '" + tableQualifier.asString() + "' in the internal database.");
        try (final Statement statement = connection.createStatement()) {
            // Dropping first keeps a reload from appending duplicate rows or keeping old columns.
            statement.execute("DROP TABLE IF EXISTS " + SQLiteTablesNameAdapter.toSQLiteTableName(tableQualifier));
            final String columns = Arrays.stream(structure.columns())
                .map(column -> quoteIdentifier(column.columnName()) + " " + column.typeName())
                .collect(Collectors.joining(", "));
            final String sql = """
                CREATE TABLE %s (
                    %s
                )
                """.formatted(SQLiteTablesNameAdapter.toSQLiteTableName(tableQualifier), columns);
            statement.execute(sql);
        } catch (final SQLException e) {
            log.severe("Failed to create table '" + tableQualifier.asString() + "': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Loads data from the specified table into the internal SQLite database.
     * The data is loaded in batches of {@code properties.internalDatabaseBatchSize()} rows.
     * The transaction is committed every {@code properties.internalDatabaseTransactionSize()} batches.
     * @param table     The table to load data from.
     * @param ffConnection The connection to the files.
     * @param canceled  The flag to check if the operation is canceled.
     * @throws SQLException If an SQL error occurs.
     */
    private void loadData(
        @NotNull final FFTable<?, ?> table,
        @NotNull final FFConnection ffConnection,
        @NotNull final AtomicBoolean canceled
    ) throws SQLException {
        final FFTableName tableQualifier = table.qualifier();
        log.info("Loading data into table '" + tableQualifier.asString() + "' in the internal database.");
        final FFTableStructure<?, ?> tableStructure = table.structure();
        final String columns = Arrays.stream(tableStructure.columns())
            .map(ColumnInfo::columnName)
            .map(SQLightTableManager::quoteIdentifier)
            .collect(Collectors.joining(", "));
        final String values = Arrays.stream(tableStructure.columns())
            .map(column -> "?")
            .collect(Collectors.joining(", "));
        final String sql = """
            INSERT INTO %s (%s) VALUES (%s)
            """.formatted(SQLiteTablesNameAdapter.toSQLiteTableName(table.qualifier()), columns, values);

        try (final PreparedStatement stmt = connection.prepareStatement(sql);
             final Statement fileStatement = ffConnection.createStatement()
        ) {
            int rowsCount = 0;
            int batchesCount = 0;
            // The file side is queried by its own qualified name. The insert targets the SQLite
            // name.
            final ResultSet resultSet = fileStatement.executeQuery("select * from " + tableQualifier.asString());
            while (resultSet.next()) {
                if (canceled.get()) {
                    // Rows committed before cancellation stay in the table. The registry is not
                    // updated, so the table is reloaded next time.
                    throw new SQLException("The statement was canceled.");
                }
                for (int i = 0; i < tableStructure.columns().length; i++) {
                    // Values are copied by position, which relies on select * returning columns in
                    // the order of structure.columns().
                    stmt.setObject(i + 1, resultSet.getObject(i + 1));
                }
                stmt.addBatch();
                rowsCount++;
                // Both sizes must be positive, since % by zero throws. With a batch size of 1000
                // and a transaction size of 10, a batch runs every 1000 rows and a commit every
                // 10000 rows.
                if (rowsCount % properties.internalDatabaseBatchSize() == 0) {
                    stmt.executeBatch();
                    batchesCount++;
                    if (batchesCount % properties.internalDatabaseTransactionSize() == 0) {
                        // commit assumes auto-commit is off on the internal connection. JDBC
                        // rejects commit in auto-commit mode.
                        connection.commit();
                    }
                }
            }
            // This flushes the rows left after the last full batch; for example, 500 of 2500 rows
            // with a batch size of 1000.
            stmt.executeBatch();
            connection.commit();
            log.info("Loaded " + rowsCount + " rows into table '" + tableQualifier.asString()
                + "' in the internal database.");
        }
    }

    /**
     * Updates the metadata of the specified table in the internal SQLite database.
     * @param table    The table to update the metadata of.
     * @param canceled The flag to check if the operation is canceled.
     * @throws SQLException If an SQL error occurs.
     */
    private void updateMetadata(
        @NotNull final FFTable<?, ?> table,
        @NotNull final AtomicBoolean canceled
    ) throws SQLException {
        // A final check keeps a canceled load from being registered as current.
        if (canceled.get()) {
            throw new SQLException("The statement was canceled.");
        }

        // "insert or replace" overwrites the stale row for the same primary-key name.
        final String sql = "insert or replace into table_registry(name, checksum, date)"
            + " values(?, ?, ?)";
        try (final PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, FFDriverUtils.quote(table.qualifier().asString()));
            stmt.setLong(2, table.checksum());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.execute();
            connection.commit();
        } catch (final SQLException | IOException e) {
            log.severe("Failed to update metadata for table '" + table.qualifier().asString() + "': "
                + e.getMessage());
            // An IOException from checksum() is rethrown as an SQLException.
            throw FFExceptionUtils.wrapException(e);
        }
    }

    /**
     * Quotes an identifier for use in SQLite statements.
     * @param identifier The identifier to quote.
     * @return The quoted identifier.
     */
    private static String quoteIdentifier(@NotNull final String identifier) {
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void close() throws SQLException {
        // The manager closes the internal connection it was given.
        connection.close();
    }
}
