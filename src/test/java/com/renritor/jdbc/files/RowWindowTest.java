/*
 * Checks the firstRow and rowCount options, which cut a window of data rows out of a table. They
 * can be set on the connection, in the URL, or in the WITH clause of a .ddl sidecar, and the
 * sidecar's values take precedence. Rows count from 1 after the header; for example, firstRow=2
 * and rowCount=3 over ids 1 to 5 give 2, 3 and 4.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RowWindowTest extends CsvTestSupport {

    @Test
    void firstRowAndRowCountFromTheConnectionAndFromTableOptions() throws Exception {
        write("t.csv", "id", "1", "2", "3", "4", "5");
        write("w/t.csv", "id", "1", "2", "3", "4", "5");
        // The sidecar for w/t.csv sets a window of two rows starting at row 2, and declares id as
        // INTEGER.
        write("w/t.csv.ddl", "CREATE TABLE t (id INTEGER) WITH (firstRow=2, rowCount=2);");

        try (Connection connection = connect("firstRow=2", "rowCount=3", "useInternalDb=false")) {
            assertEquals(List.of("2", "3", "4"), query(connection, "SELECT * FROM t"));
            // COUNT(*) sees only the three rows inside the window, not all five.
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM t"));
            // Table options win over the connection's.
            assertEquals(List.of("2", "3"), query(connection, "SELECT * FROM w.t"));
        }
        // firstRow comes from the URL and rowCount from the properties: start at row 4 and keep
        // one row, which gives 4.
        try (Connection connection = connectTo("jdbc:csv:" + dir.resolve("t.csv") + "?firstRow=4", "rowCount=1")) {
            assertEquals(List.of("4"), query(connection, "SELECT * FROM t"));
        }
        // Values of zero and below mean the whole table.
        try (Connection connection = connect("firstRow=0", "rowCount=-1")) {
            assertEquals(List.of("1", "2", "3", "4", "5"), query(connection, "SELECT * FROM t"));
            assertEquals(List.of("5"), query(connection, "SELECT MAX(id) FROM t"));
            // MAX over w.t is 3, so the sidecar's window of rows 2 and 3 still applies when the
            // connection asks for the whole table.
            assertEquals(List.of("3"), query(connection, "SELECT MAX(id) FROM w.t"));
        }
    }
}
