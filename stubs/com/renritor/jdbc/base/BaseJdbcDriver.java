/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jkiss.api.ObjectWithContextParameters;

/**
 * A driver for URLs that start with its prefix; the host hands it context parameters.
 */
public abstract class BaseJdbcDriver implements Driver, ObjectWithContextParameters {
    private final String driverUrlPrefix;
    private final int majorVersion;
    private final int minorVersion;
    private final Map<String, Object> contextParameters = new ConcurrentHashMap<>();

    protected BaseJdbcDriver(String driverUrlPrefix, int majorVersion, int minorVersion) {
        this.driverUrlPrefix = driverUrlPrefix;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public String getDriverUrlPrefix() {
        return driverUrlPrefix;
    }

    /**
     * Null for a URL of another driver, as DriverManager expects.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return connectImpl(url, info);
    }

    protected abstract Connection connectImpl(String url, Properties info) throws SQLException;

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(driverUrlPrefix);
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(getClass().getPackageName());
    }

    @Override
    public Object getObjectContextParameter(String name) {
        return contextParameters.get(name);
    }

    /**
     * A null value removes the parameter.
     */
    @Override
    public void setObjectContextParameter(String name, Object value) {
        if (value == null) {
            contextParameters.remove(name);
        } else {
            contextParameters.put(name, value);
        }
    }
}
