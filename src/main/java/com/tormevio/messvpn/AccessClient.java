package com.tormevio.messvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.UUID;

/** Registers this device's identity with the access service for the stored access key. */
final class AccessClient {
    static void registerDeviceIdentity() throws Exception {
        Path file = UserData.root().resolve("access.properties");
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        } catch (IOException ignored) {
        }
        String key = values.getProperty("key", "");
        if (key.isBlank()) {
            return;
        }
        Path identityFile = UserData.root().resolve("installation-id.txt");
        String identity = Files.isRegularFile(identityFile) ? Files.readString(identityFile).trim() : "";
        if (!identity.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
            identity = UUID.randomUUID().toString();
            Files.writeString(identityFile, identity);
        }
        if (identity.equals(values.getProperty("device"))) {
            return;
        }
        String body = "{\"key\":" + Json.quote(key) + ",\"installationId\":" + Json.quote(identity)
                + ",\"platform\":\"windows\",\"version\":" + Json.quote(AppUpdates.currentVersion()) + "}";
        HttpResponse<InputStream> response = AppUpdates.request(HttpRequest.newBuilder(
                        URI.create("https://access.example/vpn/api/devices/register"))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build());
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Device registration refused");
        }
        AppUpdates.transfer(response.body(), new ByteArrayOutputStream(), 4096, 8000, null);
        values.setProperty("device", identity);
        InstallationPresence.save(file, values);
    }
}
