package com.fenrerix.core.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * UndoManager that fires properties changes for "canRedo" and "canUndo".
 * 
 */
public class ObservableUndoManager extends UndoManager {

    /**
     * With notifyOnEDT true, events are delivered on the event dispatch thread even when edits
     * arrive from another thread.
     */
    private PropertyChangeSupport changeSupport = new SwingPropertyChangeSupport(this, true);
    
    /** {@inheritDoc} */
    public synchronized boolean addEdit(final UndoableEdit anEdit) {
        // The states are taken before the change. An event fires only when old and new differ, so
        // listeners see only real flips.
        final boolean hadUndo = canUndo();
        final boolean hadRedo = canRedo();
        final boolean success = super.addEdit(anEdit);
        changeSupport.firePropertyChange("canUndo", hadUndo, canUndo());
        changeSupport.firePropertyChange("canRedo", hadRedo, canRedo());
        return success;
    }

    /** {@inheritDoc} */
    public synchronized void undo() throws CannotUndoException {
        final boolean hadUndo = canUndo();
        final boolean hadRedo = canRedo();
        // If super.undo throws, no events fire.
        super.undo();
        changeSupport.firePropertyChange("canUndo", hadUndo, canUndo());
        changeSupport.firePropertyChange("canRedo", hadRedo, canRedo());
    }

    /** {@inheritDoc} */
    public synchronized void redo() throws CannotRedoException {
        final boolean hadUndo = canUndo();
        final boolean hadRedo = canRedo();
        // If super.redo throws, no events fire.
        super.redo();
        changeSupport.firePropertyChange("canUndo", hadUndo, canUndo());
        changeSupport.firePropertyChange("canRedo", hadRedo, canRedo());
    }

    /** {@inheritDoc} */
    public synchronized void discardAllEdits() {
        final boolean hadUndo = canUndo();
        final boolean hadRedo = canRedo();
        super.discardAllEdits();
        changeSupport.firePropertyChange("canUndo", hadUndo, canUndo());
        changeSupport.firePropertyChange("canRedo", hadRedo, canRedo());
    }

    /** {@inheritDoc} */
    public synchronized void setLimit(final int l) {
        // A lower limit trims edits, which can flip both states.
        final boolean hadUndo = canUndo();
        final boolean hadRedo = canRedo();
        super.setLimit(l);
        changeSupport.firePropertyChange("canUndo", hadUndo, canUndo());
        changeSupport.firePropertyChange("canRedo", hadRedo, canRedo());
    }

    /**
     * Subscribes to changes in the values of,for example, "canUndo" and "canRedo" properties.
     *
     * @param listener property change listener to subscribe
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a change listener that has been previously subscribed with {@link #addPropertyChangeListener}.
     *
     * @param listener change listener to remove
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns the array of the subscribed property change listeners.
     *
     * @return all of the {@code PropertyChangeListeners} added or an
     *     empty array if no listeners have been added
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return changeSupport.getPropertyChangeListeners();
    }
}
