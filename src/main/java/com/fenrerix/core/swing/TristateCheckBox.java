package com.fenrerix.core.swing;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ActionMapUIResource;

/**
 * Check box backed by a TristateButtonModel. A mouse press or the "pressed" key action advances
 * the state and fires an action event.
 */
public final class TristateCheckBox extends JCheckBox {

    /**
     * Creates an initially unselected check box
     * button with no text, no icon.
     */
    public TristateCheckBox() {
        this(null, null, TristateState.DESELECTED);
    }

    /**
     * Creates an initially unselected check box with text.
     *
     * @param text  the text of the check box.
     */
    public TristateCheckBox(String text) {
        this(text, null, TristateState.DESELECTED);
    }


    /**
     * Listen to changes in the model property "enabled" and make
     * this component focusable only while enabled.
     */
    private final ChangeListener focusUpdater = e -> {
        // enabled ? focusable : notFocusable
        setFocusable(getModel().isEnabled());
    };

    /**
     * Creates a check box with text and specifies whether
     * or not it is initially selected.
     *
     * @param text         The text of the buttons label
     * @param icon         the image that the button should display (may be null)
     * @param initialState one of {@link TristateState#DESELECTED}, {@link TristateState#SELECTED} or {@link TristateState#INDETERMINATE}.
     */
    public TristateCheckBox(String text, Icon icon, TristateState initialState) {
        super(text, icon);
        final TristateButtonModel model = new TristateButtonModel(initialState);
        // Goes through the overridden setModel, which attaches focusUpdater to this tristate
        // model.
        setModel(model);

        // push changes
        super.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!getModel().isEnabled()) return;
                grabFocus();
                getTristateModel().iterateState();
                // fire action
                final AWTEvent event = EventQueue.getCurrentEvent();
                int modifiers = 0;
                if (event instanceof InputEvent) {
                    modifiers = ((InputEvent)event).getModifiers();
                } else if (event instanceof ActionEvent) {
                    modifiers = ((ActionEvent)event).getModifiers();
                }
                // The action command is the label text, which may be null.
                fireActionPerformed(new ActionEvent(TristateCheckBox.this, ActionEvent.ACTION_PERFORMED, TristateCheckBox.this.getText(), System.currentTimeMillis(), modifiers));
            }
        });
        // key press iterates the state, key release does nothing
        final ActionMap map = new ActionMapUIResource();
        map.put("pressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!getModel().isEnabled()) return;
                grabFocus();
                getTristateModel().iterateState();
                // fire action
                final AWTEvent event = EventQueue.getCurrentEvent();
                int modifiers = 0;
                if (event instanceof InputEvent) {
                    modifiers = ((InputEvent)event).getModifiers();
                } else if (event instanceof ActionEvent) {
                    modifiers = ((ActionEvent)event).getModifiers();
                }
                fireActionPerformed(new ActionEvent(TristateCheckBox.this, ActionEvent.ACTION_PERFORMED, TristateCheckBox.this.getText(), System.currentTimeMillis(), modifiers));
            }
        });
        // A null value removes the binding, so a key release finds no action and cannot toggle a
        // second time.
        map.put("released", null);
        // mark the indeterminate state for the look and feel
        model.addChangeListener(e -> {
            if (model.isIndeterminate()) {
                putClientProperty("JButton.selectedState", "indeterminate");
            } else {
                putClientProperty("JButton.selectedState", null);
            }
        });
        // the model got its initial state before this listener was added
        if (model.isIndeterminate()) putClientProperty("JButton.selectedState", "indeterminate");
        // Replaces the look and feel's action map, so its default pressed and released actions no
        // longer apply.
        SwingUtilities.replaceUIActionMap(this, map);
    }

    public final void setIndeterminate() {
        getTristateModel().setIndeterminate();
    }

    public final boolean isIndeterminate() {
        return getTristateModel().isIndeterminate();
    }

    public final TristateState getState() {
        return getTristateModel().getState();
    }

    @Override
    public final void setModel(ButtonModel newModel) {
        super.setModel(newModel);
        // The JToggleButton constructor installs a plain ToggleButtonModel through this override
        // before focusUpdater is initialized. The check keeps that null listener off the plain
        // model.
        if (model instanceof TristateButtonModel)
            model.addChangeListener(focusUpdater);
    }

    /**
     * Don't allow the changing of the listeners.
     * Otherwise the button might not change state
     * on mouse click.
     */
    @Override
    public final void addMouseListener(MouseListener l) {
    }

    /**
     * Returns the <code>TristateButtonModel</code> that provides this
     * buttons model.
     *
     * @see #setModel
     */
    public final TristateButtonModel getTristateModel() {
        // Throws ClassCastException if a model other than TristateButtonModel was set.
        return (TristateButtonModel) super.getModel();
    }

}
