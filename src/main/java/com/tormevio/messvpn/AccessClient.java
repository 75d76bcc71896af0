/*
 * Registers this installation's identity with the remote access service, once per stored access
 * key. The key and the last registered identity are read from access.properties. The identity
 * itself is read from installation-id.txt. With no key, or with an identity equal to the saved
 * device entry, the call ends before any request is sent.
 */
package com.tormevio.messvpn;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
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
        // Only the 8-4-4-4-12 hex form is kept; a missing, empty or damaged file gets a fresh UUID
        // written back before it is sent.
        if (!identity.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
            identity = UUID.randomUUID().toString();
            Files.writeString(identityFile, identity);
        }
        if (identity.equals(values.getProperty("device"))) {
            return;
        }
        String body = "{\"key\":" + Json.quote(key) + ",\"installationId\":" + Json.quote(identity)
                + ",\"platform\":\"windows\",\"version\":" + Json.quote(AppUpdates.currentVersion()) + "}";
        // Any status other than 200 throws before the device entry is saved, so the next call
        // tries again.
        if (InstallationPresence.post("https://access.example/vpn/api/devices/register", body) != 200) {
            throw new IOException("Device registration refused");
        }
        values.setProperty("device", identity);
        InstallationPresence.save(file, values);
    }
}
