package com.renritor.jdbc.files.database;

import java.util.Map;

/**
 * Interface representing the properties of a table.
 * Provides methods to access table metadata and properties.
 */
public interface FFTableProperties {
    /**
     * Gets all table properties.
     *
     * @return A map of property names to property values
     */
    Map<String, String> toPropertiesMap();
    
    /**
     * Gets the first row offset for this table.
     *
     * @return The index of the first row to read, or null if not specified
     */
    default Long firstRow() {
        // Returns null when the key is absent. A present value that is not a valid long throws
        // NumberFormatException.
        return toPropertiesMap().containsKey(FIRST_ROW_TBL_PROPERTY) ?
            Long.parseLong(toPropertiesMap().get(FIRST_ROW_TBL_PROPERTY)) :
            null;
    }
    
    /**
     * Gets the number of rows in this table.
     *
     * @return The number of rows, or null if not specified
     */
    default Long rowCount() {
        return toPropertiesMap().containsKey(ROW_CNT_TBL_PROPERTY) ?
            Long.parseLong(toPropertiesMap().get(ROW_CNT_TBL_PROPERTY)) :
            null;
    }
    
    /**
     * Keys looked up in toPropertiesMap by firstRow() and rowCount().
     */
    public static final String FIRST_ROW_TBL_PROPERTY = "firstRow";
    public static final String ROW_CNT_TBL_PROPERTY = "rowCount";
}
