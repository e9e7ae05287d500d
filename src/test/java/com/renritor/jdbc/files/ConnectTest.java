/*
 * Opens connections through the example CSV driver and checks how a JDBC URL becomes data sources.
 * It covers several sources split by ';', parameters after '?' that apply to one source, sources
 * that fail to scan, a path verifier set on the driver, and a file system registered on the driver
 * by name. Each test writes its files under the temporary folder before connecting. It then reads
 * back schemas, tables or query rows through the helpers of CsvTestSupport.
 */
package com.renritor.jdbc.files;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.Map;

import org.jkiss.api.verification.FileSystemAccessVerifyer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectTest extends CsvTestSupport {

    /**
     * Two sources, each naming its own default schema. The second source holds the nested folder
     * x/y, which the expected list shows as the schema x__y next to left and right.
     */
    @Test
    void twoSourcesWithPerSourceDefaultSchemaAndSubfolderSchemas() throws Exception {
        write("a/people.csv", "id,name", "1,Ann");
        write("b/dept.csv", "id,title", "10,Sales");
        write("b/x/y/orders.csv", "oid", "100");
        // After the 'jdbc:csv:' prefix come sources separated by ';', each a path optionally
        // followed by '?name=value'.
        String url = "jdbc:csv:" + dir.resolve("a") + "?defaultSchema=left;" + dir.resolve("b") + "?defaultSchema=right";
        try (Connection connection = connectTo(url, "useInternalDb=false")) {
            // No warning means both sources scanned.
            assertNull(connection.getWarnings());
            assertEquals(List.of("left", "right", "x__y"), column(connection.getMetaData().getSchemas(), "TABLE_SCHEM"));
            // No schema is named like the connection's defaultSchema, so the first one is current.
            assertEquals("left", connection.getSchema());
            assertEquals(List.of("1,Ann"), query(connection, "SELECT * FROM people"));
            // dept comes from folder b, so it is reached through the right schema.
            assertEquals(List.of("10,Sales"), query(connection, "SELECT * FROM right.dept"));
            assertEquals(List.of("100"), query(connection, "SELECT * FROM x__y.orders"));
        }
    }

    @Test
    void failingSourcesAndBadUrls() throws Exception {
        // A source path that does not exist gives a warning that names it instead of failing the
        // connection, as long as another source scans.
        writeSampleData();
        Path missing = dir.resolve("missing");
        try (Connection connection = connectTo("jdbc:csv:" + dir + ";" + missing)) {
            SQLWarning warning = connection.getWarnings();
            assertNotNull(warning);
            assertTrue(warning.getMessage().contains(missing.toString()), warning.getMessage());
            // One missing source, one warning.
            assertNull(warning.getNextWarning());
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM people"));
        }
        try (Connection connection = connectTo("jdbc:csv:" + dir + ";" + missing + ";" + dir.resolve("gone"))) {
            // This first result is thrown away; it only makes the next call a repeated one.
            connection.getWarnings();
            // Asked again, the chain still holds each warning once.
            assertNull(connection.getWarnings().getNextWarning().getNextWarning());
        }
        // When no source scans at all, connecting fails with a message that starts with 'Failed to
        // scan data sources'.
        SQLException allMissing = assertThrows(SQLException.class, () -> connectTo("jdbc:csv:" + missing + ";" + dir.resolve("gone")));
        assertTrue(allMissing.getMessage().startsWith("Failed to scan data sources"), allMissing.getMessage());
        // A URL with nothing after the prefix is rejected, and so is one made only of empty
        // entries between ';'.
        assertThrows(SQLException.class, () -> connectTo("jdbc:csv:"));
        assertThrows(SQLException.class, () -> connectTo("jdbc:csv:;;"));
    }

    @Test
    void verifierDecidesWhichPathsMayBeRead() throws Exception {
        writeSampleData();
        // The verifier stored under 'fs.verifier' receives paths. This one returns false for
        // everything under dir, so connecting fails, and the message of the exception's cause
        // starts with 'Access denied for path'.
        driver.setObjectContextParameter("fs.verifier", (FileSystemAccessVerifyer) path -> !path.startsWith(dir));
        SQLException denied = assertThrows(SQLException.class, this::connect);
        assertTrue(denied.getCause().getMessage().startsWith("Access denied for path"), denied.getCause().getMessage());

        // Replacing the parameter with a verifier that accepts dir lets the same data be read.
        driver.setObjectContextParameter("fs.verifier", (FileSystemAccessVerifyer) path -> path.startsWith(dir));
        try (Connection connection = connect("useInternalDb=false")) {
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM people"));
        }
    }

    @Test
    void readsInsideARegisteredFileSystem() throws Exception {
        // The JDK zip file system, reached through a 'jar:' URI; the 'create' option makes the zip
        // if it is missing.
        URI zip = URI.create("jar:" + dir.resolve("data.zip").toUri());
        try (FileSystem zipFs = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            Files.createDirectories(zipFs.getPath("/inner"));
            Files.writeString(zipFs.getPath("/inner/people.csv"), "id,name\n1,Ann\n2,Bob\n");
            // The zip is registered on the driver as zip1, and fs=zip1 in the URL resolves /inner
            // inside the zip instead of on disk.
            driver.setObjectContextParameter("zip1", zipFs);
            try (Connection connection = connectTo("jdbc:csv:/inner?fs=zip1")) {
                assertEquals(List.of("1,Ann", "2,Bob"), query(connection, "SELECT * FROM people"));
                // useInternalDb stays at its default here, and a WHERE query is answered, which
                // the file engine alone refuses in FileEngineTest.
                assertEquals(List.of("Bob"), query(connection, "SELECT name FROM people WHERE id = '2'"));
            }
            // An unregistered file system name fails, and the message names it.
            SQLException unknown = assertThrows(SQLException.class, () -> connectTo("jdbc:csv:/inner?fs=zip2"));
            assertTrue(unknown.getMessage().contains("zip2"), unknown.getMessage());
        }
    }

    @Test
    void perSourceParametersAndScanRules() throws Exception {
        writeSampleData();
        // With the default wildcard '**.{csv,tsv,txt}', notes.txt becomes the table notes.
        write("notes.txt", "line", "hello");
        // A folder whose name matches the wildcard is not a data file.
        write("old.csv/x.csv", "a", "1");
        // useInternalDb cannot be overridden per source, and an unknown parameter is dropped.
        try (Connection connection = connectTo("jdbc:csv:" + dir + "?useInternalDb=false&scanSubfolders=false&defaultSchema=my%20data&x=1")) {
            assertNull(connection.getWarnings());
            // One schema only: subfolders are not scanned, so neither sub nor old.csv adds one,
            // and '%20' is decoded to a space.
            assertEquals(List.of("my data"), column(connection.getMetaData().getSchemas(), "TABLE_SCHEM"));
            assertEquals(List.of("dept", "notes", "people"),
                column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME").stream().sorted().toList());
            // This WHERE query is answered even though the URL asked for useInternalDb=false.
            assertEquals(List.of("Bob"), query(connection, "SELECT name FROM people WHERE id = '2'"));
        }
        // A wildcard given for the source replaces the default, so the csv files drop out and only
        // notes is left.
        try (Connection connection = connectTo("jdbc:csv:" + dir + "?wildcard=**.txt", "useInternalDb=false")) {
            assertEquals(List.of("notes"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
        }
    }
}
