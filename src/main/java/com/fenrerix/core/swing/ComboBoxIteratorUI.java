/*
 * A combo box look that shows only the selected item and steps to the next item on each left
 * click, wrapping past the last, with no popup. installUI attaches a mouse listener and a
 * repainting item listener, and uninstallUI removes the same two. paint draws the renderer
 * component of the selected item across the whole box. getPreferredSize takes the largest renderer
 * size over all items. The single rendererList is the list argument for every renderer call.
 */
package com.fenrerix.core.swing;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

// this is a read-only ComboBox that can behave like an iterator
public class ComboBoxIteratorUI<T> extends ComboBoxUI {
    private final MouseListener mouseListener;
    private JList<T> rendererList;
    private ItemListener itemListener;
    
    public ComboBoxIteratorUI() {
        mouseListener = new MouseListener() {
                // A release counts as a click only after a left press with no exit from the box in
                // between.
                private boolean pressed;
                
                public void mouseClicked(MouseEvent mouseEvent) {}

                public void mousePressed(MouseEvent mouseEvent) {
                    if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
                        this.pressed = true;
                    }
                }

                public void mouseReleased(MouseEvent mouseEvent) {
                    JComboBox<T> box = (JComboBox<T>) mouseEvent.getSource();
                    if (box.isEnabled() && SwingUtilities.isLeftMouseButton(mouseEvent) && this.pressed) {
                        this.pressed = false;
                        int currentItem = box.getSelectedIndex();
                        // Steps to the next item and wraps past the last. With 3 items, index 2
                        // gives (2+1)%3 = 0, and no selection (-1) gives 0, the first item. An
                        // empty box has nothing to step to.
                        if (box.getItemCount() > 0) {
                            int i = (currentItem + 1) % box.getItemCount();
                            box.setSelectedIndex(i);
                        }
                    }
                }

                public void mouseEntered(MouseEvent mouseEvent) {}

                // Clearing the flag means that a press, a drag out and back, and a release do not
                // step.
                public void mouseExited(MouseEvent mouseEvent) {
                    this.pressed = false;
                }
            };

            rendererList = new JList<T>();
    }
    
    public void installUI(JComponent c) {
        JComboBox<T> box = (JComboBox<T>) c;
        // As in the Basic UI, a missing or look-and-feel renderer and editor are replaced.
        if (box.getRenderer() == null || box.getRenderer() instanceof UIResource) {
            box.setRenderer(new BasicComboBoxRenderer.UIResource());
        }
        if (box.getEditor() == null || box.getEditor() instanceof UIResource) {
            box.setEditor(new BasicComboBoxEditor.UIResource());
        }
        c.addMouseListener(this.mouseListener);
        // Kept in a field so uninstallUI can remove this exact listener.
        this.itemListener = event -> c.repaint();
        box.addItemListener(this.itemListener);
    }

    public void uninstallUI(JComponent c) {
        c.removeMouseListener(this.mouseListener);
        ((JComboBox<T>) c).removeItemListener(this.itemListener);
    }

    public void paint(Graphics g, JComponent c) {
        // A copy is used so that the composite set below does not leak to the caller's graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        JComboBox<T> box = (JComboBox<T>) c;
        if (!box.isEnabled()) {
            // A disabled box is drawn at half opacity.
            g2d.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
        }
        
        // The selected item is rendered as if it were row 0, unselected and without focus.
        JComponent renderer =  (JComponent) box.getRenderer().getListCellRendererComponent(this.rendererList,
                box.getItemAt(box.getSelectedIndex()), 0, false, false);
        // The box's opacity, border and colours are copied onto the renderer so it looks like the
        // box itself.
        renderer.setOpaque(box.isOpaque());
        renderer.setBorder(box.getBorder());
        renderer.setForeground(box.getForeground());
        renderer.setBackground(box.getBackground());
        // Sized to the box, so the item fills its whole area.
        renderer.setSize(new Dimension(box.getWidth(), box.getHeight()));
        renderer.paint(g2d);
        g2d.dispose();
    }

    public Dimension getPreferredSize(JComponent c) {
       JComboBox<T> box = (JComboBox<T>) c;
        // 12 by 12 is the floor, and it is also the result for an empty box.
        Dimension dim = new Dimension(12, 12);
        for (int i = 0; i < box.getItemCount(); i++) {
            JComponent renderer =  (JComponent) box.getRenderer().getListCellRendererComponent(this.rendererList,
                    box.getItemAt(i), 0, false, false);
            // The border is set before measuring so its insets count, as they do in paint.
            renderer.setBorder(box.getBorder());
            
            int extent = renderer.getPreferredSize().width;
            if (extent > dim.width) {
               dim.width = extent;
           }
           extent = renderer.getPreferredSize().height;
           if (extent > dim.height) {
               dim.height = extent;
           }
       }
       return dim;
   }
   
   /**
    * There is no popup, so nothing is shown or hidden.
    */
   public void setPopupVisible(JComboBox comboBox, boolean v) {
   }

   public boolean isPopupVisible(JComboBox comboBox) {
       return false;
   }

   /**
    * Returning false keeps the box out of focus traversal.
    */
   public boolean isFocusTraversable(JComboBox comboBox) {
       return false;
   }
}
