package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.List;

/**
 * A scanner that scans the data source data files and return the tables schema.
 */
public interface FFFileScanner<T, TP extends FFTableProperties> {
    /**
     * Scans the files of the given file group and returns table metadata.
     */
    List<FFTable<T, TP>> scan(
        FFDataSource<?> dataSource,
        FFFileGroup fileGroup
    ) throws IOException;

}
