/*
 * Creates a scanner bound to one data source, receiving a future of no value alongside it;
 * building the scanner may fail with an IOException.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface FFDataSourceScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
    FFDataSourceScanner<T, TP, P> createDataSourceScanner(
        final FFDataSource<P> dataSource,
        final CompletableFuture<Void> process
    ) throws IOException;
}
