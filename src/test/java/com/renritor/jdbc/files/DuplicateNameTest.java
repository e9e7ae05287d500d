/*
 * Checks that two files with the same base name, a.csv and a.txt, both become tables in one
 * schema, the second under the name a_1.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DuplicateNameTest extends CsvTestSupport {

    @Test
    void theSecondTableOfOneNameIsRenamed() throws Exception {
        write("a.csv", "x", "9");
        write("a.txt", "x", "8");
        try (Connection connection = connect()) {
            // Sorted, since which file keeps the name a is not asserted.
            assertEquals(List.of("a", "a_1"), column(connection.getMetaData().getTables(null, "default", null, null), "TABLE_NAME")
                .stream().sorted().toList());
            assertEquals(List.of("x"), column(connection.getMetaData().getColumns(null, "default", "a_1", null), "COLUMN_NAME"));
            // Values of both tables are pooled and sorted, so the test passes whichever file
            // became a_1.
            List<String> values = Stream.concat(
                query(connection, "SELECT * FROM a").stream(),
                query(connection, "SELECT x FROM a_1 WHERE x <> ''").stream()).sorted().toList();
            assertEquals(List.of("8", "9"), values);
        }
    }
}
