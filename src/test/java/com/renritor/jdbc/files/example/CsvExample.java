/*
 * Command-line runner that splits its arguments into a URL, --name=value properties and SQL. It
 * opens a connection through DriverManager and prints the connection's warnings to stderr. It then
 * either walks the metadata of every table or runs each SQL argument, printing tab-separated
 * column labels and rows. Any exception ends the program with its message and exit code 1.
 */
package com.renritor.jdbc.files.example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Runner of the example driver: CsvExample &lt;jdbc-url&gt; [--name=value ...] [sql ...]. Without SQL it
 * lists the tables with their columns, keys and indexes; with SQL it prints each result.
 */
public class CsvExample {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: CsvExample <jdbc-url> [--name=value ...] [sql ...]");
        }
        Properties properties = new Properties();
        List<String> queries = new ArrayList<>();
        // Arguments after the URL become a property only when they start with -- and hold = after
        // at least one name character; anything else is taken as SQL. For example, --rowCount=3
        // gives name rowCount and value 3, while --=x has eq 2 and so counts as SQL.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].startsWith("--") && eq > 2) {
                properties.setProperty(args[i].substring(2, eq), args[i].substring(eq + 1));
            } else {
                queries.add(args[i]);
            }
        }
        // Loading the class runs its static initializer, which registers the driver with
        // DriverManager before getConnection looks for one.
        Class.forName(CsvExampleDriver.class.getName());
        try (Connection connection = DriverManager.getConnection(args[0], properties)) {
            for (SQLWarning w = connection.getWarnings(); w != null; w = w.getNextWarning()) {
                System.err.println("warning: " + w.getMessage());
            }
            // Listing and querying are alternatives: any SQL argument skips the table listing.
            if (queries.isEmpty()) {
                listTables(connection.getMetaData());
            }
            for (String sql : queries) {
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                    // Labels come from getColumnLabel, so column aliases print as written in the
                    // SQL.
                    int count = rs.getMetaData().getColumnCount();
                    StringJoiner labels = new StringJoiner("\t");
                    for (int i = 1; i <= count; i++) {
                        labels.add(rs.getMetaData().getColumnLabel(i));
                    }
                    System.out.println(labels);
                    while (rs.next()) {
                        StringJoiner row = new StringJoiner("\t");
                        for (int i = 1; i <= count; i++) {
                            // A SQL NULL read through getString is added to the StringJoiner as
                            // the text "null".
                            row.add(rs.getString(i));
                        }
                        System.out.println(row);
                    }
                }
            }
        }
    }

    private static void listTables(DatabaseMetaData meta) throws Exception {
        // Null patterns ask for every table in every schema. Each row's schema and name are then
        // passed unchanged to the per-table calls.
        try (ResultSet tables = meta.getTables(null, null, null, null)) {
            while (tables.next()) {
                String schema = tables.getString("TABLE_SCHEM");
                String table = tables.getString("TABLE_NAME");
                System.out.println(schema + "." + table);
                try (ResultSet rs = meta.getColumns(null, schema, table, null)) {
                    while (rs.next()) {
                        System.out.println("  " + rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
                    }
                }
                try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
                    while (rs.next()) {
                        System.out.println("  key " + rs.getString("PK_NAME") + " " + rs.getString("COLUMN_NAME"));
                    }
                }
                // unique=false asks for all indexes, not only unique ones, and approximate=false
                // asks for exact values.
                try (ResultSet rs = meta.getIndexInfo(null, schema, table, false, false)) {
                    while (rs.next()) {
                        System.out.println("  index " + rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME"));
                    }
                }
                // Each imported key prints the referenced schema, table and column, followed by
                // the local column that points to it.
                try (ResultSet rs = meta.getImportedKeys(null, schema, table)) {
                    while (rs.next()) {
                        System.out.println("  references " + rs.getString("PKTABLE_SCHEM") + "." + rs.getString("PKTABLE_NAME")
                            + "(" + rs.getString("PKCOLUMN_NAME") + ") from " + rs.getString("FKCOLUMN_NAME"));
                    }
                }
            }
        }
    }
}
