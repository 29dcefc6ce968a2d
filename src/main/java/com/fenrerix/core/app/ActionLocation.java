package com.fenrerix.core.app;

import java.awt.Container;

/**
 * Location of an action in a part of the user interface, such as a menu or a toolbar.
 */
public abstract class ActionLocation {

    /**
     * Path of the user interface part, see {@link UIRegion#getPath()}.
     */
    private final String ui;
    protected boolean insertMenuItemSeparatorBeforeAction;
    protected boolean insertMenuItemSeparatorAfterAction;

    protected ActionLocation(final String ui) {
        this.ui = ui;
    }

    /**
     * Index at which the action goes into the given container, or -1 if there is none.
     *
     * @param ui menu, toolbar or other container
     * @return index
     */
    protected abstract int getInsertIndex(Container ui);
}
