/*
 * Checks the file engine used with useInternalDb=false. It answers SELECT * and COUNT(*) or
 * COUNT(1) over one table straight from the files and rejects other statements with
 * SQLFeatureNotSupportedException. It also reads a timestamp column on several connections at once
 * to check that parsed values are not mixed between threads.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileEngineTest extends CsvTestSupport {

    @Test
    void selectAllAndCountRunOnTheFilesAndNothingElse() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false"); Statement statement = connection.createStatement()) {
            assertEquals(List.of("1,Ann,10", "2,Bob,20", "3,Cid,10"), query(connection, "SELECT * FROM people"));
            // setMaxRows(2) cuts the three rows of people to the first two.
            statement.setMaxRows(2);
            try (ResultSet rs = statement.executeQuery("SELECT * FROM people")) {
                assertEquals(List.of("1,Ann,10", "2,Bob,20"), rows(rs));
            }
            // The alias becomes the column label, and the count of the two data rows in
            // sub/orders.csv comes back as a long.
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) AS n FROM sub.orders")) {
                assertEquals("n", rs.getMetaData().getColumnLabel(1));
                assertTrue(rs.next());
                assertEquals(2L, rs.getLong(1));
                assertFalse(rs.next());
            }
            // Neither a WHERE clause nor an INSERT is run by the file engine.
            assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery("SELECT * FROM people WHERE id = '1'"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery("INSERT INTO people VALUES ('4', 'Dan', '20')"));
            // Blank SQL fails with its own message, not a parse error.
            SQLException empty = assertThrows(SQLException.class, () -> statement.executeQuery("  "));
            assertEquals("SQL query is empty", empty.getMessage());
        }
    }

    @Test
    void timestampsReadOnTwoThreadsAtOnce() throws Exception {
        // 3000 timestamps; i % 12 + 1 and i % 28 + 1 keep month and day valid in any month, so i =
        // 13 gives '2024-02-14 13:13:31.013'.
        List<String> stamps = IntStream.range(0, 3000)
            .mapToObj(i -> String.format("2024-%02d-%02d %02d:%02d:%02d.%03d", i % 12 + 1, i % 28 + 1, i % 24, i % 60, (i * 7) % 60, i % 1000))
            .toList();
        write("events.csv", Stream.concat(Stream.of("at"), stamps.stream()).toArray(String[]::new));
        // The sidecar types the column TIMESTAMP, so each value is parsed, not passed through as
        // text.
        write("events.csv.ddl", "CREATE TABLE events (at TIMESTAMP);");
        // Each call opens its own connection and collects String.valueOf of every value, in file
        // order.
        Callable<List<String>> read = () -> {
            try (Connection connection = connect("useInternalDb=false");
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM events")) {
                List<String> values = new ArrayList<>();
                while (rs.next()) {
                    values.add(String.valueOf(rs.getObject(1)));
                }
                return values;
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Four reads on a pool of two threads. Every result must equal the written list, in
            // order.
            for (Future<List<String>> values : pool.invokeAll(List.of(read, read, read, read))) {
                assertTrue(stamps.equals(values.get()), "a value read beside another thread came back changed");
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void onlyPlainSelectAllAndCountAreAnsweredFromTheFiles() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false"); Statement statement = connection.createStatement()) {
            // COUNT(1) is accepted like COUNT(*).
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(1) FROM people"));
            // Each statement goes beyond a bare SELECT * or count on one table: a counted column,
            // ordering, a join, a subquery, DISTINCT, HAVING, or a list of columns.
            for (String sql : List.of(
                "SELECT COUNT(name) FROM people",
                "SELECT * FROM people ORDER BY name",
                "SELECT * FROM people p JOIN dept d ON p.dept = d.id",
                "SELECT * FROM (SELECT * FROM people) q",
                "SELECT DISTINCT * FROM people",
                "SELECT COUNT(*) FROM people HAVING COUNT(*) > 5",
                "SELECT name FROM people")) {
                assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery(sql), sql);
            }
            // An unknown table gives an ordinary SQLException, not a feature error, and a
            // misspelled keyword fails too.
            SQLException missing = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM nobody"));
            assertTrue(missing.getMessage().startsWith("Table not found"), missing.getMessage());
            assertThrows(SQLException.class, () -> statement.executeQuery("SELEC * FROM people"));
        }
    }
}
