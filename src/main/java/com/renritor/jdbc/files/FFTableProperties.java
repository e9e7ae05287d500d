package com.renritor.jdbc.files;

import org.jkiss.code.NotNull;

/**
 * Represents the properties of a table in the FFFS system.
 */
public interface FFTableProperties {

    /**
     * Returns the checksum of the table properties.
     *
     * @return the checksum of the table properties
     */
    long checksum();

    /**
     * Returns a string representation of the table properties.
     *
     * @return a string representation of the table properties
     */
    @NotNull
    String remarks();
}
