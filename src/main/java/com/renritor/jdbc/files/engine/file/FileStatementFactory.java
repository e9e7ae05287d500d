/*
 * Builds file-backed statements for a connection, and only for forward-only, read-only result sets
 * whose cursors close at commit. createStatement and prepareStatement check the three result-set
 * settings in the same order and throw SQLFeatureNotSupportedException on the first mismatch,
 * before any object is built. Callable statements are always refused.
 */
package com.renritor.jdbc.files.engine.file;

import com.renritor.jdbc.files.FFStatementFactory;
import com.renritor.jdbc.files.api.FFConnection;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class FileStatementFactory implements FFStatementFactory {
    @Override
    public FileStatement createStatement(
        FFConnection connection,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        // The checks run type, then concurrency, then holdability, so a scrollable request fails
        // here even when its other two settings are valid.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY result set type is supported");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only CONCUR_READ_ONLY result set concurrency is supported");
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException("Only CLOSE_CURSORS_AT_COMMIT result set holdability is supported");
        }

        // The declared return type is the concrete FileStatement, so callers such as the SQLite
        // factory can pass the result on as a file delegate without a cast.
        return new FileStatement(connection);
    }

    @Override
    public PreparedStatement prepareStatement(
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

        // The SQL text goes to the prepared statement unchanged; nothing here parses or validates
        // it.
        return new FilePreparedStatement(connection, sql);
    }

    @Override
    public CallableStatement prepareCall(
        FFConnection connection,
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException {
        // Every argument is ignored; the call fails even when the settings would pass the checks
        // above.
        throw new SQLFeatureNotSupportedException("Callable statements are not supported");
    }
}
