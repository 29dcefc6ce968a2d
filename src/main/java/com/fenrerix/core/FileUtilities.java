package com.fenrerix.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessMode;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-related helper methods.
 */
public final class FileUtilities {

    private final static Logger logger = LoggerFactory.getLogger(FileUtilities.class);
    /**
     * Access-ordered map that drops the least recently used entry once it holds more than 10
     * parent directories. Even get() reorders entries, so every access needs the synchronized
     * wrapper.
     */
    private static final Map<Path, DirectoryFileExistence> existenceCache = Collections.synchronizedMap(new LinkedHashMap<Path, DirectoryFileExistence>(16, 0.75f, true) {
       @Override
       protected boolean removeEldestEntry(Map.Entry<Path, DirectoryFileExistence> eldest) {
           return size() > 10;
       }
    });


    private FileUtilities() {}


    /**
     * Return <code>true</code> if the file <code>file</code> can actually be opened as an output stream.
     *
     * @param p path
     * @return true, if a file output stream can be opened
     * @throws NoSuchFileException if parent is not available(!), e.g. an eject file system
     */
    public static boolean canWrite(final Path p) throws NoSuchFileException {
        // A path that does not exist is reported by rethrowing, not by returning false. Any other
        // failure from checkAccess falls back to actually opening the file.
        try {
            final FileSystemProvider provider = p.getFileSystem().provider();
            provider.checkAccess(p, AccessMode.WRITE);
            return true;
        } catch (NoSuchFileException e) {
            throw e;
        } catch (Exception e) {
            try {
                // APPEND without CREATE leaves existing content untouched and never creates the
                // file. A missing file lands in the catch below and yields false.
                OutputStream out = Files.newOutputStream(p, StandardOpenOption.APPEND);
                if (out != null) out.close();
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Returns {@code true} if the file does not exist.
     * May use a cached listing of the parent directory instead of accessing the file system.
     *
     * @param path path to check
     * @param dirCacheMaxAge max cache age for the directory listing. if <=0, the filesystem is accessed.
     *
     * @throws NullPointerException if {@code path} is null
     * @return true, if the file does not exist
     *
     */
    public static boolean notExists(final Path path, final long dirCacheMaxAge) {
        Objects.requireNonNull(path);
        if (dirCacheMaxAge <= 0) {
            return Files.notExists(path);
        }

        final Path parent = path.getParent();
        DirectoryFileExistence existence = existenceCache.get(parent);
        // Concurrent callers may both rebuild the listing; the later put replaces the earlier one.
        if (existence == null || existence.getAge() > dirCacheMaxAge) {
            try {
                existence = new DirectoryFileExistence(parent);
                existenceCache.put(parent, existence);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug("Failed to create DirectoryFileExistence for file " + path, e);
            }
        }
        // If building the listing failed, the file system is asked directly.
        if (existence == null) return Files.notExists(path);
        else if (!existence.exists(path)) return true;
        return false;
    }

    /**
     * Returns the extension of the file <code>path</code>. The "."-sign is also part of the returned String.
     *
     * @param path path
     * @return the extension for the file object
     */
    public static String getExtension(Path path) {
        return getExtension(path.getFileName().toString());
    }

    /**
     * Returns the extension of the file <code>path</code>. The "."-sign is not part of the returned String.
     *
     * @param path file object
     * @return string
     */
    public static String getExtensionWithoutDot(Path path) {
        return getExtensionWithoutDot(path.getFileName().toString());
    }

    /**
     * Returns the extension of the string <code>point</code>. The "."-sign is part of the returned String.
     *
     * @param point string
     * @return string
     */
    public static String getExtension(String point) {
        // Only the last dot counts: "a.tar.gz" gives ".gz", and "README" gives "".
        final int i = point.lastIndexOf('.');
        return i != -1 ? point.substring(i) : "";
    }

    /**
     * Returns the extension of the string <code>point</code>.
     * The "."-sign is not part of the returned String.
     *
     * @param point string
     * @return string
     */
    public static String getExtensionWithoutDot(String point) {
        final int i = point.lastIndexOf('.');
        return i != -1 ? point.substring(i + 1) : "";
    }

    /**
     * Returns <code>name</code> without its extension.
     *
     * @param name the last "." and all characters after it get removed from this string
     * @return First part of string <code>name</code>.
     */
    public static String removeExtension(String name) {
        int pos = name.lastIndexOf('.');
        // With no dot the whole name is kept. "a.tar.gz" gives "a.tar".
        return name.substring(0, pos < 0 ? name.length() : pos);
    }

    /**
     * Creates a new string where <code>name</code> contains the string
     * <code>with</code> before the last ".".
     *
     * @param name The text, which contains a "." to inject <code>with</code>
     * @param with The String to add to name.
     * @return the filename, containing <code>with</code>
     */
    public static String injectBeforeExtension(String name, String with) {
        if (with == null) return name;
        // "song.mp3" with "_1" gives "song_1.mp3". Without a dot the result is "song_1".
        return removeExtension(name) + with + getExtension(name);
    }


    /**
     * Creates a valid file name from an arbitrary string.<br>
     * All non-alphanumeric characters become '_', but spaces
     * are preserved, except at the start.
     *
     * @param text an arbitrary string
     * @return a file 'compatible' string
     */
    public static String createValidFilename(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters. "  a-b" becomes "_ a_b",
            // since only a space at index 0 is replaced.
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else if (c == ' ' && i != 0)
                sb.append(c);
            else
                sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Copies the stream's content to the destination, replacing an existing file.
     *
     * @param source inputstream
     * @param destination destination
     * @throws IOException
     */
    public static void copy(InputStream source, Path destination) throws IOException {
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the source file to the destination, replacing an existing file and keeping attributes.
     *
     * @param source source path
     * @param destination destination
     * @throws IOException
     */
    public static void copy(Path source, Path destination) throws IOException {
        Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Trivially copies all files in the given source directory to the given target directory.
     *
     * @param source source dir
     * @param target target dir
     * @throws IOException for any file copy error
     */
    public static void copyFiles(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) throw new IllegalArgumentException(source + " is not a directory.");
        if (!Files.isDirectory(target)) throw new IllegalArgumentException(target + " is not a directory.");
        try {
            // Files.list is not recursive and must be closed, hence the try-with-resources.
            // Subdirectories are skipped.
            try (final Stream<Path> stream = Files.list(source)) {
                stream
                        .filter(c -> !Files.isDirectory(c))
                        .forEachOrdered(file -> {
                            try {
                            copy(file, target.resolve(file.getFileName()));
                        } catch (IOException e) {
                            // wrapped to pass the lambda, unwrapped below
                            throw new RuntimeException(e);
                        }
                    }
                );
            }
        } catch (RuntimeException e) {
            // Any RuntimeException whose cause is an IOException is unwrapped, not only the ones
            // thrown by the lambda above.
            if (e.getCause() instanceof IOException) throw (IOException)e.getCause();
            else throw e;
        }
    }

    /**
     * This method checks if the path specified is accessible. Currently only MacOSX and Windows are supported.
     * For both OSes this method will return true, if the volume containing the specified path is available.
     *
     * @param path path to check
     * @return <code>true</code> if and only if the path is accessible
     */
    public static boolean isVolumeAvailable(Path path) {
        Path volume = getVolume(path);
        if (volume != null && logger.isDebugEnabled())
            logger.debug("Checking existence of volume " + volume);
        // With no volume determinable, the path counts as available.
        return volume == null || Files.exists(volume);
    }

    /**
     * Return the file system root, which is a volume under Mac OS X and Windows.
     * In all other cases this method returns <code>null</code>.
     *
     * @param path path
     * @return volume
     */
    public static Path getVolume(Path path) {
        final String pathStr = path.toString();
        final int colon = pathStr.indexOf(':');
        if (OperatingSystem.isMac() && pathStr.startsWith("/Volumes/")) {
            // "/Volumes/Data/x" gives "/Volumes/Data". "/Volumes/Data" without a further slash
            // gives null.
            final int slash = pathStr.indexOf('/', "/Volumes/".length());
            if (slash != -1)
                return Paths.get(pathStr.substring(0, slash));
        } else if (OperatingSystem.isWindows() && pathStr.length() > colon + 1 && colon != -1) {
            return Paths.get(pathStr.substring(0, colon + 2));
        }
        return null;
    }

    /**
     * Return the volume name. Returns <code>null</code>, if the file system has no volume.
     *
     * @param path path
     * @return volume name or null, if no volume can be determined from the path
     */
    public static String getVolumeName(Path path) {
        final Path volume = getVolume(path);
        if (volume == null) return null;
        if (OperatingSystem.isMac())
            return volume.toString().substring("/Volumes/".length());
        else
            return volume.toString();
    }

    /**
     * Recursively delete a tree of directories/files.
     *
     * @param root root of the tree to be deleted
     * @throws IOException
     */
    public static void deleteRecursively(Path root) throws IOException {
        // walkFileTree does not follow symbolic links by default, so links are deleted rather than
        // their targets. A plain file as root is deleted on its own.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Tries to delete the given files.
     *
     * @param files files to delete. NULLs are okily dokily.
     */
    public static void delete(Path... files) {
        if (files == null) return;
        for (Path file: files) {
            if (file == null) continue;
            try {
                // Failures are logged and the remaining files are still tried.
                Files.deleteIfExists(file);
            } catch (IOException e) {
                logger.error("Failed to delete " + file, e);
            }
        }
    }

    /**
     * Trivially copy one set of files to another.
     * If a <code>dest</code> is <code>null</code>, a copy of the
     * file is stored as temporary file and <code>dest</code> is
     * set to the new file.
     *
     * @param source source paths
     * @param dest destination paths
     * @throws IOException
     */
    public static void copy(Path[] source, Path[] dest) throws IOException {
        if (source == null) return;
        for (int i=0; i<source.length; i++) {
            Path src = source[i];
            // dest must be non-null and at least as long as source. Null slots in the caller's
            // array are filled in place with the temp file.
            if (dest[i] == null)
                dest[i] = Files.createTempFile("copy", getExtension(src));
            copy(src, dest[i]);
        }
    }

    /**
     * Find a replacement file name for the given <code>file</code>, where
     * the name does not exist, yet, in the file system.
     *
     * @param file initial name to check for
     * @return replacement/extension name
     * @throws IOException, if no free name can be found in a reasonable time (100 iterations!)
     */
    public static Path getFreeFile(Path file) throws IOException {
        if (Files.notExists(file)) return file;
        for (int i=0; i<100; i++) {
            final String s = file.getFileName().toString();
            final String extension = getExtension(file);
            final String sbase = removeExtension(s);
            // "a.txt" is tried as "a_0.txt" through "a_99.txt".
            final Path candidate = file.resolveSibling(sbase + "_" + i + extension);
            if (Files.notExists(candidate)) return candidate;
        }
        throw new IOException("Failed to find free file name for " + file);
    }

}
