package com.renritor.jdbc.files;

import com.renritor.jdbc.files.utils.FFByteUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.CRC32;

/**
 * Represents a table in a database.
 *
 * @param <T> the type of the raw column type of the table
 * @param <P> the type of the properties associated with the table structure
 */
public class FFTable<T, P extends FFTableProperties> {

    /**
     * The qualifier of the table.
     */
    private final FFTableName qualifier;
    /**
     * The structure of the table.
     */
    private final FFTableStructure<T, P> structure;
    /**
     * The table source of the table.
     */
    private final FFTableSource tableSource;
    /**
     * The factory for creating readers for the table.
     */
    private final FFTableReaderFactory<T, P> readerFactory;

    /**
     * Constructs a new {@link FFTable} with the specified parameters.
     *
     * @param qualifier     the qualifier of the table
     * @param structure     the structure of the table
     * @param tableSource   the table source of the table
     * @param readerFactory the factory for creating readers for the table
     */
    public FFTable(
        final FFTableName qualifier,
        final FFTableStructure<T, P> structure,
        final FFTableSource tableSource,
        final FFTableReaderFactory<T, P> readerFactory
    ) {
        this.qualifier = qualifier;
        this.structure = structure;
        this.tableSource = tableSource;
        this.readerFactory = readerFactory;
    }

    /**
     * Returns the qualifier of the table.
     *
     * @return the qualifier of the table
     */
    public FFTableName qualifier() {
        return qualifier;
    }

    /**
     * Returns the structure of the table.
     *
     * @return the structure of the table
     */
    public FFTableStructure<T, P> structure() {
        return structure;
    }

    /**
     * Returns the table source of the table.
     *
     * @return the table source of the table
     */
    public FFTableSource tableSource() {
        return tableSource;
    }

    /**
     * Creates a new reader for the table.
     * @return a new reader for the table
     * @throws IOException if an I/O error occurs while creating the reader
     */
    public FFTableReader<T> reader() throws IOException {
        return readerFactory.createReader(this);
    }

    /**
     * Returns a string representation of the remarks associated with the table.
     *
     * @return a string representation of the remarks
     */
    public String remarks() throws SQLException {
        // Properties remarks come first, followed by ";" only when they are non-empty; source
        // remarks follow without a trailing separator from this method. For example, "a" and
        // "dataFiles=[x];..." give "a;dataFiles=[x];...". An empty properties remark adds nothing.
        final String propertiesRemarks = structure.properties().remarks();
        final String tableSourceRemarks = tableSource.remarks();
        final StringBuilder stringBuilder = new StringBuilder();
        if (!propertiesRemarks.isEmpty()) {
            stringBuilder.append(propertiesRemarks).append(";");
        }
        if (!tableSourceRemarks.isEmpty()) {
            stringBuilder.append(tableSourceRemarks);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the CRC checksum of the table.
     *
     * @return the CRC checksum of the table
     * @throws IOException If an I/O error occurs while calculating the checksum
     */
    public long checksum() throws IOException {
        // The qualifier, structure checksum and source checksum are fed in this fixed order, so
        // changing any of them changes the result. SQLightTableManager compares this value with
        // its registry to decide whether to reload. getBytes uses the platform default charset.
        final CRC32 crc32 = new CRC32();
        crc32.update(qualifier.asString().getBytes());
        crc32.update(FFByteUtils.longToBytes(structure.checksum()));
        crc32.update(FFByteUtils.longToBytes(tableSource.checksum()));
        return crc32.getValue();
    }
}
