/*
 * Builds JDBC statements for the SQLite-backed engine. Plain statements pair a SQLite statement
 * with a file-reading statement inside a SQLiteProxyStatement. Prepared statements take a longer
 * path: the SQL is analyzed, its table names are rewritten, the referenced file tables are loaded
 * into SQLite through the table manager, and the rewritten SQL is then prepared on the SQLite
 * connection. Both paths accept only forward-only, read-only, close-at-commit result sets. The
 * table manager and SQLite connection are shared by every statement made here and are closed
 * together in close().
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.files.FFConnection;
import com.renritor.jdbc.files.FFStatementFactory;
import com.renritor.jdbc.files.engine.FFQueryAnalysisResult;
import com.renritor.jdbc.files.engine.FFQueryAnalyzer;
import com.renritor.jdbc.files.engine.FFQueryType;
import com.renritor.jdbc.files.engine.file.FileStatementFactory;
import com.renritor.jdbc.files.utils.FFDriverUtils;
import com.renritor.jdbc.files.utils.FFExceptionUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jkiss.code.NotNull;

/**
 * A factory for creating SQLite statements.
 */
public class SQLightStatementFactory implements FFStatementFactory {

    /**
     * The table manager responsible for managing tables in the SQLite database.
     */
    private final SQLightTableManager tableManager;

    /**
     * The SQLite connection used to execute queries.
     */
    private final Connection sqliteConnection;

    /**
     * Supplies the file-side statement that createStatement hands to each SQLiteProxyStatement
     * alongside its SQLite statement.
     */
    private final FileStatementFactory fileStatementFactory;

    /**
     * Constructs a new SQLightStatementFactory with the specified file system parameters.
     *
     * @param tableManager The table manager responsible for managing tables in the SQLite database.
     * @param sqliteConnection The SQLite connection used to execute queries.
     * @param fileStatementFactory The factory for creating statements that read from files.
     */
    public SQLightStatementFactory(final SQLightTableManager tableManager, final Connection sqliteConnection,
                final FileStatementFactory fileStatementFactory) {
        this.tableManager = tableManager;
        this.sqliteConnection = sqliteConnection;
        this.fileStatementFactory = fileStatementFactory;
    }

    @NotNull
    @Override
    public SQLiteProxyStatement createStatement(@NotNull final FFConnection connection, final int resultSetType,
                final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        // These checks run before any SQLite resource is created, so an unsupported setting throws
        // SQLFeatureNotSupportedException without opening a statement.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY result set type is supported");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only CONCUR_READ_ONLY result set concurrency is supported");
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException(
                "Only CLOSE_CURSORS_AT_COMMIT result set holdability is supported");
        }
        // After the checks above, the settings passed through here can only be the three supported
        // values.
        final Statement statement = sqliteConnection.createStatement(resultSetType, resultSetConcurrency,
            resultSetHoldability);
        // Both the SQLite statement and the file statement are created eagerly, before any SQL is
        // known.
        return new SQLiteProxyStatement(tableManager, connection, statement,
            fileStatementFactory.createStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @NotNull
    @Override
    public SQLiteProxyPreparedStatement prepareStatement(
        @NotNull final FFConnection connection,
        @NotNull final String sql,
        final int resultSetType,
        final int resultSetConcurrency,
        final int resultSetHoldability
    ) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY result set type is supported");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only CONCUR_READ_ONLY result set concurrency is supported");
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException(
                "Only CLOSE_CURSORS_AT_COMMIT result set holdability is supported");
        }
        // The analyzer is built on each call from the connection's current catalog and schema, so
        // a change to either between calls is picked up.
        final FFQueryAnalyzer analyzer = new FFQueryAnalyzer(connection.getCatalog(), connection.getSchema());
        final FFQueryAnalysisResult result = analyzer.analyze(sql);
        // A query the analyzer cannot classify is rejected before any table is loaded.
        if (result.type() == FFQueryType.UNKNOWN) {
            throw new SQLException("Only SELECT statements are supported");
        }

        final net.sf.jsqlparser.statement.Statement query = result.statement();
        // Rewrites the table names inside the parsed statement in place, so the SQL prepared below
        // uses the adapted names rather than the caller's.
        SQLiteTablesNameAdapter.adaptTableNames(connection.getCatalog(), connection.getSchema(), query);
        // Each referenced table is reloaded when the table registry has no row for it or its
        // stored checksum differs from the current one. This must finish before SQLite prepares
        // SQL that names those tables.
        tableManager.ensureLoaded(result.tables(), connection, new AtomicBoolean());

        // The SQL text comes from the rewritten parse tree, not from the caller's original string.
        final PreparedStatement statement = sqliteConnection.prepareStatement(
            query.toString(),
            resultSetType,
            resultSetConcurrency,
            resultSetHoldability);
        // Unlike createStatement, this proxy gets no file-side statement.
        return new SQLiteProxyPreparedStatement(connection, statement);
    }

    @NotNull
    @Override
    public CallableStatement prepareCall(
        @NotNull final FFConnection connection,
        @NotNull final String sql,
        final int resultSetType,
        final int resultSetConcurrency,
        final int resultSetHoldability
    ) throws SQLException {
        throw new SQLFeatureNotSupportedException("Callable statements are not supported");
    }

    @Override
    public void close() throws SQLException {
        try {
            // Any exception from closing the table manager or the SQLite connection is rethrown
            // through FFExceptionUtils.wrapException to fit the SQLException signature.
            FFDriverUtils.closeAll(tableManager, sqliteConnection);
        } catch (final Exception e) {
            throw FFExceptionUtils.wrapException(e);
        }
    }
}
