package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFTableName;

/**
 * Columns of an FFResultSet: the columns of the table it reads, which carry their own schema and
 * table names.
 */
public class FFJdbcResultSetMetaData extends CachedJdbcResultSetMetaData<FFStatement, Object> {

    public FFJdbcResultSetMetaData(FFStatement statement, FFTableName tableName, ColumnInfo<Object>[] columns) {
        super(statement, columns);
    }
}
