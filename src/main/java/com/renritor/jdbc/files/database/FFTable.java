/*
 * Bundles one table's name, lazily evaluated structure, source and reader factory. The structure
 * is read through FFLazyValue.evaluate, so any IOException it raises reaches structure(),
 * checksum() and remarks(), where remarks() rethrows it as SQLException. reader() hands this table
 * to the factory, so a reader can reach all of these parts through it. checksum() folds the name,
 * the structure checksum and the source checksum into one CRC32. rename() returns a new table that
 * shares the source and factory and rebuilds the structure under the new name.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.utils.FFByteUtils;
import com.renritor.jdbc.files.utils.FFLazyValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Represents a table in a file-based database.
 * Responsible for providing access to table structure, name, and creating readers.
 */
public class FFTable<T, P extends FFTableProperties> {
    private final FFTableName tableName;
    /**
     * Evaluated on demand by structure(), checksum() and the renamed copy built by rename().
     */
    private final FFLazyValue<FFTableStructure<T, P>, IOException> structure;
    private final FFTableSource tableSource;
    private final FFTableReaderFactory<T, P> readerFactory;

    public FFTable(
        FFTableName tableName,
        FFLazyValue<FFTableStructure<T, P>, IOException> structure,
        FFTableSource tableSource,
        FFTableReaderFactory<T, P> readerFactory)
    {
        this.tableName = tableName;
        this.structure = structure;
        this.tableSource = tableSource;
        this.readerFactory = readerFactory;
    }

    public FFTableName tableName() {
        return tableName;
    }

    public FFTableStructure<T, P> structure() throws IOException {
        return structure.evaluate();
    }

    public FFTableSource tableSource() {
        return tableSource;
    }

    public FFTableReader<T> reader() throws IOException {
        // The factory gets the whole table, not just its source, so the reader can use its name,
        // structure and source together.
        return readerFactory.createReader(this);
    }

    public FFTableReaderFactory<T, P> readerFactory() {
        return readerFactory;
    }

    public String remarks() throws SQLException {
        // Produces a flat string of "key=value;" pairs, with structure properties first and then
        // source properties, e.g. "firstRow=2;rowCount=10;" followed by the source's entries. A
        // key present in both maps appears twice.
        StringBuilder sb = new StringBuilder();
        try {
            structure().properties().toPropertiesMap().forEach(
                (k, v) -> sb.append(k).append("=").append(v).append(";"));
        } catch (IOException e) {
            // Only structure evaluation is wrapped; the source's property map is read outside the
            // try.
            throw new SQLException(e);
        }
        tableSource.toPropertiesMap().forEach(
            (k, v) -> sb.append(k).append("=").append(v).append(";"));
        return sb.toString();
    }

    public long checksum() throws IOException {
        // Feeds the name bytes, then the structure checksum, then the source checksum in that
        // order, so a change to any of them, or to the order, changes the result.
        CRC32 crc32 = new CRC32();
        crc32.update(tableName.asString().getBytes());
        crc32.update(FFByteUtils.longToBytes(structure.evaluate().checksum()));
        crc32.update(FFByteUtils.longToBytes(tableSource.checksum()));
        return crc32.getValue();
    }

    /**
     * The new table keeps the same source and reader factory; only the metadata is rewritten, and
     * only when the new structure is first evaluated.
     */
    public FFTable<T, P> rename(FFTableName newTableName) {
        return new FFTable<>(
            newTableName,
            new FFLazyValue<FFTableStructure<T, P>, IOException>()
            {
                @Override
                protected FFTableStructure<T, P> initialize() throws IOException {
                    FFTableStructure<T, P> oldStructure = FFTable.this.structure.evaluate();
                    // Each column is copied with a null catalog and the new schema and table name;
                    // label, type, precision, reader and nullability are carried over as they are.
                    List<ColumnInfo<T>> cols = oldStructure.columns().stream()
                        .map(col -> new ColumnInfo<T>(
                            null,
                            newTableName.schema().name(),
                            newTableName.name(),
                            col.columnName(),
                            col.columnLabel(),
                            col.type(),
                            col.typeName(),
                            col.precision(),
                            col.reader(),
                            col.nullable()
                        )).toList();
                    // Each index now belongs to the new table, but targetTableName is copied
                    // unchanged, so an index pointing at another table keeps that target.
                    List<FFIndex> indices = oldStructure.indices().stream()
                        .map(index -> new FFIndex(
                            newTableName,
                            index.indexName(),
                            index.columnNames(),
                            index.expression(),
                            index.unique(),
                            index.isGenerated(),
                            index.targetTableName(),
                            index.targetColumnNames()
                        ))
                        .toList();
                    // Primary key, properties and ddl are reused from the old structure, so ddl
                    // still holds the old text.
                    return new FFTableStructure<>(
                        oldStructure.primaryKey(),
                        cols,
                        indices,
                        oldStructure.properties(),
                        oldStructure.ddl()
                    );
                }
            },
            tableSource,
            readerFactory
        );
    }
}
