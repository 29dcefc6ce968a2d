/*
 * Records on the table, as client properties, whether the pointer is over its header and which
 * header column it is over, so painting code can read them; the listener sits on the header rather
 * than the table, and repaints the header on exit and whenever the hovered column changes.
 */
package com.fenrerix.core.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderMouseOverAdapter extends MouseAdapter {

    public static final String TABLEHEADER_MOUSEOVER = "tableheader.mouseover";
    public static final String TABLEHEADER_MOUSEOVER_COLUMN = "tableheader.mouseover.column";

    private JTable table;
    private int lastColumn = -1;

    public TableHeaderMouseOverAdapter(final JTable table) {
        this.table = table;
        final JTableHeader header = this.table.getTableHeader();
        header.addMouseListener(this);
        header.addMouseMotionListener(this);
    }

    /**
     * The constructor registers the adapter on the header itself, so the new instance needs no
     * stored reference to stay active.
     */
    public static void installTo(final JTable table) {
        new TableHeaderMouseOverAdapter(table);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        table.putClientProperty(TABLEHEADER_MOUSEOVER, Boolean.TRUE);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        table.putClientProperty(TABLEHEADER_MOUSEOVER, Boolean.FALSE);
        table.putClientProperty(TABLEHEADER_MOUSEOVER_COLUMN, null);
        // Resetting to -1 makes the first move after re-entry repaint, unless it falls outside
        // every column, where columnAtPoint also gives -1.
        lastColumn = -1;
        table.getTableHeader().repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        final int column = table.getTableHeader().columnAtPoint(e.getPoint());
        // The column property is updated on every move, but the header repaints only on a change,
        // for example once when the pointer crosses from column 1 into column 2.
        table.putClientProperty(TABLEHEADER_MOUSEOVER_COLUMN, column);
        if (lastColumn != column) {
            lastColumn = column;
            table.getTableHeader().repaint();
        }
    }
}
