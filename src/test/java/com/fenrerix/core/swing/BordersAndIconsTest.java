/*
 * Shows Swing components in real frames, paints them into ARGB images at a chosen scale and finds
 * where strongly colored pixels land, to check callout and window-focus borders and a
 * multi-resolution icon. It also drives an HTML menu item, the table-header mouse-over adapter and
 * an observable undo manager through dispatched events, asserting the resulting text, client
 * properties and change events. Swing work goes through the event thread via SwingTestKit, and the
 * frames are disposed after each test.
 */
package com.fenrerix.core.swing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BordersAndIconsTest {

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void calloutAndFocusBordersPaint() {
        final JPanel top = new JPanel(), bottom = new JPanel(), focus = new JPanel();
        edt(() -> {
            // the callouts are painted 10 px in, inside an empty margin
            top.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), callout(CalloutBorder.Side.TOP)));
            bottom.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), callout(CalloutBorder.Side.BOTTOM)));
            // Three-pixel insets; the test expects green while the frame has focus and red once it
            // has lost it.
            focus.setBorder(new WindowFocusBorder(3, 3, 3, 3, Color.GREEN, Color.RED));
            top.setBounds(0, 0, 120, 80);
            bottom.setBounds(0, 80, 120, 80);
            focus.setBounds(0, 160, 20, 20);
        });
        final JPanel panel = new JPanel(null);
        panel.add(top);
        panel.add(bottom);
        panel.add(focus);
        final JFrame frame = show(panel, 300, 300);

        // each outline stays in its 100 x 60 rectangle, the tip's point on its first or last row
        final Rectangle t = edt(() -> red(paint(top, 120, 80, 1)));
        // The 120 x 80 panel minus the 10 px margin leaves 10..110 by 10..70; one pixel of slack
        // each way allows for antialiasing, and the top side keeps the outline's first row at 9 to
        // 11.
        assertTrue(t.y >= 9 && t.y <= 11 && t.x >= 9 && t.x + t.width <= 111 && t.y + t.height <= 71, t.toString());
        final Rectangle b = edt(() -> red(paint(bottom, 120, 80, 1)));
        // For the bottom side the outline must end at row 68 to 71, the margin's lower edge.
        assertTrue(b.y >= 9 && b.y + b.height >= 68 && b.y + b.height <= 71, b.toString());
        // The callout's shape starts at the given corner and is one pixel smaller than the given
        // size, on either side.
        assertEquals(new Rectangle(5, 7, 99, 59), callout(CalloutBorder.Side.TOP).getArea(5, 7, 100, 60).getBounds());
        assertEquals(new Rectangle(5, 7, 99, 59), callout(CalloutBorder.Side.BOTTOM).getArea(5, 7, 100, 60).getBounds());

        waitFor("frame focused", frame::isFocused);
        // Pixel (1, 1) lies inside the 3 px border, so it shows the border's color.
        assertEquals(Color.GREEN.getRGB(), edt(() -> paint(focus, 20, 20, 1).getRGB(1, 1)));
        // A second frame takes the focus, and the wait makes sure the first frame lost it before
        // repainting.
        final JFrame other = show(new JPanel(), 100, 100);
        waitFor("focus moved", () -> other.isFocused() && !frame.isFocused());
        assertEquals(Color.RED.getRGB(), edt(() -> paint(focus, 20, 20, 1).getRGB(1, 1)));
    }

    @Test
    void iconsPaintAtOneAndTwoTimes() {
        final MultiResolutionIcon icon = new MultiResolutionIcon(filled(10, Color.RED), filled(20, Color.BLUE));
        final JLabel label = new JLabel(icon);
        final JPanel panel = new JPanel(null);
        panel.add(label);
        label.setBounds(0, 0, 10, 10);
        show(panel, 100, 100);
        // 1x draws the 10 px image, 2x the 20 px one; at 1.5x the 10 px image is scaled to 15 px
        assertEquals(new Rectangle(0, 0, 10, 10), edt(() -> red(paint(label, 40, 40, 1))));
        // Shift 0 looks for blue, the color that only the 20 px image has, so this proves the 2x
        // image is chosen.
        assertEquals(new Rectangle(0, 0, 20, 20), edt(() -> bounds(paint(label, 40, 40, 2), 0)));
        assertEquals(new Rectangle(0, 0, 15, 15), edt(() -> red(paint(label, 40, 40, 1.5))));
    }

    @Test
    void menuHeaderAndUndoEvents() {
        // an armed HTML item is rewritten for the selection background, then back
        final List<Color> backgrounds = new ArrayList<>();
        final JMenuItem item = HtmlMenuItems.followSelectionForeground(new JMenuItem("<html>Item</html>"), (fg, bg) -> {
            backgrounds.add(bg);
            return "<html><b>Item</b></html>";
        });
        edt(() -> item.getModel().setArmed(true));
        edt(() -> item.getModel().setArmed(false));
        // The callback already ran once before arming, with the item's own background; arming
        // passes the look and feel's selection background, and disarming passes the item's
        // background again.
        assertEquals(List.of(item.getBackground(), UIManager.getColor("MenuItem.selectionBackground"), item.getBackground()), backgrounds);
        assertEquals("<html><b>Item</b></html>", item.getText());

        final JTable table = edt(() -> new JTable(new Object[][] {{1, 2}}, new Object[] {"A", "B"}));
        final JTextField field = edt(() -> new JTextField(10));
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(table));
        panel.add(field, BorderLayout.SOUTH);
        show(panel, 300, 200);
        edt(() -> TableHeaderMouseOverAdapter.installTo(table));
        final JTableHeader header = table.getTableHeader();
        // Five pixels inside the second column's header, so the adapter should report column index
        // 1.
        final int xB = edt(() -> header.getHeaderRect(1).x + 5);
        mouse(header, MouseEvent.MOUSE_ENTERED, xB, 5);
        mouse(header, MouseEvent.MOUSE_MOVED, xB, 5);
        assertEquals(Boolean.TRUE, table.getClientProperty(TableHeaderMouseOverAdapter.TABLEHEADER_MOUSEOVER));
        assertEquals(1, table.getClientProperty(TableHeaderMouseOverAdapter.TABLEHEADER_MOUSEOVER_COLUMN));
        // The exit point lies far below the header; leaving resets the flag to false and removes
        // the column.
        mouse(header, MouseEvent.MOUSE_EXITED, xB, 500);
        assertEquals(Boolean.FALSE, table.getClientProperty(TableHeaderMouseOverAdapter.TABLEHEADER_MOUSEOVER));
        assertNull(table.getClientProperty(TableHeaderMouseOverAdapter.TABLEHEADER_MOUSEOVER_COLUMN));

        // typing and undoing in a field: only flips of canUndo and canRedo are reported
        final ObservableUndoManager undo = new ObservableUndoManager();
        final List<String> events = new ArrayList<>();
        // Events from other threads get a suffix, so the list checks below also prove delivery on
        // the event thread.
        undo.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue() + (SwingUtilities.isEventDispatchThread() ? "" : " off EDT")));
        edt(() -> field.getDocument().addUndoableEditListener(undo));
        type(field, "ab");
        edt(undo::undo);
        edt(undo::undo);
        assertEquals("", edt(() -> field.getText()));
        // Typing two characters flips canUndo once; the first undo enables redo, and the second
        // leaves nothing to undo.
        assertEquals(List.of("canUndo=true", "canRedo=true", "canUndo=false"), events);
        // from another thread, the event still arrives on the event thread
        undo.redo();
        waitFor("redo event", () -> events.size() == 4);
        assertEquals("canUndo=true", events.get(3));
        // discarding the history turns both off
        edt(undo::discardAllEdits);
        // After the redo, both undo and redo were possible, so both flags turn off.
        assertEquals(List.of("canUndo=false", "canRedo=false"), events.subList(4, events.size()));
    }

    private static CalloutBorder callout(final CalloutBorder.Side side) {
        return new CalloutBorder(side, Color.RED, 4);
    }

    private static BufferedImage filled(final int size, final Color color) {
        final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return image;
    }

    /**
     * Scaling the graphics before painting makes the component render as on a screen with that
     * pixel scale; for example, 2 doubles every coordinate.
     */
    private static BufferedImage paint(final JComponent c, final int width, final int height, final double scale) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.scale(scale, scale);
        c.paint(g);
        return image;
    }

    private static Rectangle red(final BufferedImage image) {
        return bounds(image, 16);
    }

    /** Bounds of the opaque pixels whose channel at the shift (16 red, 0 blue) stands out. */
    private static Rectangle bounds(final BufferedImage image, final int shift) {
        Rectangle bounds = null;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y), c = argb >> shift & 255;
                // A pixel counts when it is over half opaque and its chosen channel beats both
                // other channels by more than 80; for shift 16 the others sit at shifts 0 and 8,
                // and for shift 0 at 8 and 16.
                if (argb >>> 24 > 128 && c - (argb >> (shift + 8) % 24 & 255) > 80 && c - (argb >> (shift + 16) % 24 & 255) > 80) {
                    if (bounds == null) bounds = new Rectangle(x, y, 1, 1);
                    else bounds.add(new Rectangle(x, y, 1, 1));
                }
            }
        return bounds;
    }
}
