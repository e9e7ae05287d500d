/*
 * Finds the tables of a data source by walking its path for matching files, letting the
 * partitioning resolver group them, and passing each group to the file scanner. Both collaborators
 * are fixed at construction and shared by every scan. Tables and errors from all groups are
 * gathered into one FFResult. An IOException that escapes the walk, the matcher setup or the
 * grouping yields a result with no tables and only that exception.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class FFDataSourceScannerImpl<T, TP extends FFTableProperties, P extends FFProperties> implements FFDataSourceScanner<T, TP, P> {

    private final FFFileScanner<T, TP> fileScanner;
    private final FFPartitioningResolver partitioningResolver;

    public FFDataSourceScannerImpl(
        final FFFileScanner<T, TP> fileScanner,
        final FFPartitioningResolver partitioningResolver
    ) {
        this.fileScanner = fileScanner;
        this.partitioningResolver = partitioningResolver;
    }

    @Override
    public FFResult<List<FFTable<T, TP>>, Exception> scan(final FFDataSource<P> dataSource) {
        // With scanSubfolders false, a depth of 1 visits only the entries directly inside the
        // start folder, so a file at start/sub/a.csv is never seen.
        final int maxDepth = dataSource.properties().scanSubfolders()
            ? Integer.MAX_VALUE
            : 1;
        try {
            return scan0(dataSource, maxDepth);
        } catch (
            final IOException ex
        ) {
            // Any partly collected files are dropped; the caller gets an empty table list and
            // exactly one error.
            return new FFResult<>(
                List.of(),
                List.of(ex)
            );
        }
    }

    private FFResult<List<FFTable<T, TP>>, Exception> scan0(
        final FFDataSource<P> dataSource,
        final int maxDepth
    ) throws IOException {
        final Path start = dataSource.path();
        // A regular-file start is the only file the walk visits, so an accept-all matcher keeps
        // the data source's own pattern from filtering it out.
        final PathMatcher pathMatcher = Files.isRegularFile(start)
            ? FFIOUtils.getAllFilesPathMatcher(start.getFileSystem())
            : FFIOUtils.getPathMatcher(dataSource);

        final List<Path> allFiles = new ArrayList<>();
        // No FOLLOW_LINKS option is given, so symbolic links to folders are not entered; a file
        // that cannot be visited makes SimpleFileVisitor rethrow its IOException, which ends the
        // walk.
        Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), maxDepth, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Matching uses the path relative to start; .ddl files are always skipped even
                // when the matcher accepts them, and so are the folders met at the depth limit.
                if (!attrs.isDirectory() && pathMatcher.matches(FFIOUtils.relativePathOrFileName(start, file)) && !file.getFileName().toString().endsWith(".ddl")) {
                    allFiles.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Partitioning resolution
        final Collection<FFFileGroup> contexts = partitioningResolver.resolvePartitions(allFiles);
        final List<FFTable<T, TP>> tables = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();

        // A failing group is recorded and the loop moves on, so one bad group never hides tables
        // found in others; errors keep the groups' iteration order.
        for (FFFileGroup context : contexts) {
            try {
                tables.addAll(fileScanner.scan(dataSource, context));
            } catch (Exception e) {
                errors.add(e);
            }
        }

        // Tables and errors can both be non-empty; an empty file list gives two empty lists.
        return new FFResult<>(tables, errors);
    }
}
