package com.renritor.jdbc.files.engine.file;

import com.renritor.jdbc.files.api.FFConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs the SQL given at creation on the file engine, with the bound parameters.
 */
public class FilePreparedStatement extends FileStatement {
    private final String sql;

    FilePreparedStatement(FFConnection connection, String sql) throws SQLException {
        super(connection);
        this.sql = sql;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return super.executeQuery(sql);
    }

    @Override
    public boolean execute() throws SQLException {
        return super.execute(sql);
    }
}
