package com.fenrerix.core.swing;

import javax.swing.Icon;

/**
 * Value for a table header. Apart from a label,
 * it provides icons and tooltip text for the TableHeader.
 *
 */
public interface TableHeaderValue {

    Icon getIcon();

    /**
     * Separate icon for the selected state, distinct from getIcon().
     */
    Icon getSelectedIcon();

    String getLabel();

    String getToolTipText();

}
