/*
 * Checks what closing releases. A connection with the default internal database creates one
 * temporary folder holding table_manager.db and removes it on close. Closing a connection or a
 * statement closes its statements, result sets and file handles. It also checks cancel, the
 * read-only flag and setSchema. Handles are counted through /proc/self/fd, so those checks need
 * Linux.
 */
package com.renritor.jdbc.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest extends CsvTestSupport {
    /**
     * A WHERE clause, so the internal database answers it rather than the file engine.
     */
    private static final String WHERE = "SELECT name FROM people WHERE id = '1'";

    /**
     * Temporary folders that hold an internal database.
     */
    private static Set<Path> internalDatabaseFolders() throws IOException {
        try (Stream<Path> entries = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Looks only at direct children of the JVM's temporary folder; a folder counts if it
            // holds a regular file named table_manager.db.
            return entries.filter(it -> Files.isRegularFile(it.resolve("table_manager.db"))).collect(Collectors.toSet());
        }
    }

    /**
     * Open file handles of this process on the file (Linux).
     */
    private static long openHandles(Path file) throws IOException {
        // The real path is used because the links under /proc/self/fd point at real paths, so a
        // symlinked temporary folder would otherwise match nothing.
        Path target = file.toRealPath();
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(it -> {
                try {
                    return Files.readSymbolicLink(it).equals(target);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; such an entry
                    // counts as not pointing at the file.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void closingTheConnectionClosesWhatItOpenedAndRemovesTheTemporaryDatabase() throws Exception {
        writeSampleData();
        Set<Path> before = internalDatabaseFolders();
        Connection connection = connect();
        Set<Path> created = internalDatabaseFolders();
        // The folders before and after connecting differ by the one this connection made.
        created.removeAll(before);
        assertEquals(1, created.size());

        Statement fileStatement = connection.createStatement();
        ResultSet fileRows = fileStatement.executeQuery("SELECT * FROM people");
        assertTrue(fileRows.next());
        Path people = dir.resolve("people.csv");
        // With its result open on the file engine, people.csv is open exactly once.
        assertEquals(1, openHandles(people));
        // A second statement on the same connection, answered by the internal database.
        Statement sqliteStatement = connection.createStatement();
        ResultSet sqliteRows = sqliteStatement.executeQuery(WHERE);
        assertTrue(sqliteRows.next());

        connection.close();
        assertTrue(connection.isClosed());
        assertTrue(fileStatement.isClosed());
        assertTrue(fileRows.isClosed());
        assertTrue(sqliteStatement.isClosed());
        // Closing the connection also released the file handle held by the open result.
        assertEquals(0, openHandles(people));
        // The internal database folder is deleted.
        assertFalse(Files.exists(created.iterator().next()));
        // A closed connection refuses new statements, yet closing it again throws nothing.
        assertThrows(SQLException.class, connection::createStatement);
        connection.close();
    }

    @Test
    void statementCloseCancelReadOnlyAndSchema() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false")) {
            Statement statement = connection.createStatement();
            assertTrue(statement.executeQuery("SELECT * FROM dept").next());
            statement.close();
            // Closing the statement alone released the file its result was reading.
            assertEquals(0, openHandles(dir.resolve("dept.csv")), "closing a statement closes its result");
        }
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // A cancel before execution fails only the next execution with the cancel message; the
            // statement then runs normally.
            statement.cancel();
            SQLException canceled = assertThrows(SQLException.class, () -> statement.executeQuery(WHERE));
            assertEquals("The statement was canceled.", canceled.getMessage());
            assertEquals(List.of("Ann"), rows(statement.executeQuery(WHERE)));

            // Connections are read-only: setting true again is accepted, asking for writes is not
            // supported.
            assertTrue(connection.isReadOnly());
            connection.setReadOnly(true);
            assertThrows(SQLFeatureNotSupportedException.class, () -> connection.setReadOnly(false));

            assertEquals("default", connection.getSchema());
            // Unqualified names now resolve in sub, for the internal database's WHERE query and
            // for the file engine's count alike.
            connection.setSchema("sub");
            assertEquals(List.of("101"), query(connection, "SELECT oid FROM orders WHERE amount > '5'"));
            assertEquals(List.of("2"), query(connection, "SELECT COUNT(*) FROM orders"));
        }
    }
}
