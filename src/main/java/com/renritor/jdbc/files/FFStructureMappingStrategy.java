/*
 * Decides which external table definition belongs to each data source name and returns the pairs.
 * A mapping that cannot be made is reported as FFMappingException.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.exception.FFMappingException;

import java.util.List;

import org.jkiss.utils.Pair;

public interface FFStructureMappingStrategy<T, TP extends FFTableProperties> {
    List<Pair<String, FFTableDefinition<T, TP>>> map(List<String> dataSourceNames, List<FFTableDefinition<T, TP>> definitions) throws FFMappingException;
}
