/*
 * Rewrites each table reference in a parsed SQL statement into a single quoted SQLite table name
 * that joins catalog, schema and table with dots. adaptTableNames creates a fresh adapter for each
 * statement and walks the statement with it. visitRealTable rewrites each table it meets and
 * records which schema each table name resolved to, so later unqualified references in the same
 * statement reuse that schema. An FFRuntimeException raised during the walk is rethrown as
 * SQLException.
 */
package com.renritor.jdbc.files.engine.sqlite;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.engine.FFRealTablesNamesFinder;
import com.renritor.jdbc.files.exception.FFRuntimeException;
import com.renritor.jdbc.files.utils.FFDriverUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class SQLiteTablesNameAdapter extends FFRealTablesNamesFinder {

    @Nullable
    private final String defaultCatalogName;
    @NotNull
    private final String defaultSchemaName;

    /**
     * Maps an unquoted table name to every schema it has been resolved to in this statement.
     * Entries are added in visit order, so how a bare name resolves depends on the references
     * visited before it.
     */
    private final Map<String, Set<FFSchemaName>> knownTables = new HashMap<>();

    public SQLiteTablesNameAdapter(@Nullable String defaultCatalogName, @NotNull String defaultSchemaName) {
        this.defaultCatalogName = defaultCatalogName;
        this.defaultSchemaName = defaultSchemaName;
    }

    static void adaptTableNames(
        @Nullable String defaultCatalog,
        @NotNull String defaultSchema,
        @NotNull Statement statement
    ) throws SQLException
    {
        SQLiteTablesNameAdapter sqLiteTableNameAdapter = new SQLiteTablesNameAdapter(defaultCatalog, defaultSchema);
        sqLiteTableNameAdapter.init(true);
        try {
            statement.accept(sqLiteTableNameAdapter);
        } catch (FFRuntimeException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * For catalog null, schema main, table t and index idx, the string passed to quote is
     * main.t.idx.
     */
    static String toSQLiteIndexName(FFTableName tableName, String indexName) {
        String fullTableName = fullTableName(tableName.schema().catalog(), tableName.schema().name(), tableName.name());
        return FFDriverUtils.quote( fullTableName + "." + indexName);
    }

    static String toSQLiteTableName(FFTableName tableName) {
        return toSQLiteTableName(tableName.schema().catalog(), tableName.schema().name(), tableName.name());
    }

    @NotNull
    private static String toSQLiteTableName(@Nullable String catalogName, @Nullable String schemaName, @NotNull String tableName) {
        return FFDriverUtils.quote(fullTableName(catalogName, schemaName, tableName));
    }

    /**
     * Null parts are skipped, so catalog c, schema null and table t give c.t.
     */
    private static String fullTableName(String catalogName, String schemaName, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (catalogName != null) {
            sb.append(catalogName).append(".");
        }
        if (schemaName != null) {
            sb.append(schemaName).append(".");
        }
        sb.append(tableName);
        return sb.toString();
    }

    @Override
    public void visit(@NotNull PlainSelect plainSelect) {
        // After the parent's traversal, each join's ON expressions are visited explicitly, so that
        // table references inside join conditions are rewritten as well.
        super.visit(plainSelect);

        if (plainSelect.getJoins() != null) {

            for (Join join : plainSelect.getJoins()) {
                Collection<Expression> onExpressions = join.getOnExpressions();
                if (onExpressions != null) {
                    for (Expression onExpression : onExpressions) {
                        onExpression.accept(this);
                    }
                }
            }
        }
    }

    @Override
    protected void visitRealTable(@NotNull Table table) {
        Database tableDatabase = table.getDatabase();
        // Names are unquoted before use, so quoted and unquoted spellings map to the same
        // knownTables key and the same combined name.
        String catalogName = tableDatabase != null && tableDatabase.getDatabaseName() != null
            ? FFDriverUtils.unquote(tableDatabase.getDatabaseName())
            : null;
        String schemaName = table.getSchemaName() != null
            ? FFDriverUtils.unquote(table.getSchemaName())
            : null;
        String tableName = FFDriverUtils.unquote(table.getName());
        // A bare name reuses the schema it was already resolved to. If it has been seen with two
        // or more schemas, as in s1.t followed by s2.t and then t, it is rejected as ambiguous.
        if (catalogName == null && schemaName == null) {
            if (knownTables.containsKey(tableName)) {
                Set<FFSchemaName> schemaNames = knownTables.get(tableName);
                if (schemaNames.size() != 1) {
                    throw new FFRuntimeException("Ambiguous table name: " + tableName);
                }
                FFSchemaName schemaQualifier = schemaNames.iterator().next();
                String sqLiteTableName = toSQLiteTableName(schemaQualifier.catalog(), schemaQualifier.name(), tableName);
                // The database and schema are cleared so that only the combined quoted name is
                // printed for this table.
                table
                    .withDatabase(new Database(null))
                    .withSchemaName(null)
                    .withName(sqLiteTableName);
            } else {
                // A bare name seen for the first time goes to the default catalog and schema and
                // is recorded, so later bare uses resolve the same way.
                String sqLiteTableName = toSQLiteTableName(defaultCatalogName, defaultSchemaName, tableName);
                table
                    .withDatabase(new Database(null))
                    .withSchemaName(null)
                    .withName(sqLiteTableName);
                FFSchemaName ffSchemaName = new FFSchemaName(defaultCatalogName, defaultSchemaName);
                addToKnownTables(tableName, ffSchemaName);
            }
        } else if (catalogName != null && schemaName != null) {
            String sqLiteTableName = toSQLiteTableName(catalogName, schemaName, tableName);
            table
                .withDatabase(new Database(null))
                .withSchemaName(null)
                .withName(sqLiteTableName);
            FFSchemaName ffSchemaName = new FFSchemaName(catalogName, schemaName);
            addToKnownTables(tableName, ffSchemaName);
        } else if (schemaName != null) {
            String sqLiteTableName = toSQLiteTableName(defaultCatalogName, schemaName, tableName);
            table
                .withDatabase(new Database(null))
                .withSchemaName(null)
                .withName(sqLiteTableName);
            FFSchemaName ffSchemaName = new FFSchemaName(defaultCatalogName, schemaName);
            addToKnownTables(tableName, ffSchemaName);
        } else {
            throw new FFRuntimeException("Unexpected table name format: " + table);
        }
    }

    private void addToKnownTables(@NotNull String tableName, @NotNull FFSchemaName schemaName) {
        knownTables.computeIfAbsent(tableName, k -> new HashSet<>()).add(schemaName);
    }
}
