package com.renritor.jdbc.files.api;

/**
 * Defines the strategy for partitioning data files.
 */
public enum FFPartitioningStrategy {
    NONE, // No partitioning
    FOLDER, // Partition by folder structure
    PATTERN, // Partition by file name pattern
    /**
     * The trailing semicolon lets constants be added one per line.
     */
    ;
}
