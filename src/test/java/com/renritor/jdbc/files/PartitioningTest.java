/*
 * Checks how files are grouped into tables. FOLDER makes each folder one table holding the rows of
 * all its files, and PATTERN merges files whose names match a common regex group. A metadata
 * reader that names several sources in one file yields one table per source. Rows are sorted
 * before comparing because the files of a group may be read in whatever order the folder lists
 * them.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.example.CsvExampleDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartitioningTest extends CsvTestSupport {

    /**
     * Sorts the rows that query returns, so the checks do not depend on which file of a group is
     * read first.
     */
    private List<String> sortedRows(Connection connection, String sql) throws Exception {
        return query(connection, sql).stream().sorted().toList();
    }

    @Test
    void folderAndPatternReadSeveralFilesAsOneTable() throws Exception {
        write("sales/jan.csv", "id,amount", "1,5");
        write("sales/feb.csv", "id,amount", "2,7", "3,9");
        write("logs/app_01.csv", "level", "INFO");
        write("logs/app_02.csv", "level", "WARN", "ERROR");
        String logs = "jdbc:csv:" + dir.resolve("logs");

        try (Connection connection = connect("partitioningStrategy=FOLDER", "useInternalDb=false")) {
            // With FOLDER each folder is a schema holding one table of the same name, hence
            // sales.sales and logs.logs below.
            assertEquals(List.of("logs", "sales"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
            assertEquals(List.of("1,5", "2,7", "3,9"), sortedRows(connection, "SELECT * FROM sales.sales"));
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM logs.logs"));
        }
        // The strategy is spelled in lowercase here and in uppercase below, and both are accepted.
        // Without a regex, app_01 and app_02 join into one table named app.
        try (Connection connection = connectTo(logs, "partitioningStrategy=pattern")) {
            assertEquals(List.of("app"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
            assertEquals(List.of("ERROR", "INFO", "WARN"), sortedRows(connection, "SELECT * FROM app"));
            assertEquals(List.of("2"), query(connection, "SELECT COUNT(*) FROM app WHERE level <> 'INFO'"));
        }
        // Here the options ride in the URL query. The regex (.*)_02 matches only app_02, whose
        // group gives the table name app. app_01 matches nothing and stays a table of its own.
        try (Connection connection = connectTo(logs + "?partitioningStrategy=PATTERN&partitioningRegex=(.*)_02")) {
            assertEquals(List.of("app", "app_01"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME")
                .stream().sorted().toList());
        }
    }

    @Test
    void filesWithNoRowsInTheMiddleLoseNothing() throws Exception {
        // Each file starts with only a header, so all four exist before the folder listing fixes
        // their order.
        for (String name : List.of("p1", "p2", "p3", "p4")) {
            write("parts/" + name + ".csv", "id");
        }
        List<Path> order;
        try (Stream<Path> files = Files.list(dir.resolve("parts"))) {
            order = files.toList();
        }
        // In the order the folder lists them: rows, a header alone, an empty file, rows.
        Files.writeString(order.get(0), "id\n1\n");
        // Index 1 keeps its header-only content, and index 2 becomes a zero-byte file with no
        // header. For that file CsvFileReader.openNextTable returns false.
        Files.writeString(order.get(2), "");
        Files.writeString(order.get(3), "id\n4\n");
        try (Connection connection = connectTo("jdbc:csv:" + dir.resolve("parts"), "partitioningStrategy=FOLDER", "useInternalDb=false")) {
            // Rows 1 and 4 come from the first and last files listed. Losing either one would show
            // that reading stopped at the header-only or empty file between them.
            assertEquals(List.of("1", "4"), sortedRows(connection, "SELECT * FROM parts"));
        }
    }

    @Test
    void eachSourceOfAFileWithSeveralIsItsOwnTable() throws Exception {
        // book.csv exists so the group has a real file, but the metadata reader below never looks
        // inside it.
        Path book = write("book.csv", "id", "1");
        FFDataSource<CsvExampleDriver.Properties> source = new FFDataSource<>(dir, new CsvExampleDriver.Properties(Map.of()));
        FFDataFileMetadataReader<String, CsvExampleDriver.TableProperties> sheets = new FFDataFileMetadataReader<>() {
            @Override
            public List<String> getTableSourceNames(Path sourcePath) {
                return List.of("first", "second");
            }

            @Override
            public FFTableStructure<String, CsvExampleDriver.TableProperties> getTableStructure(
                FFSchemaName schemaName, Path filePath, String tableName, CsvExampleDriver.TableProperties properties) {
                throw new UnsupportedOperationException();
            }
        };
        // The table reader factory returns null, since only table names are asserted and no rows
        // are read.
        FFPartitionedTableScannerImpl<String, CsvExampleDriver.TableProperties> scanner = new FFPartitionedTableScannerImpl<>(
            new GenericTableNameFactory(source), sheets, new FFExternalMetadataReaderImpl<>(CsvExampleDriver.TableProperties::new),
            table -> null, new FFOrderMappingStrategy<>(), new FFTableStructureMergeStrategy<>(new FFTablePropertiesMergeStrategy<>() {
            }));
        // The group "book" holds one file that reports two source names, so scan must return two
        // tables named first and second, in that order.
        assertEquals(List.of("first", "second"),
            scanner.scan(source, new FFFileGroup("book", List.of(book))).stream().map(table -> table.tableName().name()).toList());
    }
}
