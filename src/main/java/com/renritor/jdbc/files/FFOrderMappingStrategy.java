/*
 * Pairs each data source name with the table definition at the same position, so the first name
 * gets the first definition, the second the second, and so on.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.exception.FFMappingException;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.jkiss.utils.Pair;

public class FFOrderMappingStrategy<T, TP extends FFTableProperties> implements FFStructureMappingStrategy<T, TP> {
    @Override
    public List<Pair<String, FFTableDefinition<T, TP>>> map(
        List<String> dataSourceNames,
        List<FFTableDefinition<T, TP>> definitions
    ) throws FFMappingException {
        // The queue is drained in order, and poll returns null once it is empty: with three names
        // and two definitions the third name is paired with null, and definitions past the name
        // count go unused.
        Queue<FFTableDefinition<T, TP>> pairs = new ArrayDeque<>(definitions);
        return dataSourceNames.stream()
            .map(dataSourceName -> new Pair<>(dataSourceName, pairs.poll()))
            .toList();
    }
}
