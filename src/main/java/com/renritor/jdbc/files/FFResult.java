/*
 * Carries a result together with the exceptions collected while producing it.
 */
package com.renritor.jdbc.files;

import java.util.List;

public record FFResult<R, E extends Exception>(
    R result,
    List<E> errors
) {
}
