/*
 * FFSQLException subtype with message and message-plus-cause constructors, letting callers catch
 * this case apart from its parent.
 */
package com.renritor.jdbc.files.exception;

public class FFMappingException extends FFSQLException {
    public FFMappingException(String message) {
        super(message);
    }

    public FFMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
