package com.fenrerix.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Keep-awake and notifications where the session bus cannot be reached (the pom points
 * DBUS_SESSION_BUS_ADDRESS at a socket that is not there).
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
}
