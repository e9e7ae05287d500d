/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package org.jkiss.api;

/**
 * An object that its host hands named values, such as a file system or an access verifier.
 */
public interface ObjectWithContextParameters {

    Object getObjectContextParameter(String name);

    void setObjectContextParameter(String name, Object value);
}
