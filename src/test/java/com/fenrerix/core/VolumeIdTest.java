/*
 * Tests, on a Unix-like file system, that a volume id equals the device number from the unix:dev
 * attribute, that mounts sharing a file store name still get different ids, and that hard links to
 * one file get equal file ids. The mount test reads /proc/self/mounts, so it needs Linux, and it
 * is skipped through an assumption when no two mounts with different devices share a store name.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeIdTest {

    @TempDir
    Path tmp;

    @Test
    void volumeIdIsTheDevice() throws Exception {
        final Path file = Files.writeString(tmp.resolve("f"), "x");
        final FileStore store = Files.getFileStore(tmp);
        assertEquals(Files.getAttribute(tmp, "unix:dev"), VolumeId.getVolumeId(file));
        // Passing the store along with the path is expected to give the same id as the path alone.
        assertEquals(VolumeId.getVolumeId(tmp), VolumeId.getVolumeId(store, tmp));
        assertFalse(VolumeId.isNetworkFileSystem(store, tmp));
    }

    @Test
    void volumesSharingAStoreNameGetTheirOwnIds() throws Exception {
        // e.g. several tmpfs or cgroup mounts
        final Map<String, Path> firstByName = new HashMap<>();
        for (final String line : Files.readAllLines(Path.of("/proc/self/mounts"))) {
            // The second space-separated field of a mounts line is the mount point.
            final Path mount = Path.of(line.split(" ")[1]);
            try {
                // putIfAbsent returns the first mount seen with the same store name, or null for a
                // new name. Only a pair whose device numbers differ is compared, and the test ends
                // at the first such pair.
                final Path other = firstByName.putIfAbsent(Files.getFileStore(mount).name(), mount);
                if (other != null && !Files.getAttribute(other, "unix:dev").equals(Files.getAttribute(mount, "unix:dev"))) {
                    assertNotEquals(VolumeId.getVolumeId(other), VolumeId.getVolumeId(mount), other + " / " + mount);
                    return;
                }
            } catch (Exception e) {
                // not readable here
            }
        }
        assumeTrue(false, "no two volumes share a file store name here");
    }

    @Test
    void fileIdOfHardLinks() throws Exception {
        final Path file = Files.writeString(tmp.resolve("a"), "x");
        final Path link = Files.createLink(tmp.resolve("b"), file);
        // attributes of the JDK's own classes, which it does not open to reflection
        final FileId a = new FileId(file, Files.readAttributes(file, PosixFileAttributes.class), "apfs");
        final FileId b = new FileId(link, Files.readAttributes(link, BasicFileAttributes.class), "hfs");
        assertTrue(a.isValid());
        assertEquals(a, b);
        assertEquals(Files.getAttribute(file, "unix:ino"), a.getFileId());
        assertNotEquals(a, new FileId(Files.writeString(tmp.resolve("c"), "x"), null, "apfs"));
        // Built from a path and a type alone, with no attributes, the id is expected to be
        // invalid.
        assertFalse(new FileId(file, "ext4").isValid());
    }
}
