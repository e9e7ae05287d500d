package com.renritor.jdbc.files;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;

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
            statement.setMaxRows(2);
            try (ResultSet rs = statement.executeQuery("SELECT * FROM people")) {
                assertEquals(List.of("1,Ann,10", "2,Bob,20"), rows(rs));
            }
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) AS n FROM sub.orders")) {
                assertEquals("n", rs.getMetaData().getColumnLabel(1));
                assertTrue(rs.next());
                assertEquals(2L, rs.getLong(1));
                assertFalse(rs.next());
            }
            assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery("SELECT * FROM people WHERE id = '1'"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery("INSERT INTO people VALUES ('4', 'Dan', '20')"));
            SQLException empty = assertThrows(SQLException.class, () -> statement.executeQuery("  "));
            assertEquals("SQL query is empty", empty.getMessage());
        }
    }

    @Test
    void onlyPlainSelectAllAndCountAreAnsweredFromTheFiles() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false"); Statement statement = connection.createStatement()) {
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(1) FROM people"));
            for (String sql : List.of(
                "SELECT COUNT(name) FROM people",
                "SELECT * FROM people ORDER BY name",
                "SELECT * FROM people p JOIN dept d ON p.dept = d.id",
                "SELECT * FROM (SELECT * FROM people) q",
                "SELECT name FROM people")) {
                assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery(sql), sql);
            }
            SQLException missing = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM nobody"));
            assertTrue(missing.getMessage().startsWith("Table not found"), missing.getMessage());
            assertThrows(SQLException.class, () -> statement.executeQuery("SELEC * FROM people"));
        }
    }
}
