/*
 * Stores FileCache entries gzip-compressed by wrapping the streams FileCache uses to read and
 * write entry files. The ".gz" extension gives these entries file names distinct from uncompressed
 * ones.
 */
package com.fenrerix.core.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * CompressedFileCache.
 */
public class CompressedFileCache extends FileCache {

    public CompressedFileCache(final Path baseDir) {
        super(baseDir);
        setEntryFileExtension(".gz");
    }

    public CompressedFileCache() {
        setEntryFileExtension(".gz");
    }

    @Override
    protected InputStream openInputStream(final Path path) throws IOException {
        final InputStream in = super.openInputStream(path);
        try {
            return new GZIPInputStream(in);
        } catch (IOException e) {
            // an empty or truncated entry fails the header check; its file is closed
            in.close();
            throw e;
        }
    }

    @Override
    protected OutputStream openOutputStream(final Path path) throws IOException {
        // The gzip trailer is only written when the caller closes this stream, which FileCache.put
        // does through try-with-resources.
        return new GZIPOutputStream(super.openOutputStream(path));
    }
}
