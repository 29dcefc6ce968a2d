/*
 * Runs a local HttpServer on a free loopback port and drives a WebService subclass against it. Its
 * handlers echo the User-Agent as JSON, return fixed XML, echo a posted form body with its method,
 * and gzip a JSON array only when the request accepts gzip. The tests cover JSON, DOM and JAXB
 * parsing, cache-only mode, caching of GETs but not POSTs, gzip negotiation, throttling, and
 * refusing long waits, plus building an SSL socket factory from a key store file. Each test starts
 * a new server and stops it afterwards.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fenrerix.core.cache.LRUCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.annotation.XmlRootElement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class WebServiceTest {

    /** A caller's web service: the protected accessors are its API. */
    static class Service extends WebService {
    }

    /**
     * JAXB binds the item root element of the /xml reply to this class, and its name and count
     * children to the public fields.
     */
    @XmlRootElement(name = "item")
    public static class Item {
        public String name;
        public int count;
    }

    private HttpServer server;
    private String base;
    /**
     * Holds the arrival time in nanoseconds of each request to /json. It is appended under its own
     * lock from the server's handler thread. Its size counts the requests that actually reached
     * the server rather than being answered from a cache.
     */
    private final List<Long> arrivals = new ArrayList<>();
    private final Service service = new Service();

    /**
     * Sends a 200 with a fixed-length body, so the length given to sendResponseHeaders must equal
     * the bytes written. An encoding that is not null becomes the Content-Encoding header.
     */
    private static void reply(final HttpExchange exchange, final String contentType, final byte[] body, final String encoding) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (encoding != null) exchange.getResponseHeaders().set("Content-Encoding", encoding);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            synchronized (arrivals) {
                arrivals.add(System.nanoTime());
            }
            final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            reply(exchange, "application/json", ("{\"agent\":\"" + agent + "\"}").getBytes(StandardCharsets.UTF_8), null);
        });
        server.createContext("/xml", exchange -> reply(exchange, "application/xml",
                "<?xml version=\"1.0\"?><item><name>Zoë</name><count>2</count></item>".getBytes(StandardCharsets.UTF_8), null));
        server.createContext("/form", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final JSONObject answer = new JSONObject();
            answer.put("method", exchange.getRequestMethod());
            answer.put("body", body);
            reply(exchange, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8), null);
        });
        server.createContext("/gzip", exchange -> {
            final String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // Without gzip named in Accept-Encoding the handler answers the plain array [0], so
            // the gzip test can tell which branch ran.
            if (accept != null && accept.contains("gzip")) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(bytes)) {
                    out.write("[1,2]".getBytes(StandardCharsets.UTF_8));
                }
                reply(exchange, "application/json", bytes.toByteArray(), "gzip");
            } else {
                reply(exchange, "application/json", "[0]".getBytes(StandardCharsets.UTF_8), null);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A 1 millisecond delay keeps throttling from slowing the other tests. The throttle test
        // raises it to 300.
        service.setRequestDelay(1);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void getsJsonDomAndJaxbObjects() throws Exception {
        service.setUserAgent("TestAgent/1.0");
        // The time and unit limit how old a cached reply may be. No cache is set in this test, so
        // the request reaches the server, whose reply echoes the agent set above.
        final JSONObject json = service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 1, TimeUnit.HOURS);
        assertEquals("TestAgent/1.0", json.get("agent"));

        final Document document = service.getXmlDocument(new URL(base + "/xml"), 0, TimeUnit.SECONDS);
        assertEquals("Zoë", document.getElementsByTagName("name").item(0).getTextContent());

        final Item item = service.getXmlObject(base + "/xml", 0, TimeUnit.SECONDS, Item.class);
        assertEquals("Zoë", item.name);
        assertEquals(2, item.count);
    }

    @Test
    void cacheOnlyMissGivesNull() throws Exception {
        // Overriding useCacheOnly to return true keeps the service off the network. With nothing
        // cached, both the document and the stream come back null instead of failing.
        final WebService cacheOnly = new Service() {
            @Override
            protected boolean useCacheOnly(final URL u) {
                return true;
            }
        };
        assertNull(cacheOnly.getXmlDocument(new URL(base + "/xml"), 1, TimeUnit.HOURS));
        assertNull(cacheOnly.openInputStream(new URL(base + "/xml"), 1, TimeUnit.HOURS));
    }

    @Test
    void cachesGetsButNotPosts() throws Exception {
        service.setCache(new LRUCache());
        service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 1, TimeUnit.HOURS);
        service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 1, TimeUnit.HOURS);
        // The second GET within the hour is answered by the LRUCache, so only one request arrives.
        assertEquals(1, arrivals.size());
        // zero skips the lookup
        service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 0, TimeUnit.HOURS);
        // The zero-age call reaches the server again, making 2 arrivals.
        assertEquals(2, arrivals.size());

        final Map<String, String> form = new LinkedHashMap<>();
        form.put("q", "a b&c");
        form.put("skip", null);
        form.put("lang", "de");
        // Passing a form map makes a POST. Entries are encoded in insertion order and the null
        // value is left out, so a space becomes + and & becomes %26, giving q=a+b%26c&lang=de.
        final JSONObject answer = service.getJSONObject(base + "/form", StandardCharsets.UTF_8, form);
        assertEquals("POST", answer.get("method"));
        assertEquals("q=a+b%26c&lang=de", answer.get("body"));
    }

    @Test
    void acceptsGzipWhenAsked() throws Exception {
        // Gzip is not accepted by default, so the server sends [0]. JSON numbers parse as Long,
        // hence 0L.
        assertEquals(List.of(0L), service.getJSONArray(base + "/gzip", StandardCharsets.UTF_8, 0, TimeUnit.SECONDS));
        service.setAcceptGzipContentEncoding(true);
        final JSONArray array = service.getJSONArray(base + "/gzip", StandardCharsets.UTF_8, 0, TimeUnit.SECONDS);
        // After enabling gzip, the compressed reply is unpacked before parsing, giving [1, 2].
        assertEquals(List.of(1L, 2L), array);
    }

    @Test
    void throttlesAndRefusesLongWaits() throws Exception {
        service.setRequestDelay(300);
        service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 0, TimeUnit.SECONDS);
        service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 0, TimeUnit.SECONDS);
        // With a 300 ms delay the second request starts at least about 300 ms after the first. The
        // 290 bound leaves slack for timer granularity.
        assertTrue(arrivals.get(1) - arrivals.get(0) >= TimeUnit.MILLISECONDS.toNanos(290));

        // Moving the next allowed connection a minute ahead makes the required wait longer than
        // the service accepts. The message names a 30 second limit, and no request is sent, so
        // arrivals stay at 2.
        service.setNextAllowedConnection(System.currentTimeMillis() + 60_000);
        final IOException refused = assertThrows(IOException.class,
                () -> service.getJSONObject(base + "/json", StandardCharsets.UTF_8, 0, TimeUnit.SECONDS));
        assertTrue(refused.getMessage().contains("30 seconds"));
        assertEquals(2, arrivals.size());
    }

    @Test
    void sslSocketFactoryFromKeyStore(@TempDir final Path dir) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null input creates an empty key store, which is saved to a file and read
        // back through a file URL. A wrong password is expected to surface as IOException.
        keyStore.load(null, null);
        final Path file = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, "secret".toCharArray());
        }
        assertNotNull(SSLSocketFactory.createSSLSocketFactory(file.toUri().toURL(), "secret".toCharArray()));
        assertThrows(IOException.class, () -> SSLSocketFactory.createSSLSocketFactory(file.toUri().toURL(), "wrong".toCharArray()));
    }
}
