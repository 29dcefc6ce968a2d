/*
 * Arranges a JScrollPane's children so the column and row headers keep their own strips, the
 * viewport fills everything else, and the scroll bars sit over the viewport's right and bottom
 * edges instead of beside it. layoutContainer carves one rectangle down step by step: the pane's
 * insets, the column header strip at the top, the row header strip at the left, then the viewport
 * border insets. What is left goes to the viewport, and the two private checks decide from that
 * same rectangle which bars to show. The size methods add insets, headers and viewport border to
 * the viewport's size but reserve nothing for the bars, since they take no space of their own.
 */
package com.fenrerix.core.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;
import javax.swing.border.Border;

/**
 * Lays out columnHeader and rowHeader like the standard layout,
 * but places viewport, horizontal scrollbar and vertical scrollbar so that
 * the scrollbars overlay the viewport.
 *
 */
public class OverlayScrollPaneLayout extends ScrollPaneLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutContainer(Container parent) {

        // The cast assumes the layout is only ever set on a JScrollPane; any other container
        // throws ClassCastException here.
        JScrollPane scrollPane = (JScrollPane) parent;

        Insets insets = parent.getInsets();
        // Starts as the pane's whole inner area and is shrunk in place by each step below, so the
        // order of the steps decides where each part ends up.
        Rectangle available = new Rectangle(insets.left, insets.top, scrollPane.getWidth() - insets.left - insets.right, scrollPane.getHeight() - insets.top - insets.bottom);

        if (colHead != null && colHead.isVisible()) {
            // Clamped so the header takes at most the height that is there.
            int h = Math.min(available.height, colHead.getPreferredSize().height);
            colHead.setBounds(available.x, available.y, available.width, h);
            available.y += h;
            available.height -= h;
        }

        // The row header starts below the column header and gets only the height left after it.
        if (rowHead != null && rowHead.isVisible()) {
            int w = Math.min(available.width, rowHead.getPreferredSize().width);
            rowHead.setBounds(available.x, available.y, w, available.height);
            available.x += w;
            available.width -= w;
        }

        // the viewport border is painted around the viewport, outside it
        if (scrollPane.getViewportBorder() != null) {
            // For example, a border with insets of 2 on every side turns a 300x200 area at (0,0)
            // into 296x196 at (2,2).
            Insets vpbInsets = scrollPane.getViewportBorder().getBorderInsets(parent);
            available.setBounds(available.x + vpbInsets.left, available.y + vpbInsets.top,
                    available.width - vpbInsets.left - vpbInsets.right, available.height - vpbInsets.top - vpbInsets.bottom);
        }

        // viewport fills all space
        if (viewport != null)
            viewport.setBounds(available);

        // Both checks see the full viewport rectangle, because the bars do not shrink it; so,
        // unlike the standard layout, showing one bar never makes the other one needed.
        boolean vsbNeeded = isVerticalScrollBarVisible(scrollPane, available);
        boolean hsbNeeded = isHorizontalScrollBarVisible(scrollPane, available);

        // layout vsb above viewport
        int barSize = OverlayScrollBarUI.EXPANDED_THICKNESS;
        if (vsb != null) {
            // Setting visibility every pass also hides a bar that an earlier layout showed.
            vsb.setVisible(vsbNeeded);
            if (vsbNeeded) {
                // When both bars show, the vertical bar stops barSize short of the bottom so the
                // two do not overlap in the corner; Math.max keeps the height from going negative
                // when the viewport is shorter than one bar.
                int vsbHeight = Math.max(0, available.height - (hsbNeeded ? barSize : 0));
                vsb.setBounds(available.x + available.width - barSize, available.y, barSize, vsbHeight);
            }
        }

        // layout hsb above viewport
        if (hsb != null) {
            hsb.setVisible(hsbNeeded);
            if (hsbNeeded) {
                int hsbWidth = Math.max(0, available.width - (vsbNeeded ? barSize : 0));
                hsb.setBounds(available.x, available.y + available.height - barSize, hsbWidth, barSize);
            }
        }

