package com.fenrerix.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Memory;
import jnr.ffi.Pointer;
import jnr.ffi.Struct;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a stable unique identifier for the volume/disk of an arbitrary path.
 * <p>
 * Supported OS:
 * <ul>
 *   <li>macOS (Darwin / APFS volume UUID via getattrlist)</li>
 *   <li>Linux (unix:dev attribute)</li>
 *   <li>Microsoft Windows (serial number of volume via GetVolumeInformation)</li>
 * </ul>
 * <p>
 * The returned value is a stable {@code long}; on macOS it is computed from the 64 most significant bits
 * of the underlying volume identifier.
 */
public class VolumeId {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeId.class);
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    private static final boolean IS_MAC = OS_NAME.contains("mac");
    private static final boolean IS_LINUX = OS_NAME.contains("nux") || OS_NAME.contains("nix");
    private static final boolean IS_WINDOWS = OS_NAME.contains("win");

    // jnr-posix instance, used for errno
    private static final POSIX POSIX = POSIXFactory.getPOSIX();

    private static final MacLibC macLibC = IS_MAC ? loadNative(MacLibC.class, "c") : null;
    private static final Kernel32 kernel32 = IS_WINDOWS ? loadNative(Kernel32.class, "kernel32") : null;

    /**
     * Any Throwable is logged and turned into null, so class initialization never fails.
     * macVolumeUuid and windowsVolumeSerial then throw IllegalStateException instead.
     */
    private static <T> T loadNative(Class<T> type, String libName) {
        try {
            return LibraryLoader.create(type).load(libName);
        } catch (Throwable t) {
            LOG.error("Failed to load native library \"{}\" for {}", libName, type.getSimpleName(), t);
            return null;
        }
    }

    private static final ConcurrentHashMap<String, Long> VOLUME_IDS = new ConcurrentHashMap<>();

    private static final Set<String> NETWORK_FS_TYPES = Set.of(
            "nfs", "nfs4", "smbfs", "cifs", "afpfs",
            "webdav", "davfs", "fuse.sshfs", "fuse.s3fs"
    );

    /**
     * Get a stable unique identifier for the volume containing the given path.
     *
     * @param p a path on the volume of interest (file or directory)
     * @return a stable {@code long} volume identifier
     * @throws RuntimeException if the volume ID cannot be retrieved
     */
    public static long getVolumeId(Path p) {
        // Each volume key is computed at most once. If computeVolumeId throws, the
        // RuntimeException propagates and nothing is cached, so a later call retries.
        return VOLUME_IDS.computeIfAbsent(volumeKey(p), k -> computeVolumeId(p));
    }

    public static long getVolumeId(FileStore store, Path p) {
        // Off Windows, volumeKey also yields the file store's string (mount point and name), so
        // both overloads share cache entries. On Windows the keys differ: root string here versus
        // store string.
        return VOLUME_IDS.computeIfAbsent(store.toString(), k -> computeVolumeId(p));
    }

    /**
     * Check if the given FileStore represents a network filesystem.
     */
    public static boolean isNetworkFileSystem(FileStore store, Path p) {
        // On Windows the drive type of the root decides and the store type is ignored.
        if (IS_WINDOWS) {
            if (kernel32 == null) return false;
            Path root = p.toAbsolutePath().getRoot();
            String rootStr = root != null ? root.toString() : p.toAbsolutePath().toString();
            int driveType = kernel32.GetDriveTypeA(rootStr);
            return driveType == 4; // DRIVE_REMOTE
        }
        // Locale.US keeps lowercasing independent of the default locale, e.g. no dotless i.
        return NETWORK_FS_TYPES.contains(store.type().toLowerCase(Locale.US));
    }

    private static long computeVolumeId(Path p) {
        try {
            if (IS_MAC) {
                UUID uuid = macVolumeUuid(p.toAbsolutePath().toString());
                return uuid.getMostSignificantBits(); // just first 64 bits
            } else if (IS_LINUX) {
                return unixDeviceId(p);
            } else if (IS_WINDOWS) {
                return windowsVolumeSerial(p);
            } else {
                throw new UnsupportedOperationException("Unsupported OS: " + OS_NAME);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get volume ID for " + p, e);
        }
    }

    /**
     * Windows keys by drive root, others by the file store's string, which holds its mount point: the
     * name alone (e.g. tmpfs) is shared by many volumes. If the store cannot be read, the
     * absolute path becomes its own key.
     */
    private static String volumeKey(Path p) {
        if (IS_WINDOWS) {
            Path root = p.getRoot();
            return root != null ? root.toString() : p.toAbsolutePath().toString();
        }
        try {
            return Files.getFileStore(p).toString();
        } catch (IOException e) {
            return p.toAbsolutePath().toString();
        }
    }

    // ---- Native interfaces ----
    private static class AttrlistStruct extends jnr.ffi.Struct {
        public final Unsigned16 bitmapcount = new Unsigned16();
        public final Unsigned16 reserved = new Unsigned16();
        public final Unsigned32 commonattr = new Unsigned32();
        public final Unsigned32 volattr = new Unsigned32();
        public final Unsigned32 dirattr = new Unsigned32();
        public final Unsigned32 fileattr = new Unsigned32();
        public final Unsigned32 forkattr = new Unsigned32();

        public AttrlistStruct(jnr.ffi.Runtime runtime) {
            super(runtime);
        }
    }

    public interface MacLibC {
        int getattrlist(String path, Pointer attrList, Pointer attrBuf, int attrBufSize, int options);
    }

    public interface Kernel32 {
        boolean GetVolumeInformationA(String rootPathName, Pointer volumeNameBuffer, int volumeNameSize,
                                      int[] volumeSerialNumber, Pointer maximumComponentLength,
                                      Pointer fileSystemFlags, Pointer fileSystemNameBuffer, int fileSystemNameSize);

        int GetDriveTypeA(String rootPathName);
    }

    // ---- OS-specific implementations ----
    private static UUID macVolumeUuid(String mountPoint) {
        if (macLibC == null) {
            throw new IllegalStateException("libc is not available; failed to load it earlier");
        }
        final jnr.ffi.Runtime runtime = jnr.ffi.Runtime.getSystemRuntime();

        // allocate & fill attrlist struct
        AttrlistStruct attrList = new AttrlistStruct(runtime);
        attrList.bitmapcount.set(5); // ATTR_BIT_MAP_COUNT
        attrList.commonattr.set(0);
        attrList.volattr.set(0x80000000 | 0x00040000); // ATTR_VOL_INFO | ATTR_VOL_UUID
        attrList.dirattr.set(0);
        attrList.fileattr.set(0);
        attrList.forkattr.set(0);

        Pointer buf = Memory.allocate(runtime, 4 + 16); // length prefix + UUID size

        int result = macLibC.getattrlist(mountPoint, Struct.getMemory(attrList), buf, (int) buf.size(), 0);
        if (result != 0) {
            // errno is read right after the failing call, before another native call can overwrite
            // it.
            int err = POSIX.errno();
            throw new RuntimeException("getattrlist failed with errno " + err);
        }

        // parse UUID from buffer, after the 4-byte length of the returned attributes
        byte[] uuidBytes = new byte[16];
        buf.get(4, uuidBytes, 0, 16);

        // Convert to UUID: first 8 bytes => most significant bits, last 8 bytes => least significant bits
        ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
        // ByteBuffer reads big-endian by default. For example, bytes 00 01 02 03 04 05 06 07 give
        // msb 0x0001020304050607.
        long msb = bb.getLong();
        long lsb = bb.getLong();
        return new UUID(msb, lsb);
    }

    private static long unixDeviceId(Path p) throws Exception {
        Object dev = java.nio.file.Files.getAttribute(p, "unix:dev");
        return (dev instanceof Long) ? (Long) dev : 0;
    }

    private static long windowsVolumeSerial(Path p) {
        if (kernel32 == null) {
            throw new IllegalStateException("kernel32 is not available; failed to load it earlier");
        }
        // A relative path has no root, so the root of its absolute form is used.
        String root = p.toAbsolutePath().getRoot().toString();
        int[] serial = new int[1];
        boolean success = kernel32.GetVolumeInformationA(root, null, 0, serial, null, null, null, 0);
        if (!success) throw new RuntimeException("GetVolumeInformationA failed for root: " + root);
        // The serial is an unsigned 32-bit value held in an int. For example, an int of -1 becomes
        // 4294967295 instead of a negative id.
        return Integer.toUnsignedLong(serial[0]);
    }

    // ---- Example main ----
    public static void main(String[] args) throws Exception {
        Path p;
        if (IS_MAC) {
            p = Paths.get("/Volumes/MySSD"); // example mount
        } else if (IS_LINUX) {
            p = Paths.get("/"); // root filesystem
        } else { // Windows
            p = Paths.get("C:\\");
        }
        long volId = getVolumeId(p);
        System.out.println("Volume ID (stable long): " + volId);
    }
}
