/*
 * Tree cell renderer that puts a tristate check box to the left of whatever another renderer
 * produces. The check box is checked when CheckTreeSelectionModel reports the row's path as
 * selected (isPathSelected called with true), indeterminate when it reports the path as partially
 * selected, and unchecked otherwise. One panel and one check box are reused for every cell and
 * refilled on each call.
 */
package com.fenrerix.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {

    private CheckTreeSelectionModel selectionModel;
    private TreeCellRenderer delegate;
    private TristateCheckBox checkBox = new TristateCheckBox();

    public CheckTreeCellRenderer(final TreeCellRenderer delegate, final CheckTreeSelectionModel selectionModel) {
        this.delegate = delegate;
        this.selectionModel = selectionModel;
        setLayout(new BorderLayout());
        setOpaque(false);
        checkBox.setOpaque(false);
    }

    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
        Component renderer = delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (renderer instanceof JComponent) {
            // The tree reads tooltips from the component this method returns, which is this panel,
            // so the delegate's tooltip is copied onto it.
            setToolTipText(((JComponent) renderer).getToolTipText());
        }

        TreePath path = tree.getPathForRow(row);
        // When the row has no path, the check box keeps the state it had for the previous cell.
        if (path != null) {
            if (selectionModel.isPathSelected(path, true)) {
                checkBox.setSelected(true);
            } else if (selectionModel.isPartiallySelected(path)) {
                checkBox.setIndeterminate();
            } else {
                checkBox.setSelected(false);
            }
        }

        checkBox.setEnabled(renderer.isEnabled());
        // The delegate may return a different component each time, so the children are cleared and
        // added again on every call.
        removeAll();
        add(checkBox, BorderLayout.WEST);
        add(renderer, BorderLayout.CENTER);

        return this;
    }
}
