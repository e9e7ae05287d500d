package com.renritor.jdbc.files;

import com.renritor.jdbc.files.utils.FFDriverUtils;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public record FFSchemaName(
    @Nullable String catalog,
    @NotNull String name
) {

    public FFSchemaName(@NotNull String name) {
        this(null, name);
    }

    /**
     * Each part goes through FFDriverUtils.quote; with a catalog the parts are joined by ".",
     * otherwise only the name is returned.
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
}
