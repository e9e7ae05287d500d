/*
 * Answers JDBC metadata queries for a read-only, file-backed database by turning the schemas,
 * tables, columns, indexes and driver properties of an FFDatabase into in-memory
 * CachedJdbcResultSet objects. Each query method checks the connection with ensureOpen, builds an
 * array of ColumnInfo entries whose lambdas pull one column value out of a row object, wraps that
 * array in CachedJdbcResultSetMetaData and hands the rows to CachedJdbcResultSet. Name patterns
 * from the caller are converted from SQL LIKE syntax to regex before the database lookups, while
 * catalog arguments are passed on unchanged. Key and index queries read each table's structure and
 * turn any IOException into an SQLException through wrapException. Procedures, functions and
 * catalogs get their column layout but no rows, and subclasses supply the product name and
 * version.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.CachedJdbcStatement;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFIndex;
import com.renritor.jdbc.files.database.FFPrimaryKey;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTypeInfo;
import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import static com.renritor.jdbc.files.utils.FFDriverUtils.convertSqlPatternToRegexPattern;
import static com.renritor.jdbc.files.utils.FFExceptionUtils.wrapException;

/**
 * Subclasses must implement getDatabaseProductName and getDatabaseProductVersion. Every other
 * answer comes from the shared database and propertiesFactory fields, or is a fixed value.
 */
public abstract class FFDatabaseMetaData extends AbstractJdbcDatabaseMetaData<FFConnection> {
    /**
     * Source of every schema, table, column and index row reported here. getSchemas, getTables,
     * getColumns and the key and index queries all pass their converted patterns to it.
     */
    private final FFDatabase database;
    /**
     * Read only by getClientInfoProperties, which asks it for the property set built from an empty
     * Properties object.
     */
    private final FFPropertiesFactory<?> propertiesFactory;

    /**
     * The connection and url go to the superclass, which provides the connection field that every
     * ensureOpen call below goes through.
     */
    public FFDatabaseMetaData(FFConnection connection, String url, FFDatabase database, FFPropertiesFactory<?> propertiesFactory) {
        super(connection, url);
        this.database = database;
        this.propertiesFactory = propertiesFactory;
    }

