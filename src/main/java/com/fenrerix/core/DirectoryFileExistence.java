package com.fenrerix.core;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * DirectoryFileExistence keeps a listing of the files that reside in a directory in memory,
 * so that their existence can be checked without accessing the file system again.
 * The listing is static once you have created the instance and may thus
 * get out of sync with the actual directory content at any time.
 */
public class DirectoryFileExistence {

    private Set<Path> paths = new HashSet<Path>();
    private Path directory;
    private final long createdAt;

    public DirectoryFileExistence(final Path directory) throws IOException {
        this.directory = directory;
        createdAt = System.currentTimeMillis();
        // Depth 1 visits only direct entries. Subdirectories at that depth are reported through
        // visitFile too, so they count as existing.
        Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class), 1,
                new FileVisitor() {

                    public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    // Entries whose attributes can't be read are skipped and later report false.
                    public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
                        Path path = (Path)file;
                        // Stored paths are the directory resolved with each entry name.
                        // Path.equals compares without touching the file system, so a query must
                        // be built the same way to match, e.g. not relative when the directory is
                        // absolute.
                        paths.add(path);
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    /**
     * Milliseconds since the listing was taken.
     */
    public long getAge() {
        return System.currentTimeMillis() - createdAt;
    }

    public Path getDirectory() {
        return directory;
    }

    public boolean exists(final Path path) {
        return paths.contains(path);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DirectoryFileExistence");
        sb.append("{directory=").append(directory);
        sb.append('}');
        return sb.toString();
    }
}
