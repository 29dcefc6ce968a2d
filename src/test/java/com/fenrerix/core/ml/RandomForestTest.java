/*
 * Writes a two-tree forest model to a temporary file, plain or gzipped, and loads it through a
 * subclass whose predict averages the trees' leaf values. The tests check text parsing, the
 * debug-text and binary round trips, signed and exponent leaves, and the rejection of bad models;
 * every prediction below is the mean of one leaf from each tree.
 */
package com.fenrerix.core.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomForestTest {

    private static final String MODEL = String.join("\n",
            "RandomForest",
            "Tree 0:",
            "If (feature 0 <= 0.5)",
            " Predict: 1.0",
            "Else",
            " If (feature 1 in {1.0,2.0})",
            "  Predict: 2.0",
            " Else",
            "  Predict: 3.0",
            "Tree 1:",
            "If (feature 1 not in {2.0})",
            " Predict: 0.0",
            "Else",
            " If (feature 0 > 2.0)",
            "  Predict: 8.0",
            " Else",
            "  Predict: 4.0",
            "");

    /** A caller's forest: the mean of its trees' leaves. */
    static class MeanForest extends RandomForest {
        MeanForest(final URL source) throws IOException {
            super(source);
        }

        @Override
        public float predict(final float[] features) {
            float sum = 0;
            // eval returns the reached leaf as an object, here a Float.
            for (final Node tree : trees) sum += (Float) tree.eval(features);
            return sum / trees.size();
        }
    }

    @TempDir
    Path dir;

    private MeanForest read(final String name, final byte[] content) throws IOException {
        final Path file = dir.resolve(name);
        // Names ending in .gz, in any letter case, are written gzip-compressed, so the loader gets
        // compressed bytes.
        try (OutputStream out = name.toLowerCase().endsWith(".gz") ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
            out.write(content);
        }
        return new MeanForest(file.toUri().toURL());
    }

    private static void assertPredictions(final RandomForest forest) {
        // Worked: tree 0 sends feature 0 = 0 to leaf 1.0, and tree 1 sends feature 1 = 1, not in
        // {2.0}, to 0.0, so the mean is 0.5; {1,2} gives 2.0 and 4.0, {3,2} gives 2.0 and 8.0, and
        // {1,5} gives 3.0 and 0.0.
        assertEquals(0.5f, forest.predict(new float[] {0, 1}));
        assertEquals(3f, forest.predict(new float[] {1, 2}));
        assertEquals(5f, forest.predict(new float[] {3, 2}));
        assertEquals(1.5f, forest.predict(new float[] {1, 5}));
    }

    @Test
    void readsTextModelAndPredicts() throws IOException {
        final MeanForest forest = read("model.txt", MODEL.getBytes(StandardCharsets.US_ASCII));
        assertPredictions(forest);
        assertEquals(2f, forest.trees.get(0).eval(new float[] {1, 1}));
        // Set tests match exact values: 1.5 lies between 1.0 and 2.0 but is not in the set, so the
        // Else leaf 3.0 is reached.
        assertEquals(3f, forest.trees.get(0).eval(new float[] {1, 1.5f}));
    }

    @Test
    void debugStringReadsBack() throws IOException {
        final MeanForest forest = read("model.txt", MODEL.getBytes(StandardCharsets.US_ASCII));
        final String debug = forest.toDebugString();
        final MeanForest again = read("debug.txt", debug.getBytes(StandardCharsets.US_ASCII));
        assertEquals(debug, again.toDebugString());
        assertPredictions(again);
    }

    @Test
    void binaryModelsRoundTripPlainAndGzipped() throws IOException {
        final MeanForest forest = read("model.txt.gz", MODEL.getBytes(StandardCharsets.US_ASCII));
        final byte[] binary = forest.toBinary();
        // read still gzips the uppercase .GZ name, so the binary must load both raw and
        // compressed.
        for (final String name : new String[] {"model.bin", "model.bin.GZ"}) {
            final MeanForest again = read(name, binary);
            assertEquals(forest.toDebugString(), again.toDebugString());
            assertArrayEquals(binary, again.toBinary());
            assertPredictions(again);
        }
    }

    @Test
    void readsNegativeAndLargeLeaves() throws IOException {
        final String model = MODEL.replace("Predict: 1.0", "Predict: -1.5").replace("Predict: 8.0", "Predict: 1.0E10");
        final MeanForest forest = read("signed.txt", model.getBytes(StandardCharsets.US_ASCII));
        assertEquals(-1.5f, forest.trees.get(0).eval(new float[] {0, 1}));
        assertEquals(1.0E10f, forest.trees.get(1).eval(new float[] {3, 2}));
    }

    @Test
    void modelWithoutTreesIsRejected() {
        // A header with no trees fails as IOException, while the three unparsable binary bytes
        // fail as IllegalArgumentException.
        assertThrows(IOException.class, () -> read("empty.txt", "RandomForest\n".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class, () -> read("bad.bin", new byte[] {'R', 'T', '?'}));
    }
}
