package com.renritor.jdbc.files;

import com.renritor.jdbc.files.utils.FFDriverUtils;

import org.jkiss.code.NotNull;

/**
 * Represents a fully qualified table name in the db-files system.
 *
 * @param schema the schema name
 * @param name   the table name
 */
public record FFTableName(@NotNull FFSchemaName schema, @NotNull String name) {

    /**
     * Converts the table name to a string representation.
     *
     * @return the table name as a string
     */
    public String asString() {
        // Only the table name is quoted here. The schema part uses its own asString formatting.
        return schema.asString() + "." + FFDriverUtils.quote(name);
    }
}
