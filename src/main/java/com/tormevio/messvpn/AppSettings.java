package com.tormevio.messvpn;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/** Settings kept in settings.properties of the user data folder. */
record AppSettings(String language) {
    static AppSettings load() {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(UserData.root().resolve("settings.properties"))) {
            values.load(reader);
        } catch (IOException | RuntimeException ignored) {
            // Без файла настроек интерфейс русский.
        }
        return new AppSettings(values.getProperty("language", "ru"));
    }
}
