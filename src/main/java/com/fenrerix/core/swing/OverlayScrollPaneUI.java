/*
 * Swing UI delegate for scroll panes that keeps the basic behaviour, attaches the overlay scroll
 * bars on install and detaches them on uninstall, and sends wheel events through a listener that
 * scrolls by pixels for fractional rotations.
 */
package com.fenrerix.core.swing;

import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * An overlay scrollpane UI.
 *
 */
public class OverlayScrollPaneUI extends BasicScrollPaneUI {

    /**
     * Returns a new instance for each component, so no state is shared between panes.
     */
    public static ComponentUI createUI(JComponent c) {
        return new OverlayScrollPaneUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        OverlayScrollBars.install((JScrollPane) c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Uninstall runs in the reverse order of install.
        OverlayScrollBars.uninstall((JScrollPane) c);
        super.uninstallUI(c);
    }

    @Override
    protected MouseWheelListener createMouseWheelListener() {
        // The default listener becomes the delegate, so block scrolls and whole-notch wheels keep
        // their standard behaviour.
        return new PreciseMouseWheelListener(scrollpane, super.createMouseWheelListener());
    }
}
