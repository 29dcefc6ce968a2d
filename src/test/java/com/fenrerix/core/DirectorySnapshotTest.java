/*
 * Checks two directory snapshots. DirectoryFileExistence records which entries were present when
 * it was built. DirectoryWritePermissions answers write queries for files in the snapshotted
 * folder and must print nothing to standard error while it is built.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectorySnapshotTest {

    @TempDir
    Path tmp;

    @Test
    void existence() throws Exception {
        final Path file = Files.writeString(tmp.resolve("f"), "x");
        Files.createDirectory(tmp.resolve("sub"));
        final DirectoryFileExistence existence = new DirectoryFileExistence(tmp);
        // This file is written after the snapshot is taken, so exists must report false for it:
        // answers come from the snapshot, not from the live folder.
        Files.writeString(tmp.resolve("later"), "x");
        assertTrue(existence.exists(file));
        assertTrue(existence.exists(tmp.resolve("sub")));
        assertFalse(existence.exists(tmp.resolve("later")));
        assertTrue(existence.getAge() >= 0);
    }

    @Test
    void writePermissionsWithoutErrors() throws Exception {
        final Path file = Files.writeString(tmp.resolve("f"), "x");
        final PrintStream err = System.err;
        final ByteArrayOutputStream logged = new ByteArrayOutputStream();
        final DirectoryWritePermissions permissions;
        // Standard error is swapped only around the constructor and restored in finally, so a
        // failing constructor cannot leave System.err redirected for later tests.
        System.setErr(new PrintStream(logged, true));
        try {
            permissions = new DirectoryWritePermissions(tmp);
        } finally {
            System.setErr(err);
        }
        assertEquals("", logged.toString(), "nothing logged");
        assertTrue(permissions.canWrite(file));
        assertThrows(NoSuchFileException.class, () -> permissions.canWrite(tmp.resolve("missing")));
        // A path below a subfolder is not a direct entry of the snapshotted folder. It must fail
        // with IllegalArgumentException, which is distinct from NoSuchFileException for a missing
        // direct entry.
        assertThrows(IllegalArgumentException.class, () -> permissions.canWrite(tmp.resolve("sub/f")));
    }
}
