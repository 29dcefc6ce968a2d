/*
 * Hands notifications to the OS X user notification center: initializing the class loads the core
 * native library, and each delivery turns the optional image into PNG bytes before passing all
 * fields to one native method.
 */
package com.fenrerix.core.osx;

import java.awt.Image;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.image.ImageFX;

/**
 * Delivers notifications through the OS X user notification center, through native code.
 */
public final class UserNotificationCenter {

    static {
        // Runs once when the class initializes, before any native call; if the library cannot be
        // loaded, the UnsatisfiedLinkError fails initialization.
        NativeLibraryLoader.loadLibrary("core", OSXIntegration.class);
    }

    private UserNotificationCenter() {
    }

    /**
     * Delivers the notification at once.
     *
     * @param notification notification
     */
    public static void deliverNotification(final UserNotification notification) {
        // When there is no image, or the image fails to encode, native code receives a null array.
        final byte[] png = notification.image == null ? null : toPNG(notification.image);
        nativeDeliverNotification(notification.title, notification.subtitle, notification.informativeText,
                notification.soundName, png);
    }

    private static byte[] toPNG(final Image image) {
        try {
            return ImageFX.toByteArray(image, "png");
        } catch (java.io.IOException e) {
            // The encoding failure is swallowed so the notification still goes out, just without a
            // picture.
            return null;
        }
    }

    private static native void nativeDeliverNotification(String title, String subtitle, String informativeText,
                                                         String soundName, byte[] png);

    /**
     * One notification; every field but the title may be null.
     */
    public static class UserNotification {
        private final String title;
        private final String subtitle;
        private final String informativeText;
        private final String soundName;
        private final Image image;

        public UserNotification(final String title, final String subtitle, final String informativeText,
                                final String soundName, final Image image) {
            this.title = title;
            this.subtitle = subtitle;
            this.informativeText = informativeText;
            this.soundName = soundName;
            this.image = image;
        }
    }
}
