/*
 * Appends one timestamped, single-line, redacted message per call to diagnostics.log under the
 * user data root. Past 512 KiB the log is moved to diagnostics.previous.log, replacing any earlier
 * one, and every I/O failure is swallowed.
 */
package com.tormevio.messvpn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

final class DiagnosticLog {
    static synchronized void append(String message) {
        // Null messages and those starting with "Xray:" or "TUN:" are not logged.
        if (message == null || message.startsWith("Xray:") || message.startsWith("TUN:")) {
            return;
        }
        // Line breaks collapse to one space so each message stays on one line. MESS- tokens, UUIDs
        // and any run of 32 or more letters, digits, '_' or '-' become "[redacted]".
        String safe = message.replaceAll("[\\r\\n]+", " ")
                .replaceAll("(?i)MESS-[A-Za-z0-9_-]+|[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}|[A-Za-z0-9_-]{32,}", "[redacted]");
        if (safe.length() > 2000) {
            safe = safe.substring(0, 2000);
        }
        try {
            Path file = UserData.root().resolve("diagnostics.log");
            if (Files.exists(file) && Files.size(file) > 512 * 1024) {
                Files.move(file, file.resolveSibling("diagnostics.previous.log"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(file, OffsetDateTime.now() + " " + safe + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
