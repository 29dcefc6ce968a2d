package com.fenrerix.core.swing;

import com.fenrerix.core.OperatingSystem;

import java.awt.event.ItemEvent;

import javax.swing.JToggleButton;

/**
 * Toggle model whose selected, armed and pressed flags are all derived from a TristateState.
 */
public class TristateButtonModel extends JToggleButton.ToggleButtonModel {
    private boolean iterateTriState = true;
    private TristateState state = TristateState.DESELECTED;

    public TristateButtonModel(TristateState state) {
        setState(state);
    }

    public TristateButtonModel() {
        this(TristateState.DESELECTED);
    }

    public void setIndeterminate() {
        setState(TristateState.INDETERMINATE);
    }

    public boolean isIterateTriState() {
        return iterateTriState;
    }

    public void setIterateTriState(boolean iterateTriState) {
        this.iterateTriState = iterateTriState;
    }

    public boolean isIndeterminate() {
        return state == TristateState.INDETERMINATE;
    }

    public void setEnabled(boolean b) {
        // Disabling a DefaultButtonModel clears armed and pressed, so resyncing restores the flags
        // that show the indeterminate state.
        super.setEnabled(b);
        syncButtonState();
    }

    public void setSelected(boolean b) {
        setState(b? TristateState.SELECTED : TristateState.DESELECTED);
    }

    public void setArmed(boolean b) {
        // ignored, the armed state is derived from the tristate state
    }

    public void setPressed(boolean b) {
        // ignored, the pressed state is derived from the tristate state
    }

    /**
     * In tri-state mode it cycles DESELECTED, SELECTED, INDETERMINATE. In two-state mode it only
     * alternates, and INDETERMINATE drops to DESELECTED.
     */
    void iterateState() {
        if (iterateTriState) {
            setState(state.triNext());
        } else {
            setState(state.next());
        }
    }

    private void setState(final TristateState state) {
        this.state = state;
        // sync the button's state with this models state...
        syncButtonState();
        // ...and notify anyone interested about our state change
        fireStateChanged();
        // Uses state-change code 3, which is neither ItemEvent.SELECTED nor DESELECTED, so item
        // listeners must tolerate it. It is sent only while enabled.
        if (state == TristateState.INDETERMINATE && isEnabled()) {
            // notify item listeners about the indeterminate state
            fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, 3));
        }
    }

    private void syncButtonState() {
        if (OperatingSystem.isMac()) {
            // on Mac, the indeterminate state counts as selected
            super.setSelected(state == TristateState.SELECTED || state == TristateState.INDETERMINATE);
        } else {
            // elsewhere, the indeterminate state is shown as selected, armed and pressed
            super.setSelected(state != TristateState.DESELECTED);
            super.setArmed(state == TristateState.INDETERMINATE);
            super.setPressed(state == TristateState.INDETERMINATE);
        }
    }

    public TristateState getState() {
        return state;
    }
}
