/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import java.sql.SQLException;

/**
 * Extracts one column's value from a row object.
 */
@FunctionalInterface
public interface ValueReader<T> {

    Object extractValue(T value) throws SQLException;
}
