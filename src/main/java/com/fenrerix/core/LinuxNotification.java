package com.fenrerix.core;

import com.fenrerix.core.dbus.DBusConnection;
import com.fenrerix.core.dbus.Variant;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A desktop notification delivered over the freedesktop.org notification protocol
 * ({@code org.freedesktop.Notifications} on the session bus). On systems without the service,
 * the caller routes such a notification to the system tray instead.
 */
public class LinuxNotification extends SystemNotification {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxNotification.class);

    /**
     * The capabilities of the freedesktop.org notifications server, probed once.
     */
    private static final class CapabilitiesHolder {

        /**
         * Holder idiom: the session bus is probed once, on first use, and class initialisation
         * makes that thread-safe.
         */
        private static final List<String> capabilities = fetchCapabilities();
        /**
         * Only a null list means no server. A server that reports no capabilities still counts as
         * available.
         */
        private static final boolean available = capabilities != null;
        private static final boolean bodyMarkup = capabilities != null && capabilities.contains("body-markup");

        /**
         * Gets the capabilities of the notification server - and with it the information whether one is reachable at all.
         *
         * @return the capabilities, or null when there is no usable server on the session bus.
         */
        @SuppressWarnings("unchecked")
        private static List<String> fetchCapabilities() {
            try (DBusConnection connection = DBusConnection.sessionBus()) {
                // The empty signature means GetCapabilities takes no arguments. The reply is cast
                // unchecked.
                return (List<String>) connection.callForOne(
                        "org.freedesktop.Notifications", "/org/freedesktop/Notifications", "org.freedesktop.Notifications",
                        "GetCapabilities", "");
            } catch (IOException | RuntimeException e) {
                // no session bus, or no process behind it; a fallback in a single log line.
                if (LOG.isInfoEnabled())
                    LOG.info("No {} service on the session bus ({}); notifications fall back to the system tray.", "org.freedesktop.Notifications", e.toString());
                return null;
            }
        }
    }

    /**
     * Whether the freedesktop.org notifications service is reachable on this system.
     *
     * @return false if there is no session bus, or no process behind {@code org.freedesktop.Notifications}.
     */
    public static boolean isAvailable() {
        return CapabilitiesHolder.available;
    }

    /**
     * @param title  see {@link #getTitle()}.
     * @param text   see {@link #getText()}.
     * @param sound  see {@link #getSound()}.
     * @param image  see {@link #getImage()}.
     * @throws UnsupportedOperationException if there is no notification service on the session bus.
     */
    public LinuxNotification(final String title, final String text, final AudioFeedback sound, final Image image) {
        super(title, text, sound, image);
        // Failing at construction means post is never reached without a server.
        if (!isAvailable())
            throw new UnsupportedOperationException("no org.freedesktop.Notifications service on the session bus");
    }

    /**
     * Maps an {@link AudioFeedback} to the name of the freedesktop.org sound - or null for no
     * sound at all.
     */
    static String soundName(final AudioFeedback sound) {
        if (sound == null)
            return null;
        // The switch is exhaustive over the enum, so a new AudioFeedback constant will not compile
        // here until it is mapped.
        return switch (sound) {
            case DEFAULT, ASTERISK -> "message";
            case EXCLAMATION -> "dialog-warning";
            case HAND -> "dialog-error";
        };
    }

    /**
     * The {@code hints} of the {@code Notify} call: the sound, and the pixels as an
     * {@code (iiibiiay)} {@code image-data} struct.
     */
    static Map<String, Variant> hints(final AudioFeedback sound, final Image image) {
        // A hint left out of the map is simply not sent. The server then applies its own default
        // for it.
        final Map<String, Variant> hints = new LinkedHashMap<>(2);
        final String soundName = soundName(sound);
        if (soundName != null)
            hints.put("sound-name", Variant.of(soundName));
        final Variant imageData = imageData(image);
        if (imageData != null)
            hints.put("image-data", imageData);
        return hints;
    }

    /**
     * Packs the image as an {@code (iiibiiay)} {@code image-data} hint: its width, height and row
     * stride, whether it has an alpha channel, the bits per sample and the sample count, followed
     * by the rows of RGBA pixels.
     *
     * @return null when there is no image, or it cannot be rendered.
     */
    static Variant imageData(final Image image) {
        if (image == null)
            return null;
        final BufferedImage buffer = toBufferedImage(image);
        if (buffer == null)
            return null;
        final int width = buffer.getWidth();
        final int height = buffer.getHeight();
        // toBufferedImage caps each side at 128, so this is at most 128 × 128 × 4 = 65,536 bytes.
        final byte[] rgba = new byte[width * height * 4]; // rowstride is width * 4; no padding needed
        // getRGB yields one packed ARGB int per pixel, row by row, with a scanline stride of
        // width.
        final int[] pixels = buffer.getRGB(0, 0, width, height, null, 0, width);
        int offset = 0;
        for (final int pixel : pixels) {
            // Reorders ARGB into RGBA byte order, with alpha last. For example, 0x80FF0000 becomes
            // FF 00 00 80.
            rgba[offset++] = (byte) (pixel >> 16);
            rgba[offset++] = (byte) (pixel >> 8);
            rgba[offset++] = (byte) pixel;
            rgba[offset++] = (byte) (pixel >> 24);
        }
        // A 100×50 image sends a rowstride of 400, alpha true, 8 bits, 4 channels and 20,000 data
        // bytes.
        return new Variant("(iiibiiay)", List.of(width, height, width * 4, Boolean.TRUE, 8, 4, rgba));
    }

    /**
     * Renders the image as an ARGB image of at most 128 pixels per side.
     *
     * @return null when the image's dimensions are still unknown.
     */
    private static BufferedImage toBufferedImage(final Image image) {
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);
        // getWidth(null) is negative while an image is still loading. No observer is passed, so
        // such an image is skipped rather than waited for.
        if (width <= 0 || height <= 0)
            return null;
        // An image is only reused when it already has the target type and size. Anything else is
        // redrawn.
        if (image instanceof BufferedImage buffered && buffered.getType() == BufferedImage.TYPE_INT_ARGB && width <= 128 && height <= 128)
            return buffered; // already painted; save the repaint
        final int targetWidth;
        final int targetHeight;
        if (width > 128 || height > 128) {
            // scale down to 128 pixels, keeping the aspect ratio
            if (width >= height) {
                targetWidth = 128;
                // For example, 400×200 becomes 128×64. max(1, …) keeps a thin 1000×2 image one
                // pixel high, where rounding 0.256 would give 0.
                targetHeight = Math.max(1, Math.round(height * 128f / width));
            } else {
                targetHeight = 128;
                targetWidth = Math.max(1, Math.round(width * 128f / height));
            }
        } else {
            targetWidth = width;
            targetHeight = height;
        }
        final BufferedImage buffer = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = buffer.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src); // copy the pixels, transparency included
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        return buffer;
    }

    /**
     * The body of the notification: escaped for the notification server's HTML-like markup, if it speaks it.
     */
    static String escapeBody(final String text, final boolean bodyMarkup) {
        // Without body-markup the server shows text as is, so escaping would display the entities
        // literally.
        if (text == null || !bodyMarkup)
            return text;
        // & must be replaced first. Otherwise the &lt; just produced would turn into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void post(final Window parent) {
        // Each notification opens its own connection, which try-with-resources closes again.
        try (DBusConnection connection = DBusConnection.sessionBus()) {
            connection.call(
                    "org.freedesktop.Notifications", "/org/freedesktop/Notifications", "org.freedesktop.Notifications",
                    "Notify", "susssasa{sv}i",
                    "beaTunes",                                                 // app name
                    0,                                                          // notification to replace; 0: new one
                    "beatunes",                                                 // app icon, an installed one
                    emptyIfNull(getTitle()),
                    emptyIfNull(escapeBody(getText(), CapabilitiesHolder.bodyMarkup)),
                    List.of(),                                                  // actions
                    hints(getSound(), getImage()),
                    -1);                                                        // server default timeout
        } catch (IOException | RuntimeException e) {
            // one failed notification must not throw the library away.
            LOG.warn("Failed to post a desktop notification: {}", e.toString());
        }
    }

    private static String emptyIfNull(final String string) {
        return string == null ? "" : string;
    }
}
