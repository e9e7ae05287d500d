/*
 * Supplies the SQLite JDBC driver when asked for its composite reference. It returns null for any
 * other reference, or when the driver class is absent or not registered.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.JdbcDriverInstanceProvider;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jkiss.api.CompositeObjectId;

public class FFSQLiteDriverInstanceProvider implements JdbcDriverInstanceProvider {
    public static CompositeObjectId SQLITE_DRIVER_REFERENCE = CompositeObjectId.of("sqlite-ee:sqlite_ee");

    public Driver get(CompositeObjectId ref) {
        if (SQLITE_DRIVER_REFERENCE.equals(ref)) {
            return getSqliteDriver();
        }
        return null;
    }

    private Driver getSqliteDriver() {
        try {
            // Loading org.sqlite.JDBC runs its static registration with DriverManager, which then
            // resolves the driver by the jdbc:sqlite: URL prefix.
            Class.forName("org.sqlite.JDBC");
            return DriverManager.getDriver("jdbc:sqlite:");
        } catch (SQLException | ClassNotFoundException e) {
            return null;
        }
    }
}
