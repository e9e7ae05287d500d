/*
 * Shared fixture for the driver tests: a temporary folder, one CsvExampleDriver, and helpers that
 * write text files, connect with name=value properties, and flatten result sets into lists of
 * strings that are easy to compare. Subclasses write their data with write or writeSampleData,
 * then call connect or connectTo.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.example.CsvExampleDriver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.junit.jupiter.api.io.TempDir;

/**
 * Data files in a temporary folder, read through the example CSV driver as a format driver joins
 * the core.
 */
abstract class CsvTestSupport {
    /**
     * JUnit injects a fresh temporary folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * A new driver per test instance. Tests set context parameters on it, such as a verifier or a
     * named file system, before connecting.
     */
    final CsvExampleDriver driver = new CsvExampleDriver();

    Path write(String relativePath, String... lines) throws IOException {
        Path file = dir.resolve(relativePath);
        // Parent folders are created, so paths such as 'sub/orders.csv' work.
        Files.createDirectories(file.getParent());
        // Every line ends with '\n', the last one too, so write("a.csv", "x", "9") writes
        // 'x\n9\n'.
        return Files.writeString(file, String.join("\n", lines) + "\n");
    }

    /**
     * The people, dept and sub/orders tables.
     */
    void writeSampleData() throws IOException {
        write("people.csv", "id,name,dept", "1,Ann,10", "2,Bob,20", "3,Cid,10");
        write("dept.csv", "id,title", "10,Sales", "20,Dev");
        write("sub/orders.csv", "oid,pid,amount", "100,1,5", "101,2,7");
    }

    Connection connectTo(String url, String... nameValues) throws SQLException {
        Properties info = new Properties();
        for (String nameValue : nameValues) {
            // Split at the first '=' only, so 'a=b=c' sets a to 'b=c'.
            String[] parts = nameValue.split("=", 2);
            info.setProperty(parts[0], parts[1]);
        }
        return driver.connect(url, info);
    }

    Connection connect(String... nameValues) throws SQLException {
        // The whole temporary folder is the one source.
        return connectTo("jdbc:csv:" + dir, nameValues);
    }

    /**
     * Each remaining row becomes one string of its columns' getString values joined by ',', in
     * column order.
     */
    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        int count = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringJoiner row = new StringJoiner(",");
            for (int i = 1; i <= count; i++) {
                row.add(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    static List<String> query(Connection connection, String sql) throws SQLException {
        // Closes the statement and the result set once every row has been read.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rows(rs);
        }
    }

    /**
     * The given columns of every row of a metadata result, by label, joined by a space.
     */
    static List<String> column(ResultSet rs, String... labels) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringJoiner row = new StringJoiner(" ");
            for (String label : labels) {
                row.add(rs.getString(label));
            }
            rows.add(row.toString());
        }
        // Each entry holds the labelled values of one row, so column(rs, "A", "B") gives e.g. 'x
        // 1' for each row.
        return rows;
    }
}
