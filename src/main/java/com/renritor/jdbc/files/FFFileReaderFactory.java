/*
 * Creates a reader of type R for one data file from the driver-wide properties P and the table's
 * properties TP; creation may throw IOException.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;

public interface FFFileReaderFactory<R extends FFFileReader<?>, P extends FFProperties, TP extends FFTableProperties> {

    R createReader(Path dataFile, P properties, TP tableProperties) throws IOException;

}
