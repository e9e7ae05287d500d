/*
 * Static helpers that turn arbitrary exceptions into SQLException, either one at a time or by
 * merging a list of errors into one exception whose message lists theirs.
 */
package com.renritor.jdbc.files.utils;

import java.nio.file.NoSuchFileException;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

import org.jkiss.utils.CommonUtils;

public final class FFExceptionUtils {
    private FFExceptionUtils() {
    }

    /**
     * An SQLException is returned as is. A missing file becomes a short not-found message with no
     * cause attached, and any other exception keeps its message and is wrapped as the cause.
     */
    public static SQLException wrapException(Exception e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        if (e instanceof NoSuchFileException) {
            return new SQLException("File not found: " + e.getMessage());
        }
        return new SQLException(e.getMessage(), e);
    }

    /**
     * For example, message Load failed with errors IOException(a) and an exception with no message
     * gives Load failed, a newline, then IOException: a. Both errors are still attached as
     * suppressed, and an empty list leaves the message unchanged.
     */
    public static <E extends Exception> E combine(
        Function<String, E> factory,
        String errorMessage,
        List<? extends Exception> errors
    ) {
        StringBuilder extraMessages = new StringBuilder();
        for (Exception e : errors) {
            String message = e.getMessage();
            if (!CommonUtils.isEmpty(message)) {
                if (!extraMessages.isEmpty()) {
                    extraMessages.append("\n");
                }
                extraMessages.append(e.getClass().getSimpleName()).append(": ").append(message);
            }
        }
        if (!extraMessages.isEmpty()) {
            errorMessage = errorMessage + "\n" + extraMessages;
        }
        E exception = factory.apply(errorMessage);
        for (Exception e : errors) {
            exception.addSuppressed(e);
        }
        return exception;
    }
}
