package com.renritor.jdbc.files.database;

/**
 * Represents the complete definition of a table including its name and structure.
 */
public record FFTableDefinition<T, TP extends FFTableProperties>(FFTableName tableName, FFTableStructure<T, TP> tableStructure) {
}
