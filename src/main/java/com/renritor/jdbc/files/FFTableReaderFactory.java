/*
 * Opens a row reader for a table; the scanner hands this factory to every table it builds.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;

public interface FFTableReaderFactory<T, P extends FFTableProperties> {

    FFTableReader<T> createReader(FFTable<T, P> table) throws IOException;
}
