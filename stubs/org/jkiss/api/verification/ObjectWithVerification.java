/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package org.jkiss.api.verification;

/**
 * Marks an object whose host may hand it a verifier.
 */
public interface ObjectWithVerification {
}
