/*
 * Supplies stream handlers for the "cache" and "itc" schemes so that URLs with those schemes can
 * be opened once the factory is installed. Cache URLs get a CacheURLConnection backed by this
 * factory's current Cache.
 */
package com.fenrerix.core.cache;

import com.fenrerix.core.imageio.ITCURLStreamHandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URLStreamHandlerFactory, that uses the URL protocol cache-protocol.
 *
 * @see {@link Cache}
 */
public class CacheURLStreamHandlerFactory implements URLStreamHandlerFactory {

    public static final String CACHE_PROTOCOL_NAME = "cache";
    private static final Logger logger = LoggerFactory.getLogger(CacheURLStreamHandlerFactory.class);
    private Cache cache;
    public static final String ITC_PROTOCOL_NAME = "itc";

    public CacheURLStreamHandlerFactory(final Cache cache) {
        this.cache = cache;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(final Cache cache) {
        this.cache = cache;

    }

    public URLStreamHandler createURLStreamHandler(final String protocol) {
        if (logger.isDebugEnabled()) logger.debug("protocol: " + protocol);
        if (CACHE_PROTOCOL_NAME.equals(protocol)) return new CacheURLStreamHandler();
        if (ITC_PROTOCOL_NAME.equals(protocol)) return new ITCURLStreamHandler();
        // Returning null for any other scheme leaves that scheme to the JVM's default handlers.
        return null;
    }

    /**
     * URLStreamHandler.
     *
     */
    private class CacheURLStreamHandler extends URLStreamHandler {

        /**
         * The cache field is read when each connection is opened, so a setCache call affects only
         * connections opened after it.
         */
        protected URLConnection openConnection(URL u) throws IOException {
            return new CacheURLConnection(u, cache);
        }

        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return new CacheURLConnection(u, proxy, cache);
        }
    }
}
