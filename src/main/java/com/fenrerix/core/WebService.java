/*
 * Fetches URLs into byte arrays and turns them into JAXB objects, DOM documents or json-simple
 * values, as a base for service clients. Reads go through readURL: it checks the optional Cache
 * against a caller-given max age, and on a miss fetch throttles on this object's monitor. Then
 * download opens the connection, reads the possibly compressed body and stores it in the cache.
 * POSTed JSON requests go through sendRequest instead, which is throttled the same way but never
 * reads or writes the cache. Throttling state lives in nextAllowedTime and is only touched while
 * holding this object's monitor. Subclasses steer behaviour by overriding useCacheOnly,
 * cacheResource, openConnection and handleStatusCode.
 */
package com.fenrerix.core;

import com.fenrerix.core.cache.Cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WebService {

    protected static final Logger LOG = LoggerFactory.getLogger(WebService.class);

    protected static final String HTTP_METHOD_POST = "POST";
    protected static final String HTTP_METHOD_GET = "GET";
    protected static final String HTTP_METHOD_PUT = "PUT";
    /**
     * Thirty days in milliseconds (2,592,000,000); clearCache passes this value, not the maxAge
     * field.
     */
    private static final long defaultMaxAge = TimeUnit.DAYS.toMillis(30);

    private Cache cache;
    private long maxAge = defaultMaxAge;
    /**
     * Epoch milliseconds before which throttle lets no request start; it only ever moves forward,
     * through setNextAllowedConnection, under this object's monitor.
     */
    private long nextAllowedTime;
    /**
     * Both timeouts are in milliseconds and are applied only when the URL yields an
     * HttpURLConnection.
     */
    private int readTimeOut = 30000;
    private int connectTimeOut = 60000;
    private SSLSocketFactory sslSocketFactory;
    /**
     * One second by default; zero or less makes fetch skip throttling, but sendRequest throttles
     * regardless.
     */
    private long requestDelay = TimeUnit.SECONDS.toMillis(1);
    private DocumentBuilderFactory domFactory;
    private String userAgent = null;
    private boolean acceptGzipContentEncoding;

    public WebService() {
        this.domFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        try {
            this.domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // A factory that rejects a feature throws here, so the features after the rejected one
            // are not set; construction still succeeds.
            LOG.warn(e.toString(), e);
        }
        // Entity references stay as reference nodes in the parsed tree instead of being replaced
        // by their content.
        this.domFactory.setExpandEntityReferences(false);
    }

    /**
     * Joins entries as key=value pairs separated by '&', URL-encoding only the values as UTF-8;
     * keys are appended unchanged and null values are skipped. Example: {a="x y", b=null, c="1"}
     * with addQuestionMark true gives "?a=x+y&c=1" in map iteration order, while an empty map
     * gives "" even with the flag set.
     */
    protected static String toParameterString(final Map<String, String> params, final boolean addQuestionMark) {
        try {
            final StringBuilder sb = new StringBuilder();
            for (final Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    LOG.warn("Skipping null value for parameter: " + param.getKey());
                    continue;
                }
                // Testing the builder length rather than the loop position means a skipped null
                // first entry does not cause a leading '&'.
                if (sb.length() == 0) {
                    if (addQuestionMark) sb.append('?');
                } else
                    sb.append('&');
                sb.append(param.getKey());
                sb.append('=');
                sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString(), e);
        }
        return null;
    }

    public DocumentBuilderFactory getDomFactory() {
        return domFactory;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setDomFactory(final DocumentBuilderFactory domFactory) {
        // Rejected because getXmlDocument builds every parser from this factory.
        if (domFactory == null) throw new NullPointerException();
        this.domFactory = domFactory;
    }

    public void clearCache() {
        // Does nothing when no cache is configured.
        if (cache != null) cache.clear(defaultMaxAge);
    }

    /**
     * Get the delay between two requests in milliseconds.
     *
     * @return delay between two requests in milliseconds
     */
    public long getRequestDelay() {
        return requestDelay;
    }

    /**
     * Set the delay between two requests in milliseconds.
     *
     * @param requestDelay delay between two requests in milliseconds
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setRequestDelay(long requestDelay) {
        this.requestDelay = requestDelay;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public void setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public Cache getCache() {
        return cache;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public long getMaxAge() {
        return maxAge;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setMaxAge(final long milliseconds) {
        this.maxAge = milliseconds;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * Returns null when readURL yields nothing, which with the default hooks happens only if the
     * content is neither cached nor fetchable. On a binding failure the raw body is logged,
     * decoded as UTF-8, before the exception is rethrown.
     */
    protected <T> T getXmlObject(final String url, final long expectedTime, final TimeUnit timeUnit, Class<T> clazz) throws IOException, DataBindingException {
        // A malformed URL throws MalformedURLException, an IOException, before any cache lookup or
        // request.
        final URL u = new URL(url);
        InputStream in = null;
        byte[] data = null;
        try {
            data = readURL(u, expectedTime, timeUnit);
            if (data != null) {
                in = new ByteArrayInputStream(data);
                return JAXB.unmarshal(in, clazz);
            } else {
                return null;
            }
        } catch (DataBindingException e) {
            if (data != null) {
                LOG.error("DataBindingException while parsing data from " + u + ":\n" + new String(data, StandardCharsets.UTF_8));
            }
            throw e;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {
                LOG.error(ioe.toString(), ioe);
            }
        }
    }

    protected Document getXmlDocument(final URL u, final long expectedTime, final TimeUnit timeUnit) throws IOException, ParserConfigurationException, SAXException {
        final byte[] data;
        InputStream in = null;
        byte[] originalUrlData = null;
        try {
            data = readURL(u, expectedTime, timeUnit);
            // a cache miss while useCacheOnly is true gives null, as in getXmlObject
            if (data == null) return null;
            // Kept so the catch block can log the body; a SAXException can only come from parse,
            // after this assignment.
            originalUrlData = data;
            in = new ByteArrayInputStream(data);
            // A new builder is made on each call from the shared factory, so the factory's entity
            // settings apply every time.
            final DocumentBuilder builder = domFactory.newDocumentBuilder();
            return builder.parse(in);
        } catch (SAXException e) {
            LOG.error("SAXException while parsing data from " + u + ":\n" + new String(originalUrlData, StandardCharsets.UTF_8));
            throw e;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {
                LOG.error(ioe.toString(), ioe);
            }
        }
    }

    /**
     * The cast throws ClassCastException if the top-level JSON value is not of the requested kind;
     * a null from readJSON passes through.
     */
    protected JSONArray getJSONArray(final String url, final Charset charset, final long expectedTime, final TimeUnit timeUnit) throws IOException, ParseException {
        return (JSONArray) readJSON(url, charset, expectedTime, timeUnit);
    }

    protected JSONObject getJSONObject(final String url, final Charset charset, final long expectedTime, final TimeUnit timeUnit) throws IOException, ParseException {
        return (JSONObject) readJSON(url, charset, expectedTime, timeUnit);
    }

    /**
     * These overloads POST the parameters as a form body via postJSON, so they never use the cache
     * and ignore max age.
     */
    protected JSONArray getJSONArray(final String url, final Charset charset, Map<String, String> params) throws IOException, ParseException {
        return (JSONArray) postJSON(url, charset, params);
    }

    protected JSONObject getJSONObject(final String url, final Charset charset, Map<String, String> params) throws IOException, ParseException {
        return (JSONObject) postJSON(url, charset, params);
    }

    /**
     * Decodes the body with the caller's charset, not the response headers, and logs the full text
     * before rethrowing a parse error.
     */
    private Object readJSON(final String url, final Charset charset, final long expectedTime, final TimeUnit timeUnit) throws IOException, ParseException {
        final byte[] data;
        if ((data = readURL(new URL(url), expectedTime, timeUnit)) != null) {
            final String jsonStr = new String(data, charset);
            try {
                return JSONValue.parseWithException(jsonStr);
            } catch (ParseException e) {
                LOG.error("Failed to parse JSON:\n" + jsonStr, e);
                throw e;
            }
        } else {
            return null;
        }
    }

    /**
     * The parameters become a form body without the leading '?', always encoded as UTF-8, while
     * the response is decoded with the given charset.
     */
    private Object postJSON(final String url, final Charset charset, Map<String, String> params) throws IOException, ParseException {
        final URL u = new URL(url);
        final byte[] data;
        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // toParameterString must not return null here, or getBytes throws NullPointerException.
        if ((data = sendRequest(u, HTTP_METHOD_POST, postHeaders, new ByteArrayInputStream(toParameterString(params, false).getBytes(StandardCharsets.UTF_8)))) != null) {
            final String jsonStr = new String(data, charset);
            try {
                return JSONValue.parseWithException(jsonStr);
            } catch (ParseException e) {
                LOG.error("Failed to parse JSON:\n" + jsonStr, e);
                throw e;
            }
        } else {
            return null;
        }
    }

    /**
     * The whole body is buffered in memory first, so the returned stream needs no closing of
     * network resources.
     */
    protected InputStream openInputStream(final URL u, final long expectedTime, final TimeUnit timeUnit) throws IOException {
        final byte[] data = readURL(u, expectedTime, timeUnit);
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /**
     * Read an URL and return its content as byte array.
     * It is first looked for in the cache, using the given max age,
     * unless that max age is zero.
     *
     * @param u             the url to read
     * @param expectedTime  the max age of the result
     * @param expectedUnits the units of expectedTime
     * @return the response body
     * @throws IOException if anything goes wrong
     */
    protected byte[] readURL(final URL u, final long expectedTime, final TimeUnit expectedUnits) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Request URL: " + u.toExternalForm());
        }
        byte[] content = null;
        // Any non-zero expectedTime, positive or negative, consults the cache; zero skips the
        // lookup but a fetched result is still stored by download. Example: expectedTime 2 with
        // HOURS asks the cache for entries at most 7,200,000 ms old.
        if (cache != null && (expectedTime > 0L || expectedTime < 0L)) {
            content = cache.get(u, expectedUnits.toMillis(expectedTime));
        }
        // On a miss, a cache-only URL yields null instead of a network request.
        if (content == null && !useCacheOnly(u)) {  // check whether we are allowed to fetch the resource
            content = fetch(u);
        }
        if (LOG.isDebugEnabled()) {
            if (content == null) {
                LOG.debug("Response: *null*, useCacheOnly(url): " + useCacheOnly(u));
            } else {
                LOG.debug("Response: " + new String(content, StandardCharsets.UTF_8));
            }
        }
        return content;
    }


    /**
     * If this returns <code>true</code>, resources are only looked up in the cache
     * and never fetched. Default is <code>false</code>.
     *
     * @param u a URL to fetch
     * @return <code>true</code> if only the cache should be used
     */
    protected boolean useCacheOnly(final URL u) {
        return false;
    }

    /**
     * Should we cache the resource in the cache in case we had to fetch it?
     * Override and return <code>false</code> if you want to disable caching of certain resources (like images).
     *
     * @param u a URL to fetch
     * @return whether or not to cache the resource
     */
    protected boolean cacheResource(URL u, byte[] data) {
        // Called only after a successful download, with the fetched bytes, so implementations can
        // decide by content as well as by URL.
        return true;
    }

    private byte[] fetch(final URL url) throws IOException {
        // Without a delay, downloads run concurrently with no lock. With a delay, the monitor is
        // held across the whole download, so throttled downloads run one at a time. The wait
        // inside throttle releases the monitor temporarily.
        if (getRequestDelay() <= 0) {
            return download(url);
        } else {
            synchronized (this) {
                throttle();
                return download(url);
            }
        }
    }

    private byte[] download(final URL url) throws IOException {
        URLConnection con;
        byte[] content;

        if (LOG.isDebugEnabled()) LOG.debug("Request: " + url);
        con = openConnection(url);
        applySslFactory(con);
        content = readResponse(con);
        // An HTTP status of 400 or more makes getInputStream throw inside readResponse, so such
        // responses never reach the cache.
        if (cache != null && !useCacheOnly(url) && cacheResource(url, content)) {
            cache.put(url, content);
        }
        return content;
    }

    /**
     * Synchronized because throttle waits on this monitor; with requestDelay at zero it still
     * records the current time as the next allowed slot.
     */
    private synchronized byte[] sendRequest(final URL url, final String method, final Map<String, String> headerFields, final InputStream body) throws IOException {
        URLConnection con;
        byte[] content;
        throttle();
        if (LOG.isDebugEnabled()) LOG.debug("Request: " + url);
        con = openConnection(url, method, headerFields, body);
        applySslFactory(con);
        content = readResponse(con);
        return content;
    }

    /**
     * Will set the nextAllowedTime to the specified time, if that
     * time is later than the current value and notify waiting threads.
     *
     * @param nextAllowedTime next point in time to allow a connection
     */
    protected synchronized void setNextAllowedConnection(final long nextAllowedTime) {
        // Only later times are accepted, so a subclass can push the next slot out, and no caller
        // can pull it earlier. Example: with 10,000 stored, a call with 9,000 is ignored and
        // 12,000 replaces it. notifyAll makes waiting threads recompute how long to sleep.
        if (nextAllowedTime > this.nextAllowedTime) {
            this.nextAllowedTime = nextAllowedTime;
            notifyAll();
        }
    }

    private void applySslFactory(URLConnection connection) {
        // Plain HTTP and non-HTTP connections are left unchanged.
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
            httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
        }
    }

    private static byte[] readResponse(final URLConnection urlConnection) throws IOException {
        final int contentLength = urlConnection.getContentLength();
        byte[] content;
        if (LOG.isDebugEnabled())
            LOG.debug("ContentLength: " + contentLength);
        // When the length is known and the body is not encoded, an exact-size array is filled
        // directly. read may return fewer bytes than asked, hence the loop.
        if (contentLength >= 0 && urlConnection.getContentEncoding() == null) {
            try (final InputStream in = openResponseStream(urlConnection)) {
                content = new byte[contentLength];
                int pos = 0;
                while (contentLength > pos) {
                    int read = in.read(content, pos, contentLength - pos);
                    if (read < 0) break;
                    pos += read;
                }
            }
        } else {
            // With an unknown length (-1), or a Content-Encoding whose header length counts
            // compressed bytes, the stream is read to its end into a growing buffer.
            try (final InputStream in = openResponseStream(urlConnection)) {
                final byte[] buffer = new byte[16384];
                int count = 0;
                final ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
                while ((count = in.read(buffer)) != -1)
                    if (count > 0) out.write(buffer, 0, count);
                content = out.toByteArray();
            }
        }
        return content;
    }

    private static InputStream openResponseStream(URLConnection urlConnection) throws IOException {
        final String encoding = urlConnection.getContentEncoding();

        // Encoding names match case-insensitively after trimming; any other encoding is returned
        // undecoded.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.trim())) {
            return new GZIPInputStream(urlConnection.getInputStream());
        } else if (encoding != null && "zip".equalsIgnoreCase(encoding.trim())) {
            // the body is the first entry of the archive
            final ZipInputStream zipIn = new ZipInputStream(urlConnection.getInputStream());
            // With no entry in the archive the stream reports end of data immediately, giving an
            // empty body.
            zipIn.getNextEntry();
            return zipIn;
        } else if (encoding != null && "deflate".equalsIgnoreCase(encoding.trim())) {
            return new InflaterInputStream(urlConnection.getInputStream());
        }

        return urlConnection.getInputStream();
    }

    protected URLConnection openConnection(URL url) throws IOException {
        // With a null method an HttpURLConnection keeps its default of GET, and no extra headers
        // or body are sent.
        return openConnection(url, null, null, null);
    }

    protected URLConnection openConnection(URL url, String method, Map<String, String> headerFields, InputStream body) throws IOException {
        URLConnection con;
        HttpURLConnection httpCon = null;
        int status = -1;
        con = url.openConnection();
        applySslFactory(con);
        // Non-HTTP connections, such as file URLs, get no timeouts, headers, body or status check
        // and are returned as opened.
        if (con instanceof HttpURLConnection) {
            con.setConnectTimeout(connectTimeOut);
            con.setReadTimeout(readTimeOut);
            httpCon = (HttpURLConnection) con;
            if (method != null) {
                httpCon.setRequestMethod(method);
            }
            if (userAgent != null) {
                // The per-instance headers are set before headerFields, so a caller's entry with
                // the same name overwrites them.
                con.setRequestProperty("User-Agent", userAgent);
            }
            if (acceptGzipContentEncoding) {
                con.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (headerFields != null) {
                for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The body is first spooled to a temporary file, compressed according to
            // Content-Encoding, so its exact size is known for fixed-length streaming. A non-null
            // body therefore requires non-null headerFields.
            if (body != null) {
                File tmp = null;
                try {
                    final OutputStream requestBodyOut;
                    // The Content-Encoding value must match exactly in case to select compression.
                    if ("gzip".equals(headerFields.get("Content-Encoding"))) {
                        tmp = File.createTempFile("RequestBody", ".gz");
                        requestBodyOut = new GZIPOutputStream(new FileOutputStream(tmp));
                    } else if ("deflate".equals(headerFields.get("Content-Encoding"))) {
                        tmp = File.createTempFile("RequestBody", ".z");
                        requestBodyOut = new DeflaterOutputStream(new FileOutputStream(tmp));
                    } else {
                        tmp = File.createTempFile("RequestBody", ".txt");
                        requestBodyOut = new FileOutputStream(tmp);
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Creating request body file...");
                    }
                    // copyStream closes the output, which writes any compressor trailer, so
                    // tmp.length() below is the final size.
                    copyStream(body, requestBodyOut);
                    final long lenght = tmp.length();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Request body size: " + lenght);
                    }
                    httpCon.setFixedLengthStreamingMode((int) lenght);
                    httpCon.setDoOutput(true);
                    // copyStream closes the connection's output stream, completing the request
                    // body.
                    copyStream(new FileInputStream(tmp), httpCon.getOutputStream());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Body is sent.");
                    }
                } finally {
                    // The temporary file is removed whether or not sending succeeded, with
                    // deletion at JVM exit as the fallback.
                    if (tmp != null) {
                        final boolean deleted = tmp.delete();
                        if (!deleted) {
                            LOG.error("Failed to delete " + tmp);
                            tmp.deleteOnExit();
                        }
                    }
                }
            }

            // Sends the request if not sent already and blocks until the status line arrives,
            // bounded by the read timeout.
            status = httpCon.getResponseCode();

            if (LOG.isDebugEnabled())
                LOG.debug("Statuscode: " + status);

            // The default hook only logs, so a non-200 connection is still returned; failure for
            // codes of 400 and above surfaces later when the body is read.
            handleStatusCode(httpCon, status);
        }
        return con;
    }

    protected void handleStatusCode(final HttpURLConnection urlConnection, final int httpStatusCode) throws IOException {
        // by default look only for 500 requests and print out the body data
        if (httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {//500
            InputStreamReader in = null;
            try {
                // getErrorStream returns null when the server sent no error body.
                final InputStream err = urlConnection.getErrorStream();
                if (err != null) {
                    final String enc = urlConnection.getContentEncoding();
                    // The error body is decoded as ASCII, so other bytes appear as replacement
                    // characters; only gzip is unpacked here.
                    if (enc != null && "gzip".equalsIgnoreCase(enc)) {
                        in = new InputStreamReader(new GZIPInputStream(err), "ASCII");
                    } else {
                        in = new InputStreamReader(err, "ASCII");
                    }
                    int count = 0;
                    final StringWriter out = new StringWriter();
                    final char[] buffer = new char[1024];
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                    LOG.error("Received an internal server error (500): " + out.toString());
                } else {
                    LOG.error("Received an internal server error (500) without detailed message.");
                }
            } catch (Exception e) {
                // Any failure while reading the error body is logged and swallowed, so this hook
                // never throws on a 500.
                LOG.error("Failed to handle status code 500 for " + urlConnection + ": " + e.toString(), e);
            } finally {
                if (in != null) try {
                    in.close();
                } catch (IOException ioe) {
                    if (LOG.isDebugEnabled()) LOG.debug(ioe.toString(), ioe);
                }
            }
        } else if (httpStatusCode != HttpURLConnection.HTTP_OK) {
            // Every other non-200 code, including 201, 204 and redirects, only produces a warning.
            LOG.warn("Received a non-200 status code (" + httpStatusCode + ")");
        }
    }

    /**
     * Copies until end of stream and then always closes both streams, output first; callers rely
     * on this to finish compressed and network streams. Errors on close are logged, not thrown.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                LOG.error(e.toString(), e);
            }
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                LOG.error(e.toString(), e);
            }
        }
    }

    /**
     * Wait until the request delay time since the last request has passed.
     */
    protected synchronized void waitForTurn() throws IOException {
        // Lets subclasses pace their own requests on the same schedule as fetch and sendRequest;
        // synchronized because throttle waits on this monitor.
        throttle();
    }

    /**
     * Callers must hold this object's monitor, as wait() requires it; every caller shown does.
     */
    private void throttle() throws IOException {
        final long start = System.currentTimeMillis();
        // Fails fast when the next slot is more than 30 seconds away. Example: at 1,000 ms with
        // nextAllowedTime 40,000 the limit is 10,000, so it throws.
        if (start < nextAllowedTime - TimeUnit.SECONDS.toMillis(30)) {
            throw new IOException("Request delay greater than 30 seconds.");
        }
        // even if we were notified, we may not have passed the minimum wait time
        while (System.currentTimeMillis() < nextAllowedTime) {
            try {
                // We pad all wait-times with 10 milliseconds to ensure rounding errors do
                // not suffice to leave us with a wait time that is too short.
                wait(Math.min(nextAllowedTime - System.currentTimeMillis() + 10, requestDelay + 10));
            } catch (InterruptedException e) {
                // The interrupt is reported as an IOException so callers need handle only one
                // exception type.
                throw new IOException(e.toString(), e);
            }
        }
        // Reserves the slot after this request; since setNextAllowedConnection only moves forward,
        // a later time set meanwhile is kept.
        setNextAllowedConnection(System.currentTimeMillis() + requestDelay);
        final long waitedTime = System.currentTimeMillis() - start;
        if (LOG.isDebugEnabled())
            LOG.debug("Waited " + waitedTime + "ms for turn.");
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Set the UserAgent to use in requests.
     * If left <code>null</code>, the default will be used.
     *
     * @param userAgent UserAgent to send
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isAcceptGzipContentEncoding() {
        return acceptGzipContentEncoding;
    }

    /**
     * Set to <code>true</code> if the webservice shall accept the "Content-Encoding" of "gzip".
     * Default is <code>false</code>.
     * @param acceptGzipContentEncoding <code>true</code> if you want to send "Accept-Encoding" header with value "gzip"
     */
    public void setAcceptGzipContentEncoding(boolean acceptGzipContentEncoding) {
        // Only adds the request header; openResponseStream decodes gzip responses whether or not
        // this is set.
        this.acceptGzipContentEncoding = acceptGzipContentEncoding;
    }
}
