package com.renritor.jdbc.files;

import java.io.IOException;

/**
 * Reads one table's rows in order until readRow returns null; close it after use.
 */
public interface FFTableReader<T> extends AutoCloseable {

    /**
     * Reads a row from the table.
     *
     * @return an array of objects representing the row or null if there are no more rows
     * @throws IOException if an I/O error occurs
     */
    T[] readRow() throws IOException;

    @Override
    void close() throws IOException;

    boolean isClosed();
}
