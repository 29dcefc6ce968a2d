/*
 * Brings up a bus daemon, a Notify monitor and dunst once per class, each awaited before the next
 * starts. It then checks the D-Bus traffic that a notification and an activity produce. Every
 * helper polls text gathered by reader threads. Each wait gives up after TIMEOUT_MILLIS with a
 * failure that prints what was seen. Processes are kept in start order and destroyed in reverse
 * after all tests.
 */
package com.fenrerix.core;

import com.fenrerix.core.dbus.DBusConnection;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Keep-awake and notifications on a private session bus, which this test starts at the address the
 * pom gives it: dunst as the notification server (under the X display of xvfb-run), dbus-monitor
 * to read the calls, and the portal stand-in from stubs/.
 */
@EnabledIfEnvironmentVariable(named = "DBUS_SESSION_BUS_ADDRESS", matches = "unix:path=.*/session-bus")
class SessionBusTest {

    private static final long TIMEOUT_MILLIS = 60_000;
    /**
     * Started processes, in start order, so that teardown can stop them in reverse.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * StringBuffer, because reader threads append while the test thread reads.
     */
    private static StringBuffer dunst;
    private static StringBuffer monitor;

    @BeforeAll
    static void startSessionBus() throws Exception {
        final String address = System.getenv("DBUS_SESSION_BUS_ADDRESS");
        // The enabling condition ensures the address starts with "unix:path=", so stripping that
        // prefix leaves the socket path.
        final Path socket = Path.of(address.substring("unix:path=".length()));
        Files.createDirectories(socket.getParent());
        // A socket left from an earlier run is removed so that the daemon can bind the address.
        Files.deleteIfExists(socket);
        start("dbus-daemon", "--nofork", "--address=" + address,
                "--config-file=" + Path.of(SessionBusTest.class.getResource("session-bus.conf").toURI()));
        awaitOwner("org.freedesktop.DBus");
        // The monitor filters only Notify calls on the notifications interface. Waiting for
        // NameLost in its output means it is listening before dunst and the tests send anything.
        monitor = start("dbus-monitor", "type='method_call',interface='org.freedesktop.Notifications',member='Notify'");
        await(monitor, "member=NameLost");
        dunst = start("dunst", "-print", "-config", Path.of(SessionBusTest.class.getResource("dunstrc").toURI()).toString());
        // Once the Notifications name is owned, dunst accepts calls, so the tests cannot race its
        // startup.
        awaitOwner("org.freedesktop.Notifications");
    }

    @AfterAll
    static void stopSessionBus() {
        // Reverse order stops the clients before the bus daemon they are connected to.
        processes.reversed().forEach(Process::destroy);
    }

    @Test
    void postReachesNotificationServer() {
        final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // The first pixel is half-transparent red, 0x80 alpha over FF0000. The second is opaque
        // green.
        image.setRGB(0, 0, 0x80FF0000);
        image.setRGB(1, 0, 0xFF00FF00);
        final SystemNotification notification = SystemNotification.create("Now playing", "Tom & Jerry <live>", AudioFeedback.EXCLAMATION, image);
        assertInstanceOf(LinuxNotification.class, notification);
        notification.post(null);

        // dunst speaks body markup, so the body arrives escaped; it read the image-data hint
        final String received = await(dunst, "summary: 'Now playing'[^}]*}").group();
        assertFound("body: 'Tom &amp; Jerry &lt;live&gt;'", received);
        assertFound("raw_icon set: true", received);
        // Captures the Notify call up to its final int32 -1 line, the expiry timeout.
        final String call = await(monitor, "member=Notify\n[\\s\\S]*?\n   int32 -1\n").group();
        // AudioFeedback.EXCLAMATION is sent as the sound name "dialog-warning".
        assertFound("string \"sound-name\"\\s+variant\\s+string \"dialog-warning\"", call);
        // The image goes as width 2, height 1, rowstride 8 (2 pixels × 4 bytes), with alpha, 8
        // bits and 4 channels. The pixels are RGBA: 0x80FF0000 becomes ff 00 00 80 and 0xFF00FF00
        // becomes 00 ff 00 ff.
        assertFound("string \"image-data\"\\s+variant\\s+struct \\{\\s+int32 2\\s+int32 1\\s+int32 8\\s+boolean true"
                + "\\s+int32 8\\s+int32 4\\s+array of bytes \\[\\s+ff 00 00 80 00 ff 00 ff\\s+\\]", call);
    }

    @Test
    void activityHoldsPortalInhibitorUntilEnded() throws Exception {
        final SystemActivity systemActivity = SystemActivity.getInstance();
        assertInstanceOf(SystemActivityLinux.class, systemActivity);

        // no portal on the bus: an activity without a handle, and no exception
        final SystemActivity.Activity withoutPortal = systemActivity.beginActivity("scanning");
        assertTrue(withoutPortal.toString().contains("handle=none"), withoutPortal::toString);
        withoutPortal.close();

        final StringBuffer portal = start("xdg-desktop-portal");
        await(portal, "(?m)^ready$");
        final SystemActivity.Activity activity = systemActivity.beginActivity("playing");
        final Matcher inhibit = await(portal, "(?m)^Inhibit 8 (\\S+) (\\S+) playing$");
        final String handle = inhibit.group(2);
        assertTrue(handle.endsWith("/" + inhibit.group(1)), handle);
        assertTrue(activity.toString().contains("handle=" + handle), activity::toString);
        activity.close();
        // Closing the activity must close the same request handle on the portal.
        await(portal, "(?m)^Close " + Pattern.quote(handle) + "$");
    }

    /**
     * Starts a program, collecting its output.
     */
    private static StringBuffer start(final String... command) throws Exception {
        // Standard error is merged so that one reader sees all the output. Registering the process
        // makes teardown destroy it.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        final StringBuffer output = new StringBuffer();
        final Thread reader = new Thread(() -> {
            try {
                // Reading ends when the process closes its output. A stream that fails after
                // destroy surfaces as a RuntimeException and is ignored.
                process.inputReader().lines().forEach(line -> output.append(line).append('\n'));
            } catch (RuntimeException ignored) {
                // stream closed
            }
        });
        // A daemon thread, so a reader still blocked on output cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return output;
    }

    /**
     * Searches the whole buffer on every pass, so text printed before the call also matches. It
     * returns the matcher so that callers can read groups.
     */
    private static Matcher await(final StringBuffer output, final String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            final Matcher matcher = pattern.matcher(output);
            if (matcher.find())
                return matcher;
            sleep();
        }
        // fail always throws. Its generic return only satisfies the Matcher return type.
        return fail("no " + regex + " in:\n" + output);
    }

    private static void assertFound(final String regex, final String text) {
        assertTrue(Pattern.compile(regex).matcher(text).find(), () -> "no " + regex + " in:\n" + text);
    }

    /**
     * Opens a fresh connection on each attempt. Failures while the socket or daemon is not yet up
     * are swallowed and retried until the deadline.
     */
    private static void awaitOwner(final String name) {
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            try (DBusConnection connection = DBusConnection.sessionBus()) {
                if (Boolean.TRUE.equals(connection.callForOne("org.freedesktop.DBus", "/org/freedesktop/DBus",
                        "org.freedesktop.DBus", "NameHasOwner", "s", name)))
                    return;
            } catch (Exception e) {
                // not there yet
            }
            sleep();
        }
        fail("nobody owns " + name + " on the session bus");
    }

    /**
     * Turns an interrupt into an unchecked exception so that the polling loops need not declare
     * it.
     */
    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
