package com.renritor.jdbc.files.engine;

import com.renritor.jdbc.files.database.FFTableName;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Analyzes SQL queries to determine their type and extract relevant information.
 */
public class FFQueryAnalyzer {

    /**
     * Schema used for table references that give no schema.
     */
    private final String defaultSchemaName;

    public FFQueryAnalyzer(String defaultSchemaName) {
        this.defaultSchemaName = defaultSchemaName;
    }

    /**
     * Analyzes an SQL query to determine its type and extract relevant information.
     *
     * @param sql The SQL query to analyze
     * @return The results of the analysis
     * @throws SQLFeatureNotSupportedException If the query type is not supported
     * @throws SQLException If the query cannot be parsed
     */
    public FFQueryAnalysisResult analyze(String sql) throws SQLException {
        // The statement is parsed and classified before table names are collected, so an
        // unsupported statement is rejected without visiting its tables.
        Statement statement = parseStatement(sql);
        FFQueryType queryType = determineQueryType(statement);

        // Only SELECT statements get past this point. The exception message includes the full SQL
        // text.
        if (queryType == FFQueryType.UNRECOGNIZED) {
            throw new SQLFeatureNotSupportedException("Unsupported SQL statement: " + sql);
        }

        Set<FFTableName> tables = FFTablesNamesCollector.collectTableNames(defaultSchemaName, statement);

        return new FFQueryAnalysisResult(statement, queryType, tables);
    }

    /**
     * Determines the type of the given SQL statement.
     *
     * @param statement The parsed SQL statement
     * @return The type of the query
     */
    private FFQueryType determineQueryType(Statement statement) {
        if (statement instanceof Select select) {
            return determineSelectQueryType(select);
        } else {
            return FFQueryType.UNRECOGNIZED;
        }
    }

    /**
     * Determines the type of a SELECT statement.
     *
     * @param select The SELECT statement to analyze
     * @return The type of the SELECT query
     */
    private FFQueryType determineSelectQueryType(Select select) {
        // ALL_ROWS is tested first. "SELECT * FROM t" becomes ALL_ROWS, "SELECT COUNT(*) FROM t"
        // becomes ROW_COUNT, and any other SELECT becomes SELECT.
        if (selectsAllColumns(select)) {
            return FFQueryType.ALL_ROWS;
        } else if (isRowCountSelect(select)) {
            return FFQueryType.ROW_COUNT;
        } else {
            return FFQueryType.SELECT;
        }
    }

    /**
     * Checks if the SELECT statement is a row count query (e.g., SELECT COUNT(*) FROM ...).
     */
    private boolean isRowCountSelect(Select select) {
        if (select instanceof PlainSelect plainSelect) {
            // Unlike ALL_ROWS, the FROM item here is not required to be a plain table.
            return hasSingleCountFunction(plainSelect) && hasNoAdditionalClauses(plainSelect);
        }
        return false;
    }

    /**
     * Checks if the SELECT statement has a single COUNT function in the SELECT list.
     */
    private boolean hasSingleCountFunction(PlainSelect plainSelect) {
        if (plainSelect.getSelectItems().size() != 1) {
            return false;
        }

        SelectItem item = plainSelect.getSelectItems().get(0);
        Expression expression = item.getExpression();

        // COUNT(*), COUNT(1) and COUNT('x') qualify. COUNT(col) does not, because a column
        // reference is not a simple parameter, so such a query falls back to SELECT.
        if (expression instanceof Function function) {
            if (!"COUNT".equalsIgnoreCase(function.getName())) {
                return false;
            }
            // Accept COUNT without parameters or with a single simple parameter
            ExpressionList<?> parameters = function.getParameters();
            // No parameter list at all, as in COUNT(), is accepted.
            if (parameters == null) {
                return true;
            }
            return parameters.size() == 1 && isSimpleCountParameter(parameters.get(0));
        }

        return false;
    }

    /**
     * Checks if the expression is a simple value that can be used in COUNT.
     */
    private boolean isSimpleCountParameter(Expression expression) {
        return expression instanceof AllColumns ||
               expression instanceof LongValue ||
               expression instanceof StringValue;
    }

    /**
     * Checks if the SELECT statement uses * to select all columns.
     */
    private boolean selectsAllColumns(Select select) {
        if (select instanceof PlainSelect plainSelect) {
            // The FROM item must be a plain table, so "SELECT * FROM (subquery)" is classified as
            // SELECT.
            return selectsAllColumns(plainSelect) &&
                   plainSelect.getFromItem() instanceof Table &&
                   hasNoAdditionalClauses(plainSelect);
        }
        return false;
    }

    /**
     * Checks if the SELECT statement selects all columns (e.g., SELECT * FROM ...).
     */
    private boolean selectsAllColumns(PlainSelect plainSelect) {
        if (plainSelect.getSelectItems().size() != 1) {
            return false;
        }
        Expression selectItemExpression = plainSelect.getSelectItems().get(0).getExpression();
        return selectItemExpression instanceof AllColumns;
    }

    /**
     * Checks if the SELECT statement has no additional clauses (WHERE, JOIN, etc.).
     */
    private boolean hasNoAdditionalClauses(PlainSelect plainSelect) {
        // DISTINCT, WHERE, GROUP BY, HAVING, LIMIT and OFFSET must be absent. Joins and ORDER BY
        // must be absent or empty.
        return plainSelect.getDistinct() == null &&
               plainSelect.getWhere() == null &&
               (plainSelect.getJoins() == null || plainSelect.getJoins().isEmpty()) &&
               plainSelect.getGroupBy() == null &&
               plainSelect.getHaving() == null &&
               (plainSelect.getOrderByElements() == null || plainSelect.getOrderByElements().isEmpty()) &&
               plainSelect.getLimit() == null &&
               plainSelect.getOffset() == null;
    }

    /**
     * Parses an SQL statement string into a structured representation.
     *
     * @param sql The SQL statement to parse
     * @return The parsed statement
     * @throws SQLException If the SQL cannot be parsed
     */
    private static Statement parseStatement(String sql) throws SQLException {
        try {
            // Parses a single statement. A ParseException is wrapped in an SQLException.
            return new CCJSqlParser(new StringProvider(sql)).Statement();
        } catch (ParseException e) {
            throw new SQLException("Failed to parse SQL statement", e);
        }
    }
}
