/*
 * Answers JDBC metadata queries for a file-backed database by turning data from an FFDatabase into
 * in-memory result sets. Each listing method declares its result columns as an array of ColumnInfo
 * entries, each with a name, a JDBC type and a function that pulls the value out of one row
 * object. It then pairs that array with the row objects in a CachedJdbcResultSet. SQL LIKE
 * patterns for schema, table and column names are turned into regular expressions before they
 * reach the database. Every overridden method first checks that the connection is open, and
 * subclasses supply the driver property list and the supported data types.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.CachedJdbcStatement;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.sql.DriverPropertyInfo;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Left abstract so that a subclass implements getDefaultDriverProperties and
 * getSupportedDataTypes, which feed getClientInfoProperties and getTypeInfo.
 */
public abstract class FFDatabaseMetaData extends AbstractJdbcDatabaseMetaData<FFConnection> {
    /**
     * Used only in getTables, to report a table whose metadata cannot be read before that table is
     * left out of the result.
     */
    private static final Logger log = Logger.getLogger(FFDatabaseMetaData.class.getName());

    /**
     * Source of the catalog, schema, table and column rows returned below; set once in the
     * constructor.
     */
    @NotNull
    private final FFDatabase database;

    public FFDatabaseMetaData(
            @NotNull FFConnection connection,
            @NotNull String url,
            @NotNull FFDatabase database
    ) {
        super(connection, url);
        this.database = database;
    }

    /**
     * True because in a qualified name the catalog comes before the schema and table.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    /**
     * These schema answers are fixed at true; the open-connection check is their only logic, so a
     * closed connection throws instead of answering.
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
     * Lists the subclass's default driver properties as client info rows; MAX_LEN has no source
     * field and is always null.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        connection.ensureOpen();
        ColumnInfo<DriverPropertyInfo>[] columns = new ColumnInfo[]{
                new ColumnInfo<DriverPropertyInfo>("NAME", JDBCType.VARCHAR, it -> it.name),
                new ColumnInfo<>("MAX_LEN", JDBCType.INTEGER, it -> null),
                new ColumnInfo<DriverPropertyInfo>("DEFAULT_VALUE", JDBCType.VARCHAR, it -> it.value),
                new ColumnInfo<DriverPropertyInfo>("DESCRIPTION", JDBCType.VARCHAR, it -> it.description)
        };
        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, DriverPropertyInfo> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);
        DriverPropertyInfo[] values = getDefaultDriverProperties();
        // Sorts the array returned by getDefaultDriverProperties in place, so rows come out by
        // name with uppercase before lowercase, e.g. internalDbBatchSize before useInternalDb; a
        // property with a null name makes the comparator throw NullPointerException.
        Arrays.sort(values, Comparator.comparing(it -> it.name));
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                values
        );
    }

    protected abstract DriverPropertyInfo[] getDefaultDriverProperties();

    /**
     * One row per catalog name; each row object is the plain String, so the single extractor
     * returns it unchanged.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        connection.ensureOpen();

        ColumnInfo<String>[] columns = new ColumnInfo[]{
                new ColumnInfo<>("TABLE_CAT", JDBCType.VARCHAR, it -> it)
        };
        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, String> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);

        String[] rows = database.catalogs().toArray(new String[0]);
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                rows
        );
    }

    /**
     * Delegates with null for both arguments; the null schema pattern becomes the match-everything
     * regex .*, and the null catalog is passed through as is.
     */
    @Override
    @NotNull
    public ResultSet getSchemas() throws SQLException {
        connection.ensureOpen();

        return this.getSchemas(null, null);
    }

    @Override
    @NotNull
    public ResultSet getSchemas(@Nullable String catalog, @Nullable String schemaPattern) throws SQLException {
        connection.ensureOpen();

        ColumnInfo<FFSchemaName>[] columns = new ColumnInfo[]{
                new ColumnInfo<>("TABLE_SCHEM", JDBCType.VARCHAR, FFSchemaName::name),
                new ColumnInfo<>("TABLE_CATALOG", JDBCType.VARCHAR, FFSchemaName::catalog),
        };
        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFSchemaName> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);

