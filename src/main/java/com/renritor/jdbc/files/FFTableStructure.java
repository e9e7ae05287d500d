package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.utils.FFByteUtils;

import java.util.zip.CRC32;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Represents the structure of a table in the file system.
 *
 * @param <T> the type of the raw column type of the table
 * @param <P> the type of the properties associated with the table
 */
public record FFTableStructure<T, P extends FFTableProperties>(
    @NotNull ColumnInfo<T>[] columns,
    @NotNull P properties,
    @Nullable String ddl
) {

    /**
     * The checksum depends on the column order, names and types, the properties checksum, and the
     * DDL when it is present. A null DDL adds nothing.
     */
    public long checksum() {
        final CRC32 crc32 = new CRC32();
        for (final ColumnInfo<T> column : columns) {
            crc32.update(column.columnName().getBytes());
            crc32.update(column.type());
        }
        crc32.update(FFByteUtils.longToBytes(properties.checksum()));
        if (ddl != null) {
            crc32.update(ddl.getBytes());
        }
        return crc32.getValue();
    }
}
