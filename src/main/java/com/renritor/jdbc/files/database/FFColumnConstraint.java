/*
 * Recognizes a column constraint at a given position in a column's tokenized specification.
 * tryParse tries each Kind against the tokens starting at currentIndex and returns a constraint
 * object, or null when no keyword sequence matches. PRIMARY KEY and UNIQUE carry no data and come
 * back as shared instances. REFERENCES also reads the table token that follows it and an optional
 * parenthesized column token.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;

import java.sql.SQLException;
import java.util.List;

public class FFColumnConstraint {

    /**
     * tryParse checks these constants in declaration order and compares each keyword list with
     * List.equals, so matching is exact and case-sensitive.
     */
    public static enum Kind {
        PRIMARY_KEY("PRIMARY", "KEY"),
        UNIQUE("UNIQUE"),
        /**
         * A minimum of 2 with a single keyword requires a table-name token after REFERENCES, so a
         * trailing REFERENCES with nothing after it does not match.
         */
        REFERENCES(2, "REFERENCES");

        /** Minimum number of column specification parts to have this constraint kind. */
        private final int specsPartsCountMin;
        private final List<String> keywords;

        /**
         * Without an explicit minimum, the minimum equals the keyword count, e.g. 2 for PRIMARY
         * KEY, which also keeps the subList call in tryParse within bounds.
         */
        Kind(String... keywords) {
            this(keywords.length, keywords);
        }

        Kind(int specsPartsCountMin, String... keywords) {
            this.specsPartsCountMin = specsPartsCountMin;
            this.keywords = List.of(keywords);
        }

    }

    /**
     * Shared because these kinds hold no per-column data, so every match of the same kind returns
     * the same object.
     */
    private static final FFColumnConstraint PRIMARY_KEY_INSTANCE =
            new FFColumnConstraint(Kind.PRIMARY_KEY, null, null);

    private static final FFColumnConstraint UNIQUE_INSTANCE =
            new FFColumnConstraint(Kind.UNIQUE, null, null);

    public final Kind kind;

    /** Reference table name, if {@link #kind} is equal to {@link Kind#REFERENCES}. */
    public final FFTableName referenceTargetTable;

    /** Optional reference table column name, if {@link #kind} is equal to {@link Kind#REFERENCES}. */
    public final String referenceTargetColumnName;

    private FFColumnConstraint(Kind kind, FFTableName referenceTargetTable, String referenceTargetColumnName) {
        this.kind = kind;
        this.referenceTargetTable = referenceTargetTable;
        this.referenceTargetColumnName = referenceTargetColumnName;
    }

    public static FFColumnConstraint tryParse(
            FFSchemaName tableSchema,
            List<String> specs,
            int currentIndex) throws SQLException {

        for (Kind kind : Kind.values()) {
            if (currentIndex + kind.specsPartsCountMin <= specs.size() &&
                    kind.keywords.equals(specs.subList(currentIndex, currentIndex + kind.keywords.size()))
            ) {
                return switch (kind) {
                    case PRIMARY_KEY -> PRIMARY_KEY_INSTANCE;
                    case UNIQUE -> UNIQUE_INSTANCE;
                    case REFERENCES -> {
                        // The referenced table is placed in the same schema as the constrained
                        // table, after unescaping the token that follows REFERENCES. Example:
                        // tokens [id, INT, REFERENCES, users, (id)] at index 2 give table users
                        // and column id, and without the fifth token the column is null.
                        FFTableName referenceTable =
                            new FFTableName(
                                tableSchema,
                                FFExternalMetadataReaderImpl.unescapeStrings(
                                        specs.subList(currentIndex + 1, currentIndex + 2)).get(0)
                            );

                        // Only a single referenced column is supported; a column list yields null.
                        String referenceTargetColumnName =
                             specs.size() < currentIndex + 3
                                         ? null
                                         : tryParseRefColumnSpec(specs.get(currentIndex + 2));

                        yield new FFColumnConstraint(
                                Kind.REFERENCES,
                                referenceTable,
                                referenceTargetColumnName);
                    }
                    default -> throw new SQLException("Unexpected column constraint kind " + kind);
                };
            }
        }
        return null;
    }

    /**
     * Accepts only a single parenthesized word: "( id )" gives "id", while "(a, b)" or a bare "id"
     * give null.
     */
    private static String tryParseRefColumnSpec(String columnName) {
        if (columnName.startsWith("(") && columnName.endsWith(")")) {
            String trimmed = columnName.substring(1, columnName.length() - 1).trim();

            return trimmed.matches("^\\w+$") ? trimmed : null;
        }
        return null;
    }
}
