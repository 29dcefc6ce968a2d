package com.fenrerix.core.imageio;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Handler for <code>itc:</code> URLs: the URL's path names an .itc artwork cache file, and the
 * connection yields the PNG or JPEG image stored in it.
 */
public class ITCURLStreamHandler extends URLStreamHandler {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final byte[] JPEG_SIGNATURE = {(byte) 0xff, (byte) 0xd8, (byte) 0xff};

    protected URLConnection openConnection(final URL u) throws IOException {
        return new ITCURLConnection(u);
    }

    /**
     * Reads the whole file on connect. The file holds an "itch" header box, then an "item" box
     * whose own header length is given right after its type; the image data follows that header
     * and runs to the end of the item box.
     */
    private static class ITCURLConnection extends URLConnection {

        private byte[] image;
        private String contentType;

        private ITCURLConnection(final URL url) {
            super(url);
        }

        public synchronized void connect() throws IOException {
            if (image != null) return;
            final byte[] data;
            // FileInputStream reports a missing file as FileNotFoundException.
            try (final InputStream in = new FileInputStream(url.getPath())) {
                data = in.readAllBytes();
            }
            try {
                final ByteBuffer buffer = ByteBuffer.wrap(data);
                final int headerLength = buffer.getInt(0);
                if (!"itch".equals(type(data, 4))) throw new IOException("Not an .itc file: " + url);
                final int itemStart = headerLength;
                final int itemLength = buffer.getInt(itemStart);
                if (!"item".equals(type(data, itemStart + 4))) throw new IOException("No item box in " + url);
                final int imageStart = itemStart + buffer.getInt(itemStart + 8);
                // wrap throws IndexOutOfBoundsException when the range leaves the file
                final ByteBuffer imageBuffer = ByteBuffer.wrap(data, imageStart, itemStart + itemLength - imageStart);
                final byte[] bytes = new byte[imageBuffer.remaining()];
                imageBuffer.get(bytes);
                if (startsWith(bytes, PNG_SIGNATURE)) contentType = "image/png";
                else if (startsWith(bytes, JPEG_SIGNATURE)) contentType = "image/jpeg";
                else throw new IOException("Unsupported image format in " + url);
                image = bytes;
            } catch (IndexOutOfBoundsException e) {
                throw new IOException("Truncated .itc file: " + url, e);
            }
            connected = true;
        }

        private static String type(final byte[] data, final int offset) {
            return new String(data, offset, 4, StandardCharsets.US_ASCII);
        }

        private static boolean startsWith(final byte[] data, final byte[] prefix) {
            if (data.length < prefix.length) return false;
            for (int i = 0; i < prefix.length; i++) {
                if (data[i] != prefix[i]) return false;
            }
            return true;
        }

        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream(image);
        }

        /**
         * "image/png" or "image/jpeg"; null if the file cannot be read.
         */
        public String getContentType() {
            try {
                connect();
            } catch (IOException e) {
                return null;
            }
            return contentType;
        }
    }
}
