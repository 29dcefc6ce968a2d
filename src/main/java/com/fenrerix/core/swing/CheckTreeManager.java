/*
 * Gives a JTree a checkbox selection model and renderer, and toggles a row's checked state when a
 * click lands in the checkbox-wide strip at the row's left edge. Clicks beside the rows or to the
 * right of that strip are ignored. During a toggle the manager stops listening to the model, and
 * the finally block puts it back and repaints once. Other changes to the model repaint the tree
 * through valueChanged.
 */
package com.fenrerix.core.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class CheckTreeManager extends MouseAdapter implements TreeSelectionListener {

    private CheckTreeSelectionModel selectionModel;
    private JTree tree = new JTree();
    /**
     * Measured once from a fresh checkbox's preferred size.
     */
    private int checkBoxWidth = new JCheckBox().getPreferredSize().width;

    public CheckTreeManager(JTree tree) {
        this.tree = tree;
        this.selectionModel = new CheckTreeSelectionModel(tree.getModel());
        tree.setCellRenderer(new CheckTreeCellRenderer(tree.getCellRenderer(), selectionModel));
        tree.addMouseListener(this);
        selectionModel.addTreeSelectionListener(this);
    }

    public void mouseClicked(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null)
            return;
        // With a width of 20 and a row at x 40, clicks from 40 to 60 toggle and a click at 61
        // returns.
        if (e.getX() > tree.getPathBounds(path).x + checkBoxWidth) { //  check mark's bounds
            return;
        }
        boolean selected = selectionModel.isPathSelected(path, true);
        selectionModel.removeTreeSelectionListener(this);
        try {
            if (selected) {
                selectionModel.removeSelectionPath(path);
            } else {
                selectionModel.addSelectionPath(path);
            }
        } finally {
            selectionModel.addTreeSelectionListener(this);
            tree.treeDidChange();
        }
    }

    public CheckTreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void valueChanged(TreeSelectionEvent e) {
        tree.treeDidChange();
    }
}
