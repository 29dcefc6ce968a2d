/*
 * Pairs a path with a device id and a file id so two paths can be checked for pointing at the same
 * file; equals and hashCode use only the two ids, never the path. The reading constructor picks
 * its method by file store type. For hfs and apfs it reads the inode and device from the JDK's
 * Unix attributes by reflection, or else from the unix:ino and unix:dev attributes. For ntfs it
 * reads the volume serial number and file index fields of the JDK's Windows attributes by
 * reflection. Other store types, or Windows attributes of another class, leave both ids null, and
 * isValid then returns false.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileId is a Path of which we know the Windows file index
 * or the unix inode. This can be used to check whether
 * two paths reference the same content.
 */
public class FileId {

    private static final Logger log = LoggerFactory.getLogger(FileId.class);
    /**
     * The inode on hfs/apfs, the combined file index on ntfs, and null when it is unknown.
     */
    private final Long fileId;
    private final Long deviceId;
    private final Path path;

    /**
     * Takes the ids as given, without touching the file system.
     */
    public FileId(final Path path, final Long deviceId, final Long fileId) {
        this.fileId = fileId;
        this.deviceId = deviceId;
        this.path = path;
    }

    public FileId(final Path path) throws IOException {
        // Asks the file store for its type, for example "ntfs", and then reads the attributes
        // afresh.
        this(path, Files.getFileStore(path).type());
    }

    public FileId(final Path path, final String storeType) throws IOException {
        this(path, null, storeType);
    }

    /**
     * attributes may be null; each branch then reads what it needs from the path.
     */
    public FileId(final Path path, final BasicFileAttributes attributes, final String storeType) throws IOException {
        this.path = path;
        if ("hfs".equalsIgnoreCase(storeType) || "apfs".equalsIgnoreCase(storeType)) {
            // On hfs/apfs, neither id ends up null, because the readers return a primitive 0 when
            // no value is found.
            fileId = readFileId(path, attributes);
            deviceId = readDeviceId(path, attributes);
        } else if ("ntfs".equalsIgnoreCase(storeType)) {
            // Without given attributes, the DOS view is read so that the Windows attributes class
            // can be recognised.
            BasicFileAttributes a = attributes != null ? attributes : Files.readAttributes(path, DosFileAttributes.class);
            // The class is matched by name because it is internal to the JDK.
            if (a != null && a.getClass().getName().equals("sun.nio.fs.WindowsFileAttributes")) {
                DosFileAttributes dosA = (DosFileAttributes) a;
                // Both readers return null when reflection fails, so isValid can still return
                // false on ntfs.
                deviceId = readVolumeSerial(dosA);
                fileId = readFileIndex(dosA);
            } else {
                if (log.isDebugEnabled())
                    log.debug("File not represented by WindowsFileAttributes: " + path);
                this.deviceId = null;
                this.fileId = null;
            }
        } else {
            if (log.isDebugEnabled()) log.debug("Unsupported path store type: " + storeType);
            fileId = null;
            deviceId = null;
        }
    }

    /**
     * Prefers the dev() value of the JDK's UnixFileAttributes. Otherwise, when the JDK does not
     * open it, or when reflection fails, the unix:dev attribute is read, with null mapped to 0.
     */
    private long readDeviceId(final Path path, final BasicFileAttributes attributes) throws IOException {
        BasicFileAttributes a = unwrap(attributes);
        if (a != null && a.getClass().getName().equals("sun.nio.fs.UnixFileAttributes")) {
            try {
                Method deviceIdMethod = a.getClass().getDeclaredMethod("dev");
                if (deviceIdMethod.trySetAccessible()) return (Long) deviceIdMethod.invoke(a);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                log.error("Failed to call dev() on " + a, e);
            }
        }
        // This needs the unix attribute view; Files.getAttribute throws when it is unavailable,
        // and the exception passes to the caller.
        Long result = (Long) Files.getAttribute(path, "unix:dev");
        return result == null ? 0: result;
    }

