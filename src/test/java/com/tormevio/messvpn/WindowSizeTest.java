/*
 * Checks that WindowSize saves the window size to window-size.properties under the user data root
 * and that load(defaults) reads it back, falling back to the defaults when the stored values are
 * missing or unusable.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindowSizeTest {
    private final Dimension defaults = new Dimension(420, 520);
    private final Path file = UserData.root().resolve("window-size.properties");

    @BeforeEach
    void clean() throws Exception {
        // This removes the real file under UserData.root(), so every test starts from the no-file
        // case.
        Files.deleteIfExists(file);
    }

    @Test
    void savedSizeComesBack() throws Exception {
        WindowSize.save(new Dimension(600, 700));
        assertEquals(new Dimension(600, 700), WindowSize.load(defaults));
        WindowSize.save(new Dimension(300, 700));
        // Saving a width below the default 420 leaves the earlier 600x700 in place; a stored width
        // of 300 would otherwise make load return the defaults.
        assertEquals(new Dimension(600, 700), WindowSize.load(defaults));
    }

    @Test
    void unusableSizesFallBackToTheDefaults() throws Exception {
        assertEquals(defaults, WindowSize.load(defaults));
        for (String stored : List.of("width=450\nheight=750", "width=419\nheight=900", "width=wide",
                "width=500\nheight=0", "width=20001\nheight=600")) {
            Files.writeString(file, stored);
            assertEquals(defaults, WindowSize.load(defaults), stored);
        }
        Files.writeString(file, "width=430\nheight=100");
        // Here only the height is replaced: width 430 is kept and the height of 100 becomes the
        // default 520.
        assertEquals(new Dimension(430, 520), WindowSize.load(defaults));
    }
}
