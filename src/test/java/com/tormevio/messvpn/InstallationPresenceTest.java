/*
 * Checks how presence reports are scheduled in a temporary folder while no service can be reached,
 * so every report that is sent fails and reschedules itself.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationPresenceTest {
    /**
     * Fifteen minutes in milliseconds, the retry delay after a failed report.
     */
    private static final long RETRY = 15 * 60 * 1000L;

    @Test
    void failedReportRetriesAfterFifteenMinutes(@TempDir Path dir) throws Exception {
        long before = System.currentTimeMillis();
        // A first report creates an id of 64 lowercase hex characters and sets next to 15 minutes
        // after a moment within the call.
        InstallationPresence.report(dir);
        Properties values = load(dir.resolve("presence.properties"));
        assertTrue(values.getProperty("id").matches("[a-f0-9]{64}"));
        long next = Long.parseLong(values.getProperty("next"));
        assertTrue(next >= before + RETRY && next <= System.currentTimeMillis() + RETRY);
    }

    @Test
    void reportWaitsOnlyWhileNextIsWithinSixHours(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("presence.properties");
        String ahead = "id=" + "a".repeat(64) + "\nnext=" + (System.currentTimeMillis() + 60_000) + "\n";
        Files.writeString(file, ahead);
        InstallationPresence.report(dir);
        // A next time one minute ahead is within six hours, so the file is left unchanged byte for
        // byte.
        assertEquals(ahead, Files.readString(file));
        // A next time seven hours ahead is beyond six hours and is not waited for; the report is
        // attempted, fails, and sets next within 15 minutes.
        Files.writeString(file, "next=" + (System.currentTimeMillis() + 7 * 60 * 60 * 1000L) + "\n");
        InstallationPresence.report(dir);
        long next = Long.parseLong(load(file).getProperty("next"));
        assertTrue(next <= System.currentTimeMillis() + RETRY);
    }

    private static Properties load(Path file) throws Exception {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        }
        return values;
    }
}
