/*
 * Builds a TLS socket factory whose server-certificate checks trust the certificates in a keystore
 * read from a URL; the keystore is opened, loaded and turned into trust managers in one call.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {

    private SSLSocketFactory() {
    }

    public static javax.net.ssl.SSLSocketFactory createSSLSocketFactory(final URL url, final char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // The stream is closed when this block exits, whether the factory is returned or an
        // exception is thrown.
        try (final InputStream in = url.openStream()) {
            keyStore.load(in, password);

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            final SSLContext ctx = SSLContext.getInstance("TLS");
            // Only trust managers are supplied; key managers and the random source are null, so
            // provider defaults apply.
            ctx.init(null, trustManagerFactory.getTrustManagers(), null);
            return ctx.getSocketFactory();
        }
    }
}
