package com.renritor.jdbc.files;

import java.nio.file.Path;
import java.util.List;

/**
 * Pairs the data file paths with a single DDL file path.
 */
public record FFDataSource(List<Path> dataFiles, Path ddlFile) {}
