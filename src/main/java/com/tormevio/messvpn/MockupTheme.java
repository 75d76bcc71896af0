/*
 * Paints the dark look of a desktop VPN window with Java2D. It draws a gradient backdrop with soft
 * elliptical glows, translucent rounded panels, a two-tone wordmark, small line icons, a breathing
 * status dot, a state caption and a round power button. Static helpers (graphics setup, alpha,
 * mix, the cssBezier easing and textSweep) are shared by the nested components. Every animation
 * reads System.nanoTime at paint time, so it moves only when something repaints. PowerButton's
 * Swing timer repaints it and its parent about every 8 ms while it is showing and not covered.
 * Most helpers draw on a copy of the Graphics2D and dispose it; brand instead changes the caller's
 * font and paint.
 */
package com.tormevio.messvpn;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.Timer;

final class MockupTheme {
    /**
     * WHITE is the wordmark's text colour and GREEN the connected caption colour.
     */
    static final Color WHITE = new Color(0xf4, 0xfa, 0xff);
    static final Color MUTED = new Color(0x9c, 0xb8, 0xd3);
    static final Color GREEN = new Color(0x4b, 0xd4, 0x6d);

    private MockupTheme() {
    }

    /**
     * Returns a new Graphics2D copy with shape and text antialiasing and pure stroke control. The
     * caller owns the copy and must dispose it, as each paint method here does, so these hints
     * never stay on the Swing-supplied context.
     */
    static Graphics2D graphics(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    /**
     * Fills the area with a diagonal three-stop gradient from the top-left corner to (0.53·width,
     * height), then adds two translucent radial glows; the second is painted last, so it lies over
     * the first where they overlap.
     */
    static void background(Graphics2D g, int width, int height) {
        g.setPaint(new LinearGradientPaint(0, 0, width * 0.53f, height, new float[]{0, .53f, 1},
                new Color[]{new Color(0x0b1c36), new Color(0x152b49), new Color(0x1b1c49)}));
        g.fillRect(0, 0, width, height);
        ellipseGlow(g, width, height, .95f, .30f, .92f, .85f, new Color(72, 54, 119, 107), null);
        ellipseGlow(g, width, height, .25f, .33f, .97f, .69f, new Color(65, 86, 119, 128), new Color(42, 67, 107, 48));
    }

    /**
     * Draws one glow as a unit circle in scaled space: translating to (width·ox, height·oy) and
     * scaling by (width·rx, height·ry) turns the radius-1 gradient and the (-1,-1,2,2) circle into
     * an ellipse with half-axes width·rx and height·ry. For example, on a 400×300 background the
     * first glow centres at (380, 90) with half-axes 368 and 255. With c1 null the colour fades
     * out by 88% of the radius; otherwise it passes through c1 at 64% and fades out by 91%. The
     * copy keeps the transform off g.
     */
    private static void ellipseGlow(Graphics2D g, int width, int height, float ox, float oy, float rx,
                                    float ry, Color c0, Color c1) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(width * ox, height * oy);
        g2.scale(width * rx, height * ry);
        Paint paint = c1 == null
                ? new RadialGradientPaint(0, 0, 1, new float[]{0, .88f, 1}, new Color[]{c0, alpha(c0, 0), alpha(c0, 0)})
                : new RadialGradientPaint(0, 0, 1, new float[]{0, .64f, .91f, 1},
                new Color[]{c0, c1, alpha(c0, 0), alpha(c0, 0)});
        g2.setPaint(paint);
        g2.fill(new Ellipse2D.Double(-1, -1, 2, 2));
        g2.dispose();
    }

