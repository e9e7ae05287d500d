package com.renritor.jdbc.files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;

/**
 * Base for readers that turn one file into table metadata for a given schema.
 */
public abstract class FFMetadataReader<T, P extends FFTableProperties> {

    protected static final int MAX_SAMPLE_ROWS = 5;
    private static final String DEFAULT_COLUMN_NAME_PREFIX = "column";

    /**
     * @param schemaName       the schema name
     * @param filePath         the file path
     * @return the tables
     */
    @NotNull
    public abstract List<FFTable<T, P>> readMetadata(
        FFSchemaName schemaName,
        Path filePath
    ) throws IOException;

    /**
     * Generates column names with prefix {@link FFMetadataReader#DEFAULT_COLUMN_NAME_PREFIX}.
     *
     * @param count the number of columns
     * @return the column names
     */
    @NotNull
    protected static String[] generateColumnNames(int count) {
        // Names are 1-based: count 3 gives column1, column2, column3; count 0 gives an empty
        // array.
        var columnNames = new String[count];
        for (int i = 0; i < count; i++) {
            columnNames[i] = DEFAULT_COLUMN_NAME_PREFIX + (i + 1);
        }
        return columnNames;
    }


    @NotNull
    protected static String[] makeNamesUnique(@NotNull String[] headers) {
        Map<String, Integer> headerCountMap = new HashMap<>();
        var uniqueHeaders = new String[headers.length];

        for (int i = 0; i < headers.length; i++) {
            String columnName = headers[i];
            // Check if the column name is null or empty and set a default name
            if (columnName == null || columnName.trim().isEmpty()) {
                columnName = DEFAULT_COLUMN_NAME_PREFIX;
            }
            // Check if the column name already exists and increment the suffix
            if (headerCountMap.containsKey(columnName)) {
                int count = headerCountMap.get(columnName) + 1;
                // A suffixed name that is taken already, such as a header "a1", is skipped.
                while (headerCountMap.containsKey(columnName + count)) {
                    count++;
                }
                headerCountMap.put(columnName, count);
                uniqueHeaders[i] = columnName + count;
                headerCountMap.put(uniqueHeaders[i], 0);
            } else {
                // The map stores how many repeats of a name were seen; the first occurrence keeps
                // its name unchanged.
                headerCountMap.put(columnName, 0);
                uniqueHeaders[i] = columnName;
            }
        }
        return uniqueHeaders;
    }
}
