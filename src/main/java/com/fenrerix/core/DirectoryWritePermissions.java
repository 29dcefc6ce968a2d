/*
 * Walks the direct entries of one directory once, at construction, and records for each entry
 * whether the current user may write it, so later canWrite calls are only map lookups. How each
 * entry is judged depends on the attribute type the walk yields. POSIX attributes are judged from
 * the permission bits and the owner, and a negative result is rechecked with
 * FileUtilities.canWrite. DOS attributes count as writable unless the file is read-only or a
 * system file, and every other type goes straight to FileUtilities.canWrite. The map is never
 * refreshed, so entries created, deleted or changed later are not reflected.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DirectoryWritePermissions cache the permissions of all files in a directory.
 * This information may become out of sync at all times during the lifetime of this class.
 */
public class DirectoryWritePermissions {

    private static final Logger log = LoggerFactory.getLogger(DirectoryWritePermissions.class);
    /**
     * Keys are the paths the walk produces, which are resolved against directory, and canWrite
     * looks them up by equals, so callers must pass paths in that same form.
     */
    private Map<Path, Boolean> writePermissions = new HashMap<Path, Boolean>();
    private Path directory;
    /**
     * Compared with the name of the POSIX file owner.
     */
    private String userName;

    public DirectoryWritePermissions(final Path directory) throws IOException {
        userName = System.getProperty("user.name");
        this.directory = directory;
        // With maxDepth 1, only direct children are visited; subdirectories at that depth reach
        // visitFile as plain entries and are not descended into.
        Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class), 1,
                new FileVisitor() {

                    public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    // Entries whose attributes cannot be read get no map entry, so canWrite later
                    // reports them as missing.
                    public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
                        return checkWritable((Path)file, attrs);
                    }

                    // Here this is called only for the start directory itself, which is never
                    // recorded.
                    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    private FileVisitResult checkWritable(final Path path, final BasicFileAttributes a) throws IOException {
                        BasicFileAttributes attributes = a;
                        // The Unix provider may hand out a wrapper that only implements
                        // BasicFileAttributes; unwrapping it exposes the POSIX view. Where the JDK
                        // has no unwrap() or does not open it to this module, the wrapper
                        // quietly falls through to the last branch.
                        if (a.getClass().getSimpleName().equals("UnixAsBasicFileAttributes")) {
                            try {
                                final Method unwrapMethod = a.getClass().getDeclaredMethod("unwrap");
                                // When the module does not open the class, trySetAccessible
                                // returns false instead of throwing.
                                if (unwrapMethod.trySetAccessible())
                                    attributes = (BasicFileAttributes) unwrapMethod.invoke(a);
                            } catch (NoSuchMethodException e) {
                                // newer JDKs have no unwrap()
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                log.error("Failed to unwrap UnixAsBasicFileAttributes", e);
                            }
                        }
                        if (attributes instanceof PosixFileAttributes) {
                            final PosixFileAttributes posixFileAttributes = (PosixFileAttributes) attributes;
                            final Set<PosixFilePermission> permissions = posixFileAttributes.permissions();
                            final UserPrincipal owner = posixFileAttributes.owner();
                            // The bits count as writable only if others may write, or if the owner
                            // may write and the owner name equals user.name; group write plays no
                            // part. For example, rw-r--r-- owned by someone else yields false
                            // here.
                            boolean writable = permissions.contains(PosixFilePermission.OTHERS_WRITE) ||
                                    (permissions.contains(PosixFilePermission.OWNER_WRITE) && owner != null && userName.equals(owner.getName()));
                            // A false from the bits is not final, because FileUtilities.canWrite
                            // can still turn the result to true.
                            writePermissions.put(path, writable || FileUtilities.canWrite(path));
                        } else if (attributes instanceof DosFileAttributes) {
                            final DosFileAttributes dosFileAttributes = (DosFileAttributes) attributes;
                            // Hidden and archive flags play no part; only the read-only and system
                            // flags make a file count as not writable.
                            writePermissions.put(path, !dosFileAttributes.isReadOnly() && !dosFileAttributes.isSystem());
                        } else {
                            writePermissions.put(path, FileUtilities.canWrite(path));
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    public Path getDirectory() {
        return directory;
    }

    /**
     * Throws IllegalArgumentException for a path outside the directory, and NoSuchFileException
     * for a path the walk did not record.
     */
    public boolean canWrite(final Path path) throws NoSuchFileException {
        // A path with no parent, such as a bare file name, makes getParent return null, and then
        // this call throws NullPointerException.
        if (!path.getParent().equals(directory)) {
            throw new IllegalArgumentException("Cannot check whether " + path + " is writable, as it is located in another directory than " + directory);
        }
        Boolean writable = writePermissions.get(path);
        if (writable == null) {
            throw new NoSuchFileException(path.toString());
        }
        return Boolean.TRUE.equals(writable);
    }

    /**
     * Shows only the directory, not the cached entries.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DirectoryWritePermissions");
        sb.append("{directory=").append(directory);
        sb.append('}');
        return sb.toString();
    }
}
