/*
 * Lazily opens one SQLite connection to a database file in a directory and ties its lifetime to
 * the future handed in by the owner. getConnection and getDatabaseDir each use double-checked
 * locking on a volatile field under the same monitor. When the owner's future completes, normally
 * or exceptionally, the SQLite connection is closed and a second future completes, which deletes
 * the directory if it was a temporary one.
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.base.BaseJdbcUtils;
import com.renritor.jdbc.files.FFSQLiteDriverInstanceProvider;
import com.renritor.jdbc.files.api.FFProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.jkiss.utils.IOUtils;

public class SQLiteConnectionProvider {
    private static final Logger log = Logger.getLogger(SQLiteConnectionProvider.class.getName());
    private final FFProperties properties;
    /**
     * The owner completes this future; its completion triggers closing the SQLite connection.
     */
    private final CompletableFuture<Void> connectionClosedFuture;
    /**
     * Completed only after the close attempt, so temporary-directory deletion always comes after
     * the connection is closed.
     */
    private final CompletableFuture<Void> sqliteConnectionClosedFuture = new CompletableFuture<>();
    /**
     * Volatile so the unlocked fast path in getConnection sees a fully published connection.
     */
    private volatile Connection connection;
    private volatile Path databaseDir;

    public SQLiteConnectionProvider(FFProperties properties, CompletableFuture<Void> connectionClosedFuture) {
        this.properties = properties;
        this.connectionClosedFuture = connectionClosedFuture;
    }

    /**
     * The second null check inside the lock stops two racing threads from each opening a
     * connection.
     */
    public Connection getConnection() throws SQLException {
        if (connection != null) {
            return connection;
        }
        synchronized (this) {
            if (connection != null) {
                return connection;
            }
            // createSQLiteConnection calls getDatabaseDir, which locks the same object; Java
            // monitors are reentrant, so this does not deadlock.
            connection = createSQLiteConnection();

            return connection;
        }
    }

    /**
     * A failed lookup leaves the field null, so the next call tries again.
     */
    public Path getDatabaseDir() throws IOException {
        if (databaseDir != null) {
            return databaseDir;
        }
        synchronized (this) {
            if (databaseDir != null) {
                return databaseDir;
            }
            try {
                databaseDir = getInternalDatabaseDir();
            } catch (IOException e) {
                throw new IOException("Failed to get database directory: " + e.getMessage(), e);
            }
            return databaseDir;
        }
    }

    private Connection createSQLiteConnection() throws SQLException {
        // A missing driver is reported as an SQLException rather than a null connection.
        Driver driver = BaseJdbcUtils.getDriverInstance(FFSQLiteDriverInstanceProvider.SQLITE_DRIVER_REFERENCE);
        if (driver == null) {
            throw new SQLException("SQLite driver is not found");
        }
        try {
            var databaseDir = getDatabaseDir();
            log.info("Creating SQLite database at " + databaseDir);
            // The database file is always named table_manager.db inside the directory; for a
            // directory /data/ff the URL is jdbc:sqlite:/data/ff/table_manager.db.
            Connection connection = driver.connect(
                "jdbc:sqlite:" + databaseDir.resolve("table_manager.db"),
                new Properties()
            );
            // With auto-commit off, changes stay in an open transaction until they are committed.
            connection.setAutoCommit(false);
            // whenComplete fires on exceptional completion too; if the future is already complete,
            // the callback runs at once on this thread.
            connectionClosedFuture.whenComplete((ignored, throwable) -> {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.warning("Failed to close SQLite connection: " + e.getMessage());
                } finally {
                    // The finally block completes the future even when close throws, so directory
                    // cleanup still runs.
                    sqliteConnectionClosedFuture.complete(null);
                }
            });
            return connection;
        } catch (IOException e) {
            // getConnection declares only SQLException, so directory errors are wrapped here.
            throw new SQLException("Failed to create SQLite database: " + e.getMessage(), e);
        }
    }

    private Path getInternalDatabaseDir() throws IOException {
        // A configured directory is created with its parents if missing and is never deleted here.
        var databaseDir = properties.internalDatabaseDir();
        if (databaseDir != null) {
            Files.createDirectories(databaseDir);

            return databaseDir;
        }

        // Without a configured directory, a fresh temporary directory is used, so the database
        // lasts only as long as this provider's connection.
        var tempDirectory = Files.createTempDirectory("dbeaver-ff");

        // The temporary directory is removed once the SQLite connection is closed
        sqliteConnectionClosedFuture.whenComplete((ignored, throwable) -> {
            try {
                IOUtils.deleteDirectory(tempDirectory);
            } catch (IOException e) {
                // A failed deletion is only logged; the exception does not propagate.
                log.warning("Failed to delete temporary directory: " + e.getMessage());
            }
        });

        return tempDirectory;
    }
}
