/*
 * A table name made of a schema and a name, where the name part compares, matches and hashes
 * without regard to case while the schema uses its own rules, so "Orders" and "ORDERS" in the same
 * schema are one key.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.utils.FFDriverUtils;

/**
 * Represents a fully qualified table name consisting of a schema and table name.
 */
public record FFTableName(FFSchemaName schema, String name) implements Comparable<FFTableName> {

    public String asString() {
        // Renders as the schema's own string, a dot, and the quoted name.
        return this.schema.asString() + "." + FFDriverUtils.quote(name);
    }

    @Override
    public int compareTo(FFTableName o) {
        int result = this.schema.compareTo(o.schema);
        if (result == 0) {
            result = this.name.compareToIgnoreCase(o.name);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FFTableName that = (FFTableName) o;
        return schema.equals(that.schema) && name.equalsIgnoreCase(that.name);
    }

    @Override
    public int hashCode() {
        // Lowercasing before hashing keeps names that differ only in case in the same bucket, as
        // equals requires.
        return 31 * schema.hashCode() + name.toLowerCase().hashCode();
    }
}
