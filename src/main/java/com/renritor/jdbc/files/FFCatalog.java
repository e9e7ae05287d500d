/*
 * Holds one catalog's schemas in a map keyed by schema name, under a name that may be null.
 * FFDatabase finds a catalog first and then asks it for a schema by name.
 */
package com.renritor.jdbc.files;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class FFCatalog {
    @Nullable
    private final String name;
    private final Map<String, FFSchema> catalogTree = new HashMap<>();

    public FFCatalog(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String name() {
        return name;
    }

    @NotNull
    List<FFSchemaName> schemas() {
        return catalogTree.values().stream().map(FFSchema::qualifier).toList();
    }
    
    @Nullable
    public FFSchema schema(@NotNull String name) {
        return catalogTree.get(name);
    }
    
    public boolean addSchema(@NotNull FFSchema schema) {
        // putIfAbsent keeps the first schema registered under a name, so a later schema with the
        // same name is ignored and false is returned.
        if (catalogTree.putIfAbsent(schema.qualifier().name(), schema) == null) {
            return true;
        }
        return false;
    }

}
