/*
 * Creates plain, prepared and callable JDBC statements for an FFConnection. Each method receives
 * the result set type, concurrency and holdability as the java.sql.ResultSet constant values that
 * JDBC defines.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFConnection;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface FFStatementFactory {
    Statement createStatement(
        FFConnection connection,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException;

    PreparedStatement prepareStatement(
        FFConnection connection,
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException;

    CallableStatement prepareCall(
        FFConnection connection,
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability
    ) throws SQLException;
}
