/*
 * Names the file formats a driver can read and the file extensions tied to each.
 */
package com.renritor.jdbc.files.api;

import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public enum FFDataSourceFormat {

    DDL(Set.of("ddl", "sql")),
    CSV(Set.of("csv", "tsv", "txt")),
    EXCEL(Set.of("xlsx", "xls")),
    PARQUET(Set.of("parquet")),
    JSON(Set.of("json")),
    XML(Set.of("xml"));

    private final Set<String> fileExtensions;

    FFDataSourceFormat(Set<String> fileExtensions) {
        this.fileExtensions = fileExtensions;
    }

    @NotNull
    public Set<String> fileExtensions() {
        return fileExtensions;
    }

    /**
     * Returns null for null or blank input. Otherwise it matches the enum constant name
     * case-insensitively, so "csv" gives CSV, while an extension such as "tsv" makes valueOf throw
     * IllegalArgumentException.
     */
    public static FFDataSourceFormat parse(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return valueOf(value.toUpperCase());
    }
}
