/*
 * Names tables after the folder path of their data file relative to the data source root. Files
 * directly in the root, or the root itself, get the default schema. Deeper files get a schema made
 * of their folder names joined by the configured separator. Every table source name keeps its own
 * text as the table name, and all names from one file share the schema.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;

import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

public class GenericTableNameFactory implements FFTableNameFactory {

    private final FFDataSource<? extends FFProperties> dataSource;

    public GenericTableNameFactory(FFDataSource<? extends FFProperties> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<FFTableName> createTableNames(
        Path file,
        List<String> tableSourceNames
    ) {
        Path root = dataSource.path();
        FFProperties properties = dataSource.properties();
        // relativize expects the file to lie under the root, so the name count is taken relative
        // to it.
        Path relativized = root.relativize(file);
        if (relativized.getNameCount() <= 1) {
            FFSchemaName schemaName = new FFSchemaName(properties.defaultSchema());
            return tableSourceNames.stream()
                .map(it -> new FFTableName(schemaName, it))
                .toList();
        }
        // For example, with root "/data", file "/data/sales/2023/a.csv" and separator "_", the
        // relative path is "sales/2023/a.csv" and the schema becomes "sales_2023".
        StringJoiner stringJoiner = new StringJoiner(properties.subfolderNameSeparator());
        Path folder = relativized.getParent();
        if (folder != null) {
            folder.forEach(path -> {
                Path name = path.getFileName(); 
                if (name != null) {
                    stringJoiner.add(name.toString());
                }
            });
        }
        FFSchemaName schemaName = new FFSchemaName(stringJoiner.toString());
        return tableSourceNames.stream()
            .map(it -> new FFTableName(schemaName, it))
            .toList();
    }
}
