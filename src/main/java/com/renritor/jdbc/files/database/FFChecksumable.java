package com.renritor.jdbc.files.database;

/**
 * Objects of this interface might be "checksumed".
 *
 * "Checksumed" objects can be compared with another "checksumed" objects by their "checksum".
 */
public interface FFChecksumable<E extends Exception> {

    /**
     * Calculate and returns a checksum of this object.
     *
     * @return checksum of this object.
     */
    long checksum() throws E;

}
