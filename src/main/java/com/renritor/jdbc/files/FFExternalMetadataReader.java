package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

/**
 * This class goal is to read external files to get metadata
 * @param <P> the type of {@link FFTableProperties}
 */
public interface FFExternalMetadataReader<P extends FFTableProperties> {
    <T> List<FFTableDefinition<T, P>> readTableDefinitions(
        final FFSchemaName schemaName,
        final Path path
    ) throws IOException, SQLException;

    <T> List<FFTableDefinition<T, P>> readTableDefinitionsFromScript(
        final FFSchemaName schemaName,
        final String script
    ) throws SQLException;
}
