package com.fenrerix.core;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Keep-awake and notifications where the session bus cannot be reached (the pom points
 * DBUS_SESSION_BUS_ADDRESS at a socket that is not there); the tray is Debian's trayer.
 */
class NoSessionBusTest {

    @Test
    void withoutSessionBusNotificationsGoToTrayAndActivitiesHaveNoHandle() {
        assertFalse(LinuxNotification.isAvailable());
        final SystemNotification notification = SystemNotification.create("title", "text", null, null);
        assertFalse(notification instanceof LinuxNotification);
        assertEquals("StandardNotification", notification.getClass().getSimpleName());

        final SystemActivity.Activity activity = SystemActivity.getInstance().beginActivity("playing");
        assertTrue(activity.toString().contains("handle=none"), activity::toString);
        activity.close();
    }

    @Test
    void trayNotificationWithoutOwnerIconsShowsItsOwnImage() throws Exception {
        final Process trayer = new ProcessBuilder("trayer").redirectErrorStream(true).start();
        try {
            for (int i = 0; i < 100 && !SystemTray.isSupported(); i++) Thread.sleep(100);
            assertTrue(SystemTray.isSupported(), "trayer holds the tray");
            final SystemTray tray = SystemTray.getSystemTray();
            final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            // no owner window, then an owner without icons
            SystemNotification.create("Scan finished", "1234 files", null, image).post(null);
            assertEquals(1, tray.getTrayIcons().length);
            assertSame(image, tray.getTrayIcons()[0].getImage());
            tray.remove(tray.getTrayIcons()[0]);
            // no owner and no image: no tray icon, and post still returns
            SystemNotification.create("Scan finished", "1234 files", null).post(null);
            assertEquals(0, tray.getTrayIcons().length);
            final JFrame frame = new JFrame();
            SystemNotification.create("Scan finished", "1234 files", null, image).post(frame);
            assertEquals(1, tray.getTrayIcons().length);
            for (final TrayIcon icon : tray.getTrayIcons()) tray.remove(icon);
            frame.dispose();
        } finally {
            trayer.destroy();
        }
    }
}
