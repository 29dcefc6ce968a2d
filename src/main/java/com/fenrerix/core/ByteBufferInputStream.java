/*
 * Reads bytes from a ByteBuffer by advancing the buffer's own position, so the caller's buffer
 * moves as the stream is read. Mark and reset save and restore that position, and each mark serves
 * one reset.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Makes a ByteBuffer look like an InputStream.
 */
public class ByteBufferInputStream extends InputStream {

    private ByteBuffer buffer;
    private int markPosition = -1;

    public ByteBufferInputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int read() throws IOException {
        if (buffer.remaining() == 0) return - 1;
        // Masking turns the signed byte into 0 to 255, so a byte of -1 reads as 255 and is not
        // confused with end of stream.
        return buffer.get() & 0xFF;
    }

    public int available() throws IOException {
        return buffer.remaining();
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        if (buffer.remaining() == 0) return -1;
        final int read = Math.min(len, buffer.remaining());
        buffer.get(bytes, off, read);
        return read;
    }

    public long skip(long n) throws IOException {
        // Skip stops at the limit: 10 requested with 4 left moves 4.
        final int skipped = (int)Math.min(n, buffer.remaining());
        buffer.position(buffer.position()+skipped);
        return skipped;
    }

    public void mark(int readLimit) {
        markPosition = buffer.position();
    }

    public void reset() throws IOException {
        if (markPosition == -1) throw new IOException("Stream wasn't marked");
        buffer.position(markPosition);
        markPosition = -1;
    }

    public boolean markSupported() {
        return true;
    }

}
