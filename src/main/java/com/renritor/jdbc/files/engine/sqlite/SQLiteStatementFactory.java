/*
 * Builds proxy statements that pair a statement on the single shared SQLite connection with a file
 * statement from FileStatementFactory. Both kinds check the same three result-set settings as the
 * file factory and reject mismatches before any connection is used. Prepared statements are plain
 * SQLite statements that carry their SQL text. Callable statements are always refused.
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.files.FFStatementFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.engine.file.FileStatementFactory;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

public class SQLiteStatementFactory implements FFStatementFactory {
    /**
     * Passed to every proxy this factory builds.
     */
    private final SQLiteTableManager tableManager;
    /**
     * Supplies the shared connection, opened on first use by either create method.
     */
    private final SQLiteConnectionProvider sqLiteConnectionProvider;
    /**
     * Builds the file delegate that each proxy holds alongside its SQLite statement.
     */
    private final FileStatementFactory fileStatementFactory;

    public SQLiteStatementFactory(
        SQLiteTableManager tableManager,
        SQLiteConnectionProvider sqLiteConnectionProvider,
        FileStatementFactory fileStatementFactory
    ) {
        this.tableManager = tableManager;
        this.sqLiteConnectionProvider = sqLiteConnectionProvider;
        this.fileStatementFactory = fileStatementFactory;
    }

    @Override
    public SQLiteProxyStatement createStatement(
        FFConnection connection,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        // Checking here, before getConnection, means a rejected request never opens the SQLite
        // database.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY result set type is supported");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only CONCUR_READ_ONLY result set concurrency is supported");
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException("Only CLOSE_CURSORS_AT_COMMIT result set holdability is supported");
        }
        // Every statement from this factory comes from the same provider connection, so they all
        // share its transaction.
        Statement statement = sqLiteConnectionProvider.getConnection()
            .createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        return new SQLiteProxyStatement(
            tableManager,
            connection,
            statement,
            fileStatementFactory.createStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability)
        );
    }

    @Override
    public SQLiteProxyPreparedStatement prepareStatement(
        FFConnection connection,
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY result set type is supported");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only CONCUR_READ_ONLY result set concurrency is supported");
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException("Only CLOSE_CURSORS_AT_COMMIT result set holdability is supported");
        }
        // A plain statement is created rather than a SQLite prepared statement; the proxy keeps
        // the SQL and passes it at execution.
        Statement statement = sqLiteConnectionProvider.getConnection()
            .createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        return new SQLiteProxyPreparedStatement(
            tableManager,
            connection,
            statement,
            fileStatementFactory.createStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability),
            sql
        );
    }

    @Override
    public CallableStatement prepareCall(
        FFConnection connection,
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        // Refused regardless of arguments, matching the file factory.
        throw new SQLFeatureNotSupportedException("Callable statements are not supported");
    }
}
