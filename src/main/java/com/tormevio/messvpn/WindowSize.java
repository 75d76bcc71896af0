/*
 * Stores the main window's width and height in window-size.properties inside the UserData folder.
 * load falls back to the given defaults on a missing, unreadable or out-of-range file and never
 * returns less than the defaults. save skips undersized values and replaces the file through a
 * temporary file and an atomic move.
 */
package com.tormevio.messvpn;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class WindowSize {
    /**
     * The first call initializes UserData, including its one-time import.
     */
    private static Path file() { return UserData.root().resolve("window-size.properties"); }

    static Dimension load(Dimension defaults) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            properties.load(reader);
            // NumberFormatException is an IllegalArgumentException, so a non-numeric value reaches
            // the catch below and yields the defaults.
            int width = Integer.parseInt(properties.getProperty("width", Integer.toString(defaults.width)));
            int height = Integer.parseInt(properties.getProperty("height", Integer.toString(defaults.height)));
            // A stored 450×750 falls back to the defaults.
            if (width == 450 && height == 750) return new Dimension(defaults);
            // For example, a stored 300×800 is below the 420 minimum width and gives the defaults.
            if (width < 420 || height <= 0 || width > 20_000 || height > 20_000)
                return new Dimension(defaults);
            // Never smaller than the defaults in either direction.
            return new Dimension(Math.max(defaults.width, width), Math.max(defaults.height, height));
        } catch (IOException | IllegalArgumentException ignored) {
            // Returns a copy, so callers never share the defaults object.
            return new Dimension(defaults);
        }
    }

    static void save(Dimension size) throws IOException {
        // Uses the same 420-pixel minimum width as load, silently saving nothing for smaller
        // sizes.
        if (size.width < 420 || size.height < 1) return;
        Properties properties = new Properties();
        properties.setProperty("width", Integer.toString(size.width));
        properties.setProperty("height", Integer.toString(size.height));
        Path target = file();
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target directory, so ATOMIC_MOVE stays on one file system
        // and readers see either the old or the new file whole.
        Path temp = Files.createTempFile(target.getParent(), "window-size-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) { properties.store(writer, null); }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temp); }
    }
}