        // give viewport the last z-order index, so that scrollbars are painted above it
        if (viewport != null) {
            // In AWT the highest z-order index is painted first, so the viewport at the top index
            // ends up underneath; the check skips the call when it is already there.
            int top = parent.getComponentCount() - 1;
            if (parent.getComponentZOrder(viewport) != top) {
                parent.setComponentZOrder(viewport, top);
            }
        }
    }

    /**
     * Policy NEVER or ALWAYS decides outright; otherwise the bar shows only when there is a view,
     * it does not track the viewport height, and its preferred height is larger, e.g. a 500 px
     * tall view in a 400 px viewport.
     */
    private boolean isVerticalScrollBarVisible(JScrollPane scrollPane, Rectangle available) {
        int policy = scrollPane.getVerticalScrollBarPolicy();
        if (policy == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
            return false;
        else if (policy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS)
            return true;

        Component v = viewport == null ? null : viewport.getView();
        if (v == null)
            return false;
        else if (v instanceof Scrollable && ((Scrollable) v).getScrollableTracksViewportHeight())
            return false;
        return v.getPreferredSize().height > available.height;
    }

    /**
     * Mirrors the vertical check on widths, e.g. a 300 px wide view in a 250 px viewport shows the
     * bar.
     */
    private boolean isHorizontalScrollBarVisible(JScrollPane scrollPane, Rectangle available) {
        int policy = scrollPane.getHorizontalScrollBarPolicy();
        if (policy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
            return false;
        else if (policy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS)
            return true;

        Component v = viewport == null ? null : viewport.getView();
        if (v == null)
            return false;
        else if (v instanceof Scrollable && ((Scrollable) v).getScrollableTracksViewportWidth())
            return false;
        return v.getPreferredSize().width > available.width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {

        // Example: insets of 1 on each side, a 200x100 viewport and a 20 px column header give
        // 202x122.
        JScrollPane scrollPane = (JScrollPane) parent;

        Insets insets = parent.getInsets();
        int prefWidth = insets.left + insets.right;
        int prefHeight = insets.top + insets.bottom;

        // No scroll bar size is added, since the bars overlay the viewport.
        if (viewport != null) {
            Dimension extent = viewport.getPreferredSize();
            prefWidth += extent.width;
            prefHeight += extent.height;
        }

        Border viewportBorder = scrollPane.getViewportBorder();
        if (viewportBorder != null) {
            Insets vpbInsets = viewportBorder.getBorderInsets(parent);
            prefWidth += vpbInsets.left + vpbInsets.right;
            prefHeight += vpbInsets.top + vpbInsets.bottom;
        }

        if ((colHead != null) && colHead.isVisible()) {
            prefHeight += colHead.getPreferredSize().height;
        }

        if ((rowHead != null) && rowHead.isVisible()) {
            prefWidth += rowHead.getPreferredSize().width;
        }

        return new Dimension(prefWidth, prefHeight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {

        // Built the same way as the preferred size, using minimum sizes and again adding nothing
        // for the bars.
        JScrollPane scrollPane = (JScrollPane) parent;

        Insets insets = parent.getInsets();
        int minWidth = insets.left + insets.right;
        int minHeight = insets.top + insets.bottom;

        if (viewport != null) {
            Dimension size = viewport.getMinimumSize();
            minWidth += size.width;
            minHeight += size.height;
        }

        Border viewportBorder = scrollPane.getViewportBorder();
        if (viewportBorder != null) {
            Insets vpbInsets = viewportBorder.getBorderInsets(parent);
            minWidth += vpbInsets.left + vpbInsets.right;
            minHeight += vpbInsets.top + vpbInsets.bottom;
        }

        if ((colHead != null) && colHead.isVisible()) {
            minHeight += colHead.getMinimumSize().height;
        }

        if ((rowHead != null) && rowHead.isVisible()) {
            minWidth += rowHead.getMinimumSize().width;
        }

        return new Dimension(minWidth, minHeight);
    }

}
