/*
 * Wraps another action and shows only a chosen set of its properties plus enabled. getValue passes
 * listed keys through, answers Name with the wrapped action's ShortName, and returns null for
 * every other key. A listener on the wrapped action re-fires only changes to listed properties.
 * Enabled state, id and performing the action go straight to the wrapped action.
 */
package com.fenrerix.core.app;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Facade for an ApplicationAction. Always exposes the enabled property and delegates
 * requests for the given property names.
 */
class ApplicationActionFacade extends ApplicationAction {

    private final ApplicationAction action;
    private final Set<String> propertyNames = new HashSet<String>();

    public ApplicationActionFacade(final ApplicationAction action, final String... propertyNames) {
        this.action = action;
        this.propertyNames.addAll(Arrays.asList(propertyNames));
        // Always added, so enabled changes are forwarded whatever names are passed.
        this.propertyNames.add("enabled");
        action.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                if (ApplicationActionFacade.this.propertyNames.contains(evt.getPropertyName()))
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            }
        });
    }

    @Override
    public Object getValue(final String key) {
        // If a caller lists Name itself, this branch wins and the real Name is returned instead of
        // ShortName.
        if (propertyNames.contains(key)) return action.getValue(key);
        else if ("Name".equals(key)) return action.getValue("ShortName");
        else return null;
    }

    @Override
    public void setEnabled(final boolean newValue) {
        action.setEnabled(newValue);
    }

    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }

    @Override
    public String getId() {
        return action.getId();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        action.actionPerformed(e);
    }
}
