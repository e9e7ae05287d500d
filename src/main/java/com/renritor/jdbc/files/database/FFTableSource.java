package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.api.FFDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Represents the source files of a table in a database.
 *
 * @param dataSource   the data source the files were found in
 * @param dataFiles   list of data files for the table
 * @param metadataFile nullable metadata file for the table
 */
public record FFTableSource(@Nullable FFDataSource<?> dataSource, @NotNull List<Path> dataFiles, @Nullable Path metadataFile) {

    /**
     * Creates a new instance of FFTableSource with the specified data files and no metadata file.
     * @param dataFiles list of data files for the table
     */
    public FFTableSource(final List<Path> dataFiles) {
        this(null, dataFiles, null);
    }

    /**
     * Returns the checksum of the data files and metadata file.
     * @return the checksum of the data files and metadata file
     * @throws IOException If an I/O error occurs while reading the files
     */
    public long checksum() throws IOException {
        // Each data file adds its path and last-modified time, in list order, so touching a file
        // changes the checksum. The metadata file adds only its path, so editing it in place
        // leaves the checksum unchanged. A missing data file throws IOException.
        final CRC32 crc32 = new CRC32();
        for (final Path p : dataFiles) {
            crc32.update(p.toString().getBytes());
            crc32.update(Files.getLastModifiedTime(p).toString().getBytes());
        }
        if (metadataFile != null) {
            crc32.update(metadataFile.toString().getBytes());
        }
        return crc32.getValue();
    }

    /**
     * Returns a string representation of the table source.
     * @return a string representation of the table source
     */
    public String remarks() {
        final StringBuilder sb = new StringBuilder();
        toPropertiesMap().forEach((k, v) -> sb.append(k).append("=").append(v).append(";"));
        return sb.toString();
    }

    /**
     * The entries that remarks() writes, in order: dataFiles, totalSize and metadataFile.
     * @return the table source's properties by name
     */
    public Map<String, Object> toPropertiesMap() {
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("dataFiles", dataFiles);
        properties.put("totalSize", totalSize());
        properties.put("metadataFile", metadataFile);
        return properties;
    }

    private long totalSize() {
        return dataFiles.stream().mapToLong(file -> {
            try {
                return Files.size(file);
            } catch (final IOException ex) {
                // An unreadable file counts as 0 bytes in totalSize instead of failing the
                // remarks.
                return 0;
            }
        }).sum();
    }
}
