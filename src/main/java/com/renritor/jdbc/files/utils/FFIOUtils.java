/*
 * Static path helpers: splitting file names around the last dot, emptying a directory tree,
 * building glob patterns and matchers for a data source, and turning paths into relative or
 * delimiter-joined strings. Matcher creation falls back to the default file system when the path's
 * own file system rejects the request.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.api.FFDataSource;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class FFIOUtils {
    private static final Logger log = Logger.getLogger(FFIOUtils.class.getName());

    private FFIOUtils() {
    }

    /**
     * Removes only the text from the last dot on: data.tar.gz gives data.tar, a name without a dot
     * is returned whole, and .hidden gives an empty string.
     */
    public static String truncateFileExtension(Path path) {
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1) {
            return fileName;
        }
        return fileName.substring(0, dotIndex);
    }

    /**
     * Returns what follows the last dot, without the dot: data.tar.gz gives gz, while a name
     * ending in a dot or containing no dot gives an empty string.
     */
    public static String getFileExtension(Path file) {
        String fileName = file.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1) {
            return "";
        }
        return fileName.substring(dotIndex + 1);
    }

    /**
     * Deletes every file and subdirectory below path but keeps path itself. Directories are
     * deleted in postVisitDirectory, after their children, so they are empty by then; an entry
     * that cannot be visited is logged and skipped. Returns the same path.
     */
    public static Path deleteDirectoryContents(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            throw new IllegalArgumentException("Path must be a directory");
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (!dir.equals(path)) {
                    Files.delete(dir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                log.log(Level.WARNING, "Error deleting file: " + file, exc);
                return FileVisitResult.CONTINUE;
            }
        });
        return path;
    }

    /**
     * Sorting makes the same set always yield the same pattern: {txt, csv} gives **.{csv,txt},
     * where ** lets the glob cross directory boundaries. An empty set gives *, which in glob
     * syntax matches within a single name component.
     */
    public static String wildcardForExtensions(Set<String> fileExtensions) {
        if (fileExtensions.isEmpty()) {
            return "*";
        }
        String sortedExtensions = fileExtensions
            .stream()
            .sorted()
            .collect(Collectors.joining(","));
        return "**.{" + sortedExtensions + "}";
    }

    public static PathMatcher getPathMatcher(FFDataSource<?> dataSource) {
        return getFileSystemPathMatcherOrDefault(dataSource.path().getFileSystem(), dataSource.properties().wildcard());
    }

    public static PathMatcher getAllFilesPathMatcher(FileSystem fileSystem) {
        return getFileSystemPathMatcherOrDefault(fileSystem, "**");
    }

    /**
     * If the file system throws UnsupportedOperationException for getPathMatcher, the default file
     * system's glob matcher is used with the same pattern.
     */
    private static PathMatcher getFileSystemPathMatcherOrDefault(FileSystem fileSystem, String globPattern) {
        String syntaxAndPattern = "glob:" + globPattern;
        try {
            return fileSystem.getPathMatcher(syntaxAndPattern);
        } catch (UnsupportedOperationException e) {
            return FileSystems.getDefault().getPathMatcher(syntaxAndPattern);
        }
    }

    /**
     * relativize returns an empty path when start and path are equal, so the file name is returned
     * instead: start and path both /data/a.csv give a.csv.
     */
    public static Path relativePathOrFileName(Path start, Path path) {
        Path relative = start.relativize(path);
        if (relative.toString().isEmpty()) {
            return path.getFileName();
        }
        return relative;
    }

    /**
     * Joins the name elements of path with delimiter, so a/b/c with a dot gives a.b.c. A root
     * component is not among the elements and is left out, and a null path gives an empty string.
     */
    public static String concat(Path path, String delimiter) {
        StringJoiner stringJoiner = new StringJoiner(delimiter);
        if (path != null) {
            path.forEach(part -> {
                Path name = part.getFileName();
                if (name != null) {
                    stringJoiner.add(name.toString());
                }
            });
        }
        return stringJoiner.toString();
    }
}
