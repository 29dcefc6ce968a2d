/*
 * Lets an icon supply tooltip text, which by default comes from its accessibility context when the
 * implementing class is also Accessible.
 */
package com.fenrerix.core.swing;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Icon;

/**
 * An icon that has tooltip text.
 *
 */
public interface ToolTipIcon extends Icon {

    /**
     * Tooltip for this icon.
     *
     * @return tooltip or <code>null</code>
     */
    default String getToolTipText() {
        if (this instanceof Accessible) {
            final Accessible accessible = (Accessible)this;
            final AccessibleContext ac = accessible.getAccessibleContext();
            if (ac != null) {
                // The description is preferred over the name; if both are null the result is null,
                // as it is when the icon has no context or is not Accessible.
                if (ac.getAccessibleDescription() != null)
                    return ac.getAccessibleDescription();
                else
                    return ac.getAccessibleName();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