    /**
     * Works the same way as readDeviceId, but with ino() and unix:ino.
     */
    private long readFileId(final Path path, final BasicFileAttributes a) throws IOException {
        BasicFileAttributes attributes = unwrap(a);
        if (attributes != null && attributes.getClass().getName().equals("sun.nio.fs.UnixFileAttributes")) {
            try {
                Method inodeMethod = attributes.getClass().getDeclaredMethod("ino");
                if (inodeMethod.trySetAccessible()) return (Long) inodeMethod.invoke(attributes);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                log.error("Failed to call ino() on " + attributes, e);
            }
        }
        final Long result = (Long) Files.getAttribute(path, "unix:ino");
        return result == null ? 0: result;
    }

    private static Long readFileIndex(DosFileAttributes dosA) {
        Long fileId = null;
        try {
            Field fileIndexHighField = dosA.getClass().getDeclaredField("fileIndexHigh");
            fileIndexHighField.setAccessible(true);
            // The fields are Integer values widened to long; the high half is later shifted so
            // that only its 32 bits remain.
            long fileIndexHigh = ((Integer)fileIndexHighField.get(dosA)).longValue();
            Field fileIndexLowField = dosA.getClass().getDeclaredField("fileIndexLow");
            fileIndexLowField.setAccessible(true);
            // For example, high 1 and low -1 give (1 << 32) | 0xFFFFFFFF = 8589934591, while both
            // halves 0 give null, which counts as unknown.
            long fileIndexLow = ((Integer)fileIndexLowField.get(dosA)).longValue();
            // combine both 32 bit halves, the low half taken as unsigned
            fileId = fileIndexHigh == 0 && fileIndexLow == 0 ? null : Long.valueOf((fileIndexHigh << 32) | (fileIndexLow & 0xFFFFFFFFL));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.error("Failed to access path attributes reflectively", e);
        }
        return fileId;
    }

    private static Long readVolumeSerial(DosFileAttributes dosA) {
        Long volSerial = null;
        try {
            Field volSerialField = dosA.getClass().getDeclaredField("volSerialNumber");
            volSerialField.setAccessible(true);
            // The value is widened with its sign, so a serial with the top bit set becomes a
            // negative long.
            volSerial = ((Integer)volSerialField.get(dosA)).longValue();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.error("Failed to access path attributes reflectively", e);
        }
        return volSerial;
    }

    public Path getPath() {
        return path;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getFileId() {
        return fileId;
    }

    /**
     * True only when both ids were obtained.
     */
    public boolean isValid() {
        return !(fileId == null || deviceId == null);
    }

    /**
     * Returns the inner UnixFileAttributes when given the JDK's wrapper. When the JDK has no
     * unwrap() or does not open it, on failure, or for any other class, the argument comes back
     * unchanged, and null stays null.
     */
    private static BasicFileAttributes unwrap(final BasicFileAttributes a) {
        if (a == null) return null;
        // Matches the full nested class name, whereas DirectoryWritePermissions matches the simple
        // name.
        if (a.getClass().getName().equals("sun.nio.fs.UnixFileAttributes$UnixAsBasicFileAttributes")) {
            try {
                Method unwrapMethod = a.getClass().getDeclaredMethod("unwrap");
                return unwrapMethod.trySetAccessible() ? (BasicFileAttributes) unwrapMethod.invoke(a) : a;
            } catch (NoSuchMethodException e) {
                // newer JDKs have no unwrap()
                return a;
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.error("Failed to unwrap UnixAsBasicFileAttributes", e);
                return a;
            }
        }
        return a;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FileId that = (FileId) o;

        // Compares the ids only: two FileIds for different paths to the same file are equal, and
        // so are two FileIds whose ids are both null, so check isValid first.
        if (fileId != null ? !fileId.equals(that.fileId) : that.fileId != null) return false;
        return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hashes.
        int result = fileId != null ? fileId.hashCode() : 0;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FileId");
        sb.append("{fileId=").append(fileId);
        sb.append(", deviceId=").append(deviceId);
        sb.append(", path=").append(path);
        sb.append('}');
        return sb.toString();
    }
}
