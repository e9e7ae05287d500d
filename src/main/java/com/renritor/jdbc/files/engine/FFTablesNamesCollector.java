/*
 * Walks a parsed statement, records an FFTableName for each table it reaches, and rewrites that
 * table reference to the quoted "schema"."name" form. collectTableNames creates a collector,
 * initialises it, lets the statement accept it and returns the result, so each call starts with an
 * empty set.
 */
package com.renritor.jdbc.files.engine;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;

/**
 * SQL parser visitor that collects the table names referenced in a statement.
 */
public class FFTablesNamesCollector extends FFRealTablesNamesFinder {
    private final String defaultSchemaName;
    /**
     * Relies on FFTableName equality, so references that differ only in the case of the table name
     * are stored once.
     */
    private final Set<FFTableName> tableNames = new HashSet<>();

    private FFTablesNamesCollector(String defaultSchemaName) {
        this.defaultSchemaName = defaultSchemaName;
    }

    static Set<FFTableName> collectTableNames(String defaultSchema, Statement statement) {
        FFTablesNamesCollector collector = new FFTablesNamesCollector(defaultSchema);
        // Initialisation happens before the visit starts.
        collector.init(true);
        statement.accept(collector);
        return collector.tableQualifiers();
    }

    /**
     * A read-only view of the collector's own set.
     */
    Set<FFTableName> tableQualifiers() {
        return Collections.unmodifiableSet(tableNames);
    }

    @Override
    public void visit(Table table) {
        List<String> nameParts = table.getNameParts();
        // Only "name" or "schema.name" is allowed; a three-part name such as
        // "catalog.schema.table" is rejected.
        if (nameParts.size() > 2) {
            throw new IllegalArgumentException("Table name must not contain more than two parts: " + table.getName());
        }
        // Part 0 is the table name and part 1 the schema; e.g. "sales.orders" gives schema
        // "sales", while plain "orders" uses the default schema.
        String schema = nameParts.size() > 1 ? FFDriverUtils.unquote(nameParts.get(1)) : defaultSchemaName;
        String name = FFDriverUtils.unquote(nameParts.get(0));
        tableNames.add(new FFTableName(new FFSchemaName(schema), name));
        // The statement then names the table as the internal database holds it: "schema"."name".
        table.setSchemaName(FFDriverUtils.quote(schema));
        table.setName(FFDriverUtils.quote(name));
    }
}
