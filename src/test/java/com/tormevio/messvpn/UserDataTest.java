/*
 * Checks the move of user data to MessVPN under the home folder: the root must be there with its
 * migration marker, profiles/de.json imported from the old %LOCALAPPDATA%\MessVPN folder, and the
 * newer selected-server.txt kept rather than overwritten, while the old folder's copy stays as it
 * was.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UserDataTest {
    @Test
    void firstRootImportsTheOldFilesAndKeepsNewerOnes() throws Exception {
        Path root = UserData.root();
        Path legacy = Path.of(System.getenv("LOCALAPPDATA"), "MessVPN");
        assertEquals(Path.of(System.getProperty("user.home"), "MessVPN"), root);
        assertTrue(Files.exists(root.resolve(".migration-from-localappdata.done")));
        assertEquals("{}", Files.readString(root.resolve("profiles/de.json")).trim());
        assertEquals("current", Files.readString(root.resolve("selected-server.txt")).trim());
        assertEquals("legacy", Files.readString(legacy.resolve("selected-server.txt")).trim());
    }
}
