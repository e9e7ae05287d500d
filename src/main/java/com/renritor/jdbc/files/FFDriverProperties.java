/*
 * Reads driver settings from a connection's Properties and describes them as DriverPropertyInfo
 * entries. Four internal-database settings are declared as shared descriptors carrying a name,
 * optional default value and description. The typed getters look a setting up in the Properties
 * and fall back to the descriptor's value before parsing it. A subclass adds its own descriptors
 * through getDefaultProperties; defaultProperties joins them with the four shared ones, and
 * properties() overlays the values actually supplied.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.DriverPropertyInfoBuilder;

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
    /**
     * Settings supplied for the connection; read by getProperty and overlaid onto the descriptors
     * by properties().
     */
    @NotNull
    protected final Properties properties;

    /**
     * The descriptors double as defaults: getProperty uses their value when the Properties lack
     * the key.
     */
    public static final DriverPropertyInfo USE_INTERNAL_DATABASE_PROPERTY = new DriverPropertyInfoBuilder()
            .withName("useInternalDb")
            .withValue("true")
            .withChoices(new String[]{"true", "false"})
            .withDescription("Use internal database for complex queries")
            .build();
    /**
     * Built without withValue, so internalDatabaseFilePath returns whatever value the builder
     * leaves when no path is supplied.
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
    public static final DriverPropertyInfo INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY = new DriverPropertyInfoBuilder()
            .withName("internalDbTransactionSize")
            .withValue("10")
            .withDescription("A number of batches in a single transaction")
            .build();

    protected FFDriverProperties(@NotNull Properties properties) {
        this.properties = properties;
    }

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case; "yes" or "1" gives false.
     */
    public boolean useInternalDatabase() {
        return getProperty(USE_INTERNAL_DATABASE_PROPERTY, Boolean::parseBoolean);
    }

    @Nullable
    public String internalDatabaseFilePath() {
        return getProperty(INTERNAL_DATABASE_FILE_PATH_PROPERTY, Function.identity());
    }

    /**
     * A non-numeric value such as "1k" makes Integer.parseInt throw NumberFormatException.
     */
    public int internalDatabaseBatchSize() {
        return getProperty(INTERNAL_DATABASE_BATCH_SIZE_PROPERTY, Integer::parseInt);
    }

    public int internalDatabaseTransactionSize() {
        return getProperty(INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY, Integer::parseInt);
    }

    /**
     * The four shared descriptors come first, followed by the subclass's, each passed through
     * DriverPropertyInfoBuilder.from(...).build().
     */
    @NotNull
    public DriverPropertyInfo[] defaultProperties() {
        return Stream
                .concat(
                        Stream.of(
                                USE_INTERNAL_DATABASE_PROPERTY,
                                INTERNAL_DATABASE_FILE_PATH_PROPERTY,
                                INTERNAL_DATABASE_BATCH_SIZE_PROPERTY,
                                INTERNAL_DATABASE_TRANSACTION_SIZE_PROPERTY
                        ),
                        Arrays.stream(getDefaultProperties())
                )
                .map(it -> DriverPropertyInfoBuilder.from(it).build())
                .toArray(DriverPropertyInfo[]::new);
    }

    @NotNull
    protected abstract DriverPropertyInfo[] getDefaultProperties();

    /**
     * Starts from the defaults keyed by name; Collectors.toMap throws IllegalStateException if a
     * subclass reuses a shared name. Example: supplying internalDbBatchSize=500 and foo=bar
     * rebuilds the batch descriptor with value 500 and adds a bare foo entry with no description.
     */
    @NotNull
    public DriverPropertyInfo[] properties() {
        Map<String, DriverPropertyInfo> defaultProperties = Arrays
                .stream(defaultProperties())
                .collect(Collectors.toMap(it -> it.name, it -> it));
        // stringPropertyNames also includes keys from the Properties' defaults chain and skips
        // non-String keys or values.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            defaultProperties.compute(key, (name, prop) -> {
                if (prop == null) {
                    return new DriverPropertyInfo(key, value);
                }
                return DriverPropertyInfoBuilder.from(prop).withValue(value).build();
            });
        }
        // The array follows the map's iteration order, not declaration order.
        return defaultProperties.values().toArray(new DriverPropertyInfo[0]);
    }

    /**
     * The supplied value wins over the descriptor's; if neither exists the extractor receives
     * null, which parseInt rejects and parseBoolean reads as false.
     */
    @Nullable
    protected <T> T getProperty(@NotNull DriverPropertyInfo property, @NotNull Function<String, T> extractor) {
        String value = properties.getProperty(property.name);
        return extractor.apply(value != null ? value : property.value);
    }
}
