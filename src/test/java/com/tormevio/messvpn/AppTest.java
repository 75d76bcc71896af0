/*
 * Drives the real main window end to end: it starts through main, finds components by walking the
 * content tree, clicks the update button and closes through WINDOW_CLOSING events. Both tests
 * depend on the update feed and powershell.exe being unreachable, so the check and the installer
 * handoff fail in known ways. The window size, diagnostics and events are kept in the real user
 * data folder.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {
    /**
     * Builds a depth-first list of every descendant, so components nested in the status row are
     * found too.
     */
    private static List<Component> parts(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container inner) all.addAll(parts(inner));
        }
        return all;
    }

    /**
     * Returns the first item of the given type that passes the test, or null, which the polling
     * loops treat as not yet found.
     */
    private static <T> T find(Class<T> type, Predicate<T> test, List<?> items) {
        return items.stream().filter(type::isInstance).map(type::cast).filter(test).findFirst().orElse(null);
    }

    private static void close(JFrame frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void startOpensTheWindowAndClosingKeepsItsSize() throws Exception {
        // Removing the saved size makes the window open at DEFAULT_SIZE, which is asserted below.
        Files.deleteIfExists(UserData.root().resolve("window-size.properties"));
        App.main(new String[0]);
        JFrame frame = null;
        // main only queues construction on the event thread, so the frame is polled for, up to 100
        // tries of 100 ms each.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            frame = find(JFrame.class, f -> f.isShowing() && f.getTitle().equals("Mess VPN"), Arrays.asList(Frame.getFrames()));
        }
        List<Component> parts = parts(frame.getContentPane());
        for (Class<?> type : List.of(MockupTheme.Brand.class, MockupTheme.PowerButton.class, MockupTheme.Caption.class)) {
            assertEquals(1, parts.stream().filter(type::isInstance).count(), type.getName());
        }
        assertTrue(parts.stream().anyMatch(c -> c instanceof JLabel l && l.getIcon() instanceof MockupTheme.StatusDot));
        assertEquals(App.DEFAULT_SIZE, frame.getSize());
        // The button is found by its displayed text, which UiText.text produces from the button's
        // source string in this run.
        JButton update = find(JButton.class, b -> b.getText().equals("Check for updates"), parts);
        SwingUtilities.invokeAndWait(update::doClick);
        JLabel message = null;
        // The failed check reports asynchronously, so the message label is polled for up to 10 s.
        for (int i = 0; i < 100 && message == null; i++) {
            Thread.sleep(100);
            message = find(JLabel.class, l -> "Check failed. Retry?".equals(l.getText()), parts);
        }
        assertTrue(message != null && message.isShowing());
        JFrame window = frame;
        SwingUtilities.invokeAndWait(() -> window.setSize(640, 700));
        // Closing disposes the frame and stores 640 by 700, which WindowSize.load then returns
        // instead of the default.
        close(frame);
        assertFalse(frame.isDisplayable());
        assertEquals(new Dimension(640, 700), WindowSize.load(App.DEFAULT_SIZE));
        // The start event from main is stored as a tab-separated line in remote-events.tsv.
        assertTrue(Files.readString(UserData.root().resolve("remote-events.tsv")).contains("\tapp_started\t"));
    }

    @Test
    void failedInstallerHandoffIsLoggedAndTheWindowStays(@TempDir Path dir) throws Exception {
        // The release carries the file's own SHA-256, so the failure comes from launching the
        // script and not from the installer.
        Path installer = Files.writeString(dir.resolve("Mess-VPN-PC-9.9.9.exe"), "setup");
        AppUpdates.Release release = new AppUpdates.Release("9.9.9",
                "https://updates.example/vpn/downloads/Mess-VPN-PC-9.9.9.exe", 5, UpdateTrust.sha256(installer.toFile()), "");
        // As if packaged beside this repository's tools/Update.ps1; no PowerShell runs it here.
        System.setProperty("jpackage.app-path", Path.of("Mess VPN.exe").toAbsolutePath().toString());
        // A one-slot array lets the lambda hand the App back out of the event thread.
        App[] app = new App[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                app[0] = new App();
                // install runs on the event thread as it does in the app; its failure must leave
                // the frame displayable and the error in diagnostics.log.
                app[0].install(installer, release);
            });
            assertTrue(app[0].frame.isDisplayable());
            assertTrue(Files.readString(UserData.root().resolve("diagnostics.log"))
                    .contains("Update handoff failed: java.io.IOException: Cannot run program \"powershell.exe\""));
        } finally {
            // The property is cleared and the window closed even when an assertion fails, so later
            // tests see neither.
            System.clearProperty("jpackage.app-path");
            close(app[0].frame);
        }
    }
}
