package com.tormevio.messvpn;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Eases text in when it first appears and whenever its value changes for a component and key:
 * over 300 ms its opacity rises from 0 to 1 while it settles from 4 pixels lower. Components are
 * held weakly, so closed windows are not kept.
 */
final class TextMotion {
    private record Shown(Object value, long since) {
    }

    private static final Map<JComponent, Map<String, Shown>> SHOWN = new WeakHashMap<>();

    static void paint(Graphics2D g, JComponent component, String key, Object value, Consumer<Graphics2D> painter) {
        long now = System.nanoTime();
        Shown shown;
        synchronized (SHOWN) {
            Map<String, Shown> keys = SHOWN.computeIfAbsent(component, ignored -> new HashMap<>());
            shown = keys.get(key);
            if (shown == null || !Objects.equals(shown.value(), value)) {
                shown = new Shown(value, now);
                keys.put(key, shown);
            }
        }
        double progress = Math.min(1, (now - shown.since()) / 300_000_000.0);
        double eased = MockupTheme.cssBezier(progress, .25, .1, .25, 1);
        Graphics2D text = (Graphics2D) g.create();
        text.setComposite(AlphaComposite.SrcOver.derive((float) eased));
        text.translate(0, 4 * (1 - eased));
        painter.accept(text);
        text.dispose();
        if (progress < 1) {
            component.repaint();
        }
    }
}
