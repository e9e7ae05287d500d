package com.renritor.jdbc.files;

import java.io.IOException;

public interface FFFileReader<T> extends AutoCloseable {

    /**
     * Moves to the next table in the file; its rows are read with readRow.
     */
    boolean openNextTable() throws IOException;

    String getCurrentTable();

    /**
     * Reads the next row of the current table.
     */
    T[] readRow() throws IOException;

    @Override
    void close() throws IOException;

}
