/*
 * Checks three text-entry helpers on shown Swing components: a field that paints a prompt, word
 * completion on a plain text field, and two combo box behaviours (type-to-select and
 * click-to-step). Each test builds its components inside edt and shows them in a panel. It then
 * drives them with focus requests, typed keys and mouse events from SwingTestKit, and reads their
 * state back through edt. tearDown calls disposeFrames after every test.
 */
package com.fenrerix.core.swing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextHelpersTest {

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void promptShowsOnlyWhenEmptyAndUnfocused() {
        final PromptTextField field = edt(() -> new PromptTextField());
        final JButton other = new JButton("other");
        final JPanel panel = new JPanel();
        panel.add(other);
        panel.add(field);
        edt(() -> {
            field.setColumns(12);
            field.setPrompt("Search");
        });
        // The field needs a real size before promptShown can paint it, because a BufferedImage
        // cannot be zero wide or high.
        show(panel, 300, 100);
        focus(other);
        assertTrue(promptShown(field));
        focus(field);
        assertFalse(promptShown(field));
        type(field, "x");
        // The field now holds text, so the prompt stays hidden even after focus leaves.
        focus(other);
        assertFalse(promptShown(field));
        // Clearing the text from code while focus is elsewhere brings the prompt back without any
        // focus change.
        edt(() -> field.setText(""));
        assertTrue(promptShown(field));
    }

    @Test
    void autoCompletionAppendsAndCycles() {
        final JTextField field = edt(() -> new JTextField(20));
        final JPanel panel = new JPanel();
        panel.add(field);
        show(panel, 300, 100);
        final AutoCompletion completion = edt(() -> AutoCompletion.install(field));
        // In sorted order the words starting with "rem" are remigrant, remix and remnant. So the
        // first offer is "remigrant", and Down and Up step through that run.
        completion.setWords(new ArrayList<>(List.of("tea", "remnant", "rosalind", "remix", "refinery", "remigrant")));
        // Only the text after the last space is completed: for "a rem" lastIndexOf(' ') is 1, so
        // the prefix is "rem". With no space, -1 + 1 = 0 keeps the whole text.
        completion.setCompletionPrefix(text -> text.substring(text.lastIndexOf(' ') + 1));

        type(field, "a rem");
        // The completion is appended after the typed text and selected, so the selected part is
        // the untyped remainder.
        assertCompletion(field, "a remigrant", "igrant");
        key(field, KeyEvent.VK_DOWN);
        assertCompletion(field, "a remix", "ix");
        key(field, KeyEvent.VK_DOWN);
        key(field, KeyEvent.VK_DOWN);
        // no word after "remnant" starts with "rem"
        assertCompletion(field, "a remnant", "nant");
        key(field, KeyEvent.VK_UP);
        assertCompletion(field, "a remix", "ix");
        assertEquals("remix", completion.getLastMatch());
        // Right accepts the completion
        key(field, KeyEvent.VK_RIGHT);
        assertCompletion(field, "a remix", null);
        // Caret position 7 is the end of "a remix": accepting moves the caret past the completion
        // and leaves nothing selected.
        assertEquals(7, (int) edt(field::getCaretPosition));
        // a word sorting after every other word finds nothing
        type(field, " z");
        assertCompletion(field, "a remix z", null);
        // a second key typed before the first key's completion is shown stays
        edt(() -> {
            field.setText("");
            field.replaceSelection("t");
            field.replaceSelection("x");
        });
        assertCompletion(field, "tx", null);
    }

    @Test
    void comboSelectsByTypingAndCyclesByClicking() {
        final JComboBox<String> combo = edt(() -> new JComboBox<>(new String[] {"apricot", "apple", "Blueberry", "banana"}));
        final JComboBox<String> iterator = edt(() -> new JComboBox<>(new String[] {"one", "two", "three"}));
        final JPanel panel = new JPanel();
        panel.add(combo);
        panel.add(iterator);
        edt(() -> {
            ComboBoxAutoCompletion.decorate(combo);
            iterator.setUI(new ComboBoxIteratorUI<>());
        });
        show(panel, 400, 100);

        // B picks "banana" rather than the earlier-listed "Blueberry", and L then picks
        // "Blueberry". The expected items match ignoring case and take the first in sorted order.
        key(combo, KeyEvent.VK_B);
        assertEquals("banana", combo.getSelectedItem());
        key(combo, KeyEvent.VK_L);
        assertEquals("Blueberry", combo.getSelectedItem());
        // Backspace drops the last typed letter, going back to the match for "b".
        key(combo, KeyEvent.VK_BACK_SPACE);
        assertEquals("banana", combo.getSelectedItem());
        // "BZ" sorts after every item: the selection stays
        key(combo, KeyEvent.VK_Z);
        assertEquals("banana", combo.getSelectedItem());

        // Starting at index 1 ("two"), the first click steps to "three" and the second wraps from
        // the last item to "one".
        edt(() -> iterator.setSelectedIndex(1));
        click(iterator, 5, 5);
        assertEquals("three", iterator.getSelectedItem());
        click(iterator, 5, 5);
        assertEquals("one", iterator.getSelectedItem());
        // pressed, then dragged out of the box before release: no step
        mouse(iterator, MouseEvent.MOUSE_PRESSED, 5, 5);
        mouse(iterator, MouseEvent.MOUSE_EXITED, 500, 5);
        mouse(iterator, MouseEvent.MOUSE_RELEASED, 500, 5);
        assertEquals("one", iterator.getSelectedItem());
        // This UI steps on a click instead of opening the list, so the popup stays hidden.
        assertFalse(iterator.isPopupVisible());
        // a click on an empty box steps nowhere
        edt(iterator::removeAllItems);
        click(iterator, 5, 5);
        assertNull(iterator.getSelectedItem());
    }

    private static void assertCompletion(final JTextField field, final String text, final String selected) {
        // A null selected expects no selection at all, since getSelectedText returns null then.
        assertEquals(text, edt(() -> field.getText()));
        assertEquals(selected, edt(() -> field.getSelectedText()));
    }

    private static void focus(final JComponent c) {
        edt(() -> { c.requestFocusInWindow(); });
        // requestFocusInWindow only asks for focus, which can arrive later, so the helper waits
        // until the component owns it.
        waitFor("focus", c::isFocusOwner);
    }

    private static boolean promptShown(final PromptTextField field) {
        // Detects the prompt by painting twice, once with the prompt and once with it set to null,
        // and reports whether the pixels differ. The prompt is put back so the field is left as
        // found.
        return edt(() -> {
            final String prompt = field.getPrompt();
            final int[] with = pixels(field);
            field.setPrompt(null);
            final int[] without = pixels(field);
            field.setPrompt(prompt);
            return !Arrays.equals(with, without);
        });
    }

    private static int[] pixels(final JComponent c) {
        // Paints at the component's current size; a width or height of 0 makes the BufferedImage
        // constructor throw.
        final BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.paint(image.getGraphics());
        // Reads every pixel row by row as ARGB ints, with the scan width equal to the image width,
        // so Arrays.equals compares two paints pixel for pixel.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
