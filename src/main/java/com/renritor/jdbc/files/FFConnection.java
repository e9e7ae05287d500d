/*
 * Implements a read-only JDBC connection over an FFDatabase. Statement creation goes to an
 * FFStatementFactory, and metadata comes from a factory function that is given this connection.
 * The current catalog and schema start at the given defaults and are stored as plain values. Every
 * statement handed out is recorded in an identity set so close() can close them all, and
 * removeStatement lets package classes drop one from that set. Once close() sets the closed flag,
 * methods that call ensureOpen throw SQLException.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.files.utils.FFExceptionUtils;
import com.renritor.jdbc.model.AbstractJdbcConnection;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class FFConnection extends AbstractJdbcConnection {

    @NotNull
    private final FFDatabase database;
    @NotNull
    private final Function<FFConnection, FFDatabaseMetaData> databaseMetaDataFactory;
    @NotNull
    private final FFStatementFactory statementFactory;
    /**
     * Volatile so a catalog or schema set on one thread is seen by others; nothing checks these
     * names against the database.
     */
    private volatile String currentCatalog;
    private volatile String currentSchema;
    private volatile boolean closed;
    /**
     * Statements are tracked by reference rather than equals(), and the synchronized backing map
     * serializes adds and removes from different threads.
     */
    private final Set<Statement> stmts = Collections
            .newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));

    public FFConnection(
        @NotNull FFDatabase database,
        @NotNull Function<FFConnection, FFDatabaseMetaData> databaseMetaDataFactory,
        @NotNull FFStatementFactory statementFactory,
        @Nullable String defaultCatalog,
        @Nullable String defaultSchema) {
        this.database = database;
        this.databaseMetaDataFactory = databaseMetaDataFactory;
        this.currentCatalog = defaultCatalog;
        this.currentSchema = defaultSchema;
        this.statementFactory = statementFactory;
    }

    /**
     * Closes every tracked statement and then the statement factory. It collects failures from
     * both steps so that one failure does not skip the other, and throws a single combined
     * exception if any occurred. A second call returns at once.
     */
    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // Set before the children are closed, so ensureOpen rejects new statements requested while
        // the close is in progress.
        closed = true;
        List<Exception> errors = new ArrayList<>();

        try {
            // Copying to an array gives closeAll a snapshot, so concurrent removals from the set
            // cannot disturb the iteration.
            FFDriverUtils.closeAll(stmts.toArray(new Statement[0]));
        } catch (Exception e) {
            errors.add(e);
        }
        // Emptied even if closeAll threw, so the connection keeps no statement references after
        // close.
        stmts.clear();

        try {
            statementFactory.close();
        } catch (SQLException e) {
            errors.add(e);
        }

        if (!errors.isEmpty()) {
            throw FFExceptionUtils.combine("Failed to close connection", errors);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    @NotNull
    public DatabaseMetaData getMetaData() throws SQLException {
        // The factory builds a new metadata object on each call.
        ensureOpen();
        return databaseMetaDataFactory.apply(this);
    }

    @Override
    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency
    ) throws SQLException {
        // The shorter overloads route to the holdability variant, which does the open check and
        // the tracking.
        return createStatement(
            resultSetType,
            resultSetConcurrency,
            ResultSet.CLOSE_CURSORS_AT_COMMIT
        );
    }

    @Override
    @NotNull
    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        ensureOpen();

        Statement statement = statementFactory.createStatement(
            this,
            resultSetType,
            resultSetConcurrency,
            resultSetHoldability
        );

        // Registered so close() can close it later.
        stmts.add(statement);
        return statement;
    }

    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency
    ) throws SQLException {
        return prepareStatement(
            sql,
            resultSetType,
            resultSetConcurrency,
            ResultSet.CLOSE_CURSORS_AT_COMMIT
        );
    }

    @Override
    @NotNull
    public PreparedStatement prepareStatement(
            @NotNull String sql,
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
    @NotNull
    public CallableStatement prepareCall(
        @NotNull String sql,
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
        // Passing true is accepted and changes nothing; false is rejected because the connection
        // only reads, as isReadOnly reports.
        if (!readOnly) {
            throw new SQLFeatureNotSupportedException("Only read-only mode is supported");
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        ensureOpen();
        return true;
    }

    /**
     * The catalog and schema setters store the name as given, null included for the catalog, with
     * no lookup against the database tree.
     */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        ensureOpen();
        this.currentCatalog = catalog;
    }

    @Override
    public String getCatalog() throws SQLException {
        ensureOpen();
        return currentCatalog;
    }

    @Override
    public void setSchema(@NotNull String schema) throws SQLException {
        ensureOpen();
        this.currentSchema = schema;
    }

    @Override
    @NotNull
    public String getSchema() throws SQLException {
        ensureOpen();
        return currentSchema;
    }

    @NotNull
    public FFDatabase getDatabase() throws SQLException {
        ensureOpen();
        return database;
    }

    /**
     * Package-private hook that drops a statement from the tracked set; removing an untracked
     * statement has no effect.
     */
    void removeStatement(@NotNull Statement statement) {
        stmts.remove(statement);
    }

    /**
     * Called first by the public methods that use connection state, so any use after close fails
     * with SQLException.
     */
    void ensureOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Connection is closed");
        }
    }
}
