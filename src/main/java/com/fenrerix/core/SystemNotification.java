package com.fenrerix.core;

import com.fenrerix.core.image.ImageFX;
import com.fenrerix.core.osx.UserNotificationCenter;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run system level notifications.
 */
public abstract class SystemNotification {

    private static final Logger logger = LoggerFactory.getLogger(SystemNotification.class);

    /**
     * Set only by the constructor. Subclasses read them through the getters.
     */
    private String title;
    private String text;
    private AudioFeedback sound;
    private Image image;

    protected SystemNotification(final String title, final String text, final AudioFeedback sound, final Image image) {
        this.title = title;
        this.text = text;
        this.sound = sound;
        this.image = image;
    }

    /**
     * Returns the title of the notification.
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the notification text.
     * @return the text
     */
    public String getText() {
        return text;
    }

    public AudioFeedback getSound() {
        return sound;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Post a notification for the owner. The specific implementation will depend on the OS.
     *
     * @param owner a window or null
     */
    public abstract void post(final Window owner);

    /**
     * Notification shown via the system tray.
     */
    private static class StandardNotification extends SystemNotification {

        private static Window notifiedWindow; // window brought to the front when the tray icon is activated
        /**
         * One shared instance, so post can find it on a tray icon by identity. It reads the static
         * field when clicked, so the window from the most recent post is the one raised.
         */
        private final static ActionListener focusListener = new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                if (notifiedWindow!=null)
                    notifiedWindow.toFront();
            }
        };

        private StandardNotification(final String title, final String text, final AudioFeedback sound, final Image image) {
            super(title, text, sound, image);
        }

        @Override
        public void post(final Window owner) {
            // The tray is used only off macOS and while the owner window is not active. The sound
            // at the end plays in every case.
            if (SystemTray.isSupported() && !OperatingSystem.isMac() && (owner==null || !owner.isActive())) {
                try {
                    notifiedWindow = owner;
                    final SystemTray systemTray = SystemTray.getSystemTray();
                    final TrayIcon[] trayIcons = systemTray.getTrayIcons();
                    final TrayIcon trayIcon;
                    // Reusing the first existing tray icon keeps repeated posts from adding a new
                    // icon each time.
                    if (trayIcons.length>0) {
                        trayIcon = trayIcons[0];
                    }
                    else {
                        final Dimension size = systemTray.getTrayIconSize();
                        // Target area in device pixels, e.g. a 16x16 tray slot at scale factor 2
                        // gives 16*16*2*2 = 1024, the area of a 32x32 image.
                        final int desiredSize = (int)(size.width * size.height * ImageFX.getHiDPIScaleFactor() * ImageFX.getHiDPIScaleFactor());
                        int bestSoFarDiff = Integer.MAX_VALUE;
                        Image bestSoFarImage = null;
                        for (final Image each : owner==null ? List.<Image>of() : owner.getIconImages()) {
                            final int currentSize = each.getWidth(null) * each.getHeight(null);
                            final int currentSizeDiff = currentSize-desiredSize;
                            // Picks the smallest owner icon whose area is at least the target. If
                            // none is that large, the notification's own image is used.
                            if (currentSizeDiff>=0 && currentSizeDiff<bestSoFarDiff) {
                                bestSoFarDiff = currentSizeDiff;
                                bestSoFarImage = each;
                            }
                        }
                        trayIcon = new TrayIcon(bestSoFarImage==null ? getImage() : bestSoFarImage);
                        // The chosen image may be larger than the slot, so AWT scales it to fit.
                        trayIcon.setImageAutoSize(true);
                        systemTray.add(trayIcon);
                    }
                    // Only HAND maps to a warning. Every other sound, and no sound, shows as info.
                    TrayIcon.MessageType messageType = TrayIcon.MessageType.INFO;
                    if (getSound()!=null) {
                        switch (getSound()) {
                            case DEFAULT:
                                messageType = TrayIcon.MessageType.INFO;
                                break;
                            case ASTERISK:
                                messageType = TrayIcon.MessageType.INFO;
                                break;
                            case HAND:
                                messageType = TrayIcon.MessageType.WARNING;
                                break;
                            case EXCLAMATION:
                                messageType = TrayIcon.MessageType.INFO;
                                break;
                            default:
                                messageType = TrayIcon.MessageType.INFO;
                                break;
                        }
                    }
                    trayIcon.displayMessage(getTitle(), getText(), messageType);
                    // bring the window to the front when the tray icon is activated
                    final ActionListener[] actionListeners = trayIcon.getActionListeners();
                    // Identity check, so repeated posts on a reused icon don't stack copies of the
                    // listener.
                    boolean alreadyConnected = false;
                    for (ActionListener each : actionListeners) {
                        if (each==focusListener) {
                            alreadyConnected = true;
                            break;
                        }
                    }
                    if (!alreadyConnected) {
                        trayIcon.addActionListener(focusListener);
                    }
                }
                catch (AWTException | IllegalArgumentException e) {
                    // A failed tray add, or no image for the icon, is only logged, and the sound
                    // below still plays.
                    logger.error(e.toString(), e);
                }
            }
            if (getSound()!=null) getSound().play();
        }
    }

    /**
     * Some OS X specific way to deliver a notification.
     */
    private static class OSXNotification extends SystemNotification {

        private OSXNotification(final String title, final String text, final AudioFeedback sound, final Image image) {
            super(title, text, sound, image);
        }

        @Override
        public void post(final Window owner) {
            // The sound is passed by name. This path uses the notification's own image, while the
            // tray path takes its icon from the owner window.
            UserNotificationCenter.UserNotification notification = new UserNotificationCenter.UserNotification(getTitle(), null, getText(), getSound()==null ? null : getSound().getName(), getImage());
            UserNotificationCenter.deliverNotification(notification);
        }
    }

    /**
     *
     * Creates a new notification.
     *
     * @param title notification title
     * @param text notification text
     * @param sound sound feedback (may be null)
     * @param icon icon (may be null)
     * @return A new notification (cannot be null).
     */
    public static SystemNotification create(final String title, final String text, final AudioFeedback sound, final Image icon) {
        // Mountain Lion or later uses the OS X notification center, Linux the freedesktop.org
        // notification service when one is on the session bus. Every other system, older OS X
        // included, gets the tray variant, which on a Mac only plays the sound.
        if (OperatingSystem.isMountainLionOrLater()) {
            return new OSXNotification(title, text, sound, icon);
        }
        if (OperatingSystem.isLinux() && LinuxNotification.isAvailable()) {
            return new LinuxNotification(title, text, sound, icon);
        }
        return new StandardNotification(title, text, sound, icon);
    }

    /**
     *
     * Creates a new notification.
     *
     * @param title notification title
     * @param text notification text
     * @param sound sound feedback (may be null)
     * @return A new notification (cannot be null).
     */
    public static SystemNotification create(final String title, final String text, final AudioFeedback sound) {
        // Same as the four-argument form with no image.
        return create(title, text, sound, null);
    }

}
