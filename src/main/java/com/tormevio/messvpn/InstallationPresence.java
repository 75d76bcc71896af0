/*
 * Reports a random installation identifier at most about once every six hours. report reads
 * presence.properties, returns while the stored "next" time is still in the coming six hours,
 * posts the id with the platform and app version, and stores the next due time. The id and the
 * schedule both persist through save, which writes a sibling ".new" file and then moves it into
 * place atomically.
 */
package com.tormevio.messvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;

final class InstallationPresence {
    static void report(Path root) {
        Path file = root.resolve("presence.properties");
        Properties values = new Properties();
        long now = System.currentTimeMillis();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        } catch (Exception ignored) {
        }
        try {
            long next = Long.parseLong(values.getProperty("next", "0"));
            // A next time in the past, or more than six hours ahead (as after a clock change),
            // leads to a report.
            if (next - now > 0 && next - now <= 6 * 60 * 60 * 1000L) {
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            // A missing or malformed id is replaced by 32 random bytes as 64 hex digits and saved
            // at once. The same id is then reused even if the report below fails.
            String identifier = values.getProperty("id", "");
            if (!identifier.matches("[a-f0-9]{64}")) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                identifier = HexFormat.of().formatHex(bytes);
                values.setProperty("id", identifier);
                save(file, values);
            }
            String body = "{\"installationId\":" + Json.quote(identifier)
                    + ",\"platform\":\"windows\",\"version\":" + Json.quote(AppUpdates.currentVersion()) + "}";
            // A status other than 200, or any exception from the request, lands in the catch and
            // schedules a retry in 15 minutes instead of 6 hours.
            if (post("https://presence.example/vpn/api/installations/seen", body) != 200) {
                throw new IOException("Presence unavailable");
            }
            values.setProperty("next",
                    Long.toString(now + 6 * 60 * 60 * 1000L));
        } catch (Exception ignored) {
            // Retry sooner after a failed report.
            values.setProperty("next", Long.toString(now + 15 * 60 * 1000L));
        }
        // The schedule is saved after success and failure alike; if the write fails, the old
        // schedule stays on disk.
        try {
            save(file, values);
        } catch (Exception ignored) {
        }
    }

    /** POSTs JSON with an 8-second timeout and reads the short answer; returns the HTTP status. */
    static int post(String url, String body) throws Exception {
        HttpResponse<InputStream> response = AppUpdates.request(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build());
        // A non-200 body is closed unread, and only its status is returned.
        if (response.statusCode() != 200) {
            response.body().close();
            return response.statusCode();
        }
        AppUpdates.transfer(response.body(), new ByteArrayOutputStream(), 4096, 8000, null);
        return 200;
    }

    static void save(Path file, Properties values) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".new");
        try (Writer writer = Files.newBufferedWriter(temporary)) {
            values.store(writer, null);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
