/*
 * Defines how one data file's metadata is read: listing the table names a source path can supply,
 * then building the structure of one chosen table from its schema, file path and properties.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface FFDataFileMetadataReader<T, P extends FFTableProperties> {
    /**
     * Possible table names for this data file.
     */
    List<String> getTableSourceNames(
        final Path sourcePath
    ) throws IOException;

    /**
     * Builds the structure for a single table name, using properties of the same type P that the
     * reader is declared with; file access failures surface as IOException.
     */
    FFTableStructure<T, P> getTableStructure(
        final FFSchemaName schemaName,
        final Path filePath,
        final String tableName,
        final P properties
    ) throws IOException;
}
