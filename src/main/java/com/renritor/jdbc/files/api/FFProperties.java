/*
 * Holds driver connection settings as raw strings in a java.util.Properties and turns them into
 * typed values on demand through FFPropertyInfo descriptors. Each descriptor carries a name, a
 * default and a parser. getProperty looks up the name, returns the default when the name is
 * absent, and otherwise runs the parser, so bad text fails only when its accessor is called.
 * Subclasses add their own descriptors through implementationProperties and may drop entries
 * through hiddenProperties. defaultProperties and propertyInfos merge these with the common list.
 * Equality and hashing go by the string map, not by class.
 */
package com.renritor.jdbc.files.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class FFProperties {
    /**
     * Raw string settings. Every accessor re-reads and re-parses from here on each call, so later
     * changes to this object are seen.
     */
    protected final Properties properties;

    public static final FFPropertyInfo<String> SUBFOLDER_NAME_SEPARATOR_PROPERTY = FFPropertyInfo.<String>builder()
        .withName("subfolderNameSeparator")
        .withValue("__")
        .withDescription("Defines the separator used in subfolder names within schema names")
        .withParser(Function.identity())
        .build();
    public static final FFPropertyInfo<Boolean> SCAN_SUBFOLDERS_PROPERTY = FFPropertyInfo.<Boolean>builder()
        .withName("scanSubfolders")
        .withValue(true)
        .withChoices(true, false)
        .withDescription("Scan subfolders for data files")
        .withParser(Boolean::parseBoolean)
        .build();
    /**
     * The parser upper-cases its input, so "folder" and "Folder" both give FOLDER. A name outside
     * the enum makes valueOf throw IllegalArgumentException.
     */
    public static final FFPropertyInfo<FFPartitioningStrategy> PARTITIONING_STRATEGY_PROPERTY = FFPropertyInfo.<FFPartitioningStrategy>builder()
        .withName("partitioningStrategy")
        .withValue(FFPartitioningStrategy.NONE)
        .withChoices(FFPartitioningStrategy.NONE, FFPartitioningStrategy.FOLDER, FFPartitioningStrategy.PATTERN)
        .withDescription("Strategy to group files: NONE (one table per file), FOLDER (all files in folder) or PATTERN (group by prefix)")
        .withParser(s -> FFPartitioningStrategy.valueOf(s.toUpperCase()))
        .build();
    /**
     * The leading .+ is greedy, so the last underscore or hyphen ends the group:
     * "orders_east_q1.csv" gives "orders_east". A name with neither character does not match.
     */
    public static final FFPropertyInfo<String> PARTITIONING_REGEX_PROPERTY = FFPropertyInfo.<String>builder()
        .withName("partitioningRegex")
        .withValue("^(.+)[_-].*$")
        .withDescription("Regular expression for PATTERN strategy (first capture group is used as table name)")
        .withParser(Function.identity())
        .isRequired(true)
        .build();
    public static final FFPropertyInfo<String> DEFAULT_SCHEMA_PROPERTY = FFPropertyInfo.<String>builder()
        .withName("defaultSchema")
        .withValue("default")
        .withDescription("Default schema name")
        .withParser(Function.identity())
        .build();
    public static final FFPropertyInfo<Boolean> USE_INTERNAL_DATABASE_PROPERTY = FFPropertyInfo.<Boolean>builder()
        .withName("useInternalDb")
        .withValue(true)
        .withChoices(true, false)
        .withDescription("Use internal database for complex queries")
        .withParser(Boolean::parseBoolean)
        .isOverridable(false)
        .build();
    /**
     * No default is set, so internalDatabaseDir returns null until a path is given; parsePath also
     * maps a blank string to null.
     */
    public static final FFPropertyInfo<Path> INTERNAL_DATABASE_DIR_PROPERTY = FFPropertyInfo.<Path>builder()
        .withName("internalDbPath")
        .withDescription("Internal database directory path")
        .withParser(FFProperties::parsePath)
        .isOverridable(false)
        .build();
    public static final FFPropertyInfo<Integer> INTERNAL_DATABASE_BATCH_SIZE_PROPERTY = FFPropertyInfo.<Integer>builder()
        .withName("internalDbBatchSize")
        .withValue(1000)
        .withDescription("Internal database batch size")
        .withParser(Integer::parseInt)
        .isOverridable(false)
        .build();
    public static final FFPropertyInfo<Integer> INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY = FFPropertyInfo.<Integer>builder()
        .withName("internalDbTransactionSize")
        .withValue(10)
        .withDescription("A number of batches in a single transaction")
        .withParser(Integer::parseInt)
        .isOverridable(false)
        .build();
    /**
     * No default here either, so licensePath is null when unset or blank.
     */
    public static final FFPropertyInfo<Path> LICENSE_PATH_PROPERTY = FFPropertyInfo.<Path>builder()
        .withName("licensePath")
        .withDescription("Path to the license file")
        .withParser(FFProperties::parsePath)
        .isOverridable(false)
        .build();
    public static final FFPropertyInfo<Long> FIRST_ROW_PROPERTY = FFPropertyInfo.<Long>builder()
        .withName("firstRow")
        .withValue(1L)
        .withDescription("First row to read (1-based)")
        .withParser(Long::parseLong)
        .build();
    public static final FFPropertyInfo<Long> ROW_COUNT_PROPERTY = FFPropertyInfo.<Long>builder()
        .withName("rowCount")
        .withValue(-1L)
        .withDescription("Maximum number of rows to read. -1 means no limit")
        .withParser(Long::parseLong)
        .build();

    /**
     * Copies the entries into a fresh Properties, so later changes to the caller's map are not
     * seen.
     */
    protected FFProperties(Map<String, String> properties) {
        this.properties = new Properties();
        this.properties.putAll(properties);
    }

    /**
     * Keeps the caller's object itself, not a copy, so the caller and this instance see each
     * other's changes.
     */
    protected FFProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * stringPropertyNames also takes in entries from the Properties' defaults and leaves out any
     * entry whose key or value is not a String.
     */
    public Map<String, String> toMap() {
        return properties.stringPropertyNames().stream()
            .collect(Collectors.toMap(name -> name, properties::getProperty));
    }

    public abstract String wildcard();

    public String subfolderNameSeparator() {
        return getProperty(SUBFOLDER_NAME_SEPARATOR_PROPERTY);
    }

    public boolean scanSubfolders() {
        return getProperty(SCAN_SUBFOLDERS_PROPERTY);
    }

    public FFPartitioningStrategy getPartitioningStrategy() {
        return getProperty(PARTITIONING_STRATEGY_PROPERTY);
    }

    public String getPartitioningRegex() {
        return getProperty(PARTITIONING_REGEX_PROPERTY);
    }

    public String defaultSchema() {
        return getProperty(DEFAULT_SCHEMA_PROPERTY);
    }

    public boolean useInternalDatabase() {
        return getProperty(USE_INTERNAL_DATABASE_PROPERTY);
    }

    public Path internalDatabaseDir() {
        return getProperty(INTERNAL_DATABASE_DIR_PROPERTY);
    }

    public int internalDatabaseBatchSize() {
        return getProperty(INTERNAL_DATABASE_BATCH_SIZE_PROPERTY);
    }

    public int internalDatabaseTransactionSize() {
        return getProperty(INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY);
    }

    public Path licensePath() {
        return getProperty(LICENSE_PATH_PROPERTY);
    }

    public long firstRow() {
        return getProperty(FIRST_ROW_PROPERTY);
    }

    public long rowCount() {
        return getProperty(ROW_COUNT_PROPERTY);
    }

    /**
     * Common entries come first, then the subclass's. Any entry equal to one in hiddenProperties
     * is removed; hiddenProperties is called again for each element.
     */
    public List<FFPropertyInfo<?>> defaultProperties() {
        return Stream.concat(commonProperties().stream(), implementationProperties().stream())
            .filter(prop -> !hiddenProperties().contains(prop))
            .toList();
    }

    public List<FFPropertyInfo<?>> commonProperties() {
        return List.of(
            SUBFOLDER_NAME_SEPARATOR_PROPERTY,
            SCAN_SUBFOLDERS_PROPERTY,
            PARTITIONING_STRATEGY_PROPERTY,
            PARTITIONING_REGEX_PROPERTY,
            DEFAULT_SCHEMA_PROPERTY,
            USE_INTERNAL_DATABASE_PROPERTY,
            INTERNAL_DATABASE_DIR_PROPERTY,
            INTERNAL_DATABASE_BATCH_SIZE_PROPERTY,
            INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY,
            LICENSE_PATH_PROPERTY,
            FIRST_ROW_PROPERTY,
            ROW_COUNT_PROPERTY
        );
    }

    public abstract List<FFPropertyInfo<?>> implementationProperties();

    @SuppressWarnings("unchecked")
    public List<FFPropertyInfo<?>> propertyInfos() {
        // Keyed by name; Collectors.toMap throws IllegalStateException if two visible descriptors
        // share a name.
        Map<String, FFPropertyInfo<?>> defaultProperties = defaultProperties().stream()
            .collect(Collectors.toMap(FFPropertyInfo::name, prop -> prop));
        // Each set key overrides its descriptor's value, parsed to the descriptor's type: rowCount
        // "500" becomes the Long 500. A key with no descriptor becomes a new entry holding the raw
        // string, with no parser, description or choices. A value the parser rejects throws out of
        // this method.
        for (var key : properties.stringPropertyNames()) {
            var value = properties.getProperty(key);
            defaultProperties.compute(key, (name, prop) -> {
                if (prop == null) {
                    return FFPropertyInfo.builder()
                        .withName(key)
                        .withValue(value)
                        .build();
                } else {
                    // The cast lets the parsed Object be passed to withValue, while from keeps
                    // every other component of the descriptor.
                    return FFPropertyInfo.from((FFPropertyInfo<Object>) prop)
                        .withValue(prop.parser().apply(value))
                        .build();
                }
            });
        }
        // The order of the returned list follows the map's iteration, which this code does not
        // fix.
        return defaultProperties.values().stream() .toList();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any two instances with the same string entries are equal, even if they are different
        // subclasses. hashCode uses the same map, so the two stay consistent.
        if (o instanceof FFProperties that) {
            return Objects.equals(toMap(), that.toMap());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    /**
     * Empty by default; subclasses override it to keep descriptors out of defaultProperties and
     * propertyInfos.
     */
    public List<FFPropertyInfo<?>> hiddenProperties() {
        return List.of();
    }

    /**
     * With firstRow unset this returns 1L from the descriptor; with firstRow "10" it returns
     * Long.parseLong("10"). The parser only ever sees non-null text.
     */
    protected <T> T getProperty(FFPropertyInfo<T> property) {
        var value = properties.getProperty(property.name());
        if (value == null) {
            return property.value();
        } else {
            return property.parser().apply(value);
        }
    }

    protected static Path parsePath(String path) {
        return path == null || path.isBlank() ? null : Path.of(path);
    }

    /**
     * Helper for subclasses' implementationProperties. The wildcard is marked required and kept as
     * plain text.
     */
    protected static FFPropertyInfo<String> buildWildcardProperty(String defaultWildCard) {
        return FFPropertyInfo.<String>builder()
            .withName("wildcard")
            .withValue(defaultWildCard)
            .withDescription("Wildcard for file names")
            .isRequired(true)
            .withParser(Function.identity())
            .build();
    }

    /**
     * Helper for subclasses. number is the default used until sampleRows is set, and a set value
     * must parse as an int.
     */
    protected static FFPropertyInfo<Integer> buildSampleRowsProperty(int number) {
        return FFPropertyInfo.<Integer>builder()
            .withName("sampleRows")
            .withValue(number)
            .withDescription("Number of rows to extract metadata from")
            .withParser(Integer::parseInt)
            .build();
    }
}
