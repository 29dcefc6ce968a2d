/*
 * Gives each sharing service at most one cached backend object. getInstance first checks the
 * cache. When OperatingSystem.isMountainLionOrLater() returns true, it loads the native subclass
 * by reflection. If nothing was built and the service is TWITTER, it falls back to SocialGeneric,
 * which opens a tweet page in the browser. Callers get a Social, or null, and should check
 * isConfigured or canShare before calling share, which throws SocialException when sharing is not
 * possible.
 */
package com.fenrerix.core.social;

import com.fenrerix.core.OperatingSystem;
import com.fenrerix.core.swing.MultiResolutionIcon;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Social {
    private final static Logger logger = LoggerFactory.getLogger(Social.class);

    /**
     * A stored null reads the same as a missing key, so a service that got no backend is looked up
     * again, reflection included, on every call.
     */
    private static final Map<Service, Social> instances = new HashMap<>();

    /**
     * Synchronized because the shared HashMap is read and written here and is not thread-safe.
     */
    public static synchronized Social getInstance(final Service service) {
        Social result = instances.get(service);
        if (result != null)
            return result;
        if (OperatingSystem.isMountainLionOrLater()) {
            try {
                // The class name is Social's own name plus "OSX", so the subclass must sit in this
                // package and have a public constructor that takes a Service.
                result = (Social) Class.forName(Social.class.getName() + "OSX").getConstructor(Service.class).newInstance(service);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                // On any reflection failure the error is logged and result stays null, so control
                // falls through to the Twitter fallback below.
                logger.error("Failed to create social services for OSX", e);
            }
        }
        // Only TWITTER has a generic fallback; FACEBOOK and EMAIL yield null when no native
        // backend was created.
        if (result == null && Service.TWITTER == service) {
            if (logger.isDebugEnabled()) logger.debug("No native integration found. Falling back to generic Twitter service.");
            result = new SocialGeneric(Service.TWITTER);
        }
        if (result != null) {
            if (logger.isDebugEnabled()) logger.debug("Instantiated " + result);
        }
        instances.put(service, result);
        return result;
    }

    public abstract boolean isConfigured();
    public abstract boolean canShare(final String text);
    public abstract void share(final String text) throws SocialException;
    public abstract Service getService();

    /**
     * SocialOSX passes ordinal() to native code, so reordering or inserting constants changes the
     * numbers the native side receives.
     */
    public enum Service {
        TWITTER("Twitter", "twitter.png"),
        FACEBOOK("Facebook", "facebook.png"),
        EMAIL("Email");

        private final String displayName;
        /**
         * Stays null for services built with the one-argument constructor, such as EMAIL.
         */
        private Icon icon;

        Service(final String displayName) {
            this.displayName = displayName;
        }

        Service(final String displayName, final String iconResourceName) {
            this(displayName);
            try {
                this.icon = new MultiResolutionIcon(iconResourceName, Social.class);
            } catch (Exception e) {
                // Thrown while the enum initializes, so a missing icon makes the whole Service
                // type, and with it Social, unusable.
                throw new Error("Failed to load icon for service " + displayName + " with resourcename " + iconResourceName);
            }
        }

        public final String getDisplayName() {
            return displayName;
        }

        public final Icon getIcon() {
            return icon;
        }
    }

    private static class SocialGeneric extends Social {
        private final Service service;

        private SocialGeneric(final Service service) {
            this.service = service;
        }

        @Override
        public boolean isConfigured() {
            // Only TWITTER counts as configured, so a generic backend for any other service can
            // never share.
            if (Service.TWITTER == service) return true;
            return false;
        }

        @Override
        public boolean canShare(final String text) {
            return isConfigured();
        }

        @Override
        public void share(final String text) throws SocialException {
            if (!canShare(text)) throw new SocialException();
            try {
                // The text is URL-encoded as UTF-8 into the query, which turns spaces into '+';
                // for example "a b&c" becomes "a+b%26c".
                Desktop.getDesktop().browse(new URI("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8")));
            } catch (IOException | URISyntaxException e) {
                throw new SocialException(e);
            }
        }

        @Override
        public Service getService() {
            return service;
        }

        @Override
        public String toString() {
            return "SocialGeneric{" +
                    "service=" + service +
                    '}';
        }
    }
}
