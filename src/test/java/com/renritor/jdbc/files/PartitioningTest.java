package com.renritor.jdbc.files;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartitioningTest extends CsvTestSupport {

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
            assertEquals(List.of("logs", "sales"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
            assertEquals(List.of("1,5", "2,7", "3,9"), sortedRows(connection, "SELECT * FROM sales.sales"));
            assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM logs.logs"));
        }
        try (Connection connection = connectTo(logs, "partitioningStrategy=pattern")) {
            assertEquals(List.of("app"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
            assertEquals(List.of("ERROR", "INFO", "WARN"), sortedRows(connection, "SELECT * FROM app"));
            assertEquals(List.of("2"), query(connection, "SELECT COUNT(*) FROM app WHERE level <> 'INFO'"));
        }
        try (Connection connection = connectTo(logs + "?partitioningStrategy=PATTERN&partitioningRegex=(.*)_02")) {
            assertEquals(List.of("app", "app_01"), column(connection.getMetaData().getTables(null, null, null, null), "TABLE_NAME")
                .stream().sorted().toList());
        }
    }
}