    /**
     * Fills a rounded rectangle over (0,0,width,height). The radius is doubled because
     * RoundRectangle2D takes arc diameters. Collapsed panels get a flat translucent colour chosen
     * by hover. Expanded panels ignore hover and get a gradient, a clipped glow and two faint edge
     * lines.
     */
    static void surface(Graphics2D g, int width, int height, int radius, boolean expanded, boolean hovered) {
        Graphics2D g2 = (Graphics2D) g.create();
        Shape shape = new RoundRectangle2D.Float(0, 0, width, height, radius * 2, radius * 2);
        if (expanded) {
            // The gradient spans only the top 45% of the height. Math.max(1, …) keeps the start
            // and end points apart, because LinearGradientPaint rejects equal points when a size
            // is zero.
            g2.setPaint(new LinearGradientPaint(0, 0, Math.max(1, width), Math.max(1, height * .45f),
                    new float[]{0, .54f, 1}, new Color[]{new Color(51, 67, 101, 158),
                    new Color(43, 58, 93, 158), new Color(38, 52, 88, 163)}));
        } else {
            g2.setColor(hovered ? new Color(40, 61, 92, 102) : new Color(29, 71, 101, 82));
        }
        g2.fill(shape);
        if (expanded) {
            // Clipping to the rounded shape keeps the oversized glow (1.10 of the height) and the
            // edge lines inside the corners.
            g2.clip(shape);
            ellipseGlow(g2, width, height, .11f, .08f, .78f, 1.10f, new Color(96, 113, 159, 22), null);
            g2.setColor(new Color(114, 132, 178, 16));
            // The lines sit half a pixel inside the top and bottom edges, so a 1-pixel stroke
            // lands on a single pixel row; they stop one radius short of each corner.
            g2.draw(new Line2D.Float(radius, .5f, width - radius, .5f));
            g2.setColor(new Color(14, 24, 53, 31));
            g2.draw(new Line2D.Float(radius, height - .5f, width - radius, height - .5f));
        }
        g2.dispose();
    }

    static void serverSurface(Graphics2D g, int width, int height, boolean selected, boolean hovered) {
        // Defaults the selected corner radius to 13.
        serverSurface(g, width, height, selected, hovered, 13);
    }

