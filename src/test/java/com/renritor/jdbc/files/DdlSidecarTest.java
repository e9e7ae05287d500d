/*
 * Checks that a '.ddl' file next to a data file, named after it with '.ddl' added, supplies that
 * table's metadata: primary, unique and foreign keys, indexes, column types and even the table
 * name. The results are read back through DatabaseMetaData and typed getters on query results. It
 * also checks a foreign key into another schema. It checks that a sidecar that does not parse
 * breaks only its own table and that closing leaves no thread running.
 */
package com.renritor.jdbc.files;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DdlSidecarTest extends CsvTestSupport {

    private void writePeopleWithDdl() throws IOException {
        writeSampleData();
        // people gets a primary key, a unique name, a foreign key to dept and a plain index on
        // dept.
        write("people.csv.ddl",
            "CREATE TABLE people (id INTEGER PRIMARY KEY, name VARCHAR(50) UNIQUE, dept INTEGER REFERENCES dept (id));",
            "CREATE INDEX people_dept ON people (dept);");
    }

    @Test
    void keysAndIndexesComeFromTheSidecar() throws Exception {
        writePeopleWithDdl();
        write("team.csv", "lead,deputy,a,b", "1,2,3,1");
        // team holds four unnamed foreign keys, all to people(id).
        write("team.csv.ddl", "CREATE TABLE team (lead INTEGER REFERENCES people (id), deputy INTEGER REFERENCES people (id),"
            + " a INTEGER, b INTEGER, FOREIGN KEY (a) REFERENCES people (id), FOREIGN KEY (b) REFERENCES people (id));");
        try (Connection connection = connect("useInternalDb=false")) {
            DatabaseMetaData meta = connection.getMetaData();
            // The primary key first, then the unique column.
            assertEquals(List.of(
                    "id 1 \"default\".\"people\".\"PK_people\" PRIMARY KEY",
                    "name 1 \"UNIQUE_PEOPLE_NAME_IDX_key\" UNIQUE"),
                column(meta.getPrimaryKeys(null, "default", "people"), "COLUMN_NAME", "KEY_SEQ", "PK_NAME", "KEY_KIND"));
            // With unique=false all three indexes come back. The primary key index is named
            // PK_people_idx, the unique column's index UNIQUE_PEOPLE_NAME_IDX, and the CREATE
            // INDEX keeps its own name with NON_UNIQUE true.
            assertEquals(List.of("PK_people_idx id false", "UNIQUE_PEOPLE_NAME_IDX name false", "people_dept dept true"),
                column(meta.getIndexInfo(null, "default", "people", false, false), "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE"));
            // With unique=true only the two unique indexes are left.
            assertEquals(List.of("PK_people_idx", "UNIQUE_PEOPLE_NAME_IDX"),
                column(meta.getIndexInfo(null, "default", "people", true, false), "INDEX_NAME"));
            // The REFERENCES on people.dept becomes one imported key pointing at dept.id in the
            // schema default.
            assertEquals(List.of("default dept id people dept"),
                column(meta.getImportedKeys(null, "default", "people"), "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME"));
            // The same key seen from dept is an exported key.
            assertEquals(List.of("dept id people dept"),
                column(meta.getExportedKeys(null, "default", "dept"), "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME"));
            // dept has no sidecar and so no primary key.
            assertEquals(List.of(), column(meta.getPrimaryKeys(null, "default", "dept"), "COLUMN_NAME"));
            // Unnamed keys to the same target, on columns and on the table, each keep their own name.
            assertEquals(List.of("lead", "deputy", "a", "b"), column(meta.getImportedKeys(null, "default", "team"), "FKCOLUMN_NAME"));
        }
    }

    @Test
    void aForeignKeyToAnotherSchema() throws Exception {
        writeSampleData();
        // log lies in the audit subfolder, so it belongs to the schema audit, and its key names
        // its target with a schema, as sub.orders.
        write("audit/log.csv", "oid,note", "100,ok");
        write("audit/log.csv.ddl", "CREATE TABLE log (oid INTEGER, note VARCHAR, FOREIGN KEY (oid) REFERENCES sub.orders (oid));");
        try (Connection connection = connect("useInternalDb=false")) {
            DatabaseMetaData meta = connection.getMetaData();
            assertEquals(List.of("sub orders oid audit log oid"), column(meta.getImportedKeys(null, "audit", "log"),
                "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME"));
            // The key is exported only from sub.orders.
            assertEquals(List.of("audit log oid"), column(meta.getExportedKeys(null, "sub", "orders"),
                "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME"));
            // A table named orders looked up in default is not the target.
            assertEquals(List.of(), column(meta.getExportedKeys(null, "default", "orders"), "FKTABLE_NAME"));
        }
    }

    @Test
    void typesAndTableNameComeFromTheSidecar() throws Exception {
        writePeopleWithDdl();
        write("staff.csv", "code,since", "7,2020-01-31");
        // The sidecar's CREATE TABLE says employees, so staff.csv is listed and queried as
        // employees, not staff.
        write("staff.csv.ddl", "CREATE TABLE employees (code INTEGER, since DATE);");
        try (Connection connection = connect("useInternalDb=false")) {
            DatabaseMetaData meta = connection.getMetaData();
            // Types come from the sidecar: VARCHAR(50) is reported as VARCHAR, without its length.
            assertEquals(List.of("id INTEGER", "name VARCHAR", "dept INTEGER"),
                column(meta.getColumns(null, "default", "people", null), "COLUMN_NAME", "TYPE_NAME"));
            assertEquals(List.of("dept", "employees", "people"), column(meta.getTables(null, "default", null, null), "TABLE_NAME").stream().sorted().toList());
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM people")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt("id"));
                // getObject returns an Integer, so the text in the file is converted to the
                // declared INTEGER.
                assertEquals(Integer.valueOf(10), rs.getObject("dept"));
                assertEquals("Ann", rs.getObject("name"));
            }
            // The DATE value reads back through getString in the same form it was written.
            assertEquals(List.of("7,2020-01-31"), query(connection, "SELECT * FROM employees"));
        }
        try (Connection connection = connect()) {
            // With the default internal database the typed columns compare as numbers: dept = 10
            // and id > 2 leave only Cid.
            assertEquals(List.of("Cid"), query(connection, "SELECT name FROM people WHERE dept = 10 AND id > 2"));
        }
    }

    @Test
    void aBrokenSidecarFailsOnlyItsOwnTable() throws Exception {
        writeSampleData();
        // The statement stops before ')' and ';', so it does not parse.
        write("people.csv.ddl", "CREATE TABLE people (id INTEGER");
        // Threads alive before connecting; any thread started while the tables are read must be
        // gone after close.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (Connection connection = connect("useInternalDb=false")) {
            DatabaseMetaData meta = connection.getMetaData();
            // Only asking for the columns of people fails.
            SQLException broken = assertThrows(SQLException.class, () -> meta.getColumns(null, "default", "people", null));
            assertTrue(broken.getMessage().contains("Failed to map table definitions"), broken.getMessage());
            // sub.orders has no sidecar, so every column is VARCHAR, and it is still described.
            assertEquals(List.of("oid VARCHAR", "pid VARCHAR", "amount VARCHAR"),
                column(meta.getColumns(null, "sub", "orders", null), "COLUMN_NAME", "TYPE_NAME"));
        }
        // Threads alive now that were not alive before connecting.
        Set<Thread> left = new HashSet<>(Thread.getAllStackTraces().keySet());
        left.removeAll(before);
        assertEquals(Set.of(), left, "threads still running after the connection closed");
    }
}
