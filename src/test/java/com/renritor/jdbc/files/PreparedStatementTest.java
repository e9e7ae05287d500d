/*
 * Runs prepared statements with bound parameters against the sample people table, first on the
 * default engine and then with useInternalDb=false. The cases cover rebinding, an apostrophe
 * inside a bound value, and a question mark inside a string literal. An unbound parameter must
 * fail with a fixed message.
 */
package com.renritor.jdbc.files;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PreparedStatementTest extends CsvTestSupport {

    @Test
    void boundParametersOnBothEngines() throws Exception {
        writeSampleData();
        write("quotes.csv", "name", "O'Hara", "Smith");
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT p.name FROM people p WHERE p.dept = ? AND p.name <> ? ORDER BY p.name")) {
            // dept is a VARCHAR column, yet the int 10 must match the text "10". That selects Ann
            // and Cid, and excluding Ann through the second parameter leaves Cid.
            statement.setInt(1, 10);
            statement.setString(2, "Ann");
            assertEquals(List.of("Cid"), rows(statement.executeQuery()));
            // Both parameters are rebound on the same statement, and setLong and setObject must
            // behave like setInt and setString did.
            statement.setLong(1, 20);
            statement.setObject(2, "Cid");
            assertEquals(List.of("Bob"), rows(statement.executeQuery()));

            try (PreparedStatement quoted = connection.prepareStatement("SELECT name FROM quotes WHERE name = ?")) {
                // The apostrophe in O'Hara must reach the query as part of the value, not end a
                // literal.
                quoted.setString(1, "O'Hara");
                assertEquals(List.of("O'Hara"), rows(quoted.executeQuery()));
            }
            // The ? inside 'Who?' belongs to a literal, so the statement has exactly one
            // parameter, which matches id 2.
            try (PreparedStatement literal = connection.prepareStatement("SELECT name FROM people WHERE name <> 'Who?' AND id = ?")) {
                literal.setString(1, "2");
                assertEquals(List.of("Bob"), rows(literal.executeQuery()));
            }
            try (PreparedStatement unbound = connection.prepareStatement("SELECT name FROM people WHERE id = ? OR id = ?")) {
                // Only parameter 2 is bound, so executeQuery fails and names parameter 1.
                unbound.setString(2, "1");
                SQLException e = assertThrows(SQLException.class, unbound::executeQuery);
                assertEquals("Parameter 1 is not bind", e.getMessage());
            }
        }
        try (Connection connection = connect("useInternalDb=false");
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM people")) {
            assertEquals(List.of("1,Ann,10", "2,Bob,20", "3,Cid,10"), rows(statement.executeQuery()));
            // execute followed by getResultSet must give the same rows as executeQuery did.
            statement.execute();
            assertEquals(List.of("1,Ann,10", "2,Bob,20", "3,Cid,10"), rows(statement.getResultSet()));
        }
    }
}
