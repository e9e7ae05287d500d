/*
 * Keeps one catalog's schemas in a map keyed by schema name. addSchema registers a schema only if
 * its name is not yet present, schema looks one up by name, and schemas lists their qualified
 * names in no fixed order.
 */
package com.renritor.jdbc.files.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class FFCatalog {

    @Nullable
    private final String catalogName;

    /**
     * A plain HashMap with no synchronization.
     */
    private final Map<String, FFSchema> catalogTree = new HashMap<>();

    public FFCatalog(@Nullable String catalogName) {
        this.catalogName = catalogName;
    }

    @Nullable
    public String catalogName() {
        return catalogName;
    }

    @NotNull
    List<FFSchemaName> schemas() {
        return catalogTree.values().stream()
            .map(FFSchema::schemaName)
            .toList();
    }

    @Nullable
    public FFSchema schema(@NotNull String name) {
        return catalogTree.get(name);
    }

    public boolean addSchema(@NotNull FFSchema schema) {
        // For a duplicate name, the existing schema stays in place and false is returned.
        if (catalogTree.putIfAbsent(schema.schemaName().name(), schema) == null) {
            return true;
        }
        return false;
    }
}
