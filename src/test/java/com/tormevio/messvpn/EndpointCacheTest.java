/*
 * Checks the cache of resolved server addresses, kept in server-addresses.properties as
 * name.address and name.updated in epoch milliseconds.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class EndpointCacheTest {
    @Test
    void addressesExpireAfterSixHoursUnlessStaleIsAllowed() throws Exception {
        Path file = UserData.root().resolve("server-addresses.properties");
        try {
            EndpointCache.save("de", "192.0.2.10");
            assertEquals("192.0.2.10", EndpointCache.get("de", false));
            // Only dotted IPv4 addresses with four parts, each at most 255, are saved; a part of
            // 256, three or five parts, or a host name throw IOException.
            for (String bad : List.of("192.0.2.256", "192.0.2", "de.example", "192.0.2.1.5")) {
                assertThrows(IOException.class, () -> EndpointCache.save("de", bad), bad);
            }
            // Seven hours old is past the six-hour lifetime, so a normal read gets null, while a
            // read that allows stale values still gets the address.
            long old = System.currentTimeMillis() - 7 * 60 * 60 * 1000L;
            Files.writeString(file, "de.address=192.0.2.10\nde.updated=" + old + "\n");
            assertNull(EndpointCache.get("de", false));
            assertEquals("192.0.2.10", EndpointCache.get("de", true));
            // invalidate removes the entry, so even a stale read returns null.
            EndpointCache.invalidate("de");
            assertNull(EndpointCache.get("de", true));
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
