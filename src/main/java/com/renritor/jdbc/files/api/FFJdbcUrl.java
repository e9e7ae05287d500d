/*
 * Parses a JDBC URL into a prefix and one or more data sources, and can rebuild the URL from them.
 * The text after the prefix is split on ";" into source definitions. Each definition is split once
 * on "?" into a path and query parameters. The "fs" parameter is moved back onto the path, and the
 * other parameters override overridable driver properties for that source only.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.BaseJdbcUtils;
import com.renritor.jdbc.files.FFPropertiesFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.api.ObjectWithContextParameters;
import org.jkiss.code.NotNull;
import org.jkiss.utils.HttpUtils;

/**
 * Responsible for JDBC URL parsing.
 * Represents meaningful data parsed from the JDBC URL.
 */
public record FFJdbcUrl<P extends FFProperties>(
    @NotNull String prefix,
    @NotNull List<FFDataSource<P>> dataSources
) {
    public static final String DATA_SOURCE_SEPARATOR = ";";
    public static final String PARAMETER_VALUE_SEPARATOR = "=";
    public static final String PARAMETER_SEPARATOR = "&";

    /**
     * Sources are joined with ";" after the prefix; an empty list would give just the prefix.
     */
    public String toURL() {
        final String s = dataSources.stream()
            .map(FFDataSource::toURL)
            .reduce((a, b) -> a + DATA_SOURCE_SEPARATOR + b)
            .orElse("");
        return prefix + s;
    }

    @NotNull
    public static <P extends FFProperties> FFJdbcUrl<P> parse(
        @NotNull ObjectWithContextParameters object,
        @NotNull String prefix,
        @NotNull String url,
        @NotNull P defaultProperties,
        @NotNull FFPropertiesFactory<P> propertiesFactory
    ) throws IOException {
        final List<FFDataSource<P>> dataSources = new ArrayList<>();
        for (String s : definitions(prefix, url)) {
            final String definition = s.trim();
            final FFDataSource<P> dataSource = parseDataSource(
                object,
                definition,
                defaultProperties,
                propertiesFactory
            );
            dataSources.add(dataSource);
        }
        // Can happen even when the text after the prefix is not empty. For example, a remainder of
        // ";" splits into no elements, because split drops trailing empty strings.
        if (dataSources.isEmpty()) {
            throw new MalformedURLException("No valid data sources found in the JDBC URL.");
        }

        return new FFJdbcUrl<>(prefix, dataSources);
    }

    @NotNull
    private static <P extends FFProperties> FFDataSource<P> parseDataSource(
        @NotNull ObjectWithContextParameters object,
        @NotNull String dataSourceDefinition,
        @NotNull P defaultProperties,
        @NotNull FFPropertiesFactory<P> propertiesFactory
    ) throws IOException {
        // Only the first "?" separates path from query, so a later "?" stays inside the query
        // text.
        final String[] parts = dataSourceDefinition.split("\\?", 2);
        String sourcePathString = parts[0].trim(); // Path to the file in the file system
        final String queryParametersString = parts.length > 1 ? parts[1].trim() : ""; // Query parameters of the file

        final Map<String, String> queryParameters = HttpUtils.parseQuery(queryParametersString);
        // "fs" is taken out of the property overrides and added back to the path as "?fs=<id>", so
        // the path resolver receives it and it is not treated as a property.
        final String fsId = queryParameters.remove("fs");
        if (fsId != null) {
            sourcePathString += "?fs=" + fsId;
        }
        final P properties = mergeProperties(defaultProperties, queryParameters, propertiesFactory);
        return new FFDataSource<>(
            BaseJdbcUtils.resolvePathByStringOrUri(object, sourcePathString),
            properties
        );
    }

    @NotNull
    private static String[] definitions(
        @NotNull String urlPrefix,
        @NotNull String jdbcUrl
    ) throws MalformedURLException {
        if (!jdbcUrl.startsWith(urlPrefix)) {
            throw new MalformedURLException("JDBC URL does not start with the expected prefix: " + urlPrefix);
        }
        // Whitespace around the whole remainder is trimmed here, and parse trims each definition
        // again.
        final String dataPathSegment = jdbcUrl.substring(urlPrefix.length()).trim();

        if (dataPathSegment.isEmpty()) {
            throw new MalformedURLException("No data path specified in the JDBC URL.");
        }
        return dataPathSegment.split(DATA_SOURCE_SEPARATOR);
    }

    @NotNull
    private static <P extends FFProperties> P mergeProperties(
        @NotNull P defaultProperties,
        @NotNull Map<String, String> queryParameters,
        @NotNull FFPropertiesFactory<P> propertiesFactory
    ) {
        // Starts from every default value and replaces only overridable properties that appear in
        // the query. Example: query "a=1&b=2", where only a is overridable, changes a to 1 and
        // ignores b. Unknown keys are ignored the same way.
        final Map<String, String> mergedParameters = new HashMap<>(defaultProperties.toMap());
        defaultProperties.defaultProperties().stream()
            .filter(FFPropertyInfo::overridable)
            .forEach(it -> {
                final String overrideValue = queryParameters.get(it.name());
                if (overrideValue != null) {
                    mergedParameters.put(it.name(), overrideValue);
                }
            });
        return propertiesFactory.createProperties(mergedParameters);
    }
}
