/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package org.jkiss.api.verification;

import java.nio.file.Path;

/**
 * Tells whether a path may be read.
 */
public interface FileSystemAccessVerifyer {

    boolean isPathReadAllowed(Path path);
}
