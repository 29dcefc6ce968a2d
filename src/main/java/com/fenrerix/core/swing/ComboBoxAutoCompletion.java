/*
 * Gives a JComboBox type-to-select behavior. Letter keys build a prefix, and after every key press
 * the item whose rendered text sorts first at or after that prefix is selected. The key listener
 * added in the constructor shares the prefix and a two-second Swing timer with the instance. Each
 * press rebuilds a collator-ordered map from display text to item through
 * createStringToElementMap, then binary-searches its keys. The timer clears the prefix, so a pause
 * starts a new search.
 */
package com.fenrerix.core.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * Adds incremental keyboard autocompletion to a {@link JComboBox}.
 *
 * @param <T> item type.
 */
public class ComboBoxAutoCompletion<T> {
    /**
     * Holds the letters typed so far. Only A to Z extend it, Backspace trims one character, and
     * the reset timer empties it.
     */
    private String prefix = "";
    /**
     * Created on the first successful selection and restarted on later ones rather than created
     * again.
     */
    private Timer resetTimer;

    /**
     * Creates auto completion for the given combo box.
     *
     * @param comboBox combo box.
     */
    public ComboBoxAutoCompletion(final JComboBox<T> comboBox) {
        comboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DELETE:
                        e.consume();
                        comboBox.getToolkit().beep();
                        break;
                    case KeyEvent.VK_BACK_SPACE:
                        // Backspace on an empty prefix leaves it empty instead of failing in
                        // substring.
                        if (prefix.length() > 0)
                            prefix = prefix.substring(0, prefix.length() - 1);
                        break;
                    default:
                        // Only letter key codes are appended, as the key's display text from
                        // getKeyText. Digits, space and punctuation leave the prefix unchanged but
                        // still run the search below.
                        if (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z) {
                            prefix += KeyEvent.getKeyText(e.getKeyCode());
                        }
                        break;
                }

                final Collator collator = Collator.getInstance();
                // The map is rebuilt on every key press, so items added to or relabeled in the
                // model are picked up without extra model listeners.
                final Map<String, T> stringToElementMap = createStringToElementMap(comboBox, collator);

                final List<String> sorted = new ArrayList<>(stringToElementMap.keySet());
                // TreeMap keys already come in collator order, which binarySearch requires. A miss
                // returns minus the insertion point minus one, which is turned back into the first
                // key sorting after the prefix. With keys apple, Banana and cherry, prefix B gives
                // insertion point 1 and selects Banana. Prefix BX gives 2 and selects cherry even
                // though it does not start with BX.
                int index = Collections.binarySearch(sorted, prefix, collator);
                if (index < 0) {
                    index = -(index + 1);
                }
                // Past the last key nothing is selected and the timer is left as it is.
                if (index < sorted.size()) {
                    final Object nextMatch = stringToElementMap.get(sorted.get(index));
                    comboBox.setSelectedItem(nextMatch);
                    // Restarting pushes the reset two seconds past this match.
                    if (resetTimer != null)
                        resetTimer.restart();
                    else {
                        resetTimer = new Timer(2000, new ActionListener() {
                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                prefix = "";
                            }
                        });
                        resetTimer.start();
                    }
                }
            }
        });
    }

    /**
     * Indexes all of the combobox's items based on the specified list cell renderer implementation.
     *
     * @param comboBox combo box.
     * @param collator collator.
     * @return index map.
     */
    @NotNull
    public Map<String, T> createStringToElementMap(final JComboBox<T> comboBox, final Collator collator) {
        final ComboBoxModel<T> comboBoxModel = comboBox.getModel();
        // PRIMARY strength ignores case and accents, both for map ordering and for the search that
        // uses the same collator. Items whose texts differ only that way share one key, and the
        // later item in the model wins.
        collator.setStrength(Collator.PRIMARY);
        final Map<String, T> stringToElementMap = new TreeMap<>(collator);
        final JList<T> tempList = new JList<>(comboBox.getModel());
        for (int i = 0; i < comboBoxModel.getSize(); i++) {
            final T element = comboBoxModel.getElementAt(i);
            // Renders each item as an unselected, unfocused cell in a throwaway list, so the key
            // matches the text the user sees.
            final Component listCellRendererComponent = comboBox.getRenderer().getListCellRendererComponent(tempList, element, i, false, false);

            final String string;
            if (listCellRendererComponent instanceof JLabel) {
                final JLabel label = (JLabel) listCellRendererComponent;
                string = label.getText();
            } else {
                // Non-label renderers fall back to the item's toString.
                string = element.toString();
            }

            stringToElementMap.put(string, element);
        }
        return stringToElementMap;
    }

    /**
     * Convenience method that makes creation a {@code ComboBoxAutoCompletion} explicit.
     *
     * @param comboBox combo box to decorate.
     * @param <T> type.
     *
     */
    public static <T> void decorate(final JComboBox<T> comboBox) {
        new ComboBoxAutoCompletion<>(comboBox);
    }
}
