/*
 * Locates the application's save folder "MessVPN" under the Swing default directory and creates it
 * on the first call to root(). On that first start, known files and regular files in profiles are
 * copied from the older location. The older location is under LOCALAPPDATA, or the home directory
 * if that is unset. A marker file then prevents the import from running again.
 */
package com.tormevio.messvpn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

/** User data saves stored in the Documents folder. */
final class UserData {
    /**
     * Holder idiom: ROOT is computed once, on the first root() call, under the JVM's
     * class-initialization locking. A thrown UncheckedIOException surfaces as
     * ExceptionInInitializerError, and later calls fail with NoClassDefFoundError.
     */
    private static final class Holder { static final Path ROOT = initialize(); }

    static Path root() { return Holder.ROOT; }

    private static Path initialize() {
        Path root = FileSystemView.getFileSystemView().getDefaultDirectory().toPath().resolve("MessVPN");
        Path legacy = Path.of(System.getenv().getOrDefault("LOCALAPPDATA",System.getProperty("user.home")), "MessVPN");
        try {
            Files.createDirectories(root);
            // The marker is written only after all copies succeed, so an interrupted import runs
            // again next time; copyIfMissing then skips files already copied.
            Path marker = root.resolve(".migration-from-localappdata.done");
            if (!Files.exists(marker)) {
                // Copy once from the old location; the originals stay in place.
                for (String file : List.of("access.properties","installation-id.txt","settings.properties",
                        "window-size.properties","excluded-sites.txt","selected-server.txt",
                        "server-addresses.properties","server-directory.properties","amnezia-client.conf")) {
                    copyIfMissing(legacy.resolve(file), root.resolve(file));
                }
                Path legacyProfiles = legacy.resolve("profiles");
                // Only regular files directly inside profiles are copied; subdirectories are
                // ignored.
                if (Files.isDirectory(legacyProfiles)) try (Stream<Path> files = Files.list(legacyProfiles)) {
                    for (Path source : files.filter(Files::isRegularFile).toList())
                        copyIfMissing(source, root.resolve("profiles").resolve(source.getFileName()));
                }
                // CREATE_NEW throws if the marker already exists by then, and that becomes the
                // UncheckedIOException below.
                Files.writeString(marker,"User saves imported; original files retained as backup.\n",
                        StandardOpenOption.CREATE_NEW);
            }
            return root;
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to open MessVPN saves in Documents", exception);
        }
    }

    private static void copyIfMissing(Path source, Path target) throws IOException {
        // An existing target is never overwritten, so files already in the new folder take
        // precedence over old copies.
        if (!Files.isRegularFile(source) || Files.exists(target)) return;
        Files.createDirectories(target.getParent());
        // Copying into a temporary file in the same directory means the target name appears only
        // with complete contents. The finally block removes the temporary file if the copy or move
        // fails.
        Path temp = Files.createTempFile(target.getParent(), "import-", ".tmp");
        try { Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING); Files.move(temp, target); }
        finally { Files.deleteIfExists(temp); }
    }
}
