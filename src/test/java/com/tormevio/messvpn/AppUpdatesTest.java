/*
 * Checks the update downloader's byte copy and the failure path of update checks. transfer is fed
 * in-memory streams to show that its size limit is inclusive and that a slow source is cut off.
 * The check test needs the feed to be unreachable and reads the saved state file for the failure
 * count and the next retry time.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AppUpdatesTest {
    @Test
    void transferStopsAtItsSizeLimitAndDeadline() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exactly the limit is allowed: 100 bytes with a limit of 100 return 100, while 101 bytes
        // throw.
        assertEquals(100, AppUpdates.transfer(new ByteArrayInputStream(new byte[100]), out, 100, 5000, null));
        assertEquals("Update exceeds size limit", assertThrows(IOException.class, () -> AppUpdates.transfer(
                new ByteArrayInputStream(new byte[101]), new ByteArrayOutputStream(), 100, 5000, null)).getMessage());
        // Delivers one byte every 50 ms and turns thread interruption into InterruptedIOException.
        InputStream slow = new InputStream() {
            @Override
            public int read() {
                return 1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                buffer[offset] = 1;
                return 1;
            }
        };
        // Filling 1000 bytes at this rate would take 50 s, so the call must stop on its 300 limit
        // long before that.
        assertThrows(InterruptedIOException.class, () -> AppUpdates.transfer(slow, new ByteArrayOutputStream(), 1000, 300, null));
    }

    @Test
    void manualAndAutomaticChecksFailWithoutTheFeed() throws Exception {
        // Deleting the state file starts the count of failed checks at zero.
        Path state = Path.of(System.getenv("LOCALAPPDATA"), "MessVPN", "updates", "state.properties");
        Files.deleteIfExists(state);
        JFrame owner = new JFrame();
        // Any installer callback fails the test, since nothing should be downloaded.
        AppUpdates updates = new AppUpdates(owner, (installer, release) -> fail());
        try {
            BlockingQueue<String> messages = new LinkedBlockingQueue<>();
            // checkNow is started on the event thread and its message is collected in a queue,
            // which is waited on for up to 30 s.
            SwingUtilities.invokeAndWait(() -> updates.checkNow(messages::add));
            assertEquals("Check failed. Retry?", messages.poll(30, TimeUnit.SECONDS));
            Properties values = new Properties();
            // The state file may be written after the message arrives, so it is re-read every 200
            // ms, for up to 20 s, until failures reads 1.
            for (int i = 0; i < 100 && !"1".equals(values.getProperty("failures")); i++) {
                Thread.sleep(200);
                if (Files.exists(state)) {
                    try (Reader reader = Files.newBufferedReader(state)) {
                        values.load(reader);
                    }
                }
            }
            assertEquals("1", values.getProperty("failures"));
            long ahead = Long.parseLong(values.getProperty("next")) - System.currentTimeMillis();
            // After one failure the next check is scheduled between 40 and 60 s ahead.
            assertTrue(ahead > 40_000 && ahead <= 60_000, Long.toString(ahead));
        } finally {
            updates.close();
            owner.dispose();
        }
    }
}
