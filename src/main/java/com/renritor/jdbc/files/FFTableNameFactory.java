/*
 * Derives a schema-qualified table name for each table source name found in a data file.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableName;

import java.nio.file.Path;
import java.util.List;

public interface FFTableNameFactory {
    List<FFTableName> createTableNames(
        Path file,
        List<String> tableSourceNames
    );
}