    /**
     * Unselected rows fall back to the collapsed surface. Selected rows get a stronger gradient
     * and a 1-pixel outline; the shape is inset by half a pixel and shrunk by one so the stroke
     * stays within the bounds.
     */
    static void serverSurface(Graphics2D g, int width, int height, boolean selected, boolean hovered, int radius) {
        if (!selected) {
            surface(g, width, height, 13, false, hovered);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        Shape shape = new RoundRectangle2D.Float(.5f, .5f, width - 1f, height - 1f, radius * 2, radius * 2);
        g2.setPaint(new LinearGradientPaint(0, 0, Math.max(1, width), Math.max(1, height),
                new float[]{0, .5f, 1}, new Color[]{new Color(61, 82, 121, 195),
                new Color(53, 72, 109, 195), new Color(46, 64, 102, 195)}));
        g2.fill(shape);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(new Color(135, 189, 231, 102));
        g2.draw(shape);
        g2.dispose();
    }

    /**
     * Keeps the RGB and sets a new alpha clamped to 0..255, so callers can pass computed values
     * such as (int)(255·phase) unchecked; 300 becomes 255 and -5 becomes 0.
     */
    static Color alpha(Color color, int value) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, value)));
    }

    /**
     * Builds a horizontal shimmer whose bright centre moves with time. phase runs from 0 to 1
     * every 1.7 seconds, carrying the highlight from centre − 0.5·width to centre + 1.5·width. The
     * stops lie ±0.33·width around it, and past them the colour stays the muted base. With centre
     * 0 and width 100 at phase 0.25, the highlight is at x = -50 + 50 = 0. The paint must be
     * rebuilt on every repaint for the sweep to move.
     */
    static Paint textSweep(float centre, float width) {
        float sweepWidth = Math.max(1, width);
        double phase = (System.nanoTime() / 1_000_000_000.0 % 1.7) / 1.7;
        float x = centre + (float) (-.5 * sweepWidth + 2 * sweepWidth * phase);
        return new LinearGradientPaint(x - .33f * sweepWidth, 0, x + .33f * sweepWidth, 0,
                new float[]{0, .5f, 1},
                new Color[]{MUTED, new Color(0xe5, 0xef, 0xf9), MUTED});
    }

    /**
     * Evaluates a cubic-bezier easing curve with end points (0,0) and (1,1). Twenty-eight
     * bisection steps find the parameter t whose x matches the input, and the curve's y at that t
     * is returned. Bisection needs x(t) to rise, which holds while x1 and x2 are in 0..1, as in
     * every call here. Inputs outside 0..1 return the end values. After 28 halvings the interval
     * is below 4e-9.
     */
    static double cssBezier(double x, double x1, double y1, double x2, double y2) {
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        double low = 0;
        double high = 1;
        double t = 0;
        for (int i = 0; i < 28; i++) {
            t = (low + high) / 2;
            double inverse = 1 - t;
            double current = 3 * inverse * inverse * t * x1
                    + 3 * inverse * t * t * x2 + t * t * t;
            if (current < x) low = t;
            else high = t;
        }
        // t is the last midpoint tested, so the result is within one final interval of the exact
        // parameter.
        double inverse = 1 - t;
        return 3 * inverse * inverse * t * y1 + 3 * inverse * t * t * y2 + t * t * t;
    }

    /**
     * Interpolates each RGB channel linearly, with progress clamped to 0..1. The result is always
     * opaque, because the input alphas are dropped. Mixing (0,0,0) with (255,100,50) at 0.5 gives
     * (128,50,25).
     */
    static Color mix(Color from, Color to, double progress) {
        double p = Math.max(0, Math.min(1, progress));
        return new Color(
                (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * p),
                (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * p),
                (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * p));
    }

    /**
     * Draws "Mess " in WHITE, then "VPN" right after it at a position measured from the font
     * metrics. "VPN" takes a four-stop gradient that runs diagonally across its width and size
     * pixels down. The font and paint are set on g itself and stay changed. Keeping vpnWidth at
     * least 1 keeps the gradient points apart.
     */
    static void brand(Graphics2D g, int x, int baseline, int size) {
        g.setFont(new Font("Segoe UI", Font.BOLD, size));
        g.setColor(WHITE);
        g.drawString("Mess ", x, baseline);
        int accent = x + g.getFontMetrics().stringWidth("Mess ");
        int vpnWidth = Math.max(1, g.getFontMetrics().stringWidth("VPN"));
        g.setPaint(new LinearGradientPaint(accent, 0, accent + vpnWidth, size,
                new float[]{0, .30f, .67f, 1}, new Color[]{new Color(0x87c9ec),
                new Color(0x71ade0), new Color(0x607fc7), new Color(0x585fb1)}));
        g.drawString("VPN", accent, baseline);
    }

    /**
     * Draws one of four outline icons in a 19-pixel box at (x,y): "mess", "telegram" or "update",
     * or for any other kind a globe of a circle, an inner ellipse and an equator. kind must not be
     * null, since equals is called on it. The 1.7 stroke is in grid units, about 1.35 pixels after
     * scaling.
     */
    static void menuIcon(Graphics2D g, String kind, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        // Scales the icon's 24-unit grid down to 19 pixels.
        final double svgScale = 19.0 / 24.0;
        g2.translate(x, y);
        g2.scale(svgScale, svgScale);
        g2.setColor(new Color(0xaa, 0xbb, 0xd7));
        g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D path = new Path2D.Double();
        if (kind.equals("mess")) {
            path.moveTo(4, 5);
            path.lineTo(20, 5);
            path.lineTo(20, 17);
            path.lineTo(9, 17);
            path.lineTo(4, 20);
            path.closePath();
            g2.draw(path);
            g2.drawLine(8, 10, 16, 10);
            g2.drawLine(8, 14, 13, 14);
        } else if (kind.equals("telegram")) {
            path.moveTo(21, 3);
            path.lineTo(12.2, 21);
            path.lineTo(8.4, 13.3);
            path.lineTo(3, 10.8);
            path.closePath();
            g2.draw(path);
            g2.draw(new Line2D.Double(8.4, 13.3, 16.6, 6.4));
        } else if (kind.equals("update")) {
            // The arc starts at -40° and sweeps 280° clockwise, leaving an 80° gap centred on the
            // right side; the arrowhead path sits in the top-right corner.
            g2.draw(new Arc2D.Double(4, 4, 16, 16, -40, -280, Arc2D.OPEN));
            path.moveTo(15, 4);
            path.lineTo(20, 4);
            path.lineTo(20, 9);
            g2.draw(path);
        } else {
            g2.draw(new Ellipse2D.Double(3, 3, 18, 18));
            g2.draw(new Ellipse2D.Double(8, 3, 8, 18));
            g2.drawLine(3, 12, 21, 12);
        }
        g2.dispose();
    }

    /**
     * A logo row: a 28-pixel icon, then the wordmark 8 pixels later, either centred as a group or
     * placed at the left inset. The text goes through TextMotion.paint under the key "brand", with
     * a callback that calls brand at x + 36 (28 for the icon plus 8 for the gap).
     */
    static final class Brand extends JComponent {
        private final Image icon;
        private final boolean leftAligned;

        Brand(Image icon) { this(icon, false); }

        Brand(Image icon, boolean leftAligned) {
            this.icon = icon;
            this.leftAligned = leftAligned;
            setPreferredSize(new Dimension(190, 44));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = MockupTheme.graphics(graphics);
            g.setFont(new Font("Segoe UI", Font.BOLD, 22));
            // The width is measured in the same bold 22 font that brand uses, so the group is
            // centred on what is actually drawn.
            int textWidth = 28 + 8 + g.getFontMetrics().stringWidth("Mess VPN");
            int x = leftAligned ? getInsets().left : (getWidth() - textWidth) / 2;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(icon, x, (getHeight() - 28) / 2, 28, 28, null);
            // Centres the font's line height vertically, then adds the ascent to get the baseline.
            int baseline = (getHeight() - g.getFontMetrics().getHeight()) / 2
                    + g.getFontMetrics().getAscent();
            TextMotion.paint(g, this, "brand", "Mess VPN",
                    graph -> MockupTheme.brand(graph, x + 36, baseline, 22));
            g.dispose();
        }
    }

    /**
     * A status icon that is 19 pixels at ratio 1. It draws a soft radial halo of radius 9 and a
     * 7-pixel core, both faded by a clock-driven phase. Width and height follow ratio, rounded.
     */
    static final class StatusDot implements Icon {
        private Color color = new Color(0xf1, 0x6e, 0x80);
        private float ratio = 1f;

        void ratio(float value) { ratio = value; }
        void color(Color value) { color = value; }
        @Override public int getIconWidth() { return Math.round(19 * ratio); }
        @Override public int getIconHeight() { return Math.round(19 * ratio); }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = MockupTheme.graphics(graphics);
            // Translating before scaling makes the 19-unit drawing scale about the icon's top-left
            // corner.
            g.translate(x, y);
            g.scale(ratio, ratio);
            float cx = 9.5f;
            float cy = 9.5f;
            double time = System.nanoTime() / 1_000_000_000.0;
            // A raised cosine between 0.66 and 1.0 with a 2.6-second period. At time 0 it is 0.66,
            // giving a core alpha of 168; at 1.3 s it reaches 1.0, giving 255. The dot only pulses
            // while something repaints it.
            double phase = .66 + .34 * (1 - Math.cos(Math.PI * 2 * time / 2.6)) / 2;
            g.setPaint(new RadialGradientPaint(cx, cy, 9, new float[]{0, .40f, 1},
                    new Color[]{alpha(color, (int) (100 * phase)),
                            alpha(color, (int) (45 * phase)), alpha(color, 0)}));
            g.fill(new Ellipse2D.Float(cx - 9, cy - 9, 18, 18));
            g.setColor(alpha(color, (int) (255 * phase)));
            g.fill(new Ellipse2D.Float(cx - 3.5f, cy - 3.5f, 7, 7));
            g.dispose();
        }
    }

    /**
     * A one-line caption drawn as centred glyph outlines. State 3 means retry disconnect, 2
     * connected, 1 connecting and anything else not connected, in English or Russian as
     * UiText.english() decides. Connecting uses the moving textSweep. Other states fade alpha from
     * 0.55 to 1 over 360 ms after a change.
     */
    static final class Caption extends JComponent {
        private int state;
        /**
         * Records the time of the last real change. Repeated calls with the same state leave it
         * alone, so the fade does not restart, though they still repaint.
         */
        private long changedAt = System.nanoTime();
        Caption() {
            setPreferredSize(new Dimension(300, 27));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 27));
        }
        void state(int value) {
            if (state != value) {
                state = value;
                changedAt = System.nanoTime();
            }
            repaint();
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = MockupTheme.graphics(graphics);
            TextMotion.paint(g, this, "caption", List.of(state, UiText.english()), this::paintText);
            g.dispose();
        }

        private void paintText(Graphics2D g) {
            Graphics2D text = (Graphics2D) g.create();
            // The font size scales with height against the 27-pixel preferred height: 15 at 27
            // pixels, 20 at 36.
            float fontSize = 15f * getHeight() / 27f;
            text.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 15).deriveFont(fontSize));
            String value = state == 3
                    ? (UiText.english() ? "RETRY DISCONNECT" : "ПОВТОРИТЬ ОТКЛЮЧЕНИЕ")
                    : state == 2 ? (UiText.english() ? "CONNECTED" : "ПОДКЛЮЧЕНО")
                    : state == 1 ? (UiText.english() ? "CONNECTING…" : "ПОДКЛЮЧЕНИЕ…")
                    : (UiText.english() ? "NOT CONNECTED" : "НЕ ПОДКЛЮЧЕНО");
            // Using the glyph outline gives the exact ink bounds, so the text is centred on its
            // visible shape rather than on the font's ascent and descent. Subtracting bounds.getX
            // and getY cancels the outline's offset from its origin.
            GlyphVector glyphs = text.getFont().createGlyphVector(text.getFontRenderContext(), value);
            Shape outline = glyphs.getOutline();
            Rectangle2D bounds = outline.getBounds2D();
            double x = (getWidth() - bounds.getWidth()) / 2.0 - bounds.getX();
            double y = (getHeight() - bounds.getHeight()) / 2.0 - bounds.getY();
            text.translate(x, y);
            if (state == 1) {
                // After the translate the text spans 0 to its width, so a sweep centred at 0
                // travels across it and beyond.
                text.setPaint(textSweep(0, (float) bounds.getWidth()));
            } else {
                // Example: 180 ms after a change, elapsed is 0.5, the ease gives about 0.80, and
                // alpha is about 0.55 + 0.45·0.80 ≈ 0.91. Green is used for state 2 and a pinkish
                // red for the others.
                double elapsed = Math.min(1, (System.nanoTime() - changedAt) / 360_000_000.0);
                float alpha = (float) (.55 + .45 * cssBezier(elapsed, .25, .1, .25, 1));
                text.setColor(alpha(state == 2 ? GREEN : new Color(0xef, 0x9a, 0xa2),
                        (int) (255 * alpha)));
            }
            text.fill(outline);
            text.dispose();
        }
    }

    /**
     * Times the connecting pulse so that leaving the connecting state finishes the current
     * 1.7-second cycle instead of snapping back. All times are nanoTime readings supplied by the
     * caller.
     */
    static final class ConnectionPulse {
        private static final long CONNECTING_CYCLE_NANOS = 1_700_000_000L;
        private boolean connecting;
        private boolean active;
        private long originNanos;
        private long endNanos;

        /**
         * A repeated value is ignored. Restarting while an earlier pulse is still finishing keeps
         * its origin, so the wave continues without a jump; only a fresh start resets it. Stopping
         * rounds the elapsed time up to whole cycles: stopping 2.0 s after the origin gives 2
         * cycles and an end at origin + 3.4 s. Stopping at zero elapsed ends the pulse at once.
         */
        void setConnecting(boolean value, long nowNanos) {
            if (value == connecting) return;
            if (value) {
                if (!active || nowNanos >= endNanos) {
                    originNanos = nowNanos;
                    active = true;
                }
                // While connecting there is no end, so nowNanos >= endNanos never holds.
                endNanos = Long.MAX_VALUE;
            } else if (active) {
                long elapsed = Math.max(0, nowNanos - originNanos);
                long cycles = (elapsed + CONNECTING_CYCLE_NANOS - 1)
                        / CONNECTING_CYCLE_NANOS;
                endNanos = originNanos + cycles * CONNECTING_CYCLE_NANOS;
            }
            connecting = value;
        }

        /**
         * Returns 1 when idle. Otherwise it returns surfaceScale at the time since the origin,
         * between 0.955 and 1. Each cycle starts and ends at scale 1, so ending on a cycle
         * boundary returns to 1 without a jump.
         */
        double scale(long nowNanos) {
            if (!active || !connecting && nowNanos >= endNanos) return 1;
            long local = Math.max(0, nowNanos - originNanos);
            return PowerButton.surfaceScale(1, local / 1_000_000_000.0);
        }
    }

    /**
     * A round power button whose look blends three state layers by weight. visualState starts a
     * 620 ms cross-fade from the current blend, so a change made mid-fade carries on smoothly. A
     * timer recomputes the weights and repaints while the button is showing and not covered.
     * paintHalo draws the outer glow on a Graphics supplied by the caller, in that caller's
     * coordinates. Hit testing uses a circle rather than the rectangle.
     */
    static class PowerButton extends JButton {
        // 0 = disconnected, 1 = connecting, 2 = connected. State changes
        // cross-fade the layers over 620 ms.
        private int state;
        private final ConnectionPulse motion = new ConnectionPulse();
        /**
         * weights set each layer's opacity with an ease-in-out curve, and colorWeights set the
         * blended ring and symbol colours with the ease curve. from and colorFrom hold the values
         * at the start of the current fade. Each array sums to 1, because both ends of every
         * interpolation sum to 1.
         */
        private final double[] weights = {1, 0, 0};
        private final double[] from = {1, 0, 0};
        private final double[] colorWeights = {1, 0, 0};
        private final double[] colorFrom = {1, 0, 0};
        private long changedAt = System.nanoTime();
        /**
         * Never reset, so the halo's 2.4-second pulse runs continuously from construction.
         */
        private long startedAt = System.nanoTime();
        private boolean animationSuppressed;
        private final Timer timer;

        /**
         * Fixes the size at 250×217 as preferred, minimum and maximum, and turns off default
         * content, border and focus painting.
         */
        PowerButton(String content) {
            super(content);
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            Dimension size = new Dimension(250, 217);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            // The parent is also repainted, so anything it paints from this button's state follows
            // the animation.
            timer = new Timer(8, event -> {
                updateWeights();
                repaint();
                Container parent = getParent();
                if (parent != null) parent.repaint();
            });
            // Coalescing drops queued ticks when the event thread falls behind, instead of firing
            // them in a burst.
            timer.setCoalesce(true);
            // Hierarchy changes and enabled changes both check again whether the timer should run.
            addHierarchyListener(event -> updateAnimation());
            addPropertyChangeListener("enabled", event -> updateAnimation());
        }

        /**
         * Progress is clamped to 1, so after 620 ms the current state's weight is exactly 1 and
         * the others are 0. For example, 310 ms into a fade from state 0 to 2, the ease-in-out
         * value is 0.5 and weights become {0.5, 0, 0.5}.
         */
        private void updateWeights() {
            double progress = Math.min(1, (System.nanoTime() - changedAt) / 620_000_000.0);
            double weightProgress = cssBezier(progress, .42, 0, .58, 1);
            double colorProgress = cssBezier(progress, .25, .1, .25, 1);
            for (int i = 0; i < 3; i++) {
                weights[i] = from[i] + ((i == state ? 1 : 0) - from[i]) * weightProgress;
                colorWeights[i] = colorFrom[i]
                        + ((i == state ? 1 : 0) - colorFrom[i]) * colorProgress;
            }
        }

        /**
         * updateWeights must run with the old state and old changedAt before the snapshot into
         * from. That is what lets an interrupted fade start from where it visibly is. The pulse is
         * given the same timestamp as the fade.
         */
        void visualState(int value) {
            if (value != state) {
                updateWeights();
                System.arraycopy(weights, 0, from, 0, 3);
                System.arraycopy(colorWeights, 0, colorFrom, 0, 3);
                changedAt = System.nanoTime();
                motion.setConnecting(value == 1, changedAt);
                state = value;
            }
            updateAnimation();
            repaint();
        }

        /**
         * While covered the timer stays stopped, whatever the visibility.
         */
        void covered(boolean value) {
            animationSuppressed = value;
            updateAnimation();
        }

        private void updateAnimation() {
            if (!animationSuppressed && isShowing()) timer.start();
            else timer.stop();
        }

        /**
         * Stopping here ensures no ticks arrive after the button leaves its hierarchy.
         */
        @Override public void removeNotify() {
            timer.stop();
            super.removeNotify();
        }

        /**
         * A 2.4-second triangle wave, eased with ease-in-out and mapped to 0.27..1: 0.27 at 0 s,
         * 0.635 at 0.6 s, 1.0 at 1.2 s.
         */
        static double haloOpacity(double seconds) {
            double phase = seconds % 2.4 / 2.4;
            double wave = phase < .5 ? phase * 2 : (1 - phase) * 2;
            return .27 + .73 * cssBezier(wave, .42, 0, .58, 1);
        }

        /**
         * Only state 1 pulses. The scale dips to 0.955 at 0.85 s into each cycle and returns to 1
         * at every multiple of 1.7 s.
         */
        static double surfaceScale(int state, double seconds) {
            if (state != 1) return 1;
            double phase = seconds % 1.7 / 1.7;
            double wave = phase < .5 ? phase * 2 : (1 - phase) * 2;
            return 1 - .045 * cssBezier(wave, .42, 0, .58, 1);
        }

        /**
         * Draws red and green halos around (cx, cy), each at opacity equal to the pulse times that
         * layer's weight; the connecting layer has none, and layers at or below 0.001 are skipped.
         * The radius grows with width relative to 250. Beyond the last stop the gradient keeps its
         * fully transparent colour, so each disc fades out before its edge.
         */
        void paintHalo(Graphics2D g, float cx, float cy) {
            updateWeights();
            double elapsed = (System.nanoTime() - startedAt) / 1_000_000_000.0;
            double opacity = haloOpacity(elapsed);
            Graphics2D halo = (Graphics2D) g.create();
            float radius = (float) (171.1065573770492 * (getWidth() / 250.0)
                    * Math.sqrt(2));
            for (int index : new int[]{0, 2}) {
                if (weights[index] <= .001) continue;
                Color[] colors = index == 2 ? new Color[]{
                        new Color(85, 230, 118, 125), new Color(72, 217, 108, 71),
                        new Color(57, 190, 94, 31), new Color(45, 161, 77, 8),
                        new Color(45, 161, 77, 0)}
                        : new Color[]{new Color(246, 70, 95, 140), new Color(246, 64, 91, 89),
                        new Color(239, 55, 86, 46), new Color(231, 48, 81, 19),
                        new Color(231, 48, 81, 0)};
                halo.setComposite(AlphaComposite.SrcOver.derive((float) (opacity * weights[index])));
                halo.setPaint(new RadialGradientPaint(cx, cy, radius,
                        index == 2 ? new float[]{0, .28f, .43f, .56f, .68f}
                                : new float[]{0, .31f, .48f, .61f, .74f}, colors));
                halo.fill(new Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2));
            }
            halo.dispose();
        }

        @Override protected void paintComponent(Graphics graphics) {
            updateWeights();
            Graphics2D g = MockupTheme.graphics(graphics);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The base factor is multiplied by width/250 and by the pulse. Translating, scaling,
            // then translating back keeps the centre fixed while the disc grows or shrinks.
            double scale = 1.3688524590163935 * (getWidth() / 250.0)
                    * motion.scale(System.nanoTime());
            g.translate(cx, cy);
            g.scale(scale, scale);
            g.translate(-cx, -cy);
            float radius = 61f;
            Ellipse2D.Float circle = new Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setPaint(new LinearGradientPaint(0, cy - radius, 0, cy + radius, new float[]{0, .5f, 1},
                    new Color[]{new Color(40, 55, 68), new Color(36, 50, 62), new Color(40, 55, 68)}));
            g.fill(circle);

            Color[] starts = {new Color(75, 48, 62), new Color(43, 62, 82), new Color(43, 80, 62)};
            Color[] middles = {new Color(60, 43, 58), new Color(35, 52, 70), new Color(35, 67, 51)};
            Color[] glows = {new Color(247, 75, 103), new Color(83, 128, 171), new Color(94, 226, 128)};
            // Each visible layer fills the clipped disc with a vertical gradient, then a radial
            // glow, both at that layer's weight. During a fade two layers draw over one another.
            for (int index = 0; index < 3; index++) {
                if (weights[index] <= .001) continue;
                int glowInner = index == 0 ? 102 : index == 1 ? 61 : 84;
                int glowOuter = index == 0 ? 56 : index == 1 ? 28 : 46;
                Graphics2D fill = (Graphics2D) g.create();
                fill.clip(circle);
                fill.setComposite(AlphaComposite.SrcOver.derive((float) weights[index]));
                fill.setPaint(new LinearGradientPaint(0, cy - radius, 0, cy + radius,
                        new float[]{0, .5f, 1}, new Color[]{starts[index], middles[index], starts[index]}));
                fill.fill(circle);
                fill.setComposite(AlphaComposite.SrcOver.derive((float) weights[index]));
                fill.setPaint(new RadialGradientPaint(cx, cy, (float) (radius * Math.sqrt(2)),
                        new float[]{0, index == 1 ? .53f : .45f, .78f, 1},
                        new Color[]{MockupTheme.alpha(glows[index], glowInner),
                                MockupTheme.alpha(glows[index], glowOuter),
                                MockupTheme.alpha(glows[index], 0), MockupTheme.alpha(glows[index], 0)}));
                fill.fill(circle);
                fill.dispose();
            }
            // The ring and the symbol take their colours from blend over colorWeights, so they
            // follow the colour ease rather than the layer ease.
            g.setColor(alpha(blend(new Color[]{new Color(250, 124, 145), new Color(107, 152, 192),
                    new Color(102, 241, 201)}), 64));
            g.setStroke(new BasicStroke(1f));
            g.draw(circle);

            g.setColor(blend(new Color[]{new Color(255, 224, 225), new Color(193, 213, 231),
                    new Color(185, 244, 201)}));
            // The symbol is drawn at a design scale of 0.90625. The arc has radius about 20.8 and
            // a centre about 2.2 below cy. It starts near 130.7° and sweeps about 278.6°, leaving
            // a gap of about 81° at the top. The stroke is about 5.0, and the stem runs from about
            // 22.7 above the centre down to it.
            float design = 0.90625f;
            float arcRadius = 23f * design;
            float offsetY = (float) (Math.sqrt(304) - 15) * design;
            float centreY = cy + offsetY;
            double gapDegrees = Math.toDegrees(Math.atan2(Math.sqrt(304), 15));
            float stroke = 5.5f * design;
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Arc2D.Double(cx - arcRadius, centreY - arcRadius, arcRadius * 2,
                    arcRadius * 2, 180 - gapDegrees, 180 + gapDegrees * 2, Arc2D.OPEN));
            float lineTop = cy - 25f * design;
            float lineBottom = cy;
            g.draw(new Line2D.Float(cx, lineTop, cx, lineBottom));
            g.dispose();
        }

        /**
         * Adds up the three colours' channels weighted by colorWeights. The cap at 255 keeps
         * floating-point rounding from passing the channel range.
         */
        private Color blend(Color[] colors) {
            double red = 0;
            double green = 0;
            double blue = 0;
            for (int index = 0; index < 3; index++) {
                red += colors[index].getRed() * colorWeights[index];
                green += colors[index].getGreen() * colorWeights[index];
                blue += colors[index].getBlue() * colorWeights[index];
            }
            return new Color(Math.min(255, (int) Math.round(red)),
                    Math.min(255, (int) Math.round(green)),
                    Math.min(255, (int) Math.round(blue)));
        }

        /**
         * Clicks count only inside a circle of radius 83.5·width/250 that shrinks with the pulse,
         * so the corners of the 250×217 box do not respond. At full size the radius ranges from
         * about 79.7 to 83.5.
         */
        @Override public boolean contains(int x, int y) {
            double factor = getWidth() / 250.0;
            return Math.hypot(x - getWidth() / 2.0, y - getHeight() / 2.0)
                    <= 83.5 * factor * motion.scale(System.nanoTime());
        }
    }
}
