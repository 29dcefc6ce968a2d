/*
 * Checked exception for failed sharing operations. It extends IOException, so code that already
 * handles I/O errors also catches it, and it offers the four usual constructor forms.
 */
package com.fenrerix.core.social;

import java.io.IOException;

public class SocialException extends IOException {

    public SocialException() {
        super();
    }

    public SocialException(final String message) {
        super(message);
    }

    public SocialException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SocialException(final Throwable cause) {
        super(cause);
    }
}
