/*
 * Mirrors file-backed tables into SQLite and keeps two registry tables on the provider's shared
 * connection: table_registry stores each loaded table's checksum and load time, and
 * database_registry maps each schema to the SQLite file attached under its name. init must run
 * first; it creates the registries and re-attaches every recorded schema file. ensureLoaded then
 * compares each requested table's stored checksum with its current one. For each missing or
 * mismatched table it attaches the schema file if needed, recreates the table, copies the rows
 * through the file connection, builds the indices and finally records the new checksum.
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFIndex;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.files.utils.FFExceptionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SQLiteTableManager {
    private static final Logger log = Logger.getLogger(SQLiteTableManager.class.getName());

    /**
     * Supplies the batch and transaction sizes that loadData uses while copying rows.
     */
    private final FFProperties properties;
    /**
     * Provides the single SQLite connection every method here uses, and the directory where new
     * schema files are created.
     */
    private final SQLiteConnectionProvider sqLiteConnectionProvider;

    public SQLiteTableManager(FFProperties properties, SQLiteConnectionProvider sqLiteConnectionProvider) {
        this.properties = properties;
        this.sqLiteConnectionProvider = sqLiteConnectionProvider;
    }

    public void init() throws SQLException {
        log.finer("Initializing the table manager");
        try (Statement statement = sqLiteConnectionProvider.getConnection().createStatement()) {
            statement.execute("""
                            create table if not exists table_registry
                                (
                                    name                    varchar primary key,
                                    checksum                integer,
                                    date                    timestamp
                                );
                            """);
            statement.execute("""
                            create table if not exists database_registry
                                (
                                    name                    varchar primary key,
                                    path                    varchar
                                );
                            """);
            // Each schema attached in an earlier session is recorded here, so re-attaching it
            // makes its previously loaded tables reachable again under the same schema name.
            ResultSet resultSet = statement.executeQuery("SELECT * FROM database_registry");
            while (resultSet.next()) {
                String schemaName = resultSet.getString("name");
                String path = resultSet.getString("path");
                // ATTACH runs on its own statement: executing it on the one being read would close
                // the registry's result set after the first row.
                attach(path, FFDriverUtils.quote(schemaName));
            }
            log.finer("Initialized the table manager");
        }
    }

    /**
     * A table counts as loaded only when its registry row exists and the stored checksum equals
     * table.checksum(). A missing row gives false, and so does a failure to compute the checksum,
     * so an unreadable checksum leads to a reload.
     */
    boolean isLoaded(FFTable<?, ?> table) throws SQLException {
        String sql = "select name, checksum, date from table_registry where name = ?";
        boolean loaded;
        try (PreparedStatement statement = sqLiteConnectionProvider.getConnection().prepareStatement(sql)) {
            statement.setString(1, table.tableName().asString());
            statement.execute();
            ResultSet resultSet = statement.getResultSet();
            if (!resultSet.next()) {
                return false;
            }

            try {
                loaded = resultSet.getLong("checksum") == table.checksum();
            } catch (IOException e) {
                log.log(Level.SEVERE, "Failed to check if the table is loaded [table=" + table.tableName().asString() + "]", e);
                return false;
            }
        }
        return loaded;
    }

    /**
     * Synchronized on this manager, so callers sharing it load tables one at a time, and a later
     * caller sees the registry rows an earlier one wrote. Every table is checked before any is
     * loaded, and a failure or cancel stops at that table, leaving the following ones for the next
     * call.
     */
    synchronized void ensureLoaded(
        Set<FFTableName> tables,
        FFConnection connection,
        AtomicBoolean canceled
    ) throws SQLException {
        FFDatabase database = connection.getDatabase();
        List<FFTable<?, ?>> notLoadedTables = new ArrayList<>();
        for (FFTableName tableName : tables) {
            FFTable<?, ?> table = database.table(tableName);
            if (isLoaded(table)) {
                continue;
            }
            notLoadedTables.add(table);
        }
        if (notLoadedTables.isEmpty()) {
            return;
        }
        String tablesToLoad = notLoadedTables.stream()
            .map(FFTable::tableName)
            .map(FFTableName::asString)
            .collect(Collectors.joining(", "));
        log.info("Loading tables into the internal database [tables=" + tablesToLoad + "]");
        for (FFTable<?, ?> table : notLoadedTables) {
            loadTable(table, connection, canceled);
            log.info("Table loaded successfully [table=" + table.tableName().asString() + "]");
        }
    }

    /**
     * The order matters: the schema file must be attached before the table can be created in it,
     * and the registry row is written last. A copy that fails or is canceled midway therefore
     * leaves a missing or stale checksum, and the table is loaded again next time. Any exception
     * is turned into an SQLException by wrapException.
     */
    private void loadTable(FFTable<?, ?> table, FFConnection ffConnection, AtomicBoolean canceled) throws SQLException {
        try {
            createDatabase(table.tableName().schema());
            createTable(table);
            loadData(table, ffConnection, canceled);
            createIndices(table, canceled);
            updateMetadata(table, canceled);
        } catch (Exception e) {
            throw FFExceptionUtils.wrapException(e);
        }
    }

    private void createDatabase(FFSchemaName schema) throws SQLException, IOException {
        try (
            Statement statement = sqLiteConnectionProvider.getConnection().createStatement();
            PreparedStatement lookup = sqLiteConnectionProvider.getConnection().prepareStatement("SELECT * FROM database_registry WHERE name = ?")
        ) {
            lookup.setString(1, schema.name());
            ResultSet resultSet = lookup.executeQuery();
            if (resultSet.next()) {
                return;
            }
            // A schema seen for the first time gets a new file, named after the current epoch
            // milliseconds, in the provider's database directory. The mapping is recorded so that
            // init can re-attach the file later.
            String databaseFileName = String.format("%d.db", Instant.now().toEpochMilli());
            Path databasePath = sqLiteConnectionProvider.getDatabaseDir().resolve(databaseFileName).toAbsolutePath();
            attach(databasePath.toString(), schema.asString());
            statement.execute("INSERT INTO database_registry(name, path) VALUES(%s, %s)".formatted(schema.asString(), FFDriverUtils.quote(databasePath.toString())));
        }
    }

    /**
     * The file path is a parameter, so any character in it is kept as it is.
     */
    private void attach(String path, String quotedSchemaName) throws SQLException {
        // An ATTACH alias is an identifier and cannot be bound as a parameter, so callers must
        // pass the schema name already quoted.
        try (PreparedStatement statement = sqLiteConnectionProvider.getConnection().prepareStatement("ATTACH DATABASE ? AS " + quotedSchemaName)) {
            statement.setString(1, path);
            statement.execute();
        }
    }


    private void createTable(FFTable<?, ?> tableMetadata) throws SQLException, IOException {
        FFTableName tableName = tableMetadata.tableName();
        try (Statement statement = sqLiteConnectionProvider.getConnection().createStatement()) {
            // Dropping first discards rows from an earlier load whose checksum no longer matches,
            // so the copy starts from an empty table with the current column list.
            statement.execute("DROP TABLE IF EXISTS " + tableName.asString());
            FFTableStructure<?, ?> structure = tableMetadata.structure();
            statement.execute(generateCreateTableSql(tableName, structure));
        }
    }

    /**
     * Each column becomes its quoted label followed by the type name the structure reports, joined
     * in structure order.
     */
    private static String generateCreateTableSql(FFTableName tableName, FFTableStructure<?, ?> structure) {
        String columns = structure.columns().stream()
            .map(column -> FFDriverUtils.quote(column.columnLabel()) + " " + column.typeName())
            .collect(Collectors.joining(", "));
        return """
            CREATE TABLE %s (
                %s
            )
            """.formatted(tableName.asString(), columns);
    }

    /**
     * SQLite takes the schema on the index name and creates the index on the named table inside
     * that same attached database, so the table is left unqualified. Prefixing the index name with
     * the table name and two underscores keeps indices of different tables in one schema from
     * clashing, because index names share one namespace per SQLite database.
     */
    private static String generateCreateIndexSql(FFIndex index) {
        String columns = index.columnNames().stream().map(FFDriverUtils::quote).collect(Collectors.joining(", "));
        FFTableName tableName = index.tableName();
        return """
            CREATE INDEX %s ON %s (%s)
            """.formatted(
            FFDriverUtils.quote(tableName.schema().name()) + "." + FFDriverUtils.quote(tableName.name() + "__" + index.indexName()),
            FFDriverUtils.quote(tableName.name()),
            columns);
    }

    /**
     * Builds one INSERT with a placeholder per column, then reads every row through the file-side
     * connection. Column i is bound to parameter i + 1 because JDBC counts both from one.
     */
    private void loadData(FFTable<?, ?> table, FFConnection ffConnection, AtomicBoolean canceled) throws SQLException, IOException {
        FFTableName tableName = table.tableName();
        FFTableStructure<?, ?> tableStructure = table.structure();
        String columns = tableStructure.columns().stream().map(ColumnInfo::columnLabel).map(FFDriverUtils::quote).collect(Collectors.joining(", "));
        String values = tableStructure.columns().stream().map(column -> "?").collect(Collectors.joining(", "));
        String sql = """
            INSERT INTO %s (%s) VALUES (%s)
            """.formatted(tableName.asString(), columns, values);
        Connection sqLiteConnection = sqLiteConnectionProvider.getConnection();
        try (
            PreparedStatement stmt = sqLiteConnection.prepareStatement(sql);
            Statement fileStatement = ffConnection.createStatement()
        ) {
            int rowsCount = 0;
            int batchesCount = 0;
            ResultSet resultSet = fileStatement.executeQuery("select * from " + tableName.asString());
            while (resultSet.next()) {
                // Cancellation is checked once per source row. Rows already batched or committed
                // stay in the table without a registry update, so the table is reloaded next time.
                if (canceled.get()) {
                    throw new SQLException("The statement was canceled.");
                }
                for (int i = 0; i < tableStructure.columns().size(); i++) {
                    int columnDataType = tableStructure.columns().get(i).type();
                    stmt.setObject(i + 1, extractColumnValue(columnDataType, resultSet, i + 1));
                }
                stmt.addBatch();
                rowsCount++;
                // Batches are flushed every internalDatabaseBatchSize rows. With a size of 1000
                // and 2500 rows, two batches run inside the loop and the final executeBatch below
                // sends the last 500.
                if (rowsCount % properties.internalDatabaseBatchSize() == 0) {
                    stmt.executeBatch();
                    batchesCount++;
                }
                if (batchesCount % properties.internalDatabaseTransactionSize() == 0) {
                    sqLiteConnection.commit();
                }
            }
            // Sends the rows left over from the last partial batch and commits them; when the row
            // count is an exact multiple of the batch size, this batch is empty.
            stmt.executeBatch();
            sqLiteConnection.commit();
        }
    }

    /**
     * Creates every index the table structure declares. Cancellation is checked once before the
     * first index, not between indices.
     */
    private void createIndices(FFTable<?, ?> table, AtomicBoolean canceled) throws SQLException, IOException {
        if (canceled.get()) {
            throw new SQLException("The statement was canceled.");
        }
        try (Statement statement = sqLiteConnectionProvider.getConnection().createStatement()) {
            for (FFIndex index : table.structure().indices()) {
                statement.execute(generateCreateIndexSql(index));
            }
        }
    }

    /**
     * Insert or replace keeps one registry row per table name and overwrites the checksum and
     * timestamp left by an earlier load. The row is committed at once so the record persists.
     */
    private void updateMetadata(FFTable<?, ?> table, AtomicBoolean canceled) throws SQLException, IOException {
        if (canceled.get()) {
            throw new SQLException("The statement was canceled.");
        }
        String sql = "insert or replace into table_registry(name, checksum, date) values(?, ?, ?)";
        Connection sqLiteConnection = sqLiteConnectionProvider.getConnection();
        try (PreparedStatement stmt = sqLiteConnection.prepareStatement(sql)) {
            stmt.setString(1, table.tableName().asString());
            stmt.setLong(2, table.checksum());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.execute();
            sqLiteConnection.commit();
        }
    }

    /**
     * A Date read from the file side is stored as the text stringifyDate produces for the column
     * type, and other values pass through unchanged. If extraction or formatting throws, the raw
     * getObject value is bound instead, so one unconvertible cell does not stop the load.
     */
    private Object extractColumnValue(int type, ResultSet resultSet, int columnIndex) throws SQLException {
        try {
            Object value = FFDriverUtils.extractColumnValueByType(type, resultSet, columnIndex);
            if (!(value instanceof Date)) {
                return value;
            }
            return FFDriverUtils.stringifyDate((Date) value, type);
        } catch (Exception e) {
            return resultSet.getObject(columnIndex);
        }
    }
}
