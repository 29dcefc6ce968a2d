/*
 * Shows grey placeholder text in a text field while it is empty and unfocused. A focus listener
 * records focus and repaints, and paintComponent draws a throwaway JTextField carrying the prompt,
 * the field's font, border and background over the normal painting.
 */
package com.fenrerix.core.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class PromptTextField extends JTextField {

    private String prompt;
    private boolean focused;

    public PromptTextField() {
        addFocusListener(new FocusListener(){
            @Override
            public void focusGained(FocusEvent e) {
                focused = true;
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                focused = false;
                repaint();
            }
        });
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The prompt is drawn only when all three hold; typing or focusing hides it on the next
        // repaint.
        if (!focused && getDocument().getLength() == 0 && prompt != null) {
            final JTextField c = new JTextField();
            c.setBounds(getBounds());
            c.setBorder(getBorder());
            c.setText(prompt);
            c.setFont(getFont());
            c.setForeground(Color.GRAY);
            c.setBackground(getBackground());
            final Graphics g2 = g.create();
            // A copy of the graphics is used so the throwaway field cannot alter the state of the
            // caller's Graphics.
            c.paint(g2);
            g2.dispose();
        }
    }
}