    /**
     * Reports that a catalog name comes first in a qualified name. Like the schema flags below, it
     * checks the connection before returning its constant.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    /**
     * The schema-related support flags all return true after the open check, matching the
     * TABLE_SCHEM values that getTables and getSchemas report.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    /**
     * The catalog flags return false without checking the connection. This agrees with getTables,
     * which always reports a null TABLE_CAT, and with getCatalogs, which is built without rows.
     */
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    /**
     * The subquery support flags are fixed answers and, like the catalog flags, skip the
     * ensureOpen check, so they still answer after the connection is closed.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    /**
     * All arguments are ignored. The method only describes the standard procedure column layout,
     * and the result set is built without any rows.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        connection.ensureOpen();
        // Java cannot create an array of a parameterized type. The raw ColumnInfo array is
        // therefore assigned to a generic array type, which needs this unchecked suppression; the
        // same pattern recurs in every query method.
        @SuppressWarnings("unchecked")
        ColumnInfo<Object[]>[] columns = new ColumnInfo[] {
            new ColumnInfo<Object[]>("PROCEDURE_CAT", FFSQLType.VARCHAR, it -> it[0]),
            new ColumnInfo<Object[]>("PROCEDURE_SCHEM", FFSQLType.VARCHAR, it -> it[1]),
            new ColumnInfo<Object[]>("PROCEDURE_NAME", FFSQLType.VARCHAR, it -> it[2]),
            new ColumnInfo<Object[]>("RESERVED1", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<Object[]>("RESERVED2", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<Object[]>("RESERVED3", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<Object[]>("REMARKS", FFSQLType.VARCHAR, it -> it[3]),
            new ColumnInfo<Object[]>("PROCEDURE_TYPE", FFSQLType.INTEGER, it -> it[4]),
            new ColumnInfo<Object[]>("SPECIFIC_NAME", FFSQLType.VARCHAR, it -> it[5]),
        };
        // The leading null is the statement slot, and every metadata result set in this class
        // passes null there. Since no rows are supplied, the it[0]..it[5] extractors describe only
        // the positions a row array would need.
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, Object[]>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData);
    }

    /**
     * Like getProcedures, it ignores its arguments and returns only the column layout. The
     * extractors would read positions 0 through 19 of an Object[] row, and none are supplied.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        connection.ensureOpen();
        @SuppressWarnings("unchecked")
        ColumnInfo<Object[]>[] columns = new ColumnInfo[] {
            new ColumnInfo<Object[]>("PROCEDURE_CAT", FFSQLType.VARCHAR, it -> it[0]),
            new ColumnInfo<Object[]>("PROCEDURE_SCHEM", FFSQLType.VARCHAR, it -> it[1]),
            new ColumnInfo<Object[]>("PROCEDURE_NAME", FFSQLType.VARCHAR, it -> it[2]),
            new ColumnInfo<Object[]>("COLUMN_NAME", FFSQLType.VARCHAR, it -> it[3]),
            new ColumnInfo<Object[]>("COLUMN_TYPE", FFSQLType.INTEGER, it -> it[4]),
            new ColumnInfo<Object[]>("DATA_TYPE", FFSQLType.INTEGER, it -> it[5]),
            new ColumnInfo<Object[]>("TYPE_NAME", FFSQLType.VARCHAR, it -> it[6]),
            new ColumnInfo<Object[]>("PRECISION", FFSQLType.INTEGER, it -> it[7]),
            new ColumnInfo<Object[]>("LENGTH", FFSQLType.INTEGER, it -> it[8]),
            new ColumnInfo<Object[]>("SCALE", FFSQLType.INTEGER, it -> it[9]),
            new ColumnInfo<Object[]>("RADIX", FFSQLType.INTEGER, it -> it[10]),
            new ColumnInfo<Object[]>("NULLABLE", FFSQLType.INTEGER, it -> it[11]),
            new ColumnInfo<Object[]>("REMARKS", FFSQLType.VARCHAR, it -> it[12]),
            new ColumnInfo<Object[]>("COLUMN_DEF", FFSQLType.VARCHAR, it -> it[13]),
            new ColumnInfo<Object[]>("SQL_DATA_TYPE", FFSQLType.INTEGER, it -> it[14]),
            new ColumnInfo<Object[]>("SQL_DATETIME_SUB", FFSQLType.INTEGER, it -> it[15]),
            new ColumnInfo<Object[]>("CHAR_OCTET_LENGTH", FFSQLType.INTEGER, it -> it[16]),
            new ColumnInfo<Object[]>("ORDINAL_POSITION", FFSQLType.INTEGER, it -> it[17]),
            new ColumnInfo<Object[]>("IS_NULLABLE", FFSQLType.VARCHAR, it -> it[18]),
            new ColumnInfo<Object[]>("SPECIFIC_NAME", FFSQLType.VARCHAR, it -> it[19]),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, Object[]>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData);
    }

    /**
     * Describes the driver's connection properties as rows. MAX_LEN is always null, and NAME,
     * DEFAULT_VALUE and DESCRIPTION come straight from each FFPropertyInfo.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFPropertyInfo<?>>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFPropertyInfo<?>>("NAME", FFSQLType.VARCHAR, it -> it.name()),
            new ColumnInfo<FFPropertyInfo<?>>("MAX_LEN", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<FFPropertyInfo<?>>("DEFAULT_VALUE", FFSQLType.VARCHAR, it -> it.value()),
            new ColumnInfo<FFPropertyInfo<?>>("DESCRIPTION", FFSQLType.VARCHAR, it -> it.description())
        };
        // The row type here is FFPropertyInfo rather than Object[], so the extractors call
        // accessors instead of indexing an array.
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFPropertyInfo<?>>(null, columns);
        // An empty Properties object is passed, so each reported value comes from the factory
        // without any user-supplied setting. Sorting by name gives a fixed order whatever order
        // propertyInfos returns. Names compare with plain String ordering, so an uppercase "Zone"
        // sorts before a lowercase "alpha".
        var driverProperties = propertiesFactory.createProperties(new Properties()).propertyInfos().stream()
            .sorted(Comparator.comparing(FFPropertyInfo::name)).toArray(FFPropertyInfo[]::new);
        return new CachedJdbcResultSet(null, resultSetMetaData, driverProperties);
    }

    /**
     * Ignores its arguments and returns the function column layout without rows, the same as
     * getProcedures.
     */
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        connection.ensureOpen();
        @SuppressWarnings("unchecked")
        ColumnInfo<Object[]>[] columns = new ColumnInfo[] {
            new ColumnInfo<Object[]>("FUNCTION_CAT", FFSQLType.VARCHAR, it -> it[0]),
            new ColumnInfo<Object[]>("FUNCTION_SCHEM", FFSQLType.VARCHAR, it -> it[1]),
            new ColumnInfo<Object[]>("FUNCTION_NAME", FFSQLType.VARCHAR, it -> it[2]),
            new ColumnInfo<Object[]>("REMARKS", FFSQLType.VARCHAR, it -> it[3]),
            new ColumnInfo<Object[]>("FUNCTION_TYPE", FFSQLType.INTEGER, it -> it[4]),
            new ColumnInfo<Object[]>("SPECIFIC_NAME", FFSQLType.VARCHAR, it -> it[5]),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, Object[]>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData);
    }

    /**
     * Ignores its arguments. Its layout differs from getProcedureColumns: it has no COLUMN_DEF,
     * SQL_DATA_TYPE or SQL_DATETIME_SUB, so the indexes shift after REMARKS, with
     * CHAR_OCTET_LENGTH reading it[13].
     */
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        connection.ensureOpen();
        @SuppressWarnings("unchecked")
        ColumnInfo<Object[]>[] columns = new ColumnInfo[] {
            new ColumnInfo<Object[]>("FUNCTION_CAT", FFSQLType.VARCHAR, it -> it[0]),
            new ColumnInfo<Object[]>("FUNCTION_SCHEM", FFSQLType.VARCHAR, it -> it[1]),
            new ColumnInfo<Object[]>("FUNCTION_NAME", FFSQLType.VARCHAR, it -> it[2]),
            new ColumnInfo<Object[]>("COLUMN_NAME", FFSQLType.VARCHAR, it -> it[3]),
            new ColumnInfo<Object[]>("COLUMN_TYPE", FFSQLType.INTEGER, it -> it[4]),
            new ColumnInfo<Object[]>("DATA_TYPE", FFSQLType.INTEGER, it -> it[5]),
            new ColumnInfo<Object[]>("TYPE_NAME", FFSQLType.VARCHAR, it -> it[6]),
            new ColumnInfo<Object[]>("PRECISION", FFSQLType.INTEGER, it -> it[7]),
            new ColumnInfo<Object[]>("LENGTH", FFSQLType.INTEGER, it -> it[8]),
            new ColumnInfo<Object[]>("SCALE", FFSQLType.INTEGER, it -> it[9]),
            new ColumnInfo<Object[]>("RADIX", FFSQLType.INTEGER, it -> it[10]),
            new ColumnInfo<Object[]>("NULLABLE", FFSQLType.INTEGER, it -> it[11]),
            new ColumnInfo<Object[]>("REMARKS", FFSQLType.VARCHAR, it -> it[12]),
            new ColumnInfo<Object[]>("CHAR_OCTET_LENGTH", FFSQLType.INTEGER, it -> it[13]),
            new ColumnInfo<Object[]>("ORDINAL_POSITION", FFSQLType.INTEGER, it -> it[14]),
            new ColumnInfo<Object[]>("IS_NULLABLE", FFSQLType.VARCHAR, it -> it[15]),
            new ColumnInfo<Object[]>("SPECIFIC_NAME", FFSQLType.VARCHAR, it -> it[16]),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, Object[]>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData);
    }

    /**
     * Built without rows, which matches the false answers of the supportsCatalogsIn* flags.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        connection.ensureOpen();
        // Raw ColumnInfo constructors are used here, so the identity lambda receives each row
        // string as the TABLE_CAT value.
        @SuppressWarnings("unchecked")
        ColumnInfo<String>[] columns = new ColumnInfo[] {
            new ColumnInfo("TABLE_CAT", FFSQLType.VARCHAR, it -> it),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, String>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        connection.ensureOpen();
        @SuppressWarnings("unchecked")
        ColumnInfo<String>[] columns = new ColumnInfo[] {
            new ColumnInfo("TABLE_TYPE", FFSQLType.VARCHAR, it -> it),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, String>(null, columns);
        return new CachedJdbcResultSet(null, resultSetMetaData, "TABLE");
    }

    /**
     * Passes a null catalog and a null pattern straight to the two-argument form. That form checks
     * the connection again and decides what null means through the pattern conversion.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        connection.ensureOpen();
        return getSchemas(null, null);
    }

    /**
     * The catalog is handed to database.schemas as given, and only the schema pattern is converted
     * to regex. TABLE_CATALOG is always null for every schema row.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFSchemaName>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFSchemaName>("TABLE_SCHEM", FFSQLType.VARCHAR, schema -> schema.name()),
            new ColumnInfo<FFSchemaName>("TABLE_CATALOG", FFSQLType.VARCHAR, ignored -> null),
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFSchemaName>(null, columns);
        // Rows are stored in the order database.schemas produces them. The stream is collected
        // into an array so it can be passed as the result set's rows.
        var rows = database.schemas(catalog, convertSqlPatternToRegexPattern(schemaPattern)).toArray(FFSchemaName[]::new);
        return new CachedJdbcResultSet(null, resultSetMetaData, rows);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFTable<?, ?>>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFTable<?, ?>>("TABLE_CAT", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFTable<?, ?>>("TABLE_SCHEM", FFSQLType.VARCHAR, it -> it.tableName().schema().name()),
            new ColumnInfo<FFTable<?, ?>>("TABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName().name()),
            new ColumnInfo<FFTable<?, ?>>("TABLE_TYPE", FFSQLType.VARCHAR, it -> "TABLE"),
            new ColumnInfo<FFTable<?, ?>>("REMARKS", FFSQLType.VARCHAR, it -> it.remarks()),
            new ColumnInfo<FFTable<?, ?>>("TYPE_CAT", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFTable<?, ?>>("TYPE_SCHEM", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFTable<?, ?>>("TYPE_NAME", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFTable<?, ?>>("SELF_REFERENCING_COL_NAME", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFTable<?, ?>>("REF_GENERATION", FFSQLType.VARCHAR, it -> null)
        };
        // The row type is FFTable<?, ?>, so each extractor receives a table and reads its name
        // parts or remarks directly.
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFTable<?, ?>>(null, columns);
        // Rows keep the order in which database.tables yields them; no sorting is applied here.
        // Both name patterns are converted from SQL LIKE syntax to regex. A types list without
        // "TABLE" matches nothing.
        var rows = database.tables(catalog, convertSqlPatternToRegexPattern(schemaPattern), convertSqlPatternToRegexPattern(tableNamePattern)).stream()
            .filter(it -> types == null || Arrays.asList(types).contains("TABLE")).toArray(FFTable[]::new);
        // The cast passes the table array as the varargs array itself, so each FFTable becomes its
        // own row instead of the whole array becoming a single row.
        return new CachedJdbcResultSet(null, resultSetMetaData, (Object[]) rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<ColumnInfo<?>>[] columns = new ColumnInfo[] {
            new ColumnInfo<ColumnInfo<?>>("TABLE_CAT", FFSQLType.VARCHAR, it -> it.catalogName()),
            new ColumnInfo<ColumnInfo<?>>("TABLE_SCHEM", FFSQLType.VARCHAR, it -> it.schemaName()),
            new ColumnInfo<ColumnInfo<?>>("TABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName()),
            new ColumnInfo<ColumnInfo<?>>("COLUMN_NAME", FFSQLType.VARCHAR, it -> it.columnLabel()),
            new ColumnInfo<ColumnInfo<?>>("DATA_TYPE", FFSQLType.INTEGER, it -> it.type()),
            new ColumnInfo<ColumnInfo<?>>("TYPE_NAME", FFSQLType.VARCHAR, it -> it.typeName()),
            new ColumnInfo<ColumnInfo<?>>("COLUMN_SIZE", FFSQLType.INTEGER, it -> it.precision()),
            new ColumnInfo<ColumnInfo<?>>("BUFFER_LENGTH", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("DECIMAL_DIGITS", FFSQLType.INTEGER, it -> 0),
            new ColumnInfo<ColumnInfo<?>>("NUM_PREC_RADIX", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("NULLABLE", FFSQLType.INTEGER, it -> it.nullable()),
            new ColumnInfo<ColumnInfo<?>>("REMARKS", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<ColumnInfo<?>>("COLUMN_DEF", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<ColumnInfo<?>>("SQL_DATA_TYPE", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("SQL_DATETIME_SUB", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("CHAR_OCTET_LENGTH", FFSQLType.INTEGER, it -> it.precision()),
            new ColumnInfo<ColumnInfo<?>>("ORDINAL_POSITION", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("IS_NULLABLE", FFSQLType.VARCHAR, it -> it.nullable()),
            new ColumnInfo<ColumnInfo<?>>("SCOPE_CATALOG", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<ColumnInfo<?>>("SCOPE_SCHEMA", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<ColumnInfo<?>>("SCOPE_TABLE", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<ColumnInfo<?>>("SOURCE_DATA_TYPE", FFSQLType.INTEGER, it -> null),
            new ColumnInfo<ColumnInfo<?>>("IS_AUTOINCREMENT", FFSQLType.VARCHAR, it -> "NO"),
            new ColumnInfo<ColumnInfo<?>>("IS_GENERATEDCOLUMN", FFSQLType.VARCHAR, it -> "NO")
        };
        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, ColumnInfo<?>>(null, columns);
        // Schema, table and column patterns are each converted to regex, while the catalog is
        // passed unchanged. The cast on the next return spreads the array into rows, as in
        // getTables.
        var rows = database.columns(catalog,
            convertSqlPatternToRegexPattern(schemaPattern),
            convertSqlPatternToRegexPattern(tablePattern),
            convertSqlPatternToRegexPattern(columnPattern)).toArray(ColumnInfo[]::new);
        return new CachedJdbcResultSet(null, resultSetMetaData, (Object[]) rows);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFPrimaryKeyInfo>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFPrimaryKeyInfo>("TABLE_CAT", FFSQLType.VARCHAR, it -> it.tableCatalog()),
            new ColumnInfo<FFPrimaryKeyInfo>("TABLE_SCHEM", FFSQLType.VARCHAR, it -> it.tableSchema()),
            new ColumnInfo<FFPrimaryKeyInfo>("TABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName()),
            new ColumnInfo<FFPrimaryKeyInfo>("COLUMN_NAME", FFSQLType.VARCHAR, it -> it.columnName()),
            new ColumnInfo<FFPrimaryKeyInfo>("KEY_SEQ", FFSQLType.INTEGER, it -> it.keySeq()),
            new ColumnInfo<FFPrimaryKeyInfo>("PK_NAME", FFSQLType.VARCHAR, it -> it.pkName()),
            new ColumnInfo<FFPrimaryKeyInfo>("KEY_KIND", FFSQLType.VARCHAR, it -> it.kind())
        };

        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFPrimaryKeyInfo>(null, columns);
        // Tables come back in the order database.tables yields them, and each table's rows are
        // appended as a block, so rows from different tables never interleave.
        var tables = database.tables(catalog, convertSqlPatternToRegexPattern(schema),
            convertSqlPatternToRegexPattern(table));
        var rows = new ArrayList<FFPrimaryKeyInfo>();
        for (var ffTable : tables) {
            // getPrimaryKeyInfo can throw an SQLException that wraps an IOException from reading
            // the table structure. That exception aborts the whole query, so no partial result set
            // is returned.
            rows.addAll(getPrimaryKeyInfo(ffTable));
        }
        return new CachedJdbcResultSet(null, resultSetMetaData, rows.toArray(new FFPrimaryKeyInfo[0]));
    }

    /**
     * Builds a table's key rows in a fixed order: the primary key entries first, then the entries
     * for each qualifying unique index, in the order of the indices list. A table with neither a
     * primary key nor a qualifying index yields an empty list.
     */
    private List<FFPrimaryKeyInfo> getPrimaryKeyInfo(FFTable<?, ?> table) throws SQLException {
        try {
            var keysInfo = new ArrayList<FFPrimaryKeyInfo>();
            // structure() can throw IOException, and the catch below turns it into an
            // SQLException. A null primary key is allowed and simply adds no rows.
            FFPrimaryKey primaryKey = table.structure().primaryKey();
            if (primaryKey != null) {
                keysInfo.addAll(FFPrimaryKeyInfo.of(primaryKey));
            }
            for (FFIndex index : table.structure().indices()) {
                // unique indexes that are not generated are reported alongside the primary key
                if (!index.isGenerated() && index.unique()) {
                    // These rows are tagged "UNIQUE" for KEY_KIND, while rows from the primary key
                    // carry whatever kind FFPrimaryKeyInfo.of(primaryKey) assigns.
                    keysInfo.addAll(FFPrimaryKeyInfo.of(index, "UNIQUE"));
                }
            }
            return keysInfo;
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String tableName) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFIndexInfo>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFIndexInfo>("PKTABLE_CAT", FFSQLType.VARCHAR, it -> it.targetCatalog()),
            new ColumnInfo<FFIndexInfo>("PKTABLE_SCHEM", FFSQLType.VARCHAR, it -> it.targetSchema()),
            new ColumnInfo<FFIndexInfo>("PKTABLE_NAME", FFSQLType.VARCHAR, it -> it.targetTableName()),
            new ColumnInfo<FFIndexInfo>("PKCOLUMN_NAME", FFSQLType.VARCHAR, it -> it.targetColumnName()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_CAT", FFSQLType.VARCHAR, it -> it.tableCatalog()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_SCHEM", FFSQLType.VARCHAR, it -> it.tableSchema()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName()),
            new ColumnInfo<FFIndexInfo>("FKCOLUMN_NAME", FFSQLType.VARCHAR, it -> it.columnName()),
            new ColumnInfo<FFIndexInfo>("KEY_SEQ", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("UPDATE_RULE", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("DELETE_RULE", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("FK_NAME", FFSQLType.VARCHAR, it -> it.indexName()),
            new ColumnInfo<FFIndexInfo>("PK_NAME", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFIndexInfo>("DEFERRABILITY", FFSQLType.INTEGER, it -> -1)
        };

        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFIndexInfo>(null, columns);
        // Schema and table name are converted as LIKE patterns, as in getPrimaryKeys, so one call
        // can collect foreign keys from several tables.
        var tables = database.tables(catalog, convertSqlPatternToRegexPattern(schema),
            convertSqlPatternToRegexPattern(tableName));
        var rows = new ArrayList<FFIndexInfo>();
        for (var table : tables) {
            // getForeignKeysInfo keeps only indices with a non-null targetTableName, so ordinary
            // indexes never appear here.
            rows.addAll(getForeignKeysInfo(table));
        }
        return new CachedJdbcResultSet(null, resultSetMetaData, rows.toArray(new FFIndexInfo[0]));
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        connection.ensureOpen();
        return String.valueOf('"');
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFTypeInfo>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFTypeInfo>("TYPE_NAME", FFSQLType.VARCHAR, it -> it.jdbcType().getName()),
            new ColumnInfo<FFTypeInfo>("DATA_TYPE", FFSQLType.INTEGER, it -> it.jdbcType().getVendorTypeNumber()),
            new ColumnInfo<FFTypeInfo>("PRECISION", FFSQLType.INTEGER, it -> it.precision()),
            new ColumnInfo<FFTypeInfo>("LITERAL_PREFIX", FFSQLType.VARCHAR, it -> it.literalPrefix()),
            new ColumnInfo<FFTypeInfo>("LITERAL_SUFFIX", FFSQLType.VARCHAR, it -> it.literalSuffix()),
            new ColumnInfo<FFTypeInfo>("CREATE_PARAMS", FFSQLType.VARCHAR, it -> it.createParams()),
            new ColumnInfo<FFTypeInfo>("NULLABLE", FFSQLType.INTEGER, it -> it.nullable()),
            new ColumnInfo<FFTypeInfo>("CASE_SENSITIVE", FFSQLType.BOOLEAN, it -> it.caseSensitive()),
            new ColumnInfo<FFTypeInfo>("SEARCHABLE", FFSQLType.INTEGER, it -> it.searchable()),
            new ColumnInfo<FFTypeInfo>("UNSIGNED_ATTRIBUTE", FFSQLType.BOOLEAN, it -> it.unsigned()),
            new ColumnInfo<FFTypeInfo>("FIXED_PREC_SCALE", FFSQLType.BOOLEAN, it -> it.fixedPrecScale()),
            new ColumnInfo<FFTypeInfo>("AUTO_INCREMENT", FFSQLType.BOOLEAN, it -> it.autoIncrement()),
            new ColumnInfo<FFTypeInfo>("LOCAL_TYPE_NAME", FFSQLType.VARCHAR, it -> it.localTypeName()),
            new ColumnInfo<FFTypeInfo>("MINIMUM_SCALE", FFSQLType.INTEGER, it -> it.minimumScale()),
            new ColumnInfo<FFTypeInfo>("MAXIMUM_SCALE", FFSQLType.INTEGER, it -> it.maximumScale()),
            new ColumnInfo<FFTypeInfo>("SQL_DATA_TYPE", FFSQLType.INTEGER, it -> 0),
            new ColumnInfo<FFTypeInfo>("SQL_DATETIME_SUB", FFSQLType.INTEGER, it -> 0),
            new ColumnInfo<FFTypeInfo>("NUM_PREC_RADIX", FFSQLType.INTEGER, it -> it.radix())
        };

        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFTypeInfo>(null, columns);
        // Rows are ordered by vendor type number, from lowest to highest. Stream sorting on an
        // ordered stream is stable, so two constants with the same number keep the order in which
        // FFSQLType.values() declares them.
        var sortedTypes = Arrays.stream(FFSQLType.values()).map(FFTypeInfo::of).sorted(Comparator.comparingInt(type -> type.jdbcType().getVendorTypeNumber())).toArray(FFTypeInfo[]::new);
        return new CachedJdbcResultSet(null, resultSetMetaData, sortedTypes);
    }
    
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String tableName, boolean unique, boolean approximate) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFIndexInfo>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFIndexInfo>("TABLE_CAT", FFSQLType.VARCHAR, it -> it.tableCatalog()),
            new ColumnInfo<FFIndexInfo>("TABLE_SCHEM", FFSQLType.VARCHAR, it -> it.tableSchema()),
            new ColumnInfo<FFIndexInfo>("TABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName()),
            new ColumnInfo<FFIndexInfo>("NON_UNIQUE", FFSQLType.BOOLEAN, it -> it.nonUnique()),
            new ColumnInfo<FFIndexInfo>("INDEX_QUALIFIER", FFSQLType.VARCHAR, it -> it.indexQualifier()),
            new ColumnInfo<FFIndexInfo>("INDEX_NAME", FFSQLType.VARCHAR, it -> it.indexName()),
            new ColumnInfo<FFIndexInfo>("TYPE", FFSQLType.INTEGER, it -> it.type()),
            new ColumnInfo<FFIndexInfo>("ORDINAL_POSITION", FFSQLType.INTEGER, it -> it.ordinalPosition()),
            new ColumnInfo<FFIndexInfo>("COLUMN_NAME", FFSQLType.VARCHAR, it -> it.columnName()),
            new ColumnInfo<FFIndexInfo>("ASC_OR_DESC", FFSQLType.VARCHAR, it -> it.ascOrDesc()),
            new ColumnInfo<FFIndexInfo>("CARDINALITY", FFSQLType.INTEGER, it -> it.cardinality()),
            new ColumnInfo<FFIndexInfo>("PAGES", FFSQLType.INTEGER, it -> it.pages()),
            new ColumnInfo<FFIndexInfo>("FILTER_CONDITION", FFSQLType.VARCHAR, it -> it.filterCondition())
        };

        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFIndexInfo>(null, columns);
        // Rows from all matched tables are concatenated. Within a table they keep the order of its
        // indices list; with unique set, only unique indexes are kept.
        var tables = database.tables(catalog, convertSqlPatternToRegexPattern(schema), convertSqlPatternToRegexPattern(tableName));
        var rows = new ArrayList<FFIndexInfo>();
        for (var table : tables) {
            // Traced: with unique false, !unique is true and every row is kept. With unique true,
            // a row whose nonUnique() is true makes both sides false and is dropped, while a row
            // with nonUnique() false is kept.
            rows.addAll(getIndexInfo(table).stream().filter(it -> !unique || !it.nonUnique()).toList());
        }
        return new CachedJdbcResultSet(null, resultSetMetaData, rows.toArray(new FFIndexInfo[0]));
    }

    /**
     * Splits a table's indices by targetTableName. Null means a plain index and goes into this
     * list, non-null goes to getForeignKeysInfo, so each index lands in exactly one of the two
     * lists. FFIndexInfo.of returns a list, so one index may add several rows.
     */
    private List<FFIndexInfo> getIndexInfo(FFTable<?, ?> table) throws SQLException {
        try {
            var indexInfos = new ArrayList<FFIndexInfo>();
            for (FFIndex index : table.structure().indices()) {
                // The null check is the only test that separates plain indexes from foreign keys.
                // Changing it would move indices between getIndexInfo and the imported and
                // exported key results.
                if (index.targetTableName() == null) {
                    indexInfos.addAll(FFIndexInfo.of(index));
                }
            }
            return indexInfos;
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * The complement of getIndexInfo: keeps only indices that name a target table, in the table's
     * index order. An IOException from structure() is wrapped the same way.
     */
    private List<FFIndexInfo> getForeignKeysInfo(FFTable<?, ?> table) throws SQLException {
        try {
            var indexInfos = new ArrayList<FFIndexInfo>();
            for (FFIndex index : table.structure().indices()) {
                if (index.targetTableName() != null) {
                    indexInfos.addAll(FFIndexInfo.of(index));
                }
            }
            return indexInfos;
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    @Override
    public abstract String getDatabaseProductName() throws SQLException;

    @Override
    public abstract String getDatabaseProductVersion() throws SQLException;

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String tableName) throws SQLException {
        connection.ensureOpen();

        @SuppressWarnings("unchecked")
        ColumnInfo<FFIndexInfo>[] columns = new ColumnInfo[] {
            new ColumnInfo<FFIndexInfo>("PKTABLE_CAT", FFSQLType.VARCHAR, it -> it.targetCatalog()),
            new ColumnInfo<FFIndexInfo>("PKTABLE_SCHEM", FFSQLType.VARCHAR, it -> it.targetSchema()),
            new ColumnInfo<FFIndexInfo>("PKTABLE_NAME", FFSQLType.VARCHAR, it -> it.targetTableName()),
            new ColumnInfo<FFIndexInfo>("PKCOLUMN_NAME", FFSQLType.VARCHAR, it -> it.targetColumnName()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_CAT", FFSQLType.VARCHAR, it -> it.tableCatalog()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_SCHEM", FFSQLType.VARCHAR, it -> it.tableSchema()),
            new ColumnInfo<FFIndexInfo>("FKTABLE_NAME", FFSQLType.VARCHAR, it -> it.tableName()),
            new ColumnInfo<FFIndexInfo>("FKCOLUMN_NAME", FFSQLType.VARCHAR, it -> it.columnName()),
            new ColumnInfo<FFIndexInfo>("KEY_SEQ", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("UPDATE_RULE", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("DELETE_RULE", FFSQLType.INTEGER, it -> -1),
            new ColumnInfo<FFIndexInfo>("FK_NAME", FFSQLType.VARCHAR, it -> it.indexName()),
            new ColumnInfo<FFIndexInfo>("PK_NAME", FFSQLType.VARCHAR, it -> null),
            new ColumnInfo<FFIndexInfo>("DEFERRABILITY", FFSQLType.INTEGER, it -> -1)
        };

        var resultSetMetaData = new CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFIndexInfo>(null, columns);
        // foreign keys pointing at the requested table can live in any table, so all tables are scanned
        var tables = database.tables(catalog, convertSqlPatternToRegexPattern(null), convertSqlPatternToRegexPattern(null));
        var rows = new ArrayList<FFIndexInfo>();
        for (var table : tables) {
            // A null tableName matches nothing. A null schema or catalog matches any value.
            // Example: tableName "ORDERS" with schema null keeps a foreign key declared in table
            // LINES whose targetTableName is "ORDERS", whatever its targetSchema.
            rows.addAll(getForeignKeysInfo(table).stream().filter(i -> tableName != null
                    && tableName.equals(i.targetTableName())
                    && (schema == null || schema.equals(i.targetSchema()))
                    && (catalog == null || catalog.equals(i.targetCatalog())))
                .toList());
        }
        // Rows are grouped by declaring table, in the order database.tables returns them, and not
        // by referenced table.
        return new CachedJdbcResultSet(null, resultSetMetaData, rows.toArray(new FFIndexInfo[0]));
    }
}
