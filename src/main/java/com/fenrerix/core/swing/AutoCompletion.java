/*
 * Adds inline type-ahead to Swing text components that share one document. install reuses the
 * instance already registered on the document. When one character is typed at the end of the text,
 * InsertListener resets completionIndex and calls autoComplete. autoComplete binary-searches the
 * collator-sorted word list for the prefix and schedules a CompletionTask, which inserts the rest
 * of the word as a selection. Right arrow or focus loss accepts the selection and calls
 * onCompletionHandler. Up and Down move completionIndex through other matches. lastMatch carries
 * the accepted word to the handler.
 */
package com.fenrerix.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides auto-completion to a text component.
 * <p>
 *     <code>
 *         <pre>
 * {@code
 *
 * final JTextField textField = new JTextField(20);
 * textField.setText("term1 ");
 * AutoCompletion autoCompletion = AutoCompletion.install(textField);
 * List<String> list = Arrays.asList("aaa", "refinery", "remnant", "remigrant", "remix", "rosalind", "tea");
 * autoCompletion.setWords(list);
 * autoCompletion.setCompletionPrefix(new AutoCompletion.CompletionPrefix() {
 *     @Override
 *     public String getCompletionPrefix(final String text) {
 *         int start = text.lastIndexOf(' ');
 *         if (start < 0) start = -1;
 *         return text.substring(start+1);
 *     }
 * });
 *
 * }
 *          </pre>
 *     </code>
 * </p>
 */
public class AutoCompletion {
    final static Logger logger = LoggerFactory.getLogger(AutoCompletion.class);
    private List<String> words;
    /**
     * Every component that shares the document. CompletionTask reads the document and selection
     * from the first one and sets the caret in all of them.
     */
    Set<JTextComponent> components = new HashSet<>();
    /**
     * PRIMARY strength is set in the constructor, so sorting and binarySearch ignore case and
     * accents. The startsWith check in autoComplete still compares exactly.
     */
    Collator collator = Collator.getInstance();
    private InsertListener insertListener;
    private Supplier<List<String>> wordsSupplier;
    CompletionPrefix completionPrefix;
    /**
     * Offset from the prefix's insertion point in the sorted list. It is reset to 0 on each typed
     * character, moved by Up and Down, and stepped back when the candidate at that offset does not
     * match.
     */
    int completionIndex = 0;
    /**
     * Set on each successful lookup and read by QuoteOnCompletionHandler; clearLastMatch resets
     * it.
     */
    String lastMatch;
    OnCompletionHandler onCompletionHandler;

    private class InsertListener implements DocumentListener {
        final AutoCompletion owner = AutoCompletion.this;
        @Override
        public void insertUpdate(final DocumentEvent e) {
            final Document document = e.getDocument();
            // Only single-character insertions at the very end trigger completion. Pastes, typing
            // in the middle and the multi-character completion inserts themselves are ignored.
            if (e.getLength() != 1 || document.getLength() > e.getOffset() + e.getLength()) return;
            int pos = e.getOffset();
            completionIndex = 0;
            // pos + 1 makes the text passed to autoComplete include the character just typed.
            autoComplete(document, pos + 1);
        }
        @Override
        public void removeUpdate(DocumentEvent e) {

        }
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    private AutoCompletion() {
        this.collator.setStrength(Collator.PRIMARY);
        this.insertListener = new InsertListener();
    }

