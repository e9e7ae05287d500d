package com.renritor.jdbc.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.CRC32;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Represents the source files of a table in a database.
 *
 * @param dataFiles   list of data files for the table
 * @param metadataFile nullable metadata file for the table
 */
public record FFTableSource(@NotNull List<Path> dataFiles, @Nullable Path metadataFile) {

    /**
     * Creates a new instance of FFTableSource with the specified data files and no metadata file.
     * @param dataFiles list of data files for the table
     */
    public FFTableSource(final List<Path> dataFiles) {
        this(dataFiles, null);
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
        return new StringBuilder()
            .append("dataFiles=").append(dataFiles).append(";")
            .append("totalSize=").append(dataFiles.stream().mapToLong(file -> {
                try {
                    return Files.size(file);
                } catch (final IOException ex) {
                    // An unreadable file counts as 0 bytes in totalSize instead of failing the
                    // remarks.
                    return 0;
                }
            }).sum()).append(";")
            .append("metadataFile=").append(metadataFile).append(";")
            .toString();
    }
}
