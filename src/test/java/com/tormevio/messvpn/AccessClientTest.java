/*
 * Exercises device registration against the real user data folder while no access service can be
 * reached, so every call that gets as far as the request fails; each test's files are deleted
 * afterwards.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccessClientTest {
    private final Path access = UserData.root().resolve("access.properties");
    private final Path identity = UserData.root().resolve("installation-id.txt");

    @AfterEach
    void clean() throws IOException {
        Files.deleteIfExists(access);
        Files.deleteIfExists(identity);
    }

    @Test
    void registrationNeedsAKeyAndFailsWhenTheServiceIsUnreachable() throws Exception {
        // With no access file the key is blank, so the call returns before it creates an identity.
        AccessClient.registerDeviceIdentity();
        assertFalse(Files.exists(identity));
        Files.writeString(access, "key=MESS-TEST\n");
        // The identity is written before the request, so it exists and parses as a UUID even
        // though registration failed.
        assertThrows(Exception.class, AccessClient::registerDeviceIdentity);
        String created = Files.readString(identity);
        UUID.fromString(created);
        // A valid stored identity is reused on retry, and a failed request never writes the device
        // entry.
        assertThrows(Exception.class, AccessClient::registerDeviceIdentity);
        assertEquals(created, Files.readString(identity));
        assertFalse(Files.readString(access).contains("device"));
    }

    @Test
    void registeredIdentityIsNotSentAgain() throws Exception {
        String known = UUID.randomUUID().toString();
        Files.writeString(identity, known);
        Files.writeString(access, "key=MESS-TEST\ndevice=" + known + "\n");
        // The identity already matches the saved device, so this returns without a request; the
        // damaged file then gets a new UUID that no longer matches, is sent, and fails.
        AccessClient.registerDeviceIdentity();
        Files.writeString(identity, "not an identity");
        assertThrows(Exception.class, AccessClient::registerDeviceIdentity);
        UUID.fromString(Files.readString(identity));
    }
}
