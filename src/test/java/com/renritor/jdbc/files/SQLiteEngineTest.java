/*
 * Checks the default engine, which answers from the files while a table has not been copied yet.
 * Once a table is loaded, queries run on a SQLite copy, and a table whose file changed is
 * reloaded. It also checks that a table name present in two schemas resolves to the connection's
 * schema, and that internalDbPath keeps loaded schemas working across two connections.
 * answeredFromFiles tells the two paths apart by the class of the result set.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFResultSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class SQLiteEngineTest extends CsvTestSupport {
    private static final String JOIN =
        "SELECT p.name, d.title FROM people p JOIN dept d ON p.dept = d.id WHERE p.id <> '2' ORDER BY p.name";

    /**
     * Returns true when the query was answered straight from the file readers, which return an
     * FFResultSet. The result set is closed before returning.
     */
    private static boolean answeredFromFiles(Statement statement, String sql) throws Exception {
        try (ResultSet rs = statement.executeQuery(sql)) {
            return rs instanceof FFResultSet;
        }
    }

    @Test
    void anySelectRunsOnTheCopyThatReloadsAfterAChange() throws Exception {
        writeSampleData();
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Answered from the files while people is not copied yet.
            assertEquals(List.of("1,Ann,10", "2,Bob,20", "3,Cid,10"), query(connection, "SELECT * FROM people"));
            assertEquals(List.of("Ann,Sales", "Cid,Sales"), query(connection, JOIN));
            assertEquals(List.of("10,2", "20,1"), query(connection, "SELECT dept, COUNT(*) FROM people GROUP BY dept ORDER BY dept"));
            assertEquals(List.of("Bob"), query(connection,
                "SELECT name FROM people WHERE dept IN (SELECT id FROM dept WHERE title = 'Dev')"));
            // Loaded tables are reused, even for what the files could answer.
            assertFalse(answeredFromFiles(statement, "SELECT * FROM people"));

            Path people = dir.resolve("people.csv");
            Files.writeString(people, "4,Dan,20\n", StandardOpenOption.APPEND);
            // The append alone may leave the timestamp unchanged, so it is pushed 5000 ms forward
            // to make the file read as newer than the copy.
            Files.setLastModifiedTime(people, FileTime.fromMillis(Files.getLastModifiedTime(people).toMillis() + 5000));
            // After the change, the first query is answered from the files again. The join that
            // follows then sees Dan from the appended row.
            assertInstanceOf(FFResultSet.class, statement.executeQuery("SELECT * FROM people"));
            assertEquals(List.of("Ann,Sales", "Cid,Sales", "Dan,Dev"), query(connection, JOIN));
            // Once reloaded, people is served from the copy again.
            assertFalse(answeredFromFiles(statement, "SELECT * FROM people"));
        }
    }

    @Test
    void aTableNameInTwoSchemasIsReadFromTheSchemaItResolvesTo() throws Exception {
        writeSampleData();
        // sub/people uses id 1 as well, so the same WHERE clause can match Zed or Ann depending on
        // the schema resolved.
        write("sub/people.csv", "id,name,dept", "1,Zed,30");
        String unqualified = "SELECT name FROM people WHERE id = '1'";
        try (Connection connection = connect()) {
            // sub is attached first, so SQLite alone would find its people for an unqualified name.
            assertEquals(List.of("Zed"), query(connection, "SELECT name FROM sub.people WHERE id = '1'"));
            assertEquals(List.of("Ann"), query(connection, unqualified));
            assertEquals(List.of("Ann"), query(connection, "SELECT name FROM default.people WHERE id = '1'"));
            // Switching the connection's schema to sub makes the same unqualified query find Zed.
            connection.setSchema("sub");
            assertEquals(List.of("Zed"), query(connection, unqualified));
        }
    }

    @Test
    void internalDbPathKeepsEveryLoadedSchemaForTheNextConnection() throws Exception {
        writeSampleData();
        write("name/items.csv", "id", "7");
        // The folder name holds an apostrophe and a space, so the path must survive quoting
        // wherever the internal database is opened at it.
        String internalDb = "internalDbPath=" + dir.resolve("it's internal");
        List<String> people = List.of("Bob", "Cid");
        List<String> orders = List.of("101");
        // The second pass opens a new connection on the same internalDbPath. It must get the same
        // answers from all three schemas: default, sub and name.
        for (int i = 0; i < 2; i++) {
            try (Connection connection = connect(internalDb)) {
                assertEquals(people, query(connection, "SELECT name FROM people WHERE id > '1'"), "connection " + i);
                assertEquals(orders, query(connection, "SELECT oid FROM sub.orders WHERE amount > '5'"), "connection " + i);
                assertEquals(List.of("7"), query(connection, "SELECT id FROM name.items WHERE id > '1'"), "connection " + i);
            }
        }
    }
}
