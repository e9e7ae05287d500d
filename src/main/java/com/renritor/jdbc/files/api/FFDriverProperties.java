/*
 * Gives typed access to JDBC connection properties. Four internal-database settings are shared by
 * every driver, and further settings are supplied by subclasses. Each typed getter looks up the
 * user's value by the descriptor's name, falls back to the descriptor's default value, then parses
 * the result. defaultProperties lists the shared descriptors followed by the subclass ones, and
 * properties() overlays every user-supplied string property on that list.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.model.DriverPropertyInfoBuilder;

import java.nio.file.Path;
import java.sql.DriverPropertyInfo;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public abstract class FFDriverProperties {

    @NotNull
    protected final Properties properties;

    /**
     * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true" turns
     * the internal database off.
     */
    public static final DriverPropertyInfo USE_INTERNAL_DATABASE_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("useInternalDb")
        .withValue("true")
        .withChoices(new String[]{"true", "false"})
        .withDescription("Use internal database for complex queries")
        .build();
    /**
     * Has no default value, so when the user leaves it unset or blank the path getter returns
     * null.
     */
    public static final DriverPropertyInfo INTERNAL_DATABASE_FILE_PATH_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("internalDbFilePath")
        .withDescription("Internal database file path")
        .build();
    public static final DriverPropertyInfo INTERNAL_DATABASE_BATCH_SIZE_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("internalDbBatchSize")
        .withValue("1000")
        .withDescription("Internal database batch size")
        .build();
    /**
     * Counts batches rather than single statements. With both defaults a transaction covers 10
     * batches of 1000.
     */
    public static final DriverPropertyInfo INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("internalDbTransactionSize")
        .withValue("10")
        .withDescription("A number of batches in a single transaction")
        .build();

    protected FFDriverProperties(@NotNull Properties properties) {
        this.properties = properties;
    }

    public boolean useInternalDatabase() {
        // The default "true" means the extractor never receives null here, so unboxing the result
        // is not at risk from a missing setting.
        return getProperty(USE_INTERNAL_DATABASE_PROPERTY, Boolean::parseBoolean);
    }

    @Nullable
    public Path internalDatabaseFilePath() {
        return getProperty(INTERNAL_DATABASE_FILE_PATH_PROPERTY, it -> {
            if (it == null || it.isBlank()) {
                return null;
            }
            return Path.of(it);
        });
    }

    /**
     * A non-numeric value makes Integer.parseInt throw NumberFormatException from this getter;
     * there is no fallback to the default.
     */
    public int internalDatabaseBatchSize() {
        return getProperty(INTERNAL_DATABASE_BATCH_SIZE_PROPERTY, Integer::parseInt);
    }

    public int internalDatabaseTransactionSize() {
        return getProperty(INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY, Integer::parseInt);
    }

    @NotNull
    public DriverPropertyInfo[] defaultProperties() {
        // The shared descriptors come first and the subclass descriptors follow, with every entry
        // rebuilt through DriverPropertyInfoBuilder.
        return Stream.concat(
                Stream.of(
                    USE_INTERNAL_DATABASE_PROPERTY,
                    INTERNAL_DATABASE_FILE_PATH_PROPERTY,
                    INTERNAL_DATABASE_BATCH_SIZE_PROPERTY,
                    INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY
                ),
                Arrays.stream(getDefaultProperties())
            ).map(it -> DriverPropertyInfoBuilder.from(it).build())
            .toArray(DriverPropertyInfo[]::new);
    }

    @NotNull
    protected abstract DriverPropertyInfo[] getDefaultProperties();

    @NotNull
    public DriverPropertyInfo[] properties() {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so a subclass
        // descriptor must not reuse one of the shared names.
        Map<String, DriverPropertyInfo> defaultProperties = Arrays.stream(defaultProperties())
            .collect(Collectors.toMap(prop -> prop.name, prop -> prop));

        // A key with no matching descriptor becomes a bare DriverPropertyInfo holding only its
        // name and value. A known key keeps its descriptor's description and choices with the
        // user's value replacing the default.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            defaultProperties.compute(key, (name, prop) -> {
                if (prop == null) {
                    return new DriverPropertyInfo(key, value);
                }
                return DriverPropertyInfoBuilder.from(prop)
                    .withValue(value)
                    .build();
            });
        }
        return defaultProperties.values().toArray(new DriverPropertyInfo[0]);
    }

    @Nullable
    protected <T> T getProperty(@NotNull DriverPropertyInfo property, @NotNull Function<String, T> extractor) {
        // The extractor receives null only when the user did not set the property and the
        // descriptor has no default value.
        String value = properties.getProperty(property.name);
        return extractor.apply(value != null ? value : property.value);
    }
}
