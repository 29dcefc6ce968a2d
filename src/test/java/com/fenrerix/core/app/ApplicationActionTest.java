/*
 * Tests where RelativeActionLocation inserts an action relative to an anchor in a menu or toolbar,
 * and how the punch button facade wraps an ApplicationAction. The facade is expected to replace
 * the small icon with a new 16 by 16 icon and to take its name from the ShortName value. It should
 * also hide the long description, share the enabled state in both directions, produce a fresh icon
 * when the wrapped icon changes, and forward actionPerformed.
 */
package com.fenrerix.core.app;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

import com.fenrerix.core.app.RelativeActionLocation.RelativePosition;

class ApplicationActionTest {

    /**
     * A minimal action whose id is given per instance and which counts its invocations in
     * performed.
     */
    private static class TestAction extends ApplicationAction {
        private final String id;
        int performed;

        TestAction(final String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            performed++;
        }
    }

    /**
     * Draws a filled circle on a transparent 16 by 16 image, giving the facade a real icon to work
     * on.
     */
    private static ImageIcon icon(final Color color) {
        final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(2, 2, 12, 12);
        g.dispose();
        return new ImageIcon(image);
    }

    private static int index(final RelativePosition position, final String anchor, final java.awt.Container ui) {
        // Builds a location from the position and anchor and returns the index where an item would
        // be inserted into the given container, or -1 when the anchor is not found.
        return new RelativeActionLocation("ui", position, anchor).getInsertIndex(ui);
    }

    @Test
    void relativeLocationIndexesInMenuAndToolBar() {
        final JMenu menu = new JMenu("Menu");
        menu.add(new TestAction("open"));
        menu.addSeparator();
        menu.add(new TestAction("save"));
        // The menu holds open, a separator and save. BEFORE open gives 0, and AFTER save gives 3,
        // one past its index of 2.
        assertEquals(0, index(RelativePosition.BEFORE, "open", menu));
        assertEquals(3, index(RelativePosition.AFTER, "save", menu));
        assertEquals(-1, index(RelativePosition.AFTER, "absent", menu));

        final JToolBar toolBar = new JToolBar();
        toolBar.add(new JLabel("no action"));
        toolBar.add(new JButton("plain action"));
        toolBar.add(new JButton(new javax.swing.AbstractAction("not an ApplicationAction") {
            public void actionPerformed(final ActionEvent e) { }
        }));
        final JButton named = toolBar.add(new TestAction("hidden"));
        named.setName("named");
        toolBar.add(new TestAction("play"));
        // The toolbar holds a label, two plain buttons, the named button and play at indices 0 to
        // 4, so AFTER play gives 5.
        assertEquals(5, index(RelativePosition.AFTER, "play", toolBar));
        // a component's name wins over its action's id
        assertEquals(3, index(RelativePosition.BEFORE, "named", toolBar));
        // Searching by the action id of a component that has its own name fails.
        assertEquals(-1, index(RelativePosition.BEFORE, "hidden", toolBar));
    }

    @Test
    void punchButtonFacadePunchesIconAndPassesKeysAndEnabled() {
        final TestAction action = new TestAction("play");
        final ImageIcon original = icon(Color.RED);
        action.putValue(Action.SMALL_ICON, original);
        action.putValue(Action.NAME, "Play the song");
        action.putValue("ShortName", "Play");
        action.putValue(Action.SHORT_DESCRIPTION, "Plays");
        action.putValue(Action.LONG_DESCRIPTION, "Plays the selected song");
        final PunchButtonApplicationActionFacade facade = new PunchButtonApplicationActionFacade(action);
        final List<String> events = new ArrayList<>();
        facade.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));

        final Icon punched = (Icon) facade.getValue(Action.SMALL_ICON);
        assertNotSame(original, punched);
        assertEquals(16, punched.getIconWidth());
        assertEquals(16, punched.getIconHeight());
        // NAME comes from the ShortName value rather than the action's own NAME.
        assertEquals("Play", facade.getValue(Action.NAME));
        assertEquals("Plays", facade.getValue(Action.SHORT_DESCRIPTION));
        assertNull(facade.getValue(Action.LONG_DESCRIPTION));
        assertEquals("play", facade.getId());

        facade.setEnabled(false);
        assertFalse(action.isEnabled());
        // Disabling the facade disables the wrapped action and fires exactly one enabled event.
        assertEquals(List.of("enabled=false"), events);
        action.setEnabled(true);
        // The reverse direction holds too: enabling the action shows through the facade.
        assertTrue(facade.isEnabled());

        events.clear();
        action.putValue(Action.SMALL_ICON, icon(Color.BLUE));
        final Icon repunched = (Icon) facade.getValue(Action.SMALL_ICON);
        assertNotSame(punched, repunched);
        // Changing the action's icon makes the facade create a new icon and fire a SmallIcon
        // change carrying it.
        assertTrue(events.contains("SmallIcon=" + repunched), events.toString());
        facade.actionPerformed(new ActionEvent(facade, ActionEvent.ACTION_PERFORMED, "play"));
        // actionPerformed on the facade reaches the wrapped action once.
        assertEquals(1, action.performed);
    }
}
