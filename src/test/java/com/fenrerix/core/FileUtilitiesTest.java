/*
 * Exercises the file helpers: name and extension handling, free-name search, copying, deletion and
 * write checks in a temporary folder. It also covers two stream wrappers. ProgressInputStream
 * reports the fraction read and ends early once its operation is cancelled. ByteBufferInputStream
 * reads from a ByteBuffer with single-use marks.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilitiesTest {

    @TempDir
    Path dir;

    @Test
    void extensionsAndNames() {
        // The dot in the folder name "a.b" is not taken as an extension: only the last name
        // element counts, and a name without a dot gives "".
        assertEquals("", FileUtilities.getExtension(Path.of("/home/a.b/README")));
        // For "x.tar.gz" only the last suffix counts, so the result is "gz", without its dot.
        assertEquals("gz", FileUtilities.getExtensionWithoutDot(Path.of("/home/a.b/x.tar.gz")));
        assertEquals(".mp3", FileUtilities.getExtension("song.mp3"));
        assertEquals("song_1.mp3", FileUtilities.injectBeforeExtension("song.mp3", "_1"));
        // Only the last suffix is removed, so "a.tar.gz" becomes "a.tar".
        assertEquals("a.tar", FileUtilities.removeExtension("a.tar.gz"));
        // From "  a-b ü", the first of the two leading spaces and the hyphen each become
        // underscores, while the second space and the non-ASCII letter are kept.
        assertEquals("_ a_b ü", FileUtilities.createValidFilename("  a-b ü"));
    }

    @Test
    void copiesFreeNamesAndDeletes() throws IOException {
        final Path folder = Files.createDirectories(dir.resolve("in.dir"));
        final Path readme = folder.resolve("README");
        FileUtilities.copy(new ByteArrayInputStream(new byte[] {1, 2}), readme);
        Files.createDirectory(folder.resolve("sub"));
        // a free name stays in the same folder, whose name is left alone
        assertEquals(folder.resolve("README_0"), FileUtilities.getFreeFile(readme));
        final Path song = folder.resolve("song.mp3");
        FileUtilities.copy(readme, song);
        Files.createFile(folder.resolve("song_0.mp3"));
        // song_0.mp3 is taken, so the counter moves on to _1, placed before the extension.
        assertEquals(folder.resolve("song_1.mp3"), FileUtilities.getFreeFile(song));

        final Path out = Files.createDirectory(dir.resolve("out"));
        // Only regular files are copied. The subfolder "sub" must not appear in the target.
        FileUtilities.copyFiles(folder, out);
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(out.resolve("song.mp3")));
        assertFalse(Files.exists(out.resolve("sub")));
        final Path[] dest = new Path[1];
        // The array form fills dest with the paths it chose. The extension of the source is kept
        // in the chosen name.
        FileUtilities.copy(new Path[] {song}, dest);
        assertTrue(dest[0].toString().endsWith(".mp3"));
        FileUtilities.delete(dest[0], null);
        assertFalse(Files.exists(dest[0]));

        FileUtilities.deleteRecursively(folder);
        assertFalse(Files.exists(folder));
        // README went with its deleted folder, so notExists must report true within the given
        // limit.
        assertTrue(FileUtilities.notExists(readme, 1000));
        assertTrue(FileUtilities.canWrite(out.resolve("song.mp3")));
    }

    @Test
    void progressInputStreamReportsAndStopsWhenCancelled() throws IOException {
        final List<Float> progress = new ArrayList<>();
        final boolean[] cancelled = new boolean[1];
        // The total of 8 bytes is the base for every fraction reported to the listeners.
        final ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(new byte[8]), 8);
        in.addProgressListener(progress::add);
        in.setOperation(new Operation() {
            public String getName() { return "read"; }
            public void cancel() { cancelled[0] = true; }
            public boolean canBeCancelled() { return true; }
            public boolean isCancelled() { return cancelled[0]; }
        });
        assertEquals(4, in.read(new byte[4]));
        in.read();
        assertEquals(1, in.skip(1));
        // Each read or skip reports bytes so far divided by 8. Reading 4 bytes gives 0.5, one more
        // byte gives 5/8 = 0.625, and skipping one gives 6/8 = 0.75.
        assertEquals(List.of(0.5f, 0.625f, 0.75f), progress);
        in.getOperation().cancel();
        // Two bytes remain, yet after cancellation both read forms return -1 as at end of stream.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }

    @Test
    void byteBufferInputStream() throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, (byte) 0xff, 3, 4});
        final InputStream in = new ByteBufferInputStream(buffer);
        assertEquals(1, in.read());
        in.mark(0);
        // The byte 0xff is returned unsigned as 255, not as -1, so it cannot be mistaken for end
        // of stream.
        assertEquals(255, in.read());
        in.reset();
        // The first reset uses up the mark, so a second reset without a new mark must throw.
        assertThrows(IOException.class, in::reset);
        final byte[] bytes = new byte[8];
        // After the reset the position is 1, so asking for 8 bytes yields the 3 that remain, with
        // the last one at index 2.
        assertEquals(3, in.read(bytes, 0, 8));
        assertEquals(4, bytes[2]);
        // Reads advance the wrapped buffer's own position.
        assertEquals(4, buffer.position());
        assertEquals(-1, in.read());
        // At end of stream, even a zero-length read returns -1 rather than 0.
        assertEquals(-1, in.read(bytes, 0, 0));
        assertEquals(0, in.skip(5));
    }
}
