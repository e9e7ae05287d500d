package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

/**
 * Interface for parsing table properties from raw text options.
 *
 * @param <T> the type of extracted table properties
 */
public interface FFTablePropertiesParser<T extends FFTableProperties> {

    /**
     * Parse table properties based on provided text properties.
     *
     * @param rawProperties raw text properties
     * @return parsed table properties
     */
    T parseTableProperties(Map<String, String> rawProperties);

}
