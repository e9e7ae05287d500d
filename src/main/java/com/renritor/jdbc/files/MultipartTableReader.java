/*
 * Reads one table spread over the data files of its table source and presents them as a single row
 * stream. Files are opened one at a time in list order, and nextFile marks the next file to open.
 * Each file's first table is read, with an optional header row skipped. Once the reader is closed,
 * reads fail.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;

public class MultipartTableReader<T, R extends FFFileReader<T>, TP extends FFTableProperties, P extends FFProperties> implements FFTableReader<T> {

    protected final FFTable<T, TP> table;
    private final FFFileReaderFactory<R, P, TP> fileReaderFactory;
    private final P driverProperties;
    private final boolean skipFirstRow;

    /**
     * Holds the file currently being read; it stays null until the first readRow call.
     */
    private R fileReader;
    /**
     * Index of the next entry in the source's data file list, never decreased, so each file is
     * opened at most once.
     */
    private int nextFile = 0;
    private boolean closed = false;

    public MultipartTableReader(FFTable<T, TP> table, FFFileReaderFactory<R, P, TP> fileReaderFactory, P driverProperties, boolean skipFirstRow) {
        this.table = table;
        this.fileReaderFactory = fileReaderFactory;
        this.driverProperties = driverProperties;
        this.skipFirstRow = skipFirstRow;
    }

    @Override
    public T[] readRow() throws IOException {
        // Reading after close throws IllegalStateException rather than returning null.
        ensureOpen();
        // Files are opened lazily here, so constructing the reader touches no file. A source with
        // no usable file returns null on the first call.
        if (fileReader == null) {
            if (!openNextFile()) {
                return null;
            }
        }
        T[] row = fileReader.readRow();
        // When a file runs out, the next files are opened until one gives a row.
        while (row == null) {
            fileReader.close();
            if (!openNextFile()) {
                // Returning null signals that every file is used up. Later calls return null
                // again, because nextFile has already reached the end.
                return null;
            }
            row = fileReader.readRow();
        }
        return row;
    }

    @Override
    public void close() throws IOException {
        // Repeated calls do nothing after the first, and the current file is closed only once by
        // this method.
        if (isClosed()) {
            return;
        }
        closed = true;
        if (fileReader != null) {
            fileReader.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private boolean openNextFile() throws IOException {
        if (fileReader != null) {
            fileReader.close();
        }
        // The stream ends when the files are used up. A file with no table, or without the
        // header row that skipFirstRow expects, is passed over for the next one.
        if (nextFile >= table.tableSource().dataFiles().size()) {
            return false;
        }
        Path path = table.tableSource().dataFiles().get(nextFile);
        // Each file reader is built with the driver properties and the properties of the table's
        // structure, so every file is read under the same settings.
        fileReader = fileReaderFactory.createReader(path, driverProperties, table.structure().properties());
        nextFile++;
        // The recursion passes over consecutive unusable files. For files a, b and c where a has
        // no table, b is opened next and the call returns true if b has a table.
        if (!fileReader.openNextTable()) {
            return openNextFile();
        }
        // Skip the header row of each file.
        if (skipFirstRow) {
            T[] read = fileReader.readRow();
            // A file that ends right after its header counts as empty, and the next file is tried.
            if (read == null) {
                return openNextFile();
            }
        }
        return true;
    }

    private void ensureOpen() {
        if (isClosed()) {
            throw new IllegalStateException("Reader is closed");
        }
    }
}
