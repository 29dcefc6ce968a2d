/*
 * Serves a URL of the form cache:<url>[;maxAge] from a Cache, downloading the wrapped URL only on
 * a miss. connect() strips the scheme and the optional age suffix, then asks the cache. On a miss
 * it calls download(), which opens the real connection (through the proxy if one was given),
 * copies this connection's request properties onto it and reads the whole body; the result is
 * stored back into the cache. The bytes stay in memory, so getInputStream() and getContentLength()
 * both call connect() first and then only read the field.
 */
package com.fenrerix.core.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheURLConnection.
 */
public class CacheURLConnection extends URLConnection {

    private static final Logger logger = LoggerFactory.getLogger(CacheURLConnection.class);

    /**
     * Whole response body; null until connect() succeeds, and once it is set, further connect()
     * calls return at once.
     */
    private byte[] content;
    private int contentLength = -1;
    private Proxy proxy;
    private Cache cache;

    public CacheURLConnection(final URL url, final Cache cache) {
        this(url, null, cache);
    }

    public CacheURLConnection(final URL url, final Proxy proxy, final Cache cache) {
        super(url);
        this.proxy = proxy;
        this.cache = cache;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(final Cache cache) {
        this.cache = cache;
    }

    public synchronized void connect() throws IOException {
        if (content != null) return;
        URL downloadURL;
        String str = url.toString();
        // an optional ";maxAge" suffix follows the wrapped URL
        int pos = str.lastIndexOf(';');
        // without a suffix, any cached entry is used
        long maxAge = Cache.IGNORE_AGE;
        if (pos != -1 && pos != str.length()-1) {
            try {
                maxAge = Long.parseLong(str.substring(pos+1));
            } catch (NumberFormatException nfe) {
                throw new IOException("Illegal maxAge: " + str.substring(pos+1));
            }
            // Index 6 skips the "cache:" prefix, which is six characters long.
            downloadURL = new URL(str.substring(6, pos));
        } else {
            downloadURL = new URL(str.substring(6));
        }
        if (cache != null) {
            content = cache.get(downloadURL, maxAge);
        } else {
            content = null;
        }
        // A null cache, a miss or an expired entry all lead to a download, and the fresh bytes are
        // then written to the cache.
        if (content == null) {
            content = download(downloadURL);
            if (cache != null) {
                cache.put(downloadURL, content);
            }
        }
        contentLength = content.length;
    }

    private byte[] download(URL url) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Request: " + url);
        URLConnection connection;
        if (proxy == null) {
            connection = url.openConnection();
        } else {
            connection = url.openConnection(proxy);
        }
        // Headers set on this connection are forwarded so the real request carries them.
        for (Map.Entry<String, List<String>> property:getRequestProperties().entrySet()) {
            for (String str:property.getValue()) {
                connection.addRequestProperty(property.getKey(), str);
            }
        }
        byte[] tmpContent;
        int contentLength = connection.getContentLength();
        if (logger.isDebugEnabled()) logger.debug("ContentLength: " + contentLength);
        InputStream in;
        // With a known length the body is read straight into an array of that size, looping
        // because read may return fewer bytes than asked.
        if (contentLength >= 0) {
            in = null;
            try {
                tmpContent = new byte[contentLength];
                in = connection.getInputStream();
                int offset = 0;
                int numRead;
                while (tmpContent.length > offset
                        && (numRead=in.read(tmpContent, offset, tmpContent.length-offset))>=0)
                    offset += numRead;
                // a stream that ends before the announced length is no complete body
                if (offset < tmpContent.length) throw new IOException("Premature end of " + url + " after " + offset + " of " + tmpContent.length + " bytes");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return tmpContent;
        } else {
            in = null;
            try {
                // Unknown length (-1): the body is read in 16 KiB chunks into a growing buffer
                // until the end of the stream.
                byte[] buffer = new byte[1024*16];
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(65536);
                in = connection.getInputStream();
                int numRead;
                while ((numRead=in.read(buffer)) != -1) {
                    if (numRead > 0) byteOut.write(buffer, 0, numRead);
                }
                tmpContent = byteOut.toByteArray();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tmpContent;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        if (logger.isDebugEnabled()) logger.debug("Response: " + getContentLength() + "bytes");
        // Each call returns a new stream positioned at the start of the same bytes.
        return new ByteArrayInputStream(content);
    }

    public int getContentLength() {
        // -1 means connect() has not succeeded yet; a failing connect is printed and -1 is
        // returned instead of an exception.
        if (contentLength == -1) {
            try {
                connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return contentLength;
    }
}
