/*
 * Checks the local diagnostics log in the user data folder: values that look like secrets are
 * replaced, line breaks are flattened, some lines are not written, and a large file is rotated.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DiagnosticLogTest {
    @Test
    void redactsSecretsSkipsCoreOutputAndRotates() throws Exception {
        Path log = UserData.root().resolve("diagnostics.log");
        Path previous = UserData.root().resolve("diagnostics.previous.log");
        Files.deleteIfExists(log);
        // The access key, the UUID and the 32-character token each become [redacted], and the CR
        // LF becomes a space, so the entry stays on one line.
        DiagnosticLog.append("key mess-Ab_1 for 123e4567-e89b-12d3-a456-426614174000 token "
                + "x".repeat(32) + "\r\nend");
        DiagnosticLog.append("Xray: started");
        DiagnosticLog.append("TUN: up");
        DiagnosticLog.append(null);
        String text = Files.readString(log);
        assertTrue(text.endsWith(" key [redacted] for [redacted] token [redacted] end" + System.lineSeparator()), text);
        // The two prefixed lines and the null message add no lines.
        assertEquals(1, text.lines().count());
        // A 600 KiB file is moved whole to the previous log before the next entry is written.
        Files.write(log, new byte[600 * 1024]);
        DiagnosticLog.append("after");
        assertEquals(600 * 1024, Files.size(previous));
        assertTrue(Files.readString(log).endsWith(" after" + System.lineSeparator()));
    }
}
