/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package org.jkiss.api;

/**
 * An object reference such as "provider:object", equal by value.
 */
public record CompositeObjectId(String id) {

    public static CompositeObjectId of(String id) {
        return new CompositeObjectId(id);
    }
}
