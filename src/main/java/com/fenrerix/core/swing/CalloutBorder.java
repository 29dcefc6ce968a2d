/*
 * Draws a callout outline: a rounded rectangle joined to a small triangular pointer centred on its
 * top or bottom edge. Side holds unit insets, and the scale multiplies them; the default TOP with
 * scale 10 gives insets of top 20 and 10 elsewhere. The tip and the corner arcs are sized from the
 * scaled inset on the pointer's side. The two shapes are merged into one Area, so the stroke
 * follows a single outline without a line across the tip's base.
 */
package com.fenrerix.core.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

public class CalloutBorder extends AbstractBorder {
    private final Paint paint;
    private final Side side;
    private final int scale;

    public enum Side {
        TOP {
            // Unit insets; the pointer side is twice the others, and half of it holds the tip.
            private Insets insets = new Insets(2, 1, 1, 1);
            public final GeneralPath getTip(final Insets insets, final int x, final int y, final int w, final int h) {
                GeneralPath path = new GeneralPath();
                int aw = w / 2;
                // With scale 10 the top inset is 20: the tip's base lies 10 below y, from centre -
                // 10 to centre + 10, level with the rectangle's top edge, and its point is at y.
                // The halving uses integer division.
                path.moveTo(x + aw - insets.top / 2, y + insets.top / 2);
                path.lineTo(x + aw, y);
                path.lineTo(x + aw + insets.top / 2, y + insets.top / 2);
                path.closePath();
                return path;
            }
            public final RoundRectangle2D getRectangle(final Insets insets, final int x, final int y, final int w, final int h) {
                // Width and height are reduced by 1 so a 1-pixel stroke stays inside the border's
                // bounds. The corner arc equals the full scaled top inset.
                return new RoundRectangle2D.Double(x, y + insets.top / 2, w - 1, h - 1 - insets.top / 2, insets.top, insets.top);
            }
            public final Insets getInsets() {
                return insets;
            }
        },
        BOTTOM {
            private Insets insets = new Insets(1, 1, 2, 1);
            public final GeneralPath getTip(final Insets insets, final int x, final int y, final int w, final int h) {
                GeneralPath path = new GeneralPath();
                int aw = w / 2;
                // Measured from y + h - 1, so the tip's point sits on the last pixel row.
                path.moveTo(x + aw - insets.bottom / 2, y + h - 1 - insets.bottom / 2);
                path.lineTo(x + aw, y + h - 1);
                path.lineTo(x + aw + insets.bottom / 2, y + h - 1 - insets.bottom / 2);
                path.closePath();
                return path;
            }
            public final RoundRectangle2D getRectangle(final Insets insets, final int x, final int y, final int w, final int h) {
                // Shortened by half the bottom inset so the rectangle's bottom edge meets the
                // tip's base.
                return new RoundRectangle2D.Double(x, y, w - 1, h - 1 - insets.bottom / 2, insets.bottom, insets.bottom);
            }
            public final Insets getInsets() {
                return insets;
            }
        };

        public abstract GeneralPath getTip(Insets insets, int x, int y, int w, int h);
        public abstract RoundRectangle2D getRectangle(Insets insets, int x, int y, int w, int h);
        public abstract Insets getInsets();
    }

    public CalloutBorder(final Side side, final Paint paint, final int scale) {
        this.paint = paint;
        this.scale = scale;
        this.side = side;
    }

    public CalloutBorder() {
        this(Side.TOP, Color.BLACK, 10);
    }

    public Insets getBorderInsets(final Component c) {
        Insets insets = side.getInsets();
        // A new Insets is built on each call, so the unit insets shared by the Side constant are
        // never scaled in place.
        return new Insets(insets.top * scale, insets.left * scale, insets.bottom * scale, insets.right * scale);
    }

    public Insets getBorderInsets(final Component c, final Insets insets) {
        insets.left = side.getInsets().left * scale;
        insets.right = side.getInsets().right * scale;
        insets.top = side.getInsets().top * scale;
        insets.bottom = side.getInsets().bottom * scale;
        return insets;
    }

    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int w, final int h) {
        // Requires a Graphics2D. The antialiasing hint, stroke and paint stay set on the passed
        // graphics after this method returns.
        Graphics2D g2 = ((Graphics2D) g);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Area area = getArea(x, y, w, h);
        g2.setStroke(new BasicStroke(1f));
        g2.setPaint(this.paint);
        g2.draw(area);
    }

    public Area getArea(final int x, final int y, final int w, final int h) {
        // Passing null is fine because getBorderInsets ignores the component.
        GeneralPath tip = side.getTip(getBorderInsets(null), x, y, w, h);
        RoundRectangle2D rectangle = side.getRectangle(getBorderInsets(null), x, y, w, h);
        Area area = new Area(rectangle);
        // draw strokes only the outline of the merged area; the interior is not filled.
        area.add(new Area(tip));
        return area;
    }

}
