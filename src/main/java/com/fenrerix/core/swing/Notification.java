/*
 * Shows a small rounded message panel in the top right corner of a frame's layered pane. The
 * constructor lays out an icon column, up to three text rows and a column holding the Close and
 * action buttons. Callers set text, icon, sound and listeners, then call post(frame), whose
 * setVisible(true) sizes the panel, stacks it below the other notifications in LAYER and, when
 * there is no action button, starts a 5-second auto-hide. Hiding runs a timer that lowers opacity,
 * which paintComponent uses as alpha, then removes the panel and its resize listener and slides
 * the remaining notifications up to close the gap.
 */
package com.fenrerix.core.swing;

import com.fenrerix.core.AudioFeedback;
import com.fenrerix.core.OperatingSystem;
import com.fenrerix.core.image.ImageFX;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;

public class Notification extends JPanel {

    /**
     * Layer in the frame's JLayeredPane that every notification is added to; 501 lies above the
     * standard layers up to DRAG_LAYER (400), so notifications paint over popups and drags.
     */
    public static final Integer LAYER = 501;

    private final JLabel iconLabel;
    private final JLabel titleLabel;
    private final JLabel subtitleLabel;
    private final JLabel informativeTextLabel;
    /**
     * Set only by post; until then setVisible(true) attaches nothing and the fade has nothing to
     * remove from.
     */
    private JFrame frame;
    private final JButton actionButton;
    private final JButton otherButton;
    /**
     * Runs on a click on the panel or its text labels, before the panel hides; it may be null.
     */
    private ActionListener clickListener;
    /**
     * Holds first the fade timer and, once the panel is removed, the slide timer that moves the
     * remaining notifications; stopping it stops whichever is current.
     */
    private javax.swing.Timer fadeTimer;
    /**
     * Alpha for the background fill and outline in paintComponent; 0.9 on each show, lowered by
     * 0.1 per fade tick until at or below zero.
     */
    private float opacity;
    private final JPanel buttonPanel;
    /**
     * Keeps the panel 20 scaled pixels from the right edge when the root pane resizes, at its
     * current vertical offset. The cast holds because this listener is only added to the root
     * pane.
     */
    private ComponentAdapter resizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(final ComponentEvent e) {
            final JRootPane rootPane = (JRootPane)e.getComponent();
            setBounds(rootPane.getWidth()-getWidth()-20*ImageFX.getScaleFactor(), getY(), getWidth(), getHeight());
        }
    };
    /**
     * Y of the last placement made by attachToLayer; the resize listener keeps whatever y the
     * panel has at resize time.
     */
    private int verticalOffset;
    /**
     * Exists only while shown without an action button; it is stopped and nulled on hide so a
     * stale timer cannot hide a re-shown panel.
     */
    private javax.swing.Timer autoHideTimer;
    private AudioFeedback sound;
    /**
     * When true, post replaces the icon with one built from the frame's icon images.
     */
    private boolean useFrameIcon;

    public Notification() {
        // A click anywhere on the panel, its text labels included, runs the click listener first
        // with command "click", then starts the fade.
        final MouseAdapter clickAdapter = new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                if (clickListener!=null) {
                    clickListener.actionPerformed(new ActionEvent(Notification.this, 0, "click"));
                }
                setVisible(false);
            }
        };
        addMouseListener(clickAdapter);
        setOpaque(false);
        // Colors come from UIManager keys when the look and feel defines them, otherwise a light
        // green background and black text are used.
        final Color bg = (Color)UIManager.get("Notification.background");
        final Color fg = (Color)UIManager.get("Notification.foreground");
        setBackground(bg == null ? new Color(100, 255, 100): bg);
        setForeground(fg == null ? Color.BLACK: fg);
        final int factor = ImageFX.getScaleFactor();
        // Every pixel size in this class is multiplied by ImageFX.getScaleFactor(), so at factor 2
        // this 5-pixel margin becomes 10.
        setBorder(BorderFactory.createEmptyBorder(5*factor, 5*factor, 5*factor, 5*factor));
        setLayout(new GridBagLayout());

        otherButton = new JButton("Close");
        otherButton.setFocusable(false);
        otherButton.putClientProperty("JButton.buttonType", "textured");
        otherButton.putClientProperty( "JComponent.sizeVariant" , "small" );
        // Both buttons hide the panel; listeners added through addOtherListener and
        // addActionListener run beside this one.
        otherButton.addActionListener(ae -> setVisible(false));

        actionButton = new JButton();
        actionButton.setFocusable(false);
        // Hidden until a title is set or setHasActionButton(true) is called; its visibility
        // decides whether auto-hide is armed.
        actionButton.setVisible(false);
        actionButton.putClientProperty("JButton.buttonType", "textured");
        actionButton.putClientProperty( "JComponent.sizeVariant" , "small" );

        actionButton.addActionListener(ae-> setVisible(false));

        iconLabel = new JLabel();
        titleLabel = new JLabel();
        subtitleLabel = new JLabel();
        informativeTextLabel = new JLabel();
        final Font fo = titleLabel.getFont();
        final float size = fo.getSize2D();
        titleLabel.setFont(fo.deriveFont(Font.BOLD, size));
        subtitleLabel.setFont(fo.deriveFont(Font.BOLD, size*0.9f));
        informativeTextLabel.setFont(fo.deriveFont(size*0.9f));
        // Text rows start hidden; the setters show a row only for non-empty text, so absent rows
        // take no space and are left out of the size sums in setVisible.
        titleLabel.setVisible(false);
        subtitleLabel.setVisible(false);
        informativeTextLabel.setVisible(false);
        titleLabel.addMouseListener(clickAdapter);
        subtitleLabel.addMouseListener(clickAdapter);
        informativeTextLabel.addMouseListener(clickAdapter);

        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder());
        // Two stacked rows, Close above the action button, with a 3-pixel (scaled) gap except on
        // macOS.
        final GridLayout gridLayout = OperatingSystem.isMac() ? new GridLayout(2, 1, 0, 0) : new GridLayout(2, 1, 3*factor, 3*factor);
        buttonPanel.setLayout(gridLayout);
        buttonPanel.add(otherButton);
        buttonPanel.add(actionButton);

        final GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0d;
        c.ipadx = 5*factor;
        // Column 0 holds the icon spanning all three text rows, anchored to the top.
        c.gridheight = 3;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 2*factor, 0, 2*factor);
        add(iconLabel, c);

        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 1d;
        // Column 1 takes the spare width, one text row per gridy 0 to 2.
        c.weightx = 2d;
        c.gridheight = 1;
        c.gridx = 1;
        c.gridy = 0;
        add(titleLabel, c);

        c.gridx = 1;
        c.gridy = 1;
        add(subtitleLabel, c);

        c.gridx = 1;
        c.gridy = 2;
        add(informativeTextLabel, c);

        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0d;
        c.gridx = 2;
        c.gridy = 0;
        c.gridheight = 3;
        // Column 2 holds the button panel spanning all three rows, with no extra width.
        add(buttonPanel, c);
    }

    /**
     * Convenience builder with no subtitle, icon or action button; the caller still needs post to
     * show it.
     */
    public static Notification create(final String title, final String informativeText, final AudioFeedback sound) {
        final Notification notification = new Notification();
        notification.setTitle(title);
        notification.setInformativeText(informativeText);
        notification.setSound(sound);
        return notification;
    }

    public void setSound(final AudioFeedback sound) {
        this.sound = sound;
    }

    public ActionListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(final ActionListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addActionListener(final ActionListener listener) {
        this.actionButton.addActionListener(listener);
    }

    public void addOtherListener(final ActionListener listener) {
        this.otherButton.addActionListener(listener);
    }

    public void setTitle(final String title) {
        this.titleLabel.setText(title);
        this.titleLabel.setToolTipText(title);
        // A null or empty title hides the row while keeping the text and tooltip set to that
        // value.
        this.titleLabel.setVisible(title != null && !title.isEmpty());
    }

    public void setSubtitle(final String subtitle) {
        this.subtitleLabel.setText(subtitle);
        this.subtitleLabel.setToolTipText(subtitle);
        this.subtitleLabel.setVisible(subtitle != null && !subtitle.isEmpty());
    }

    public void setInformativeText(final String informativeText) {
        this.informativeTextLabel.setText(informativeText);
        this.informativeTextLabel.setToolTipText(informativeText);
        this.informativeTextLabel.setVisible(informativeText != null && !informativeText.isEmpty());
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public String getSubtitle() {
        return subtitleLabel.getText();
    }

    public String getInformativeText() {
        return informativeTextLabel.getText();
    }

    public void setHasActionButton(final boolean hasActionButton) {
        this.actionButton.setVisible(hasActionButton);
    }

    public boolean getHasActionButton() {
        return this.actionButton.isVisible();
    }

    /**
     * Setting a title always shows the action button, which also turns off the 5-second auto-hide
     * on the next show.
     */
    public void setActionButtonTitle(final String actionButtonTitle) {
        this.actionButton.setText(actionButtonTitle);
        setHasActionButton(true);
    }

    public String getActionButtonTitle() {
        return this.actionButton.getText();
    }

    public void setOtherButtonTitle(final String otherButtonTitle) {
        this.otherButton.setText(otherButtonTitle);
    }

    public String getOtherButtonTitle() {
        return this.otherButton.getText();
    }

    public void setIcon(final Icon icon) {
        this.iconLabel.setIcon(icon);
    }

    public Icon getIcon() {
        return this.iconLabel.getIcon();
    }

    public boolean isUseFrameIcon() {
        return useFrameIcon;
    }

    public void setUseFrameIcon(final boolean useFrameIcon) {
        this.useFrameIcon = useFrameIcon;
    }

    /**
     * With useFrameIcon set, frame must be non-null because its icon images are read before
     * anything else.
     */
    public void post(final JFrame frame) {
        this.frame = frame;
        if (useFrameIcon) {
            final List<Image> iconImages = this.frame.getIconImages();
            // Slot i receives a frame icon exactly 32·2^i pixels wide: with three frame icons, the
            // slots take widths 32, 64 and 128; slots with no match stay null.
            final Image[] targetImages = new Image[iconImages.size()];
            for (final Image image : iconImages) {
                for (int i=0; i<targetImages.length; i++) {
                    if (image.getWidth(null) == 32*(1<<i)) {
                        targetImages[i] = image;
                    }
                }
            }
            setIcon(new MultiResolutionIcon(targetImages));
        }
        // Showing does the sizing, stacking, sound and auto-hide work in the override below.
        setVisible(true);
    }

    @Override
    public void setVisible(final boolean visible) {
        if (visible) {
            // The sound plays on every show, not only the first.
            if (sound!=null)
                sound.play();
            if (actionButton.isVisible()||otherButton.isVisible()) {
                // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the
                // buttons when the panel is narrow.
                buttonPanel.setMinimumSize(buttonPanel.getPreferredSize());
            }
            if (iconLabel.isVisible())
                iconLabel.setMinimumSize(iconLabel.getPreferredSize());
            final int scale = ImageFX.getScaleFactor();
            // Text width is capped at 300·scale so long messages do not widen the panel without
            // limit; the tooltips set by the setters still hold the full text.
            final int maxWidth = 300*scale;
            titleLabel.setMaximumSize(new Dimension(maxWidth, titleLabel.getPreferredSize().height));
            subtitleLabel.setMaximumSize(new Dimension(maxWidth, subtitleLabel.getPreferredSize().height));
            informativeTextLabel.setMaximumSize(new Dimension(maxWidth, informativeTextLabel.getPreferredSize().height));
            // Sum of the heights of the visible text rows, since they stack in one column.
            final int contentHeight =
                      (titleLabel.isVisible() ? titleLabel.getPreferredSize().height : 0)
                            + (subtitleLabel.isVisible() ? subtitleLabel.getPreferredSize().height : 0)
                            + (informativeTextLabel.isVisible() ? informativeTextLabel.getPreferredSize().height : 0);
                // Insets plus the tallest of buttons, icon and stacked text; at scale 1 with
                // buttons 48, icon 32 and two rows of 16 and 14, the height is 5 + 5 + max(48,
                // max(32, 30)) = 58.
                final int prefHeight = getBorder().getBorderInsets(this).top
                                          + getBorder().getBorderInsets(this).bottom
                                          + Math.max((actionButton.isVisible()||otherButton.isVisible())?buttonPanel.getPreferredSize().height:0,
                                                Math.max(iconLabel.getPreferredSize().height, contentHeight));
                final int widthOfTexts = Math.max(titleLabel.isVisible() ? titleLabel.getPreferredSize().width: 0,
                                                  Math.max(subtitleLabel.isVisible() ? subtitleLabel.getPreferredSize().width: 0,
                                                           informativeTextLabel.isVisible() ? informativeTextLabel.getPreferredSize().width: 0));
                // At scale 1 with text 400 wide, buttons 70, a visible 32-pixel icon: 5 + 5 +
                // min(400, 300) + 70 + 32 + 15 + 12 = 439; the fixed 12 covers the icon label's
                // insets and ipadx.
                final int prefWidth = getBorder().getBorderInsets(this).left
                                          + getBorder().getBorderInsets(this).right
                                          + Math.min(widthOfTexts, maxWidth)
                                          + Math.max(otherButton.getPreferredSize().width,
                                                     actionButton.getPreferredSize().width)
                                          + iconLabel.getPreferredSize().width + (iconLabel.isVisible()?15*scale:0) + 2*scale*6;
            // While the panel is still shown, fadeTimer is its fade, which would hide it again, so
            // it stops; once hidden, it is the slide of the others, which runs on. The fade leaves
            // opacity at or below zero, so it is reset here or a re-shown panel would paint
            // invisibly.
            if (fadeTimer != null && isVisible())
                fadeTimer.stop();
            opacity = 0.9f;
            // Width never drops below 250·scale, so a short message still gets a panel of the
            // usual size.
            final Dimension dimension = new Dimension(Math.max(prefWidth, 250*scale), prefHeight);
            setPreferredSize(dimension);
            setSize(dimension);
            // Positions the panel before it is shown, so it appears directly in its stacked slot.
            attachToLayer();
            super.setVisible(true);
            if (autoHideTimer != null)
                autoHideTimer.stop();
            // A notification with an action button stays until the user responds or code hides it.
            if (!getHasActionButton()) {
                autoHideTimer = new javax.swing.Timer(5_000, ae -> setVisible(false));
                autoHideTimer.start();
            }
        } else {
            // Hiding first cancels any pending auto-hide, then fades out rather than disappearing
            // at once.
            if (autoHideTimer != null) {
                autoHideTimer.stop();
                autoHideTimer = null;
            }
            if (fadeTimer != null)
                fadeTimer.stop();
            // Every 30 ms opacity drops by 0.1, so from 0.9 the fade lasts roughly nine or ten
            // ticks, about 300 ms.
            fadeTimer = new javax.swing.Timer(30, null);
            fadeTimer.addActionListener(e -> {
                opacity-=0.1f;
                if (opacity <= 0 && fadeTimer != null) {
                    fadeTimer.stop();
                    // Calls the JPanel version directly, because this override would start another
                    // fade instead of hiding.
                    super.setVisible(false);
                    if (frame!=null) {
                        frame.getLayeredPane().remove(this);
                        frame.getRootPane().removeComponentListener(resizeListener);
                    }
                    if (frame!=null) {
                        // slide the remaining notifications up to close the gap
                        final JLayeredPane layeredPane = frame.getLayeredPane();
                        // Collected after this panel is removed, so only the notifications that
                        // stay are restacked.
                        final List<Notification> notifications = Arrays.stream(layeredPane.getComponentsInLayer(LAYER)).filter(c-> c instanceof Notification).map(c -> ((Notification) c)).collect(Collectors.toList());
                        final JRootPane rootPane = frame.getRootPane();
                        int offset = 0;
                        final List<Rectangle> destinationBounds = new ArrayList<>();
                        for (Notification notification : notifications) {
                            // Each destination is 20·scale from the right edge and 5·scale below
                            // the previous one's bottom; at scale 1 with heights 58 and 40, the
                            // targets are y 5 and y 68.
                            final Rectangle bounds = new Rectangle(rootPane.getWidth() - notification.getWidth() - 20 * ImageFX.getScaleFactor(),
                                                             offset + 5 * ImageFX.getScaleFactor(),
                                                             notification.getWidth(),
                                                             notification.getHeight());
                            destinationBounds.add(bounds);
                            offset = (int)(bounds.getY() + bounds.getHeight());
                        }
                        if (fadeTimer != null)
                            fadeTimer.stop();
                        // Reuses fadeTimer for the slide so a later show or hide of this panel can
                        // stop it.
                        fadeTimer = new javax.swing.Timer(10, null);
                        fadeTimer.addActionListener(e1-> {
                            boolean placed = true;
                            for (int i=0; i<notifications.size(); i++) {
                                final Notification notification = notifications.get(i);
                                final Rectangle bounds = notification.getBounds();
                                final Rectangle destBounds = destinationBounds.get(i);
                                if (bounds.y != destBounds.y) {
                                    if (Math.abs(bounds.y - destBounds.y) < 4) {
                                        bounds.y = destBounds.y;
                                    } else {
                                        // Moves 4 pixels per 10 ms tick toward the target (the
                                        // sign of the gap shifted left by 2); a gap under 4 snaps
                                        // straight to the target, so y 70 toward 5 passes 66, 62
                                        // and so on to 6, then snaps to 5.
                                        bounds.y += ((int)Math.signum(destBounds.y - bounds.y))<<2;
                                    }
                                }
                                if (bounds.x != destBounds.x) {
                                    if (Math.abs(bounds.x - destBounds.x) < 4) {
                                        bounds.x = destBounds.x;
                                    } else {
                                        bounds.x += ((int)Math.signum(destBounds.x - bounds.x))<<2;
                                    }
                                }
                                notification.setBounds(bounds);
                                // Stays true only if every notification has reached its target on
                                // this tick.
                                placed &= bounds.getLocation().equals(destBounds.getLocation());
                            }
                            // Stops once every notification has reached its place.
                            if (placed && fadeTimer != null)
                                fadeTimer.stop();
                            Notification.this.repaint();
                        });
                        // Coalescing drops queued ticks if the event thread falls behind, so the
                        // fade or slide does not jump in bursts.
                        fadeTimer.setCoalesce(true);
                        fadeTimer.setRepeats(true);
                        fadeTimer.start();
                    }
                }
                // Repaints so paintComponent picks up the lowered opacity.
                repaint();
            });
            fadeTimer.setCoalesce(true);
            fadeTimer.setRepeats(true);
            fadeTimer.start();
        }
    }

    /**
     * Places the panel 20 scaled pixels from the right edge and 5·scale below the lowest other
     * notification already in the layer, or at y 0 when there is none. It is added to the layer
     * only if not already there.
     */
    private void attachToLayer() {
        if (frame!=null) {
            if (frame != null) {
                final int x = frame.getRootPane().getWidth() - getWidth() - 20 * ImageFX.getScaleFactor();
                if (frame != null) {
                    // place below the lowest other notification already shown
                    verticalOffset = 0;
                    for (final Component layerComponent : frame.getLayeredPane().getComponentsInLayer(LAYER)) {
                        if (layerComponent instanceof Notification && layerComponent != this
                                && layerComponent.getY() + layerComponent.getHeight() > verticalOffset) {
                            // Each notification lower than the current offset pushes it to that
                            // notification's bottom plus 5·scale; at scale 1 with one panel at y
                            // 0, height 58, this one goes to y 63.
                            verticalOffset = layerComponent.getY() + layerComponent.getHeight() + 5 * ImageFX.getScaleFactor();
                        }
                    }
                }
                setBounds(x,
                          verticalOffset,
                          getWidth(),
                          getHeight());
            }
            final JLayeredPane layeredPane = frame.getLayeredPane();
            boolean found = false;
            for (final Component layerComponent : layeredPane.getComponentsInLayer(LAYER)) {
                if (layerComponent == this) {
                    found = true;
                    break;
                }
            }
            // A panel already in the layer, such as one shown again while visible, is not added a
            // second time.
            if (!found) {
                layeredPane.add(this, LAYER);
            }
            // Keeps the panel on the right edge while the frame is resized.
            frame.getRootPane().addComponentListener(resizeListener);
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D)g;
        // The panel is not opaque, so the corners outside the rounded shape stay transparent and
        // the alpha lets the frame show through the fill.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setPaint(getBackground());
        final int factor = ImageFX.getScaleFactor();
        final int roundedBorder = 10 * factor;
        // The shape is inset by one scaled pixel on the right and bottom so the outline drawn next
        // stays inside the bounds.
        g2.fillRoundRect(0, 0, getWidth() - 1* factor, getHeight() - 1 * factor, roundedBorder, roundedBorder);
        g2.setColor(getBackground().darker());
        g2.setStroke(new BasicStroke(0.5f*factor));
        g2.drawRoundRect(0, 0, getWidth() - 1* factor, getHeight() - 1 * factor, roundedBorder, roundedBorder);
        super.paintComponent(g2);
    }
}
