/*
 * Paints the themed components into offscreen images and checks their pixels, so no visible window
 * is needed. Several tests depend on the 300 ms ease in TextMotion. A first paint of new text is
 * fully transparent, and a paint after a 350 or 400 ms sleep shows it settled.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class MockupThemeTest {
    /**
     * Draws into a transparent ARGB image of the component's current size, so the component must
     * be sized first.
     */
    private static BufferedImage paint(JComponent component, Consumer<Graphics2D> painter) {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        painter.accept(g);
        g.dispose();
        return image;
    }

    private static boolean any(BufferedImage image, IntPredicate argb) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (argb.test(image.getRGB(x, y))) return true;
            }
        }
        return false;
    }

    @Test
    void captionEasesInItsStateText() throws Exception {
        MockupTheme.Caption caption = new MockupTheme.Caption();
        caption.setSize(300, 27);
        // Red means alpha over 200, red over 200 and green under 180; green means alpha over 200,
        // green over 180 and red under 120.
        IntPredicate red = argb -> (argb >>> 24) > 200 && (argb >> 16 & 255) > 200 && (argb >> 8 & 255) < 180;
        IntPredicate green = argb -> (argb >>> 24) > 200 && (argb >> 8 & 255) > 180 && (argb >> 16 & 255) < 120;
        // The first paint of a new caption value is at opacity 0, so every pixel stays
        // transparent.
        assertFalse(any(paint(caption, caption::paintComponent), argb -> argb != 0));
        Thread.sleep(400);
        BufferedImage settled = paint(caption, caption::paintComponent);
        assertTrue(any(settled, red));
        assertFalse(any(settled, green));
        // Changing the state changes the caption value, which restarts the ease, so the next paint
        // is transparent again and only a later one shows green.
        caption.state(2);
        assertFalse(any(paint(caption, caption::paintComponent), argb -> argb != 0));
        Thread.sleep(400);
        assertTrue(any(paint(caption, caption::paintComponent), green));
    }

    @Test
    void textMotionRestartsOnlyOnANewValue() throws Exception {
        JPanel component = new JPanel();
        component.setSize(10, 10);
        Consumer<Graphics2D> square = g -> {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 10, 10);
        };
        // Pixel (5, 1) reads 0 while the square starts at zero opacity, and -1, opaque white, once
        // 350 ms have passed.
        assertEquals(0, paint(component, g -> TextMotion.paint(g, component, "k", "a", square)).getRGB(5, 1));
        Thread.sleep(350);
        assertEquals(-1, paint(component, g -> TextMotion.paint(g, component, "k", "a", square)).getRGB(5, 1));
        // A new value, or the first paint under another key, starts a fresh ease from transparent.
        assertEquals(0, paint(component, g -> TextMotion.paint(g, component, "k", "b", square)).getRGB(5, 1));
        assertEquals(0, paint(component, g -> TextMotion.paint(g, component, "other", "b", square)).getRGB(5, 1));
    }

    @Test
    void brandAndPowerButtonPaint() throws Exception {
        MockupTheme.Brand brand = new MockupTheme.Brand(new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB));
        brand.setSize(190, 44);
        paint(brand, brand::paintComponent);
        Thread.sleep(350);
        assertTrue(any(paint(brand, brand::paintComponent), argb -> argb >>> 24 == 255));
        MockupTheme.PowerButton button = new MockupTheme.PowerButton("");
        button.setSize(250, 217);
        // The corner at (2, 2) lies outside the disc and stays transparent, while (125, 40) lies
        // inside it and is fully opaque.
        BufferedImage disc = paint(button, button::paintComponent);
        assertEquals(0, disc.getRGB(2, 2));
        assertEquals(255, disc.getRGB(125, 40) >>> 24);
    }

    @Test
    void powerButtonHitsOnlyInsideItsCircle() {
        MockupTheme.PowerButton button = new MockupTheme.PowerButton("");
        button.setSize(250, 217);
        // Hits are tested against a circle centred at (125, 108): 79 pixels to the right is inside
        // and 85 is outside, so the radius lies between them, and a corner inside the bounds
        // misses.
        assertTrue(button.contains(125, 108));
        assertTrue(button.contains(125 + 79, 108));
        assertFalse(button.contains(125 + 85, 108));
        assertFalse(button.contains(3, 3));
    }

    @Test
    void connectingPulseFinishesItsCycle() {
        MockupTheme.ConnectionPulse pulse = new MockupTheme.ConnectionPulse();
        long origin = 5_000_000_000L;
        // The idle scale is 1; 850 ms after connecting starts, it is .955.
        assertEquals(1, pulse.scale(origin));
        pulse.setConnecting(true, origin);
        assertEquals(.955, pulse.scale(origin + 850_000_000L), 1e-6);
        // Stopping at 2 s lets the pulse run on: at 2.5 s the scale is still under .96, and by 3.4
        // s it is back at 1 and stays there.
        pulse.setConnecting(false, origin + 2_000_000_000L);
        assertTrue(pulse.scale(origin + 2_500_000_000L) < .96);
        assertEquals(1, pulse.scale(origin + 3_400_000_000L));
        assertEquals(1, pulse.scale(origin + 3_500_000_000L));
    }
}
