package com.fenrerix.core;

import com.fenrerix.core.dbus.DBusConnection;
import com.fenrerix.core.dbus.Variant;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the machine awake through the freedesktop.org {@code org.freedesktop.portal.Inhibit}
 * portal on the session bus. Ending an activity closes the portal request that holds its inhibitor.
 */
public class SystemActivityLinux extends SystemActivity {

    private static final Logger LOG = LoggerFactory.getLogger(SystemActivityLinux.class);

    /**
     * Source of unique handle tokens for the {@code Inhibit} calls.
     */
    private static final AtomicLong handleCounter = new AtomicLong();

    /**
     * Opened lazily and shared by all activities, guarded by the synchronized methods. Closing it
     * releases every inhibitor it holds.
     */
    private DBusConnection connection;

    /**
     * Whether a session bus can be reached on this system.
     *
     * @return false if there is no session bus, or no process behind it.
     */
    public static boolean isAvailable() {
        // Only proves that a session bus answers. A missing Inhibit portal shows up later as a
        // failure in beginActivity.
        return AvailabilityHolder.available;
    }

    /**
     * Probes the session bus once, and keeps the answer.
     */
    private static final class AvailabilityHolder {

        private static final boolean available;

        static {
            boolean found = false;
            try (DBusConnection connection = DBusConnection.sessionBus()) {
                // a connection with a unique name counts as a usable session bus
                found = connection.uniqueName() != null;
            } catch (IOException | RuntimeException e) {
                LOG.info("No session bus available; beaTunes cannot keep this system awake ({}).", e.toString());
            }
            available = found;
        }
    }

    /**
     * Never throws on bus failures. Without an inhibitor it still returns an activity whose handle
     * is null.
     */
    @Override
    public synchronized Activity beginActivity(final String reason) {
        if (!isAvailable())
            // no session bus: an activity without an inhibitor
            return new LinuxActivity(reason, null);
        try {
            // The counter keeps tokens unique within this process, so every request gets its own
            // handle.
            final String handleToken = "beaTunes_" + handleCounter.incrementAndGet();
            final Map<String, Variant> options = Map.of(
                    "reason", Variant.of(reason),
                    "handle_token", Variant.of(handleToken));
            // flag 8: inhibit idle
            final String handle = (String) connection().callForOne(
                    "org.freedesktop.portal.Desktop", "/org/freedesktop/portal/desktop", "org.freedesktop.portal.Inhibit",
                    "Inhibit", "sua{sv}", "", 8, options);
            if (LOG.isDebugEnabled())
                LOG.debug("Holding an idle inhibitor for '{}' at {}.", reason, handle);
            // endActivity closes this request handle to release the inhibitor.
            return new LinuxActivity(reason, handle);
        } catch (IOException | RuntimeException e) {
            // drop the connection, so that the next call starts afresh
            closeConnection();
            LOG.warn("Failed to inhibit idle sleep for '{}': {}", reason, e.toString());
            // no inhibitor, but an activity nonetheless
            return new LinuxActivity(reason, null);
        }
    }

    @Override
    public synchronized void endActivity(final Activity activity) {
        // Activities from other implementations are ignored.
        if (!(activity instanceof LinuxActivity linuxActivity))
            return; // not ours to release
        final String handle = linuxActivity.handle;
        if (handle == null) {
            // there never was an inhibitor
            return;
        }
        // A dropped connection has already released this inhibitor, even if a new one has been
        // opened since. Closing it on another connection would not help.
        if (connection != linuxActivity.connection) {
            if (LOG.isDebugEnabled())
                LOG.debug("The inhibitor for '{}' was already released with its connection.", linuxActivity.getReason());
            return;
        }
        try {
            connection().call(
                    "org.freedesktop.portal.Desktop", handle, "org.freedesktop.portal.Request",
                    "Close", "");
            if (LOG.isDebugEnabled())
                LOG.debug("Released the idle inhibitor for '{}'.", linuxActivity.getReason());
        } catch (IOException | RuntimeException e) {
            // closing the connection releases the inhibitor along with it
            LOG.warn("Failed to release the idle inhibitor for '{}': {}", linuxActivity.getReason(), e.toString());
            // Other activities with handles on this connection then take the other-connection
            // branch above.
            closeConnection();
        }
    }

    private DBusConnection connection() throws IOException {
        if (connection == null)
            connection = DBusConnection.sessionBus();
        return connection;
    }

    private void closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * An activity holding the portal request handle of its inhibitor, or null if there is none.
     */
    private class LinuxActivity extends Activity {

        private final String handle;
        /** The connection the inhibitor was requested on. */
        private final DBusConnection connection = SystemActivityLinux.this.connection;

        LinuxActivity(final String reason, final String handle) {
            super(SystemActivityLinux.this, reason);
            this.handle = handle;
        }

        @Override
        public String toString() {
            return "LinuxActivity{" +
                    getReason() +
                    ", handle=" + (handle == null ? "none" : handle) + '}';
        }
    }
}
