/*
 * Pairs a logical name with the list of data files grouped under it.
 */
package com.renritor.jdbc.files;

import java.nio.file.Path;
import java.util.List;

public record FFFileGroup(
    String logicalName,
    List<Path> allDataFiles
) {
}
