package com.fenrerix.core.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Holds the checked paths of a tree. A checked path stands for its whole subtree, so only the
 * topmost checked paths are kept.
 */
public class CheckTreeSelectionModel extends DefaultTreeSelectionModel {

    private final TreeModel model;

    public CheckTreeSelectionModel(final TreeModel model) {
        this.model = model;
        setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
    }

    /**
     * With dig, a path also counts as checked when one of its ancestors is.
     */
    public boolean isPathSelected(final TreePath path, final boolean dig) {
        if (!dig) return isPathSelected(path);
        for (TreePath p = path; p != null; p = p.getParentPath())
            if (isPathSelected(p)) return true;
        return false;
    }

    /**
     * True when the path is not checked but a path below it is.
     */
    public boolean isPartiallySelected(final TreePath path) {
        if (isPathSelected(path, true)) return false;
        final TreePath[] paths = getSelectionPaths();
        if (paths != null)
            for (final TreePath p : paths)
                if (path.isDescendant(p)) return true;
        return false;
    }

    /**
     * Checks the path's subtree. A parent whose children are then all checked is checked instead.
     */
    @Override
    public void addSelectionPath(final TreePath path) {
        if (isPathSelected(path, true)) return;
        TreePath top = path;
        while (top.getParentPath() != null && siblings(top).stream().allMatch(this::isPathSelected))
            top = top.getParentPath();
        final List<TreePath> below = new ArrayList<>();
        final TreePath[] paths = getSelectionPaths();
        if (paths != null)
            for (final TreePath p : paths)
                if (top.isDescendant(p)) below.add(p);
        if (!below.isEmpty()) super.removeSelectionPaths(below.toArray(new TreePath[0]));
        super.addSelectionPaths(new TreePath[] {top});
    }

    /**
     * Unchecks the path's subtree. Under a checked ancestor, the ancestor's other branches stay
     * checked.
     */
    @Override
    public void removeSelectionPath(final TreePath path) {
        TreePath checked = path;
        while (checked != null && !isPathSelected(checked)) checked = checked.getParentPath();
        if (checked == null) return;
        final List<TreePath> others = new ArrayList<>();
        for (TreePath p = path; !p.equals(checked); p = p.getParentPath())
            others.addAll(siblings(p));
        super.removeSelectionPaths(new TreePath[] {checked});
        if (!others.isEmpty()) super.addSelectionPaths(others.toArray(new TreePath[0]));
    }

    private List<TreePath> siblings(final TreePath path) {
        final TreePath parent = path.getParentPath();
        final Object node = parent.getLastPathComponent();
        final List<TreePath> siblings = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(node); i++) {
            final TreePath child = parent.pathByAddingChild(model.getChild(node, i));
            if (!child.equals(path)) siblings.add(child);
        }
        return siblings;
    }
}
