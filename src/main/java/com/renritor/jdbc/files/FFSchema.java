/*
 * Holds the tables of one schema, keyed by table name. The first table added under a name is kept,
 * and later ones with the same name are rejected.
 */
package com.renritor.jdbc.files;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class FFSchema {

    @NotNull
    private final FFSchemaName qualifier;
    /**
     * Keyed by the table qualifier's name, so tables with equal names collide.
     */
    private final Map<String, FFTable<?, ?>> schemaTree;

    public FFSchema(@NotNull FFSchemaName qualifier) {
        this.schemaTree = new HashMap<>();
        this.qualifier = qualifier;
    }


    @NotNull
    public FFSchemaName qualifier() {
        return qualifier;
    }

    @NotNull
    public List<FFTableName> tables() {
        // The order follows the HashMap, not the order in which tables were added.
        return schemaTree
                .values()
                .stream()
                .map(FFTable::qualifier)
                .toList();
    }

    @Nullable
    public FFTable<?, ?> table(String name) {
        return schemaTree.get(name);
    }

    /**
     * Returns false and keeps the existing table when the name is already taken.
     */
    public boolean addTable(FFTable<?, ?> table) {
        var result = schemaTree.putIfAbsent(table.qualifier().name(), table);
        if (result == null) {
            return true;
        }
        return false;
    }

}
