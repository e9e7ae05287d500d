/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.model.AbstractJdbcStatement;

/**
 * The statement type of results held in memory.
 */
public abstract class CachedJdbcStatement<C extends AbstractJdbcConnection> extends AbstractJdbcStatement<C> {

    protected CachedJdbcStatement(C connection) {
        super(connection);
    }
}
