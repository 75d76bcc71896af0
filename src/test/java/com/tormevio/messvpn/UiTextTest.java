/*
 * Checks how the UI language is chosen from settings.properties under the user data root: the
 * settings present when tests run select English, and a file without a language entry, or no file
 * at all, falls back to "ru".
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UiTextTest {
    @Test
    void importedSettingsChooseEnglish() {
        assertTrue(UiText.english());
        assertEquals("Settings", UiText.text("Настройки"));
    }

    @Test
    void languageFallsBackToRussian() throws Exception {
        Path file = UserData.root().resolve("settings.properties");
        // Reading requires the file to exist; its text is written back in the finally block so
        // other tests still see the English settings.
        String saved = Files.readString(file);
        try {
            Files.writeString(file, "theme=dark\n");
            assertEquals("ru", AppSettings.load().language());
            Files.delete(file);
            assertEquals("ru", AppSettings.load().language());
        } finally {
            Files.writeString(file, saved);
        }
    }
}
