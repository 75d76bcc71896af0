/*
 * Builds the main window on the Swing event thread as one custom-painted column: brand, power
 * button, status row, update button and message label. Update checks report back through a text
 * callback into the message label. A verified installer comes back through install, which hands it
 * off and then closes the window. Every close, whether by the user or by install, passes through
 * one windowClosing listener that stores the size and closes the updater.
 */
package com.tormevio.messvpn;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The main window: brand, power button, connection caption and the update command. */
final class App {
    static final Dimension DEFAULT_SIZE = new Dimension(420, 520);
    final JFrame frame = new JFrame("Mess VPN");
    final AppUpdates updates = new AppUpdates(frame, this::install);
    /**
     * A single space instead of empty text keeps the label one line tall, so the column does not
     * shift when a message appears or clears.
     */
    private final JLabel message = new JLabel(" ");

    public static void main(String[] args) {
        // The start event is recorded before any window is queued, so it is logged even if
        // building the UI later fails.
        DiagnosticEvents.record(UserData.root().toFile(), "app_started", null, null);
        SwingUtilities.invokeLater(App::new);
    }

    App() {
        Image icon = new ImageIcon(App.class.getResource("app-icon.png")).getImage();
        frame.setIconImage(icon);
        MockupTheme.PowerButton power = new MockupTheme.PowerButton("");
        JPanel content = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D g = MockupTheme.graphics(graphics);
                MockupTheme.background(g, getWidth(), getHeight());
                // The halo is drawn in the panel's own background pass, which runs before its
                // children paint, so it sits behind the power button and is centred on its bounds;
                // a 250-wide button at x 85 gives a centre x of 210.
                power.paintHalo(g, power.getX() + power.getWidth() / 2f, power.getY() + power.getHeight() / 2f);
                g.dispose();
            }
        };
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JPanel status = new JPanel();
        status.setOpaque(false);
        status.add(new JLabel(new MockupTheme.StatusDot()));
        status.add(new MockupTheme.Caption());
        JButton update = new JButton(UiText.text("Проверить обновления")) {
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D g = MockupTheme.graphics(graphics);
                // The 19-pixel icon is centred vertically, so a 35-pixel-tall button puts it at y
                // 8, and the 27-pixel left inset set below keeps the text clear of it.
                MockupTheme.menuIcon(g, "update", 0, (getHeight() - 19) / 2);
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        update.setBorder(BorderFactory.createEmptyBorder(8, 27, 8, 0));
        update.setContentAreaFilled(false);
        update.setFocusPainted(false);
        update.setForeground(MockupTheme.MUTED);
        update.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A null message means the update dialog opens by itself.
        update.addActionListener(event -> updates.checkNow(text -> message.setText(text == null ? " " : text)));
        message.setForeground(MockupTheme.MUTED);
        for (JComponent component : List.of(new MockupTheme.Brand(icon), power, status, update)) {
            // Capping each child at its preferred size stops the vertical BoxLayout from
            // stretching it across the panel.
            component.setMaximumSize(component.getPreferredSize());
            component.setAlignmentX(Component.CENTER_ALIGNMENT);
            content.add(component);
        }
        message.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(message);
        frame.setContentPane(content);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                try {
                    // DISPOSE_ON_CLOSE disposes the frame only after this listener has run, so the
                    // size read here is still the live one.
                    WindowSize.save(frame.getSize());
                } catch (IOException error) {
                    DiagnosticLog.append("Window size not saved: " + error.getMessage());
                }
                updates.close();
            }
        });
        frame.setSize(WindowSize.load(DEFAULT_SIZE));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Hands the verified installer to tools/Update.ps1, then closes so that it can replace this app. */
    void install(Path installer, AppUpdates.Release release) {
        // Dispatching WINDOW_CLOSING runs the same listener as a user close, so the size is saved
        // and the updater closed; if the handoff throws, the window stays open and the updater is
        // told that the install failed.
        try {
            AppUpdates.handoff(installer, release, true, false);
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        } catch (Exception error) {
            DiagnosticLog.append("Update handoff failed: " + error);
            updates.installFailed();
        }
    }
}
