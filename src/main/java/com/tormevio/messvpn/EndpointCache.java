/*
 * Caches one IPv4 address per key in server-addresses.properties, as "<key>.address" plus
 * "<key>.updated" in epoch milliseconds. get returns the address only while it is valid and,
 * unless stale entries are allowed, younger than six hours. save checks the address and replaces
 * the file atomically, and invalidate removes a key. All three are synchronized, so they do not
 * interleave within the process.
 */
package com.tormevio.messvpn;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class EndpointCache {
    private static final long MAX_AGE = 6L * 60 * 60 * 1000;

    private static Path path() {
        return UserData.root().resolve("server-addresses.properties");
    }

    static boolean valid(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static Properties load() throws IOException {
        Properties values = new Properties();
        if (Files.exists(path())) {
            try (Reader reader = Files.newBufferedReader(path())) {
                values.load(reader);
            }
        }
        return values;
    }

    static synchronized String get(String key, boolean allowStale) {
        try {
            Properties values = load();
            String address = values.getProperty(key + ".address");
            // A missing timestamp reads as 0, so that entry always counts as too old and is
            // returned only when allowStale is true.
            long updated = Long.parseLong(values.getProperty(key + ".updated", "0"));
            long age = System.currentTimeMillis() - updated;
            // A negative age, from a clock set back, also counts as stale.
            return valid(address) && (allowStale || (age >= 0 && age < MAX_AGE)) ? address : null;
        } catch (IOException | NumberFormatException ignored) {
            return null;
        }
    }

    static synchronized void invalidate(String key) {
        try {
            Properties values = load();
            values.remove(key + ".address");
            values.remove(key + ".updated");
            // Unlike save, this rewrites the file in place rather than through a temp file.
            try (Writer writer = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                values.store(writer, null);
            }
        } catch (IOException ignored) {
        }
    }

    static synchronized void save(String key, String address) throws IOException {
        if (!valid(address)) {
            throw new IOException("Некорректный адрес сервера");
        }
        Properties values = load();
        values.setProperty(key + ".address", address);
        values.setProperty(key + ".updated", Long.toString(System.currentTimeMillis()));
        Path file = path();
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "server-addresses-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                values.store(writer, null);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is already gone; after a failure this removes
            // the leftover.
            Files.deleteIfExists(temp);
        }
    }
}
