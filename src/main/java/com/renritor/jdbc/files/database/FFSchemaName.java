/*
 * Names a schema with an optional catalog, formats it as a quoted, dot-separated string, and sorts
 * by catalog and then by name.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.util.Comparator;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public record FFSchemaName(
    @Nullable String catalog,
    @NotNull String name
) implements Comparable<FFSchemaName> {
    /**
     * Catalog first, with no catalog before any, then name; zero exactly when equals is true.
     */
    private static final Comparator<FFSchemaName> ORDER = Comparator
        .comparing(FFSchemaName::catalog, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
        .thenComparing(FFSchemaName::name);

    /**
     * For sources with no catalog level.
     */
    public FFSchemaName(@NotNull String name) {
        this(null, name);
    }

    /**
     * Each part is quoted on its own and the catalog is left out when null, so catalog c and
     * schema s give quoted c, then ".", then quoted s.
     */
    public String asString() {
        var sb = new StringBuilder();
        if (catalog != null) {
            sb.append(FFDriverUtils.quote(catalog)).append(".");
        }
        return sb
            .append(
                FFDriverUtils.quote(name))
            .toString();
    }

    @Override
    public int compareTo(FFSchemaName o) {
        // Uses ORDER, so names without a catalog sort first.
        return ORDER.compare(this, o);
    }
}
