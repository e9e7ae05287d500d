/*
 * An immutable table description; each with* method returns a copy with one component replaced.
 * checksum() covers the columns' names, labels and type codes, each index's own checksum and the
 * ddl text, but not the primary key or the properties, so changing only those leaves the checksum
 * unchanged.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.utils.FFByteUtils;

import java.util.List;
import java.util.zip.CRC32;

/**
 * Represents the structure of a table including its columns and metadata.
 */
public record FFTableStructure<T, P extends FFTableProperties>(
    FFPrimaryKey primaryKey,
    List<ColumnInfo<T>> columns,
    List<FFIndex> indices,
    P properties,
    String ddl
) implements FFChecksumable {

    public FFTableStructure(List<ColumnInfo<T>> columns, P properties) {
        // Shortcut for a structure with no primary key, no indices and no ddl.
        this(null, columns, List.of(), properties, null);
    }

    public FFTableStructure<T, P> withPrimaryKey(FFPrimaryKey primaryKey) {
        return new FFTableStructure<>(primaryKey, columns, indices, properties, ddl);
    }

    public FFTableStructure<T, P> withColumns(List<ColumnInfo<T>> columns) {
        return new FFTableStructure<>(primaryKey, columns, indices, properties, ddl);
    }

    public FFTableStructure<T, P> withIndices(List<FFIndex> indexes) {
        return new FFTableStructure<>(primaryKey, columns, indexes, properties, ddl);
    }

    public FFTableStructure<T, P> withProperties(P properties) {
        return new FFTableStructure<>(primaryKey, columns, indices, properties, ddl);
    }

    public FFTableStructure<T, P> withDDL(String ddl) {
        return new FFTableStructure<>(primaryKey, columns, indices, properties, ddl);
    }

    @Override
    public long checksum() {
        CRC32 crc32 = new CRC32();
        for (ColumnInfo<T> column : columns) {
            // Each column's name and label must be non-null, otherwise getBytes throws.
            crc32.update(column.columnName().getBytes());
            crc32.update(column.columnLabel().getBytes());
            // CRC32.update(int) takes only the low eight bits of the type code.
            crc32.update(column.type());
        }
        for (FFIndex index : indices) {
            crc32.update(FFByteUtils.longToBytes(index.checksum()));
        }
        // A null ddl adds nothing, so such a structure hashes by its columns and indices alone.
        if (ddl != null) {
            crc32.update(ddl.getBytes());
        }
        return crc32.getValue();
    }
}