    public static AutoCompletion install(final JTextComponent component) {
        AutoCompletion autoCompletion = null;
        // Assumes the document is an AbstractDocument; any other kind makes this cast throw
        // ClassCastException.
        DocumentListener[] documentListeners = ((AbstractDocument) component.getDocument()).getDocumentListeners();
        for (DocumentListener documentListener : documentListeners) {
            // Finding an existing listener means another component shares this document, so its
            // owner is reused and one listener serves all of them.
            if (documentListener instanceof InsertListener) {
                autoCompletion = ((InsertListener) documentListener).owner;
                break;
            }
        }
        if (autoCompletion == null) {
            autoCompletion = new AutoCompletion();
            component.getDocument().addDocumentListener(autoCompletion.insertListener);
        }
        final AutoCompletion instance = autoCompletion;
        instance.components.add(component);
        component.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
                Caret caret = component.getCaret();
                // A non-empty selection here is a completion still on offer. Losing focus accepts
                // it by moving the caret to the end of the selection.
                if (caret.getMark() != caret.getDot()) {
                    caret.setDot(Math.max(caret.getMark(), caret.getDot()));
                    if (instance.onCompletionHandler != null) {
                        instance.onCompletionHandler.completed(instance, component);
                    }
                }
            }
        });
        // Replaces the component's Right binding. With a completion selected, it accepts the
        // completion; otherwise it moves one character right as usual.
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "moveRight");
        component.getActionMap().put("moveRight", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Caret caret = component.getCaret();
                if (caret.getMark() != caret.getDot()) {
                    caret.setDot(Math.max(caret.getMark(), caret.getDot()));
                    if (instance.onCompletionHandler != null) {
                        instance.onCompletionHandler.completed(instance, component);
                    }
                } else {
                    caret.setDot(caret.getDot() + 1);
                }
            }
        });
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "moveLeft");
        component.getActionMap().put("moveLeft", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Caret caret = component.getCaret();
                if (caret.getMark() != caret.getDot())
                    caret.setDot(Math.min(caret.getMark(), caret.getDot()));
                else
                    caret.setDot(caret.getDot() - 1);
            }
        });
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "moveUp");
        component.getActionMap().put("moveUp", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Caret caret = component.getCaret();
                // Cycling happens only while a selection reaches the end of the text;
                // CompletionTask leaves the mark there. Otherwise Up jumps to the start of the
                // text and Down to the end.
                if (caret.getMark() != caret.getDot() && caret.getMark() == component.getText().length()) {
                    if (instance.completionIndex > 0) {
                        instance.completionIndex--;
                        // The smaller of mark and dot is where the typed prefix ends, so
                        // autoComplete reads the same prefix again with the new index.
                        instance.autoComplete(component.getDocument(), Math.min(caret.getMark(), caret.getDot()));
                    }
                } else {
                    caret.setDot(0);
                }
            }
        });
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveDown");
        component.getActionMap().put("moveDown", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Caret caret = component.getCaret();
                if (caret.getMark() != caret.getDot() && caret.getMark() == component.getText().length()) {
                    // Not bounded here; autoComplete steps the index back when no matching word
                    // exists at the new offset.
                    instance.completionIndex++;
                    instance.autoComplete(component.getDocument(), Math.min(caret.getMark(), caret.getDot()));
                } else {
                    caret.setDot(component.getText().length());
                }
            }
        });
        return autoCompletion;
    }

    public static void uninstall(final JTextComponent component) {
        DocumentListener[] documentListeners = ((AbstractDocument) component.getDocument()).getDocumentListeners();
        for (DocumentListener documentListener : documentListeners) {
            // Only the document listener is removed, so typing stops triggering completion.
            if (documentListener instanceof InsertListener)
                component.getDocument().removeDocumentListener(documentListener);
        }
    }

    @FunctionalInterface
    public interface OnCompletionHandler {
        void completed(AutoCompletion source, JTextComponent component);
    }

    /**
     * Wraps an accepted multi-word completion in double quotes. For example, text "city new york"
     * with lastMatch "new york" becomes "city \"new york\"".
     */
    public static class QuoteOnCompletionHandler implements OnCompletionHandler {

        @Override
        public void completed(final AutoCompletion source, final JTextComponent component) {
            final Caret caret = component.getCaret();
            String match = source.getLastMatch();
            // Quotes only a multi-word completion that ends the text with the caret at the end.
            // Only that last occurrence of the match is quoted.
            if (match != null && caret.getDot()== component.getText().length() && component.getText().endsWith(match) && match.contains(" ")) {
                // setText replaces the whole text in one insert longer than one character, so
                // InsertListener does not start a new completion.
                component.setText(component.getText().substring(0, component.getText().length() - match.length()) + "\""+match+"\"");
                source.clearLastMatch();
            }
        }
    }

    public OnCompletionHandler getOnCompletionHandler() {
        return onCompletionHandler;
    }

    public void setOnCompletionHandler(final OnCompletionHandler onCompletionHandler) {
        this.onCompletionHandler = onCompletionHandler;
    }

    public String getLastMatch() {
        return lastMatch;
    }

    public void clearLastMatch() {
        this.lastMatch = null;
    }

    public CompletionPrefix getCompletionPrefix() {
        return completionPrefix;
    }

    public void setCompletionPrefix(CompletionPrefix completionPrefix) {
        this.completionPrefix = completionPrefix;
    }

    public void setWords(final List<String> words) {
        // The list is sorted in place on first use, so the caller's list is reordered. An
        // immutable list makes the sort throw, and getWords then falls back to an empty list.
        setWords(() -> words);
    }

    /**
     * The supplier is called only on first use; its sorted result, or an empty list on failure, is
     * kept until the next setWords.
     */
    final List<String> getWords() {
        // With nothing set, a new empty list is returned each time and nothing is cached.
        if (words == null && wordsSupplier == null) return new ArrayList<>();
        if (words == null) {
            try {
                final List<String> sorted = wordsSupplier.get();
                // Sorting with the same collator is required, because binarySearch in autoComplete
                // only works on a list ordered by that comparator.
                sorted.sort(collator);
                words = sorted;
            } catch (Exception e) {
                logger.error("Failed to load word list.", e);
                words = new ArrayList<>();
            }
        }
        return words;
    }

    public void setWords(final Supplier<List<String>> wordSupplier) {
        this.wordsSupplier = wordSupplier;
        // Clearing words makes the next getWords call the new supplier.
        this.words = null;
    }

    /**
     * Looks up the word at the current completion index for the text before {@code pos}
     * and schedules inserting the remainder of that word as selected text.
     */
    private void autoComplete(final Document document, final int pos) {
        try {
            String content = document.getText(0, pos);
            final List<String> words = getWords();
            if (words == null || words.isEmpty()) {
                return;
            }
            String prefix = content;
            // Lets the caller complete only part of the text. With the class example's prefix
            // function, "term1 re" yields "re".
            if (completionPrefix != null) {
                prefix = completionPrefix.getCompletionPrefix(prefix);
            }
            int index = Collections.binarySearch(words, prefix, collator);
            // A negative index means the prefix is not itself a word; an exact match offers no
            // completion. -index <= size keeps the insertion point inside the list.
            if (index < 0 && -index <= words.size()) {
                if (completionIndex < 0) {
                    completionIndex = 0;
                }
                // With words aaa, refinery, remigrant, remix, remnant, rosalind, tea and prefix
                // "rem", binarySearch returns -3. Index 0 gives word 2, "remigrant", with
                // completion "igrant". Index 2 gives "remnant". Index 3 reaches "rosalind", which
                // fails startsWith, so the index drops back to 2.
                final int wordIndex = -index-1+completionIndex;
                String w = wordIndex < words.size() ? words.get(wordIndex) : null;
                if (w != null && w.startsWith(prefix)) {
                    lastMatch = w;
                    String completion = w.substring(prefix.length());
                    // Deferred with invokeLater because Swing does not allow a document to be
                    // changed while it is notifying its listeners.
                    SwingUtilities.invokeLater(new CompletionTask(prefix, completion, pos, components));
                } else {
                    // Keeps completionIndex on the last word that matched, so pressing Down past
                    // the end leaves the current completion shown.
                    completionIndex--;
                }
            }
        } catch (BadLocationException ble) {
            logger.error(ble.toString(), ble);
        }
    }

    @FunctionalInterface
    public interface CompletionPrefix {
        String getCompletionPrefix(String text);
    }

    /**
     * Runs on the event dispatch thread after the keystroke that scheduled it. It replaces any
     * previous suggestion after pos with the new one.
     */
    private static class CompletionTask implements Runnable {
        private final String prefix;
        private String completion;
        private int pos;
        private Set<JTextComponent> components;

        public CompletionTask(final String prefix, final String completion, final int pos, final Set<JTextComponent> components) {
            this.prefix = prefix;
            this.completion = completion;
            this.pos = pos;
            this.components = components;
        }

        public void run() {
            try {
                final JTextComponent first = components.iterator().next();
                final Document document = first.getDocument();
                // Text after pos that is not the selected completion was typed after this task was
                // scheduled; a newer keystroke owns it, so this task is stale.
                if (document.getLength() > pos && (first.getSelectionStart() != pos || first.getSelectionEnd() != document.getLength())) return;
                // Drops the previously shown completion after pos before inserting the new one.
                document.remove(pos, document.getLength() - pos);
                document.insertString(pos, completion, null);
                // The caret is set at the end and then moved back to pos. This leaves the mark at
                // the end of the text and the dot at pos, which is what the Up and Down handlers
                // check for.
                for (JTextComponent component : components) {
                    component.setCaretPosition(pos + completion.length());
                    component.moveCaretPosition(pos);
                }
            } catch (BadLocationException e) {
                logger.error(e.toString(), e);
            }
        }
    }
}
