package com.renritor.jdbc.files.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;

/**
 * One source of a JDBC URL: a file or folder with the properties that apply to it.
 */
public record FFDataSource<P extends FFProperties>(
    @NotNull Path path,
    @NotNull P properties
) {
    /**
     * Inverse of FFJdbcUrl's per-source parsing: the path, then "?" and the "name=value" pairs
     * joined by "&" when there are properties.
     */
    public String toURL() {
        final Map<String, String> parameters = properties.toMap();
        if (parameters.isEmpty()) {
            return path.toString();
        }
        return path + "?" + parameters.entrySet().stream()
            .map(it -> it.getKey() + FFJdbcUrl.PARAMETER_VALUE_SEPARATOR + it.getValue())
            .collect(Collectors.joining(FFJdbcUrl.PARAMETER_SEPARATOR));
    }
}
