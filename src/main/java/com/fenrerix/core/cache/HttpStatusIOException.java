/*
 * Carries an HTTP status code and content type on an IOException. It also decides whether an error
 * means the resource is gone: a 404, a 410, a 403 with a text/plain body, or any
 * FileNotFoundException in the cause chain.
 */
package com.fenrerix.core.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class HttpStatusIOException extends IOException {

    private final int statusCode;
    private final String contentType;

    public HttpStatusIOException(final int statusCode, final String contentType, final IOException cause) {
        super("HTTP " + statusCode + ": " + cause.getMessage(), cause);
        this.statusCode = statusCode;
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public static boolean isGone(final Throwable error) {
        // Walks the cause chain and stops at a throwable that is its own cause.
        for (Throwable cursor = error; cursor != null && cursor != cursor.getCause(); cursor = cursor.getCause()) {
            if (cursor instanceof FileNotFoundException) {
                return true;
            }
            if (cursor instanceof HttpStatusIOException statusException && isGone(statusException.getStatusCode(), statusException.getContentType())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGone(final int statusCode, final String contentType) {
        return statusCode == 404 || statusCode == 410 || (statusCode == 403 && isTextPlain(contentType));
    }

    private static boolean isTextPlain(final String contentType) {
        // Matching on a prefix accepts parameters such as text/plain; charset=utf-8, and
        // lowercasing makes the match case-insensitive.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/plain");
    }
}
