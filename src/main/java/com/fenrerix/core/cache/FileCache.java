/*
 * Keeps one file per URL under a base directory, naming the file from an MD5 digest of the URL
 * text, and treats a file as expired when its last-modified time is older than maxAge
 * milliseconds. get and isCached delete an expired file when they find it, put writes or removes
 * the file, and clear(maxAge) walks the tree removing old files and then empty directories.
 * Reading and writing go through openInputStream and openOutputStream so a subclass can transform
 * the stored bytes. It has no next cache, so it ends any cache chain; its public methods
 * synchronize on the instance.
 */
package com.fenrerix.core.cache;

import com.fenrerix.core.FileUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileCache.
 */
public class FileCache implements Cache {

    private static final Logger logger = LoggerFactory.getLogger(FileCache.class);
    /**
     * Default location: a .cache directory under the user's home directory.
     */
    private static final Path defaultBaseDir = Paths.get(System.getProperty("user.home") + "/.cache/");

    /**
     * Appended to every entry file name; changing it changes every path, so earlier entries are no
     * longer found.
     */
    private String entryFileExtension = "";
    private Path baseDir;

    public FileCache(final Path baseDir) {
        this.baseDir = baseDir;
    }

    public FileCache() {
        this(defaultBaseDir);
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(final Path baseDir) {
        this.baseDir = baseDir;
    }

    public String getEntryFileExtension() {
        return entryFileExtension;
    }

    public void setEntryFileExtension(final String entryFileExtension) {
        this.entryFileExtension = entryFileExtension;
    }

    /**
     * Always null, and setNextCache ignores its argument, so a FileCache never delegates lookups
     * or passes entries on.
     */
    public Cache getNextCache() {
        return null;
    }

    public void setNextCache(final Cache nextCache) {
    }

    public synchronized boolean isCached(final URL url, final long maxAge) throws IOException {
        Path file = pathFor(url);

        if (Files.notExists(file) || !Files.isReadable(file)) {
            if (logger.isDebugEnabled()) logger.debug("Miss for " + url + " [not found]");
            return false;
        }
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // A negative maxAge, such as Cache.IGNORE_AGE, accepts any age. An expired file is deleted
        // here, so checking also evicts it.
        if (maxAge < 0
                || ((System.currentTimeMillis()-attrs.lastModifiedTime().toMillis()) <= maxAge)) {
            return true;
        } else {
            Files.delete(file);
            if (logger.isDebugEnabled()) logger.debug("Miss for " + url + " [expired]");
            return false;
        }
    }

    public synchronized void clear(long maxAge) {
        if (logger.isDebugEnabled()) logger.debug("clear(" + maxAge + ")");
        if (baseDir == null) {
            logger.error("FileCache baseDir is null");
            return;
        }
        try {
            delete(baseDir, maxAge);
        } catch (SecurityException | IOException e) {
            logger.error("Failed to clear FileCache at " + baseDir, e);
        }
    }

    private void delete(final Path dir, final long maxAge) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("delete(" + dir + ", " + maxAge + ")");
        if (Files.notExists(dir) || !Files.isDirectory(dir)) {
            logger.warn("Directory " + dir + " does not exist or is not a directory.");
            return;
        }
        try (final Stream<Path> files = Files.walk(dir)) {
            files.filter(file -> Files.isRegularFile(file))
                    .filter(file -> {
                        try {
                            // Only files strictly older than maxAge are deleted; with a negative
                            // maxAge nothing is deleted, and a file whose time cannot be read is
                            // kept.
                            return maxAge >= 0
                                    && (System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()) > maxAge;
                        } catch (IOException e) {
                            logger.warn("Failed to get last modification for file " + file, e);
                            return false;
                        }
                    })
                    .forEach(file -> {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            logger.warn("Failed to delete file " + file, e);
                        }
                    });
        }
        // remove directories that have become empty
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(final Path directory, final IOException exc) throws IOException {
                try {
                    // Directories are visited after their contents, so the deepest are tried first
                    // and a chain of directories emptied above collapses in one walk; a non-empty
                    // directory simply fails to delete and stays.
                    Files.delete(directory);
                } catch (IOException e) {
                    // directory is not empty, keep it
                }
                return super.postVisitDirectory(directory, exc);
            }
        });
        try {
            Files.delete(dir);
        } catch (IOException e) {
            // directory is not empty, keep it
        }
    }

    public synchronized void clear() {
        if (baseDir == null) {
            logger.error("FileCache baseDir is null");
            return;
        }
        try {
            // Any failure is logged rather than thrown, as in clear(maxAge).
            FileUtilities.deleteRecursively(baseDir);
        } catch (SecurityException | IOException e) {
            logger.error("Failed to clear FileCache at " + baseDir, e);
        }
    }

    public synchronized byte[] get(final URL url, final long maxAge) throws IOException {
        final Path file = pathFor(url);

        if (Files.notExists(file) || !Files.isReadable(file)) {
            if (logger.isDebugEnabled()) logger.debug("Miss for " + url + " [not found]");
            return null;
        }
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // Same age rule as isCached: an expired file is deleted and the call reports a miss.
        if (maxAge >= 0
                && ((System.currentTimeMillis()-attrs.lastModifiedTime().toMillis()) > maxAge)) {
            Files.delete(file);
            if (logger.isDebugEnabled()) logger.debug("Miss for " + url + " [expired]");
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Read through openInputStream so a subclass's decoding applies; the whole entry is
        // buffered in memory.
        try (final InputStream in = openInputStream(file)) {
            byte[] buffer = new byte[64*1024]; // 64k
            int numRead;
            while ((numRead = in.read(buffer))>=0) {
                out.write(buffer, 0, numRead);
            }
            if (logger.isDebugEnabled()) logger.debug("Hit for " + url);
        }
        return out.toByteArray();
    }

    public synchronized void put(final URL url, final byte[] data) throws IOException {
        final Path file = pathFor(url);

        // Null data means removal, matching the Cache contract for put.
        if (data == null) {
            Files.deleteIfExists(file);
            return;
        }
        // Creates the two directory levels that pathFor puts in front of the file name.
        Files.createDirectories(file.getParent());

        try {
            try (OutputStream out = openOutputStream(file)) {
                out.write(data);
            }
        } catch (Exception e) {
            // A failed write removes the partial file so a later get cannot return truncated data;
            // the original exception then propagates.
            Files.deleteIfExists(file);
            throw e;
        }

    }

    protected InputStream openInputStream(final Path path) throws IOException {
        return Files.newInputStream(path);
    }

    protected OutputStream openOutputStream(final Path path) throws IOException {
        return Files.newOutputStream(path);
    }

    private Path pathFor(final URL url) {
        try {
            // CAREFUL! You must not change this algorithm, if you already have a file cache and
            // want to reuse it! Otherwise, everything will be re-downloaded.
            final String urlString = url.toString();
            // Sum of the UTF-16 char values of the URL text, used as a hex suffix: for "ab" it is
            // 97+98 = 195, written "c3".
            long hashCode = 0;
            for (int i=1; i<=urlString.length(); i++) {
                hashCode+=urlString.charAt(i-1);
            }
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The 16-byte digest encodes to 24 Base64 characters ending in "==", which the
            // replacements below turn into "ZZ".
            final byte[] bytes = Base64.getEncoder().encode(md5.digest(urlString.getBytes(StandardCharsets.UTF_8)));
            String fileName = new String(bytes, StandardCharsets.US_ASCII);
            // / is not good for file names
            fileName = fileName.replace('/', 'X');
            // + is not good for file names
            fileName = fileName.replace('+', 'Y');
            // = is not good for file names
            fileName = fileName.replace('=', 'Z');
            // split into 3 parts: digit1/digit2/rest
            final Path file = baseDir.resolve(fileName.substring(0,1) + "/" + fileName.substring(1,2) + "/" + fileName.substring(2) + '-'  + Long.toString(hashCode, 16) + entryFileExtension);
            // The path just built has the form baseDir/c1/c2/rest-hex plus the extension, for
            // example a/b/cdef...ZZ-c3.gz in a CompressedFileCache for a name starting "abcdef".
            if (logger.isDebugEnabled()) logger.debug(url + " --> " + file);
            return file;
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a MessageDigest algorithm every Java platform must provide, so this is not
            // expected in practice.
            throw new RuntimeException(e);
        }
    }

}
