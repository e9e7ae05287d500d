package com.renritor.jdbc.files.engine;

/**
 * Enum representing the types of queries that can be analyzed.
 */
public enum FFQueryType {
    ALL_ROWS, //select * from ...
    ROW_COUNT, //select count(*) from ...
    SELECT, //any other select
    /**
     * Any statement that is not a SELECT; analyze rejects it.
     */
    UNRECOGNIZED
}
