/*
 * Checks a three-state check box and a check tree built on it. The box test clicks and presses
 * Space on a shown box, records every action event, and reads the state and the
 * "JButton.selectedState" client property. The tree test wraps a small JTree in CheckTreeManager
 * and clicks the box area of rows. It then reads back the CheckTreeSelectionModel: which paths are
 * stored, which count as checked through an ancestor, and which show as partial. Rendering is
 * checked by asking the tree's renderer for a row component directly.
 */
package com.fenrerix.core.swing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TristateCheckTreeTest {

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void clicksAndSpaceCycleThreeStates() {
        final TristateCheckBox box = edt(() -> new TristateCheckBox("Tri"));
        final JPanel panel = new JPanel();
        panel.add(box);
        show(panel, 200, 100);
        final List<String> actions = new ArrayList<>();
        edt(() -> box.addActionListener(e -> actions.add(e.getActionCommand())));

        // Each click moves one step through deselected, selected, indeterminate and back to
        // deselected, and fires one action whose command is the label text.
        click(box, 5, 5);
        assertEquals(TristateState.SELECTED, box.getState());
        click(box, 5, 5);
        assertTrue(box.isIndeterminate());
        // The client property is "indeterminate" only in that state and is removed once the box
        // leaves it.
        assertEquals("indeterminate", box.getClientProperty("JButton.selectedState"));
        click(box, 5, 5);
        assertEquals(TristateState.DESELECTED, box.getState());
        assertNull(box.getClientProperty("JButton.selectedState"));
        assertEquals(List.of("Tri", "Tri", "Tri"), actions);

        // Space advances once: the key release does not toggle again
        key(box, KeyEvent.VK_SPACE);
        assertEquals(TristateState.SELECTED, box.getState());
        key(box, KeyEvent.VK_SPACE);
        assertEquals(TristateState.INDETERMINATE, box.getState());
        // Three clicks plus two Space presses give five actions, one per step.
        assertEquals(5, actions.size());
        // a box made indeterminate shows it from the start
        assertEquals("indeterminate", edt(() -> new TristateCheckBox("Tri", null, TristateState.INDETERMINATE)).getClientProperty("JButton.selectedState"));
    }

    @Test
    void checkTreeChecksSubtreesAndShowsPartial() {
        final DefaultTreeModel treeModel = treeModel();
        final JTree tree = edt(() -> new JTree(treeModel));
        // The listener sits on the manager's check model, so events counts check changes, not the
        // tree's row selection.
        final CheckTreeSelectionModel model = edt(() -> new CheckTreeManager(tree)).getSelectionModel();
        final int[] events = new int[1];
        model.addTreeSelectionListener(e -> events[0]++);
        final JPanel panel = new JPanel(new java.awt.BorderLayout());
        panel.add(tree);
        show(panel, 300, 300);
        // Row 0 is the shown root and row 1 is "a". Expanding it gives a1 and a2 rows with bounds
        // to click.
        edt(() -> tree.expandRow(1));
        final TreePath pRoot = new TreePath(treeModel.getRoot()), pA = child(treeModel, pRoot, 0), pB = child(treeModel, pRoot, 1);
        final TreePath pA1 = child(treeModel, pA, 0), pA2 = child(treeModel, pA, 1);

        // the user checks "a", then unchecks "a1": "a2" stays checked, "a" and the root show partial
        clickBox(tree, pA);
        assertEquals(1, events[0]);
        // The second argument decides whether a checked ancestor counts: a1 is covered by "a" but
        // is not itself a stored path.
        assertTrue(model.isPathSelected(pA1, true));
        assertFalse(model.isPathSelected(pA1, false));
        assertTrue(model.isPartiallySelected(pRoot));
        clickBox(tree, pA1);
        assertFalse(model.isPathSelected(pA1, true));
        // Unchecking a1 under a checked "a" replaces "a" by its remaining child a2.
        assertTrue(model.isPathSelected(pA2, false));
        assertTrue(model.isPartiallySelected(pA));
        // "a", with one checked and one unchecked child, renders indeterminate, while the fully
        // checked a2 renders plainly selected.
        assertTrue(edt(() -> rendered(tree, pA).isIndeterminate()));
        assertTrue(edt(() -> rendered(tree, pA2).isSelected() && !rendered(tree, pA2).isIndeterminate()));

        // a click right of the check mark toggles nothing
        final Rectangle bounds = edt(() -> tree.getPathBounds(pB));
        // The last pixel of the row lies on the label, right of the check box area.
        click(tree, bounds.x + bounds.width - 1, bounds.y + bounds.height / 2);
        assertFalse(model.isPathSelected(pB, true));

        // checking every child checks the parent instead
        clickBox(tree, pA1);
        // Checking a1 again checks both children of "a", so only "a" is stored. Checking b then
        // does the same for the root.
        assertArrayEquals(new TreePath[] {pA}, model.getSelectionPaths());
        clickBox(tree, pB);
        assertArrayEquals(new TreePath[] {pRoot}, model.getSelectionPaths());
        // unchecking deep inside the checked root keeps the other branches checked
        clickBox(tree, pA2);
        // Unchecking a2 under the checked root splits it into the still-checked parts at each
        // level: a1 and b.
        assertEquals(Set.of(pA1, pB), Set.of(model.getSelectionPaths()));
        assertTrue(model.isPartiallySelected(pRoot));
        clickBox(tree, pA1);
        clickBox(tree, pB);
        // With nothing checked, the root is no longer partial either.
        assertTrue(model.isSelectionEmpty());
        assertFalse(model.isPartiallySelected(pRoot));
    }

    /** root with "a" (holding "a1" and "a2") and "b" */
    private static DefaultTreeModel treeModel() {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        final DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
        a.add(new DefaultMutableTreeNode("a1"));
        a.add(new DefaultMutableTreeNode("a2"));
        root.add(a);
        root.add(new DefaultMutableTreeNode("b"));
        return new DefaultTreeModel(root);
    }

    private static TreePath child(final DefaultTreeModel model, final TreePath parent, final int i) {
        // Builds the child path from the model, with i indexing the parent's children in the order
        // they were added.
        return parent.pathByAddingChild(model.getChild(parent.getLastPathComponent(), i));
    }

    private static void clickBox(final JTree tree, final TreePath path) {
        final Rectangle bounds = edt(() -> tree.getPathBounds(path));
        // Clicks 3 pixels inside the left edge of the row bounds, where the check box sits, at
        // half the row height.
        click(tree, bounds.x + 3, bounds.y + bounds.height / 2);
    }

    private static TristateCheckBox rendered(final JTree tree, final TreePath path) {
        // Asks for the row as not selected, expanded, not a leaf and not focused, so only the
        // node's check state shapes the result.
        final int row = tree.getRowForPath(path);
        final Container c = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(), false, true, false, row, false);
        // The renderer returns a container whose first child is the check box; the cast fails if
        // that layout changes.
        return (TristateCheckBox) c.getComponent(0);
    }
}
