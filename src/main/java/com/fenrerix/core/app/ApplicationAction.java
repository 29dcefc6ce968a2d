package com.fenrerix.core.app;

import javax.swing.AbstractAction;

/**
 * Action of an application, known by its id.
 */
public abstract class ApplicationAction extends AbstractAction {

    public abstract String getId();
}
