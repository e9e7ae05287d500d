/*
 * Groups data files into logical tables by the configured partitioning strategy. Each file gets a
 * logical name from its parent folder, from the first capturing group of a regex, or from its own
 * base name. Files that share a folder, logical name and extension end up in one group, in the
 * order their first file appears in the input.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFPartitioningStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFPartitioningResolver {
    private final FFPartitioningStrategy strategy;
    private final Pattern pattern;

    public FFPartitioningResolver(FFPartitioningStrategy strategy, String regex) {
        this.strategy = strategy;
        // The regex is compiled once here, so an invalid pattern fails at construction even when
        // the strategy is not PATTERN.
        this.pattern = Pattern.compile(regex);
    }

    public Collection<FFFileGroup> resolvePartitions(List<Path> allFiles) throws IOException {
        Map<String, FFFileGroup> groups = new LinkedHashMap<>();

        for (Path file : allFiles) {
            Path parent = file.getParent();
            String fileName = file.getFileName().toString();
            // Requiring dotIndex > 0 makes a name like ".csv" keep its whole text as base name
            // with an empty extension, while "sales_2023.csv" gives base "sales_2023" and
            // extension ".csv".
            int dotIndex = fileName.lastIndexOf('.');
            String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
            String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";

            String logicalName = switch (strategy) {
                // A file with no parent gets an empty logical name.
                case FOLDER -> parent != null ? parent.getFileName().toString() : "";
                case PATTERN -> getPatternLogicalName(file);
                case NONE -> baseName;
            };

            // For example, "/data/sales_1.csv" under PATTERN "(.*)_\d+" gives key
            // "/data::sales::.csv". A ".json" file with the same logical name lands in a separate
            // group.
            String groupKey = (parent != null ? parent.toAbsolutePath() : ".") + "::" + logicalName + "::" + extension;

            // The first file with a key creates the group, and later files with the same key are
            // appended to its list.
            groups.computeIfAbsent(groupKey, k -> new FFFileGroup(
                logicalName,
                new ArrayList<>()
            )).allDataFiles().add(file);
        }
        return groups.values();
    }

    // Uses the first capturing group of the pattern as the logical name, falling back to the base name
    private String getPatternLogicalName(Path file) throws IOException {
        // The extension is stripped before matching, so a pattern like "(.*)_\d+" on
        // "sales_2023.csv" yields "sales".
        String fileName = file.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        Matcher matcher = pattern.matcher(baseName);
        // find matches anywhere in the base name. A pattern with no group, or one whose group 1
        // did not take part in the match, falls back to the base name.
        if (matcher.find() && matcher.groupCount() > 0 && matcher.group(1) != null) {
            return matcher.group(1);
        }
        return baseName;
    }
}
