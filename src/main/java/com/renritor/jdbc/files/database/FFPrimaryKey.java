/*
 * Immutable record of a table's primary key name and its key column names.
 */
package com.renritor.jdbc.files.database;

import java.util.List;

public record FFPrimaryKey(
        FFTableName tableName,
        String primaryKeyName,
        List<String> columnNames
) {
}
