/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc;

import java.sql.Driver;

import org.jkiss.api.CompositeObjectId;

/**
 * Hands out a JDBC driver by reference; found through java.util.ServiceLoader.
 */
public interface JdbcDriverInstanceProvider {

    /**
     * Null when this provider does not know the reference.
     */
    Driver get(CompositeObjectId ref);
}
