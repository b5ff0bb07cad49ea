/*
 * Non-opaque Swing panel that paints a vertical gradient inside a rounded rectangle. The gradient
 * uses the two constructor colors, or the panel's background and foreground when either is null.
 */
package com.galrinia.galrinia.atualizador.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public final class EPanel extends JPanel {

    private Color color1;
    private Color color2;

    public EPanel() {
        // Non-opaque so the area outside the rounded corners shows the parent.
        setOpaque(false);
    }

    public EPanel(Color color1, Color color2) {
        setOpaque(false);
        this.color1 = color1;
        this.color2 = color2;
    }

    @Override
    protected void paintComponent(Graphics grphcs) {
        super.paintComponent(grphcs);
        Color gradient1 = getBackground();
        Color gradient2 = getForeground();
        if (color1 != null && color2 != null) {
            gradient1 = color1;
            gradient2 = color2;
        }
        Graphics2D g2 = (Graphics2D) grphcs;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        GradientPaint g = new GradientPaint(0, 0, gradient1, 0, getHeight(), gradient2);
        g2.setPaint(g);
        // Arcs of 20 pixels round the corners; the fill covers the whole panel bounds.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
    }
}
