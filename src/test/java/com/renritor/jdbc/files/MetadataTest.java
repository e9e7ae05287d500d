/*
 * Checks what DatabaseMetaData reports over the sample data when the connection is opened with
 * useInternalDb=false. That covers schemas for the root folder and its sub folder, tables with
 * their type and remarks, and one VARCHAR column per header field. It also checks that catalogs,
 * procedures and functions come back empty. The helper column collects the named columns of each
 * row into one string, joined by a space when more than one column is asked for.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetadataTest extends CsvTestSupport {

    @Test
    void schemasTablesColumnsAndTypes() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false")) {
            DatabaseMetaData meta = connection.getMetaData();
            // Files in the root folder form the schema "default" and files in sub form "sub". The
            // pattern "s%" is a LIKE-style pattern, so it keeps only schema names that start with
            // s.
            assertEquals(List.of("default", "sub"), column(meta.getSchemas(), "TABLE_SCHEM"));
            assertEquals(List.of("sub"), column(meta.getSchemas(null, "s%"), "TABLE_SCHEM"));

            try (ResultSet tables = meta.getTables(null, "default", "peo%", null)) {
                assertTrue(tables.next());
                assertEquals("people", tables.getString("TABLE_NAME"));
                assertEquals("TABLE", tables.getString("TABLE_TYPE"));
                String remarks = tables.getString("REMARKS");
                // The remarks are checked only as a prefix, so anything the driver appends after
                // metadataFile can change without failing this test. totalSize is the byte size of
                // people.csv as writeSampleData wrote it.
                assertTrue(remarks.startsWith("dataFiles=[" + dir.resolve("people.csv") + "];totalSize=40;metadataFile=null;"), remarks);
                assertFalse(tables.next());
            }
            assertEquals(List.of("orders"), column(meta.getTables(null, "sub", null, null), "TABLE_NAME"));
            assertEquals(List.of("orders"), column(meta.getTables(null, "sub", null, new String[] {"TABLE"}), "TABLE_NAME"));
            // A VIEW filter finds nothing because TABLE is the only table type, as getTableTypes
            // confirms below.
            assertEquals(List.of(), column(meta.getTables(null, "sub", null, new String[] {"VIEW"}), "TABLE_NAME"));

            try (ResultSet columns = meta.getColumns(null, "default", "people", null)) {
                // There is no .ddl sidecar here, so each header field becomes a VARCHAR column, in
                // header order.
                assertEquals(List.of("id VARCHAR", "name VARCHAR", "dept VARCHAR"), column(columns, "COLUMN_NAME", "TYPE_NAME"));
            }
            assertEquals(List.of("TABLE"), column(meta.getTableTypes(), "TABLE_TYPE"));
            assertTrue(column(meta.getTypeInfo(), "TYPE_NAME").containsAll(List.of("INTEGER", "VARCHAR", "DATE")));
            // No catalogs, procedures or functions are reported, so the first next() on each
            // result returns false.
            assertFalse(meta.getCatalogs().next());
            assertFalse(meta.getProcedures(null, null, null).next());
            assertFalse(meta.getFunctions(null, null, null).next());
        }
    }
}
