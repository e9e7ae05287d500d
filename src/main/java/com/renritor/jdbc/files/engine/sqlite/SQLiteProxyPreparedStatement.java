/*
 * Binds one SQL string to a SQLiteProxyStatement, so the parameterless executeQuery and execute
 * run it through the parent's string-taking versions.
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.engine.file.FileStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteProxyPreparedStatement extends SQLiteProxyStatement {
    /**
     * Fixed at construction; every execution runs this same text.
     */
    private final String sql;

    SQLiteProxyPreparedStatement(
        SQLiteTableManager tableManager,
        FFConnection connection,
        Statement sqliteDelegate,
        FileStatement fileDelegate,
        String sql
    ) throws SQLException {
        super(tableManager, connection, sqliteDelegate, fileDelegate);
        this.sql = sql;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Delegates to the parent, so both the SQLite and the file delegate behave as for a plain
        // statement given this SQL.
        return super.executeQuery(sql);
    }

    @Override
    public boolean execute() throws SQLException {
        return super.execute(sql);
    }
}
