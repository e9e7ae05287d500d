/*
 * SQLException subtype with message and message-plus-cause constructors; it serves as the parent
 * of FFMappingException.
 */
package com.renritor.jdbc.files.exception;

import java.sql.SQLException;

public class FFSQLException extends SQLException {
    public FFSQLException(String message) {
        super(message);
    }

    public FFSQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