        // Only the schema pattern is converted; the catalog is passed unchanged because JDBC
        // treats the catalog argument as an exact name, not a pattern.
        FFSchemaName[] rows = database
                .schemas(catalog, convertSqlPatternToRegexPattern(schemaPattern))
                .toArray(FFSchemaName[]::new);
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                rows
        );
    }

    /**
     * Every row reports TABLE_TYPE "TABLE"; catalog, schema and name come from the table's
     * qualifier, and the TYPE_* and reference columns are null.
     */
    @Override
    public ResultSet getTables(
            @Nullable String catalog,
            @Nullable String schemaPattern,
            @Nullable String tableNamePattern,
            @Nullable String[] types
    ) throws SQLException {
        connection.ensureOpen();
        ColumnInfo<FFTable<?, ?>>[] columns = new ColumnInfo[]{
                new ColumnInfo<FFTable<?, ?>>("TABLE_CAT", JDBCType.VARCHAR, it -> it.qualifier().schema().catalog()),
                new ColumnInfo<FFTable<?, ?>>("TABLE_SCHEM", JDBCType.VARCHAR, it -> it.qualifier().schema().name()),
                new ColumnInfo<FFTable<?, ?>>("TABLE_NAME", JDBCType.VARCHAR, it -> it.qualifier().name()),
                new ColumnInfo<>("TABLE_TYPE", JDBCType.VARCHAR, it -> "TABLE"),
                new ColumnInfo<>("REMARKS", JDBCType.VARCHAR, FFTable::remarks),
                new ColumnInfo<>("TYPE_CAT", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("TYPE_SCHEM", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("TYPE_NAME", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SELF_REFERENCING_COL_NAME", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("REF_GENERATION", JDBCType.VARCHAR, it -> null),
        };
        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFTable<?, ?>> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);

        // The database yields qualifiers matching the patterns, and each is then loaded as a full
        // table so REMARKS can be filled.
        FFTable<?, ?>[] rows = database.tables(
                        catalog,
                        convertSqlPatternToRegexPattern(schemaPattern),
                        convertSqlPatternToRegexPattern(tableNamePattern)
                )
                .map(qualifier -> {
                    // A table whose metadata fails to load is logged and mapped to null, then
                    // dropped by the nonNull filter, so one unreadable table does not fail the
                    // whole listing.
                    try {
                        return database.table(qualifier);
                    } catch (SQLException e) {
                        log.warning("Error reading table metadata: " + e.getMessage());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                // A types list without "TABLE" matches nothing.
                .filter(it -> types == null || Arrays.asList(types).contains("TABLE"))
                .toArray(FFTable[]::new);
        // The types check ignores the row itself and compares case-sensitively: types
        // {"TABLE","VIEW"} keeps every table, {"table"} keeps none, and null keeps all.
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                rows
        );
    }

    /**
     * COLUMN_SIZE and DECIMAL_DIGITS are always 0. All columns without a source field are null,
     * ORDINAL_POSITION and IS_NULLABLE included.
     */
    @NotNull
    @Override
    public ResultSet getColumns(
            @Nullable String catalog,
            @Nullable String schemaPattern,
            @Nullable String tablePattern,
            @Nullable String columnPattern
    ) throws SQLException {
        connection.ensureOpen();

        // The fully qualified ColumnInfo is the same class as the imported one. Here it serves
        // both as the result-column descriptor and as the row type, whose accessors feed the
        // extractors.
        ColumnInfo<com.renritor.jdbc.base.ColumnInfo<?>>[] columns = new ColumnInfo[]{
                new ColumnInfo<>("TABLE_CAT", JDBCType.VARCHAR, com.renritor.jdbc.base.ColumnInfo::catalogName),
                new ColumnInfo<>("TABLE_SCHEM", JDBCType.VARCHAR, com.renritor.jdbc.base.ColumnInfo::schemaName),
                new ColumnInfo<>("TABLE_NAME", JDBCType.VARCHAR, com.renritor.jdbc.base.ColumnInfo::tableName),
                new ColumnInfo<>("COLUMN_NAME", JDBCType.VARCHAR, com.renritor.jdbc.base.ColumnInfo::columnName),
                new ColumnInfo<>("DATA_TYPE", JDBCType.INTEGER, com.renritor.jdbc.base.ColumnInfo::type),
                new ColumnInfo<>("TYPE_NAME", JDBCType.VARCHAR, com.renritor.jdbc.base.ColumnInfo::typeName),
                new ColumnInfo<>("COLUMN_SIZE", JDBCType.INTEGER, it -> 0),
                new ColumnInfo<>("BUFFER_LENGTH", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("DECIMAL_DIGITS", JDBCType.INTEGER, it -> 0),
                new ColumnInfo<>("NUM_PREC_RADIX", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("NULLABLE", JDBCType.INTEGER, com.renritor.jdbc.base.ColumnInfo::nullable),
                new ColumnInfo<>("REMARKS", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("COLUMN_DEF", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SQL_DATA_TYPE", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("SQL_DATETIME_SUB", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("CHAR_OCTET_LENGTH", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("ORDINAL_POSITION", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("IS_NULLABLE", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SCOPE_CATALOG", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SCOPE_SCHEMA", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SCOPE_TABLE", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("SOURCE_DATA_TYPE", JDBCType.INTEGER, it -> null),
                new ColumnInfo<>("IS_AUTOINCREMENT", JDBCType.VARCHAR, it -> null),
                new ColumnInfo<>("IS_GENERATEDCOLUMN", JDBCType.VARCHAR, it -> null)
        };
        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, com.renritor.jdbc.base.ColumnInfo<?>> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);

        // Every filter except catalog goes through the LIKE-to-regex conversion, e.g.
        // columnPattern "ID%" becomes ID.*, and a null pattern matches all.
        com.renritor.jdbc.base.ColumnInfo<?>[] rows = database
                .columns(
                        catalog,
                        convertSqlPatternToRegexPattern(schemaPattern),
                        convertSqlPatternToRegexPattern(tablePattern),
                        convertSqlPatternToRegexPattern(columnPattern)
                )
                .toArray(com.renritor.jdbc.base.ColumnInfo[]::new);
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                rows
        );
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    /**
     * A double quote, so a mixed-case or spaced name is written as "My Table".
     */
    @Override
    @NotNull
    public String getIdentifierQuoteString() throws SQLException {
        connection.ensureOpen();

        return String.valueOf('"');
    }

    /**
     * One row per FFDataType from getSupportedDataTypes. TYPE_NAME is the JDBCType name and
     * DATA_TYPE its java.sql.Types code, e.g. VARCHAR gives 12. SQL_DATA_TYPE and SQL_DATETIME_SUB
     * are always 0.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        connection.ensureOpen();

        ColumnInfo<FFDataType>[] columns = new ColumnInfo[]{
                new ColumnInfo<FFDataType>("TYPE_NAME", JDBCType.VARCHAR, it -> it.jdbcType().getName()),
                new ColumnInfo<FFDataType>("DATA_TYPE", JDBCType.INTEGER, it -> it.jdbcType().getVendorTypeNumber()),
                new ColumnInfo<>("PRECISION", JDBCType.INTEGER, FFDataType::precision),
                new ColumnInfo<>("LITERAL_PREFIX", JDBCType.VARCHAR, FFDataType::literalPrefix),
                new ColumnInfo<>("LITERAL_SUFFIX", JDBCType.VARCHAR, FFDataType::literalSuffix),
                new ColumnInfo<>("CREATE_PARAMS", JDBCType.VARCHAR, FFDataType::createParams),
                new ColumnInfo<>("NULLABLE", JDBCType.INTEGER, FFDataType::nullable),
                new ColumnInfo<>("CASE_SENSITIVE", JDBCType.BOOLEAN, FFDataType::caseSensitive),
                new ColumnInfo<>("SEARCHABLE", JDBCType.INTEGER, FFDataType::searchable),
                new ColumnInfo<>("UNSIGNED_ATTRIBUTE", JDBCType.BOOLEAN, FFDataType::unsigned),
                new ColumnInfo<>("FIXED_PREC_SCALE", JDBCType.BOOLEAN, FFDataType::fixedPrecScale),
                new ColumnInfo<>("AUTO_INCREMENT", JDBCType.BOOLEAN, FFDataType::autoIncrement),
                new ColumnInfo<>("LOCAL_TYPE_NAME", JDBCType.VARCHAR, FFDataType::localTypeName),
                new ColumnInfo<>("MINIMUM_SCALE", JDBCType.INTEGER, FFDataType::minimumScale),
                new ColumnInfo<>("MAXIMUM_SCALE", JDBCType.INTEGER, FFDataType::maximumScale),
                new ColumnInfo<>("SQL_DATA_TYPE", JDBCType.INTEGER, it -> 0),
                new ColumnInfo<>("SQL_DATETIME_SUB", JDBCType.INTEGER, it -> 0),
                new ColumnInfo<>("NUM_PREC_RADIX", JDBCType.INTEGER, FFDataType::radix)
        };

        CachedJdbcResultSetMetaData<CachedJdbcStatement<AbstractJdbcConnection>, FFDataType> resultSetMetaData
                = new CachedJdbcResultSetMetaData<>(null, columns);
        return new CachedJdbcResultSet<>(
                null,
                resultSetMetaData,
                getSupportedDataTypes()
        );
    }

    protected abstract FFDataType[] getSupportedDataTypes();

    /**
     * Reported true regardless of connection settings.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        connection.ensureOpen();
        return true;
    }

    /**
     * Turns a JDBC LIKE pattern into a regex. Null becomes .*, which matches everything. Regex
     * metacharacters are escaped, then % becomes .* and _ becomes a single-character dot.
     */
    @NotNull
    private Pattern convertSqlPatternToRegexPattern(@Nullable String sqlPattern) {
        if (sqlPattern == null) {
            return Pattern.compile(".*");
        }

        // Escaping must run before the wildcard replacement, otherwise the dots inserted for % and
        // _ would be escaped into literal dots; % and _ are outside the escaped set, so they
        // survive this step.
        String regex = sqlPattern
                // Escape special regex characters
                .replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
        // Example: my_tab% is untouched by escaping, then becomes my_tab.* and finally my.tab.*;
        // a.b% becomes a\.b.*, where the first dot stays literal.
        regex = regex.replace("%", ".*");
        regex = regex.replace("_", ".");
        // Compiled without flags, so matching is case-sensitive: the pattern ORDERS does not match
        // orders.
        return Pattern.compile(regex);
    }
}
