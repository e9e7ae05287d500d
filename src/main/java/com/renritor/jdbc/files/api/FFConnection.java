/*
 * Presents a scanned FFDatabase as a read-only JDBC connection. Statement creation goes to an
 * FFStatementFactory, and every statement it returns is kept in an identity set so that close()
 * can close them together. The closed state is the completion of one CompletableFuture: isClosed
 * reads it, and most JDBC methods check it through ensureOpen before they act. The driver also
 * chains onto that future to release its own resources. Warnings reported through addWarning are
 * queued and linked into a SQLWarning chain only when getWarnings is called.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.FFStatementFactory;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.files.utils.FFExceptionUtils;
import com.renritor.jdbc.model.AbstractJdbcConnection;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Combines connection to database and initialized data model.
 */
public class FFConnection extends AbstractJdbcConnection {
    private final FFDatabase database;
    /**
     * Applied to this connection on each getMetaData call; the connection keeps no metadata object
     * of its own.
     */
    private final Function<FFConnection, FFDatabaseMetaData> databaseMetaDataFactory;
    /**
     * Completing this future is what marks the connection closed. It is never reset, so a closed
     * connection cannot be reopened.
     */
    private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();
    private final FFStatementFactory statementFactory;
    private final WarningStore warnings = new WarningStore();
    /**
     * Identity-based so that statements are matched by reference and not by equals. The map is
     * synchronized because statements may be created and removed from different threads.
     */
    private final Set<Statement> stmts = Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
    /**
     * Volatile so that a schema set on one thread is seen by getSchema on another. It may be null
     * when the driver found no schema.
     */
    private volatile String currentSchema;

    public FFConnection(
        @NotNull FFDatabase database,
        @NotNull Function<FFConnection, FFDatabaseMetaData> databaseMetaDataFactory,
        @NotNull FFStatementFactory statementFactory,
        @Nullable String defaultSchema
    ) {
        this.database = database;
        this.databaseMetaDataFactory = databaseMetaDataFactory;
        this.currentSchema = defaultSchema;
        this.statementFactory = statementFactory;
    }

    @Override
    public void close() throws SQLException {
        // A second close returns at once, so callers may close more than once.
        if (isClosed()) {
            return;
        }

        // The future is completed before statements are closed, so any create or prepare call
        // racing with close now fails in ensureOpen.
        closeFuture.complete(null);

        final List<Exception> errors = new ArrayList<>();
        try {
            // Works on an array snapshot, so the set may change while the statements are being
            // closed.
            FFDriverUtils.closeAll(stmts.toArray(new Statement[0]));
        } catch (Exception e) {
            errors.add(e);
        }
        // The set is cleared even when closing failed, so the connection holds no statement
        // references after close.
        stmts.clear();

        if (!errors.isEmpty()) {
            // All failures are reported as one SQLException. The cast relies on combine returning
            // the exception built by SQLException::new.
            throw (SQLException) FFExceptionUtils.combine(SQLException::new, "Failed to close connection", errors);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closeFuture.isDone();
    }

    public CompletableFuture<Void> getCloseFuture() {
        return closeFuture;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        ensureOpen();
        // Each call builds a fresh metadata object through the factory passed to the constructor.
        return databaseMetaDataFactory.apply(this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Holdability defaults to CLOSE_CURSORS_AT_COMMIT; the other overloads follow the same
        // pattern.
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        ensureOpen();
        Statement statement = statementFactory.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
        // Registered so that close() can close it. removeStatement takes it out again.
        stmts.add(statement);
        return statement;
    }

    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency
    ) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        ensureOpen();
        PreparedStatement statement = statementFactory.prepareStatement(
            this,
            sql,
            resultSetType,
            resultSetConcurrency,
            resultSetHoldability
        );
        stmts.add(statement);
        return statement;
    }

    @Override
    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        ensureOpen();
        CallableStatement statement = statementFactory.prepareCall(
            this,
            sql,
            resultSetType,
            resultSetConcurrency,
            resultSetHoldability
        );
        stmts.add(statement);
        return statement;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        ensureOpen();
        // setReadOnly(true) is accepted as a no-op, while false always fails because the
        // connection can only read.
        if (!readOnly) {
            throw new SQLFeatureNotSupportedException("Only read-only mode is supported");
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        ensureOpen();
        return true; // Only read-only mode is supported
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        ensureOpen();
        // No-op
    }

    @Override
    public String getCatalog() throws SQLException {
        ensureOpen();
        return null; // No catalogs
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        ensureOpen();
        return warnings.toChain();
    }

    @Override
    public void clearWarnings() throws SQLException {
        ensureOpen();
        warnings.clear();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        ensureOpen();
        // The name is stored without any check against the database's schemas, and null is
        // accepted.
        this.currentSchema = schema;
    }

    @Override
    public String getSchema() throws SQLException {
        ensureOpen();
        return currentSchema;
    }

    public FFDatabase getDatabase() throws SQLException {
        ensureOpen();
        return database;
    }

    void removeStatement(Statement statement) {
        stmts.remove(statement);
    }

    void ensureOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Connection is closed");
        }
    }

    void addWarning(@NotNull Throwable cause) {
        // Each cause is wrapped in a new SQLWarning and queued. The driver uses this to turn
        // scanning errors into connection warnings.
        warnings.addWarning(cause);
    }

    /**
     * Uses a lock-free queue so that warnings can be added from several threads without blocking
     * readers.
     */
    private static class WarningStore {
        private final Queue<SQLWarning> warnings = new ConcurrentLinkedQueue<>();

        public void addWarning(@NotNull Throwable cause) {
            warnings.offer(new SQLWarning(cause));
        }

        public void clear() {
            warnings.clear();
        }

        /**
         * Links the queued warnings in insertion order; links made by an earlier call stay as they
         * are. Returns null when there are none, as JDBC expects from getWarnings.
         */
        public SQLWarning toChain() {
            final Iterator<SQLWarning> it = warnings.iterator();
            if (!it.hasNext()) {
                return null;
            }

            final SQLWarning first;
            SQLWarning current;
            first = current = it.next();
            // Example: with A and B queued, the first call links A to B. If C is queued after
            // that, the next call skips A because A already links to B, links B to C, and returns
            // A with the chain A, B, C.
            while (it.hasNext()) {
                final SQLWarning next = it.next();
                // setNextWarning appends at the end of the chain, so a link is made only once.
                if (current.getNextWarning() == null) {
                    current.setNextWarning(next);
                }
                current = next;
            }

            return first;
        }
    }
}
