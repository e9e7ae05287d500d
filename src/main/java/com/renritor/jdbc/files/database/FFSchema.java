/*
 * Holds the tables of one schema in a map sorted by table name. addTable stores a table under its
 * own name. When that name is already taken, it stores a renamed copy under the first free name
 * formed by appending _1, _2 and so on, and logs a warning. tables derives names from the stored
 * tables rather than from the map keys.
 */
package com.renritor.jdbc.files.database;

import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class FFSchema {

    private static final Logger log = Logger.getLogger(FFSchema.class.getName());

    private final FFSchemaName schemaName;
    private final SortedMap<FFTableName, FFTable<?, ?>> schemaTree = new TreeMap<>();

    public FFSchema(FFSchemaName schemaName) {
        this.schemaName = schemaName;
    }

    public FFSchemaName schemaName() {
        return schemaName;
    }
    
    /**
     * Collects into an unordered set, so callers do not get the map's sort order.
     */
    public Set<FFTableName> tables() {
        return schemaTree.values().stream().map(FFTable::tableName).collect(Collectors.toSet());
    }

    public FFTable<?, ?> table(FFTableName tableName) {
        return schemaTree.get(tableName);
    }

    public void addTable(FFTable<?, ?> table) {
        FFTable<?, ?> ffTable = schemaTree.putIfAbsent(table.tableName(), table);

        if (ffTable == null) {
            return;
        }

        String originalTableName = table.tableName().name();
        FFSchemaName schemaName = table.tableName().schema();
        FFTableName uniqueTableName = new FFTableName(schemaName, originalTableName);

        // The loop starts from the original name, which is known to be taken, so it always tries
        // suffixes. With orders and orders_1 present, the new table becomes orders_2.
        int i = 1;

        while (schemaTree.containsKey(uniqueTableName)) {
            uniqueTableName = new FFTableName(schemaName, originalTableName + "_" + i);
            i++;
        }

        log.warning("Rename duplicated table [oldTable=" + table.tableName().asString()
                + ", newTable=" + uniqueTableName.asString() + "]");

        // The incoming object is not stored; its renamed result is. The table already present
        // keeps the original name.
        FFTable<?, ?> renamed = table.rename(uniqueTableName);

        schemaTree.put(uniqueTableName, renamed);
    }

}
