package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.Optional;

/**
 * Wraps a file reader to skip the first rows of each table and to cap how many rows are returned.
 */
public class OffsetLimitFileReader<T> implements FFFileReader<T> {

    private final FFFileReader<T> underlyingReader;
    private final long offset; // Number of rows to skip
    private final long limit;  // Max number of rows to return
    private long rowsRead = 0; // Counter for rows read

    private OffsetLimitFileReader(FFFileReader<T> underlyingReader, long offset, long limit) {
        this.underlyingReader = underlyingReader;
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * Table values take precedence over driver values. firstRow 3 gives offset 2, so the third row
     * is returned first; a rowCount of 0 leaves the limit unbounded.
     */
    public static <T> FFFileReader<T> wrap(FFFileReader<T> reader, FFProperties properties, FFTableProperties tableProperties) {
        // The first row is counted from one, so we subtract one to make the offset zero-based.
        // Properties might have invalid values <= 0, so we ignore them.
        long effectiveOffset = Optional.
            ofNullable(tableProperties.firstRow())
            .or(() -> Optional.of(properties.firstRow()))
            .filter(it -> it > 0)
            .orElse(1L) - 1L;
        long effectiveLimit = Optional.
            ofNullable(tableProperties.rowCount())
            .or(() -> Optional.of(properties.rowCount()))
            .filter(it -> it > 0)
            .orElse(Long.MAX_VALUE);
        return new OffsetLimitFileReader<>(
            reader,
            effectiveOffset,
            effectiveLimit
        );
    }

    public FFFileReader<T> getUnderlyingReader() { 
        return underlyingReader; 
    }

    @Override
    public boolean openNextTable() throws IOException {
        // The counter resets per table, so offset and limit apply to each table separately.
        rowsRead = 0;
        return underlyingReader.openNextTable();
    }

    @Override
    public String getCurrentTable() {
        return underlyingReader.getCurrentTable();
    }

    @Override
    public T[] readRow() throws IOException {
        // 1. Skip rows until we reach the offset
        while (rowsRead < offset) {
            T[] skippedRow = underlyingReader.readRow();
            if (skippedRow == null) {
                return null; // EOF reached before offset
            }
            rowsRead++;
        }

        // 2. Stop if we have reached the limit
        if (rowsRead - offset == limit) {
            return null;
        }

        // 3. Read the actual row
        T[] row = underlyingReader.readRow();
        if (row != null) {
            rowsRead++;
        }
        return row;
    }

    @Override
    public void close() throws IOException {
        underlyingReader.close();
    }
}
