/*
 * Exercises the cache chain and the custom URL schemes: an LRUCache spilling into file caches,
 * max-age expiry, the HttpStatusIOException "gone" test, and "cache:" and "itc:" URLs resolved
 * through one CacheURLStreamHandlerFactory. The JVM accepts a stream handler factory only once, so
 * every test that opens such URLs goes through factory(). That method installs the factory on
 * first use and afterwards only swaps the cache it serves from. The tests therefore share that
 * static state, and each one sees the cache set by its own latest call.
 */
package com.fenrerix.core.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheTest {

    /**
     * Static because URL keeps the first installed factory for the life of the JVM, so later tests
     * must reuse this one.
     */
    private static CacheURLStreamHandlerFactory factory;

    @TempDir
    Path dir;

    /** java.net.URL takes a factory once per JVM. */
    private static synchronized CacheURLStreamHandlerFactory factory(final Cache cache) {
        // A second URL.setURLStreamHandlerFactory call throws an Error, so the null check under
        // the class lock installs the factory at most once.
        if (factory == null) {
            factory = new CacheURLStreamHandlerFactory(cache);
            URL.setURLStreamHandlerFactory(factory);
        }
        // Runs on every call, so each test replaces whatever cache the previous test left; the itc
        // test passes null here.
        factory.setCache(cache);
        return factory;
    }

    private static byte[] read(final URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void lruEvictsIntoCompressedFileCache() throws Exception {
        // Capacity 1, so putting a second entry must push the first one to the next cache.
        final LRUCache lru = new LRUCache(1);
        final CompressedFileCache files = new CompressedFileCache(dir);
        lru.setNextCache(files);
        final URL a = new URL("http://127.0.0.1/a");
        final URL b = new URL("http://127.0.0.1/b");
        lru.put(a, "alpha".getBytes(StandardCharsets.UTF_8));
        // Before the second put, the entry lives only in memory.
        assertFalse(files.isCached(a, Cache.IGNORE_AGE));
        lru.put(b, "beta".getBytes(StandardCharsets.UTF_8));
        // a was evicted to the next cache, gzip-compressed on disk
        assertTrue(files.isCached(a, Cache.IGNORE_AGE));
        // Only one entry has been evicted, so the first regular file under dir is that entry's
        // file.
        final Path stored;
        try (Stream<Path> walk = Files.walk(dir)) {
            stored = walk.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        assertTrue(stored.toString().endsWith(".gz"));
        try (InputStream in = new GZIPInputStream(Files.newInputStream(stored))) {
            assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // a is no longer in the one-slot LRU (b is), so this value can only come from the file
        // cache behind it.
        assertEquals("alpha", new String(lru.get(a, Cache.IGNORE_AGE), StandardCharsets.UTF_8));
        lru.put(a, null);
        // The assertions after this show that clear reaches the next cache too: b is gone and the
        // whole directory is deleted.
        lru.clear();
        assertNull(lru.get(b, Cache.IGNORE_AGE));
        assertFalse(Files.exists(dir));
    }

    @Test
    void maxAgeExpiresEntries() throws Exception {
        final LRUCache lru = new LRUCache();
        final FileCache files = new FileCache(dir);
        lru.setNextCache(files);
        // Nothing gets evicted from this LRUCache, so the files.get below only finds the entry
        // because write-through stored it at put time.
        lru.setWriteThrough(true);
        final URL u = new URL("http://127.0.0.1/old");
        lru.put(u, new byte[] {1});
        // 100 ms exceeds both 20 ms max ages below while staying well inside 60 000 ms.
        Thread.sleep(100);
        // expired in the LRU cache: a miss, without asking the next cache
        assertNull(lru.get(u, 20));
        // The same stored entry is still fresh under a one-minute max age.
        assertArrayEquals(new byte[] {1}, files.get(u, 60_000));
        // expired in the file cache: the file is deleted
        assertFalse(files.isCached(u, 20));
        // Even IGNORE_AGE finds nothing now, which shows the expired isCached check removed the
        // file rather than only reporting it stale.
        assertNull(files.get(u, Cache.IGNORE_AGE));
    }

    @Test
    void isGoneFollowsCausesAndStatus() {
        // Counted as gone: a FileNotFoundException anywhere in the cause chain, status 410, or 403
        // with a text/plain type in any case and with parameters; 403 with HTML, 500 and null are
        // not.
        assertTrue(HttpStatusIOException.isGone(new IOException(new FileNotFoundException("x"))));
        assertTrue(HttpStatusIOException.isGone(new RuntimeException(new HttpStatusIOException(410, null, new IOException("gone")))));
        assertTrue(HttpStatusIOException.isGone(new HttpStatusIOException(403, "Text/Plain; charset=UTF-8", new IOException("f"))));
        assertFalse(HttpStatusIOException.isGone(new HttpStatusIOException(403, "text/html", new IOException("f"))));
        assertFalse(HttpStatusIOException.isGone(new HttpStatusIOException(500, "text/plain", new IOException("e"))));
        assertFalse(HttpStatusIOException.isGone(null));
    }

    @Test
    void cacheUrlFetchesOnceOverHttp() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            requests.incrementAndGet();
            final byte[] body = "served".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            factory(new LRUCache());
            // The real URL follows the "cache:" prefix; the second read is answered from the
            // LRUCache, so the handler runs once.
            final URL url = new URL("cache:http://127.0.0.1:" + server.getAddress().getPort() + "/data");
            assertEquals("served", new String(read(url), StandardCharsets.UTF_8));
            assertEquals("served", new String(read(url), StandardCharsets.UTF_8));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void cacheUrlOverFileWithMaxAge() throws Exception {
        final Path file = dir.resolve("f.txt");
        Files.writeString(file, "one");
        factory(new LRUCache());
        final String target = "cache:" + file.toUri().toURL();
        assertEquals("one", new String(read(new URL(target)), StandardCharsets.UTF_8));
        Files.writeString(file, "two");
        // The text after ";" is a max age in milliseconds: 60 000 still accepts the cached "one"
        // although the file now holds "two".
        assertEquals("one", new String(read(new URL(target + ";60000")), StandardCharsets.UTF_8));
        Thread.sleep(100);
        // After the 100 ms sleep a 20 ms max age rejects the cached copy, so the file is read
        // again.
        assertEquals("two", new String(read(new URL(target + ";20")), StandardCharsets.UTF_8));
        // A non-numeric max age fails only when the stream is requested, not when the connection
        // is opened.
        final URLConnection bad = new URL(target + ";soon").openConnection();
        assertThrows(IOException.class, bad::getInputStream);
    }

    /**
     * Each box starts with its total length and a four-byte type: the header box is 4 + 4 + 8 = 16
     * bytes, and the item header is 4 + 4 + 4 + 8 = 20 bytes followed directly by the image.
     */
    private static byte[] itc(final byte[] image) {
        // header box: length, "itch", padding; item box: length, "item", item header length, ...
        final ByteBuffer buffer = ByteBuffer.allocate(16 + 20 + image.length);
        buffer.putInt(16).put("itch".getBytes(StandardCharsets.US_ASCII)).putLong(0);
        buffer.putInt(20 + image.length).put("item".getBytes(StandardCharsets.US_ASCII)).putInt(20).putLong(0);
        buffer.put(image);
        return buffer.array();
    }

    @Test
    void itcUrlYieldsTheImageInside() throws Exception {
        // No cache is involved; the factory only has to be installed so the itc scheme resolves.
        factory(null);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        final Path file = dir.resolve("art.itc");
        Files.write(file, itc(png.toByteArray()));
        final URL url = new URL("itc:" + file);
        // The content type is derived from the embedded image bytes, and the same URL then decodes
        // through ImageIO.
        assertEquals("image/png", url.openConnection().getContentType());
        assertEquals(3, ImageIO.read(url).getWidth());

        // Only the leading bytes decide the type; these four are not a complete image, yet still
        // report image/jpeg.
        Files.write(file, itc(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0}));
        assertEquals("image/jpeg", new URL("itc:" + file).openConnection().getContentType());
        Files.write(file, itc("GIF89a".getBytes(StandardCharsets.US_ASCII)));
        // A GIF header inside the container is refused with an IOException.
        assertThrows(IOException.class, () -> read(new URL("itc:" + file)));
        // A missing container file surfaces as FileNotFoundException, not a generic IOException.
        assertThrows(FileNotFoundException.class, () -> read(new URL("itc:" + dir.resolve("none.itc"))));
    }
}
