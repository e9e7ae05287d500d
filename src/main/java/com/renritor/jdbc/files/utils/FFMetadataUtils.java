/*
 * Naming helpers for tables and columns: locating a side-car .ddl metadata file, replacing dots
 * and quote characters in schema and table names, and producing column names that are non-blank
 * and unique regardless of case.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class FFMetadataUtils {
    public static final String METADATA_FILE_EXTENSION = "ddl";
    public static final String DEFAULT_COLUMN_NAME_PREFIX = "column";

    private FFMetadataUtils() {
    }

    /**
     * Looks first for the data file's full name plus .ddl, then for the logical name plus .ddl
     * beside it. So orders.csv is checked as orders.csv.ddl, then, with logical name orders, as
     * orders.ddl. Returns null when neither exists as a regular file.
     */
    public static Path findMetadataFile(Path dataFile, String logicalName) {
        String ddlFileName = dataFile.getFileName() + "." + METADATA_FILE_EXTENSION;
        Path metadataFilePath = dataFile.resolveSibling(ddlFileName);
        if (Files.isRegularFile(metadataFilePath)) {
            return metadataFilePath;
        }
        if (logicalName != null) {
            Path logicalDdlPath = dataFile.resolveSibling(logicalName + "." + METADATA_FILE_EXTENSION);
            if (Files.isRegularFile(logicalDdlPath)) {
                return logicalDdlPath;
            }
        }
        return null;
    }

    public static FFTableName normalizeTableName(FFTableName ffTableName) {
        FFSchemaName schemaName = ffTableName.schema();
        String tableName = ffTableName.name();
        return new FFTableName(new FFSchemaName(normalizeObjectName(schemaName.name())), normalizeObjectName(tableName));
    }

    /**
     * Each dot, double quote, single quote or backtick becomes an underscore and everything else
     * is kept, so my.table gives my_table and the length never changes.
     */
    public static String normalizeObjectName(String objectName) {
        StringBuilder out = new StringBuilder(objectName.length());
        for (int i = 0; i < objectName.length(); i++) {
            char ch = objectName.charAt(i);
            switch (ch) {
                case '.', '"', '\'', '`' -> out.append('_');
                default -> out.append(ch);
            }
        }

        return out.toString();
    }

    /**
     * Names are numbered from one: a count of 3 gives column_1, column_2 and column_3, and zero
     * gives an empty array.
     */
    public static String[] generateColumnNames(int columnCount) {
        String[] result = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            result[i] = DEFAULT_COLUMN_NAME_PREFIX + "_" + (i + 1);
        }
        return result;
    }

    /**
     * Null or blank entries get the positional name column_ plus their 1-based index, and the rest
     * are trimmed. A generated name may still be renamed during deduplication if it clashes.
     */
    public static String[] normalizeColumnNames(String[] names) {
        String[] trimmedNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            trimmedNames[i] = name == null || name.isBlank() ? "column_" + (i + 1) : name.trim();
        }
        return deduplicateColumnNames(trimmedNames);
    }

    /**
     * Comparison ignores case, and every emitted name is recorded in lower case, so no two names
     * in the result are equal ignoring case. A repeated name takes the next free _N suffix: id,
     * ID, id_1 gives id, ID_1, id_1_1. For each original name, the map keeps the suffix to try
     * next.
     */
    private static String[] deduplicateColumnNames(String[] headers) {
        Map<String, Integer> nameCount = new HashMap<>();
        String[] result = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            String name = headers[i];
            String lowerName = name.toLowerCase();
            if (!nameCount.containsKey(lowerName)) {
                nameCount.put(lowerName, 1);
                result[i] = name;
            } else {
                // Duplicate found, append number suffix
                int count = nameCount.get(lowerName);
                String newName = name + "_" + count;
                String lowerNewName = newName.toLowerCase();
                while (nameCount.containsKey(lowerNewName)) {
                    count++;
                    newName = name + "_" + count;
                    lowerNewName = newName.toLowerCase();
                }
                result[i] = newName;
                nameCount.put(lowerName, count + 1);
                nameCount.put(lowerNewName, 1);
            }
        }
        return result;
    }
}
