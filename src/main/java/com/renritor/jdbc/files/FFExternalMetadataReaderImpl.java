/*
 * Turns a SQL DDL script into table definitions: columns, a primary key, unique, plain and
 * foreign-key indexes, and table properties. JSqlParser parses the whole script, then statements
 * are grouped by unquoted table name in order of first appearance. Each group must open with
 * CREATE TABLE, so later CREATE INDEX and ALTER TABLE ADD statements can resolve their columns.
 * Per table, a case-insensitive column map, the column list, the index list and a primary-key
 * holder are shared state passed through the helpers. A script syntax error rejects everything,
 * while a table whose statements raise SQLException is logged and left out.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFColumnConstraint;
import com.renritor.jdbc.files.database.FFIndex;
import com.renritor.jdbc.files.database.FFPrimaryKey;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.table.Index;

import org.jkiss.utils.CommonUtils;

public class FFExternalMetadataReaderImpl<P extends FFTableProperties> implements FFExternalMetadataReader<P> {
    /**
     * Primary key name used when none is given, filled with the bare table name: table emp gives
     * PK_emp.
     */
    private static final String PRIMARY_KEY_CONSTRAINT_NAME_FORMAT = "PK_%s";
    /**
     * Generated name for unique and foreign-key indexes, filled with a table name and the joined
     * columns; prepareIndexName upper-cases the result.
     */
    private static final String UNIQUE_INDEX_NAME_FORMAT = "UNIQUE_%s_%s_idx";
    /**
     * Generated name for plain indexes; createIndex lower-cases the result instead of upper-casing
     * it.
     */
    private static final String INDEX_NAME_FORMAT = "INDEX_%s_%s_idx";

    private static final Logger log = Logger.getLogger(FFExternalMetadataReaderImpl.class.getName());

    /**
     * Turns the key/value options of a CREATE TABLE into the table properties type P.
     */
    private final FFTablePropertiesParser<P> tablePropertiesParser;

    public FFExternalMetadataReaderImpl(FFTablePropertiesParser<P> tablePropertiesParser) {
        this.tablePropertiesParser = tablePropertiesParser;
    }

    /**
     * Read table definitions from external SQL metadata file.
     * <p>
     * The file may contain multiple tables. Statements are grouped by table name; the first statement
     * of each group must be CREATE TABLE, followed by optional CREATE INDEX and ALTER TABLE statements.
     */
    @Override
    public <T> List<FFTableDefinition<T, P>> readTableDefinitions(FFSchemaName schemaName, Path metadataFile) throws IOException, SQLException {
        // Files.readString decodes the whole file as UTF-8; read errors surface as IOException
        // before any parsing starts.
        return readTableDefinitionsFromScript(schemaName, Files.readString(metadataFile));
    }

    /**
     * Parses the script in one pass, so one syntax error anywhere rejects all tables. Errors found
     * while building a single table only drop that table with a warning. The result follows the
     * order in which table names first appear.
     */
    @Override
    public <T> List<FFTableDefinition<T, P>> readTableDefinitionsFromScript(FFSchemaName schemaName, String script) throws SQLException {
        try {
            // ParseException and TokenMgrException from the JSqlParser parser are caught below and
            // rethrown as SQLException with the parser message.
            Statements statements = new CCJSqlParser(new StringProvider(script)).Statements();

            Map<String, List<Statement>> tableStatementsMap = groupStatementsByTable(statements.getStatements());
            List<FFTableDefinition<T, P>> definitions = new ArrayList<>();

            for (Map.Entry<String, List<Statement>> entry : tableStatementsMap.entrySet()) {
                String tableName = entry.getKey();
                List<Statement> tableStatements = entry.getValue();
                try {
                    FFTableStructure<T, P> tableStructure = parseTableStructure(schemaName, tableStatements);
                    definitions.add(new FFTableDefinition<>(new FFTableName(schemaName, tableName),  tableStructure));
                } catch (SQLException e) {
                    log.log(Level.WARNING, "Failed to parse table: " + tableName, e);
                }
            }

            return definitions;
        } catch (ParseException | TokenMgrException e) {
            throw new SQLException("Failed to parse SQL script: " + e.getMessage(), e);
        }
    }

    /**
     * LinkedHashMap keeps tables in first-seen order and each table's statements in script order,
     * which parseTableStructure needs so that index 0 is the CREATE TABLE. Keys are unquoted names
     * compared case-sensitively, so Emp and emp form two separate groups.
     */
    private Map<String, List<Statement>> groupStatementsByTable(List<Statement> statements) throws SQLException {
        Map<String, List<Statement>> tableToStatements = new LinkedHashMap<>();
        for (Statement stmt : statements) {
            String tableName = extractTableName(stmt);
            // A null name means an unsupported statement, already logged by extractTableName; it
            // is left out of every group.
            if (tableName != null) {
                tableToStatements
                    .computeIfAbsent(FFDriverUtils.unquote(tableName), k -> new ArrayList<>())
                    .add(stmt);
            }
        }

        return tableToStatements;
    }

    /**
     * Returns the table name as written in the statement, possibly quoted; callers unquote it.
     * Only CREATE TABLE, CREATE INDEX and ALTER yield a name.
     */
    private String extractTableName(Statement statement) throws SQLException {
        if (statement instanceof CreateTable createTable) {
            return createTable.getTable().getName();
        } else if (statement instanceof CreateIndex createIndex) {
            return createIndex.getTable().getName();
        } else if (statement instanceof Alter alter) {
            return alter.getTable().getName();
        }
        // Other statements are ignored
        log.log(Level.WARNING, "Failed to extract table name from the unsupported statement type: " + statement.toString());
        return null;
    }

    /**
     * Builds one table from its grouped statements. The CREATE TABLE fills the accumulators first;
     * later CREATE INDEX and ALTER statements add to the same ones, and other statement types are
     * only logged. Index names are checked for clashes only after every statement is applied, then
     * table options and the formatted statement text are added.
     */
    private <T> FFTableStructure<T, P> parseTableStructure(FFSchemaName schemaName, List<Statement> statements) throws SQLException {
        CreateTable createTable = extractCreateTableStatement(statements);

        FFTableName tableName = new FFTableName(schemaName, FFDriverUtils.unquote(createTable.getTable().getName()));
        // Maps each column name case-insensitively to its declared spelling, so an index column
        // written as ID resolves to a column declared as id and is stored as id.
        Map<String, String> tableColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<ColumnInfo<T>> columnInfos = new ArrayList<>();
        List<FFIndex> indexes = new ArrayList<>();
        // Holds at most one primary key; handlePrimaryConstraint throws once it is set. Stays null
        // for a table with no primary key.
        var primaryKeyRef = new AtomicReference<FFPrimaryKey>(null);

        // Any failure here, runtime exceptions included, is wrapped with the statement text so the
        // logged warning shows which CREATE TABLE failed.
        try {
            processCreateTableStatement(tableName, createTable, tableColumns, columnInfos, indexes, primaryKeyRef);
        } catch (Throwable ex) {
            throw new SQLException("Failed to recognize CREATE TABLE statement: " + createTable.toString(), ex);
        }

        // Process additional statements
        for (int i = 1; i < statements.size(); i++) {
            // The loop starts at index 1 because index 0 is the CREATE TABLE already processed
            // above.
            Statement stmt = statements.get(i);
            if (stmt instanceof CreateIndex createIndex) {
                // A CREATE INDEX with trailing parameters fails the table instead of having them
                // ignored.
                if (!createIndex.getTailParameters().isEmpty()) {
                    throw new SQLException("Unexpected index parameters: " + createIndex.getTailParameters());
                }
                var index = handleTableIndex(createIndex.getIndex(), tableName, tableColumns, primaryKeyRef);
                indexes.add(index);
            } else if (stmt instanceof Alter alter) {
                // Errors from ALTER propagate unwrapped and drop the whole table.
                processAlterTableStatement(alter, tableName, tableColumns, columnInfos, indexes, primaryKeyRef);
            } else {
                log.log(Level.WARNING, "Unexpected statement type: " + stmt.getClass().getSimpleName());
            }
        }

        // Runs after all statements, so a clash between an inline constraint's index and a later
        // CREATE INDEX or ALTER is caught: a CREATE INDEX named PK_emp_idx collides with the
        // generated primary key index of table emp.
        validateIndexes(indexes);

        Map<String, String> tableOptions;
        try {
            tableOptions = parseTableOptions(createTable);
        } catch (SQLException ex) {
            throw new SQLException("Failed to recognize table options from the CREATE TABLE statement: " + createTable.toString(), ex);
        }
        // Receives an empty map when the CREATE TABLE has no options.
        P tableProperties = tablePropertiesParser.parseTableProperties(tableOptions);

        String formattedStatements = FFDriverUtils.formatStatements(statements);

        // The primary key is null when no statement declared one.
        return new FFTableStructure<>(primaryKeyRef.get(), columnInfos, indexes, tableProperties, formattedStatements);
    }

    /**
     * Only ADD is accepted; any other operation throws. Each ADD expression is matched in a fixed
     * order (index, primary-key columns, new columns, foreign key, unique columns) and the first
     * match decides; an ADD that matches none throws.
     */
    private <T> void processAlterTableStatement(
        Alter alterStmt,
        FFTableName tableName,
        Map<String, String> tableColumns,
        List<ColumnInfo<T>> columnInfos,
        List<FFIndex> indexes,
        AtomicReference<FFPrimaryKey> primaryKeyRef
    ) throws SQLException {
        for (AlterExpression expr : alterStmt.getAlterExpressions()) {
            switch (expr.getOperation()) {
                case ADD:
                    // Null when the clause names no constraint; the helpers then generate a name.
                    String constraintName = expr.getConstraintName();
                    if (expr.getIndex() != null) {
                        var index = handleTableIndex(expr.getIndex(), tableName, tableColumns, primaryKeyRef);
                        indexes.add(index);
                    } else if (expr.getPkColumns() != null) {
                        // Columns must already exist, from CREATE TABLE or an earlier ADD COLUMN,
                        // and come back in their declared spelling.
                        List<String> indexedColumns = validateExistingTableColumns(tableColumns, expr.getPkColumns(), expr.toString());
                        FFIndex index = handlePrimaryConstraint(constraintName, tableName, indexedColumns, primaryKeyRef);
                        indexes.add(index);
                    } else if (expr.getColDataTypeList() != null) {
                        // Added columns go through the same path as CREATE TABLE columns, so
                        // duplicate names and inline constraints are checked alike.
                        for (ColumnDefinition columnDef : expr.getColDataTypeList()) {
                            processColumnDefinition(tableName, tableColumns, columnInfos, indexes, primaryKeyRef, columnDef);
                        }
                    } else if (expr.getFkColumns() != null && expr.getIndex() instanceof ForeignKeyIndex fk) {
                        List<String> indexedColumns = validateExistingTableColumns(tableColumns, expr.getFkColumns(), expr.toString());
                        var index = createForeignKey(tableName, constraintName, indexedColumns, fk);
                        indexes.add(index);
                    } else if (expr.getUkColumns() != null) {
                        List<String> indexedColumns = validateExistingTableColumns(tableColumns, expr.getUkColumns(), expr.toString());
                        var index = createUniqueIndex(tableName, constraintName, indexedColumns);
                        indexes.add(index);
                    } else {
                        throw new SQLException("Unsupported ALTER clause: " + expr);
                    }
                    break;
                default:
                    // Unsupported ALTER operations
                    throw new SQLException("Unsupported ALTER clause: " + expr);
            }
        }
    }

    /**
     * Columns are processed before table-level constraints so that constraint columns can be
     * resolved through tableColumns.
     */
    private <T> void processCreateTableStatement(
        FFTableName tableName,
        CreateTable createTable,
        Map<String, String> tableColumns,
        List<ColumnInfo<T>> columnInfos,
        List<FFIndex> indexes,
        AtomicReference<FFPrimaryKey> primaryKeyRef
    ) throws SQLException {
        Table table = createTable.getTable();
        // Only an unqualified table name is accepted; the schema comes from the caller.
        validateTableSchemaAndDatabase(table);

        List<ColumnDefinition> columnDefinitions = createTable.getColumnDefinitions();
        for (ColumnDefinition columnDef : columnDefinitions) {
            processColumnDefinition(tableName, tableColumns, columnInfos, indexes, primaryKeyRef, columnDef);
        }

        // getIndexes is null when the statement has no table-level constraints, so an empty list
        // stands in.
        List<Index> tableIndexes = Optional.ofNullable(createTable.getIndexes()).orElse(Collections.emptyList());
        for (Index index : tableIndexes) {
            var idx = handleTableIndex(index, tableName, tableColumns, primaryKeyRef);
            indexes.add(idx);
        }
    }

    /**
     * Registers the column name before handling its inline constraints, then appends its
     * ColumnInfo, so columnInfos keeps declaration order.
     */
    private <T> void processColumnDefinition(FFTableName tableName, Map<String, String> tableColumns, List<ColumnInfo<T>> columnInfos, List<FFIndex> indexes, AtomicReference<FFPrimaryKey> primaryKeyRef, ColumnDefinition columnDef) throws SQLException {
        String columnName = FFDriverUtils.unquote(columnDef.getColumnName());
        // tableColumns compares case-insensitively, so declaring id and ID in one table is a
        // duplicate.
        validateUniqueColumnName(tableName, columnName, tableColumns.keySet());
        tableColumns.put(columnName, columnName);

        // The schema is passed so a REFERENCES target without a schema can be resolved against it.
        Set<FFColumnConstraint> constraints = parseColumnConstraints(tableName.schema(), columnDef);
        handleColumnConstraints(tableName, columnName, constraints, indexes, primaryKeyRef);

        ColumnInfo<T> columnInfo = createColumnInfo(tableName, columnDef);
        columnInfos.add(columnInfo);
    }

    private CreateTable extractCreateTableStatement(List<Statement> statements) throws SQLException {
        // Also rejects a group that opens with CREATE INDEX or ALTER, such as an index on a table
        // the script never creates.
        if (statements.isEmpty() || !(statements.get(0) instanceof CreateTable createTable)) {
            throw new SQLException("The first statement must be a CREATE TABLE statement.");
        }
        return createTable;
    }

    private void validateTableSchemaAndDatabase(Table table) throws SQLException {
        // An empty schema string counts as absent; the database check uses isBlank, so a
        // whitespace-only database name also counts as absent.
        if (table.getSchemaName() != null && !table.getSchemaName().isEmpty()) {
            throw new SQLException("Schema name is not supported: " + table.getSchemaName());
        }

        if (table.getDatabase() != null && table.getDatabase().getDatabaseName() != null && !table.getDatabase().getDatabaseName().isBlank()) {
            throw new SQLException("Database name is not supported: " + table.getDatabase());
        }
    }

    private void validateUniqueColumnName(FFTableName tableName, String columnName, Set<String> existingSet) throws SQLException {
        if (existingSet.contains(columnName)) {
            throw new SQLException("Duplicate column name: " + columnName + " in table: " + tableName.asString());
        }
    }

    /**
     * Tries to read a constraint starting at every position of the column's spec tokens; tryParse
     * returns null where none starts. A constraint equal to one already in the set fails the
     * column.
     */
    private Set<FFColumnConstraint> parseColumnConstraints(FFSchemaName schemaName, ColumnDefinition columnDef) throws SQLException {
        List<String> specs = columnDef.getColumnSpecs();
        if (specs == null || specs.isEmpty()) {
            return Collections.emptySet();
        }

        Set<FFColumnConstraint> constraints = new HashSet<>();

        for (int i = 0; i < specs.size(); i++) {
            var constraint = FFColumnConstraint.tryParse(schemaName, specs, i);
            if (constraint != null) {
                if (!constraints.add(constraint)) {
                    throw new SQLException("Duplicate constraint: " + constraint.kind);
                }
            }
        }

        return constraints;
    }

    /**
     * Inline PRIMARY KEY and UNIQUE get generated names since a column constraint carries none;
     * REFERENCES becomes a foreign key. Any other kind throws.
     */
    private void handleColumnConstraints(FFTableName tableName, String columnName, Set<FFColumnConstraint> constraints, List<FFIndex> indexes, AtomicReference<FFPrimaryKey> primaryKeyRef) throws SQLException {
        for (var c : constraints) {
            switch (c.kind) {
                case PRIMARY_KEY -> {
                    FFIndex index = handlePrimaryConstraint(null, tableName, List.of(columnName), primaryKeyRef);
                    indexes.add(index);
                }
                case UNIQUE -> {
                    FFIndex index = createUniqueIndex(tableName, null, List.of(columnName));
                    indexes.add(index);
                }
                case REFERENCES -> {
                    // A REFERENCES without a target column is accepted but adds no foreign key.
                    if (c.referenceTargetColumnName != null) {
                        FFIndex index = createForeignKey(tableName, columnName, c.referenceTargetTable, c.referenceTargetColumnName);
                        indexes.add(index);
                    }
                }
                default -> {
                    throw new SQLException("Unexpected column constraint kind " + c.kind);
                }
            }
        }
    }

    private FFIndex createForeignKey(FFTableName tableName, String columnName, FFTableName targetTableName, String targetColumnName) {
        // A column-level REFERENCES has no name, so one is built from the target and the
        // referencing column: column boss referencing dept (id) gives "UNIQUE_DEPT_BOSS_ID_IDX".
        String uniqueIndexName = prepareIndexName(targetTableName, null, List.of(columnName, targetColumnName));
        return new FFIndex(tableName, uniqueIndexName, List.of(columnName), targetTableName, List.of(targetColumnName));
    }

    /**
     * If the type name carries a spec, as in VARCHAR(100), it is split into base name VARCHAR and
     * precision 100 while the full text is kept as the type name. Without parentheses the
     * precision stays -1 and no type name is set.
     */
    private <T> ColumnInfo<T> createColumnInfo(FFTableName tableName, ColumnDefinition columnDef) {
        String columnName = FFDriverUtils.unquote(columnDef.getColumnName());
        String dataTypeName = columnDef.getColDataType().getDataType();

        String fullTypeName = null;
        int columnPrecision = -1;
        final int specDivPos = dataTypeName.indexOf("(");
        if (specDivPos != -1) {
            int lastPos = dataTypeName.indexOf(")", specDivPos);
            if (lastPos == -1) {
                // No closing parenthesis: take the rest of the type name
                lastPos = dataTypeName.length();
            }
            fullTypeName = dataTypeName;
            String spec = dataTypeName.substring(specDivPos + 1, lastPos).trim();
            // Precision is only taken when the spec is all digits: 100 gives 100, while 10,2 gives
            // -1.
            columnPrecision = spec.matches("^[\\d]+$") ? CommonUtils.toInt(spec) : -1;
            dataTypeName = dataTypeName.substring(0, specDivPos).trim();
        }
        SQLType dataType = FFSQLType.parse(dataTypeName);
        if (dataType == null) {
            // Unknown or dialect-specific types fall back to VARCHAR
            log.warning("Unsupported data type: " + dataTypeName + ". Fallback to varchar");
            dataType = FFSQLType.VARCHAR;
        }
        ColumnInfo<T> columnInfo = new ColumnInfo<>(
            tableName.schema().name(),
            tableName.name(),
            columnName,
            columnName,
            dataType
        );
        if (fullTypeName != null) {
            columnInfo.setTypeName(fullTypeName);
        }
        // -1 is stored when no numeric precision was found.
        columnInfo.setPrecision(columnPrecision);

        return columnInfo;
    }

    /**
     * Shared by CREATE TABLE constraints, CREATE INDEX and ALTER ADD. Repeated columns are
     * rejected first, comparing unquoted names as written, before the case-insensitive lookup. The
     * kind is chosen by class for foreign keys, then by the upper-cased type text: PRIMARY KEY,
     * UNIQUE, or a plain index for anything else, including no type.
     */
    private FFIndex handleTableIndex(Index index, FFTableName tableName, Map<String, String> tableColumns, AtomicReference<FFPrimaryKey> primaryKeyRef) throws SQLException {
        String indexName = index.getName() != null ? FFDriverUtils.unquote(index.getName()) : null;
        List<String> rawIndexedColumns = extractColumnNames(index);
        if (new HashSet<>(rawIndexedColumns).size() != rawIndexedColumns.size()) {
            throw new SQLException("Duplicate column names in index: " + indexName);
        }
        // The error message names the index, or prints the whole index when it has no name.
        List<String> indexedColumns = validateExistingTableColumns(tableColumns, rawIndexedColumns, "index " + (indexName != null ? indexName : index));

        String indexType = index.getType() != null ? index.getType().toUpperCase() : "";

        if (index instanceof ForeignKeyIndex fk) {
            return createForeignKey(tableName, indexName, indexedColumns, fk);
        } else if ("PRIMARY KEY".equals(indexType)) {
            return handlePrimaryConstraint(indexName, tableName, indexedColumns, primaryKeyRef);
        } else if ("UNIQUE".equals(indexType)) {
            return createUniqueIndex(tableName, indexName, indexedColumns);
        } else {
            return createIndex(tableName, indexName, indexedColumns);
        }
    }

    /**
     * Resolves each name through the case-insensitive map and returns the declared spellings in
     * input order; the first unknown column throws with reason in the message. An empty input
     * gives an empty list.
     */
    private static List<String> validateExistingTableColumns(Map<String, String> tableColumns, List<String> rawIndexedColumns, String reason) throws SQLException {
        List<String> indexedColumns = new ArrayList<>();
        for (String columnName : rawIndexedColumns) {
            String realColumnName = tableColumns.get(columnName);
            if (realColumnName == null) {
                throw new SQLException("Column not found: " + columnName + " for " + reason);
            }
            indexedColumns.add(realColumnName);
        }
        return indexedColumns;
    }

    /**
     * Records the primary key and returns its index, built with both boolean flags true, where
     * createUniqueIndex sets only the first. A null or empty constraint name becomes PK_<table>,
     * and the index name adds _idx: table emp gives key PK_emp and index PK_emp_idx.
     */
    private FFIndex handlePrimaryConstraint(String constraintName, FFTableName tableName, List<String> indexedColumns, AtomicReference<FFPrimaryKey> primaryKeyRef) throws SQLException {
        // A second primary key, whether inline, table-level or from ALTER, fails the table.
        if (primaryKeyRef.get() != null) {
            throw new SQLException("Multiple primary keys found in table: " + tableName.asString());
        }

        String keyName = CommonUtils.isEmpty(constraintName) ? String.format(PRIMARY_KEY_CONSTRAINT_NAME_FORMAT, tableName.name()) : constraintName;

        FFPrimaryKey primaryKey = new FFPrimaryKey(tableName, keyName, indexedColumns);
        String indexName = keyName + "_idx";
        primaryKeyRef.set(primaryKey);
        return new FFIndex(tableName, indexName, indexedColumns, null, true, true);
    }

    private FFIndex createForeignKey(FFTableName tableName, String indexName, List<String> indexedColumns, ForeignKeyIndex fk) {
        List<String> targetTableNameParts = unescapeStrings(fk.getTable().getNameParts());
        // One name part means the referencing table's schema. JSqlParser lists the parts from the
        // table name back, so index 0 is the table and index 1 the schema: db.s.t gives schema s
        // and table t.
        FFTableName targetTableName = new FFTableName(
            targetTableNameParts.size() == 1 ? tableName.schema() : new FFSchemaName(targetTableNameParts.get(1)),
            targetTableNameParts.get(0));

        // Target column names are only unquoted, not checked against any table's columns.
        List<String> targetColumnNames = unescapeStrings(fk.getReferencedColumnNames());

        // An unnamed key is named after its own columns as well, so keys to the same target differ.
        String uniqueIndexName = prepareIndexName(targetTableName, indexName, Stream.concat(indexedColumns.stream(), targetColumnNames.stream()).toList());
        return new FFIndex(tableName, uniqueIndexName, indexedColumns, targetTableName, targetColumnNames);
    }

    /**
     * A non-null name, even an empty one, is returned unchanged; only a generated name is
     * upper-cased: table emp with columns a and b gives UNIQUE_EMP_A_B_IDX.
     */
    private static String prepareIndexName(FFTableName tableName, String indexName, List<String> indexedColumns) {
        return Objects.requireNonNullElseGet(indexName, () -> UNIQUE_INDEX_NAME_FORMAT.formatted(tableName.name(), String.join("_", indexedColumns)).toUpperCase(Locale.ROOT));
    }

    private FFIndex createUniqueIndex(FFTableName tableName, String indexName, List<String> indexedColumns) {
        String uniqueIndexName = prepareIndexName(tableName, indexName, indexedColumns);
        return new FFIndex(tableName, uniqueIndexName, indexedColumns, null, true, false);
    }

    private FFIndex createIndex(FFTableName tableName, String indexName, List<String> indexedColumns) {
        // A generated plain index name is lower-cased: table EMP with columns A and B gives
        // index_emp_a_b_idx.
        String uniqueIndexName = Objects.requireNonNullElseGet(indexName, () -> INDEX_NAME_FORMAT.formatted(tableName.name(), String.join("_", indexedColumns)).toLowerCase(Locale.ROOT));
        return new FFIndex(tableName, uniqueIndexName, indexedColumns, null, false, false);
    }

    /**
     * Returns the index columns unquoted, in the order the index lists them.
     */
    private List<String> extractColumnNames(Index index) {
        return index.getColumns()
            .stream()
            .map(Index.ColumnParams::getColumnName)
            .map(FFDriverUtils::unquote)
            .collect(Collectors.toList());
    }

    /**
     * Unquotes each element into a new list; used on foreign-key target name parts and referenced
     * columns.
     */
    public static List<String> unescapeStrings(List<String> strings) {
        return strings.stream()
            .map(FFDriverUtils::unquote)
            .collect(Collectors.toList());
    }

    /**
     * Expects the options as exactly two tokens, a prefix and its value. WITH (a=1, b=2) is split
     * into keys, and SHEET x becomes the single option sheet=x. No options give an empty immutable
     * map.
     */
    private Map<String, String> parseTableOptions(CreateTable createTable) throws SQLException {
        List<String> tableOptionsStrings = createTable.getTableOptionsStrings();
        if (tableOptionsStrings == null) {
            return Map.of();
        }
        // Any other token count fails the table with the tokens in the message.
        if (tableOptionsStrings.size() != 2) {
            throw new SQLException("Invalid table options: " + tableOptionsStrings);
        }

        if (tableOptionsStrings.get(0).equalsIgnoreCase("with")) {
            return parseWith(tableOptionsStrings.get(1));
        } else if (tableOptionsStrings.get(0).equalsIgnoreCase("sheet")) {
            return Map.of("sheet", tableOptionsStrings.get(1));
        } else {
            throw new SQLException("Unsupported table options prefix: " + tableOptionsStrings.get(0));
        }
    }

    /**
     * Strips one outer pair of parentheses, splits on every comma, then splits each piece at its
     * first = and trims both sides. For (a=1, b = x=y, c) this gives a=1 and b=x=y, and c is
     * dropped. A repeated key keeps its last value.
     */
    private static Map<String, String> parseWith(String input) {
        Map<String, String> result = new HashMap<>();

        if (input == null || input.isBlank()) {
            return result;
        }

        // Remove outer parentheses if present
        String trimmed = input.trim();
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        // Split by comma
        String[] parts = trimmed.split(",");
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                result.put(kv[0].trim(), kv[1].trim());
            }
        }

        return result;
    }

    /**
     * Names are compared exactly, case included, across primary, unique, foreign and plain indexes
     * alike.
     */
    private static void validateIndexes(List<FFIndex> indexes) throws SQLException {
        Set<String> indexNames = new HashSet<>();
        for (FFIndex index : indexes) {
            if (!indexNames.add(index.indexName())) {
                throw new SQLException("Duplicate index name: " + index.indexName());
            }
        }
    }
}
