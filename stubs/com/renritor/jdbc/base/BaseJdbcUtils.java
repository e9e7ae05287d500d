/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.base;

import com.renritor.jdbc.JdbcDriverInstanceProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ServiceLoader;

import org.jkiss.api.CompositeObjectId;
import org.jkiss.api.ObjectWithContextParameters;

public final class BaseJdbcUtils {
    private static final String FILE_SYSTEM_PARAMETER = "?fs=";

    private BaseJdbcUtils() {
    }

    /**
     * Asks each registered provider in turn; null when none knows the reference.
     */
    public static Driver getDriverInstance(CompositeObjectId ref) {
        for (JdbcDriverInstanceProvider provider : ServiceLoader.load(JdbcDriverInstanceProvider.class)) {
            Driver driver = provider.get(ref);
            if (driver != null) {
                return driver;
            }
        }
        return null;
    }

    /**
     * A path or a file: URI. A trailing "?fs=ID" resolves the path inside the file system that the
     * object holds as context parameter ID.
     */
    public static Path resolvePathByStringOrUri(ObjectWithContextParameters object, String pathString) throws IOException {
        int fsIndex = pathString.lastIndexOf(FILE_SYSTEM_PARAMETER);
        if (fsIndex >= 0) {
            String fsId = pathString.substring(fsIndex + FILE_SYSTEM_PARAMETER.length());
            if (!(object.getObjectContextParameter(fsId) instanceof FileSystem fileSystem)) {
                throw new IOException("Unknown file system: " + fsId);
            }
            return fileSystem.getPath(pathString.substring(0, fsIndex));
        }
        if (pathString.startsWith("file:")) {
            return Path.of(URI.create(pathString));
        }
        return Path.of(pathString);
    }
}
