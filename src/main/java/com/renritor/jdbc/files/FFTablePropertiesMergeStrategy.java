/*
 * Chooses the table properties for a merged structure from those of the data file and the external
 * metadata.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableProperties;

public interface FFTablePropertiesMergeStrategy<TP extends FFTableProperties> {
    default TP mergeTableProperties(TP dataProperties, TP externalProperties) {
        // External properties win whenever they are present, and data file properties are used
        // only when they are null.
        return externalProperties == null ? dataProperties : externalProperties;
    }
}
