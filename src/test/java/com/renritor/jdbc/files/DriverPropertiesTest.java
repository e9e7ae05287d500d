/*
 * Checks the property descriptions the driver reports, from getPropertyInfo and from a
 * connection's client info properties. NAMES is the complete list in reported order. byName checks
 * that order before indexing by name, so later asserts can pick single properties.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DriverPropertiesTest extends CsvTestSupport {
    /**
     * Thirteen names in alphabetical order; byName compares against the whole list, so adding or
     * removing a property fails every test that uses it.
     */
    private static final List<String> NAMES = List.of(
        "defaultSchema", "firstRow", "internalDbBatchSize", "internalDbPath", "internalDbTransactionSize",
        "licensePath", "partitioningRegex", "partitioningStrategy", "rowCount", "scanSubfolders",
        "subfolderNameSeparator", "useInternalDb", "wildcard");

    private Map<String, DriverPropertyInfo> byName(DriverPropertyInfo[] infos) {
        assertEquals(NAMES, Arrays.stream(infos).map(info -> info.name).toList());
        // toMap would throw on a duplicate name, which the check above already rules out.
        return Arrays.stream(infos).collect(Collectors.toMap(info -> info.name, Function.identity()));
    }

    @Test
    void propertyInfoListsCommonAndFormatPropertiesByName() {
        // Without given properties, each value is the default.
        Map<String, DriverPropertyInfo> defaults = byName(driver.getPropertyInfo("jdbc:csv:" + dir, new Properties()));
        assertEquals("**.{csv,tsv,txt}", defaults.get("wildcard").value);
        assertEquals("true", defaults.get("useInternalDb").value);
        // choices holds the allowed values of the enumerated property, in order.
        assertArrayEquals(new String[]{"NONE", "FOLDER", "PATTERN"}, defaults.get("partitioningStrategy").choices);
        // wildcard and partitioningRegex are flagged required, subfolderNameSeparator is not.
        assertTrue(defaults.get("wildcard").required);
        assertTrue(defaults.get("partitioningRegex").required);
        assertFalse(defaults.get("subfolderNameSeparator").required);

        Properties info = new Properties();
        info.setProperty("subfolderNameSeparator", ".");
        info.setProperty("useInternalDb", "false");
        // Values given in info replace the defaults in value.
        Map<String, DriverPropertyInfo> given = byName(driver.getPropertyInfo("jdbc:csv:" + dir, info));
        assertEquals(".", given.get("subfolderNameSeparator").value);
        assertEquals("false", given.get("useInternalDb").value);
        // A value given by the caller keeps the property's own flags.
        assertFalse(given.get("subfolderNameSeparator").required);
        assertFalse(given.get("useInternalDb").required);
    }

    @Test
    void clientInfoPropertiesShowTheDefaults() throws Exception {
        writeSampleData();
        try (Connection connection = connect("useInternalDb=false");
             ResultSet rs = connection.getMetaData().getClientInfoProperties()) {
            StringBuilder seen = new StringBuilder();
            while (rs.next()) {
                seen.append(rs.getString("NAME")).append('=').append(rs.getString("DEFAULT_VALUE")).append(';');
            }
            // Defaults, not the values this connection was opened with.
            assertTrue(seen.toString().startsWith("defaultSchema=default;firstRow=1;"), seen.toString());
            // Entries come in name order, each followed by ';', so startsWith checks the first two
            // and contains checks pairs fenced by ';'.
            assertTrue(seen.toString().contains(";useInternalDb=true;wildcard=**.{csv,tsv,txt};"), seen.toString());
        }
    }
}
