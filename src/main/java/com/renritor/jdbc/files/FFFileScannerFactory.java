/*
 * Creates a scanner returning tables with value type T and table properties TP for a data source
 * with properties P; it also receives a CompletableFuture named cancelled and may throw
 * IOException.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface FFFileScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
    FFFileScanner<T, TP> createScanner(FFDataSource<P> dataSource, CompletableFuture<Void> cancelled) throws IOException;
}
