/*
 * Defines a scan of one data source that reports the tables it found and the problems it met
 * together.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.List;

public interface FFDataSourceScanner<T, TP extends FFTableProperties, P extends FFProperties> {
    /**
     * Failures are carried as exceptions inside the returned FFResult, since no checked exception
     * is declared here.
     */
    FFResult<List<FFTable<T, TP>>, Exception> scan(
        final FFDataSource<P> dataSource
    );
}
