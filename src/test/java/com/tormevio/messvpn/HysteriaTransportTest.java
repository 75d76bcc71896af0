/*
 * Checks that transport entries are validated field by field before use, and that a valid entry
 * becomes an outbound bound to a given address and interface. GOOD is a fully valid entry. with
 * copies it and changes one field, so each bad entry below breaks exactly one rule.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HysteriaTransportTest {
    private static final Map<String, Object> GOOD = Map.of("protocol", "hysteria2", "host", "h2.example",
            "serverName", "sni.example", "auth", "secret", "certificatePin", "ab".repeat(32), "port", 443L);

    private static Map<String, Object> with(String key, Object value) {
        Map<String, Object> entry = new HashMap<>(GOOD);
        entry.put(key, value);
        return entry;
    }

    @Test
    void validEntryBecomesAnObfuscatedOutbound() {
        Map<String, Object> obfuscated = with("obfs", "salamander");
        obfuscated.put("obfsPassword", "pw");
        Map<String, Object> outbound = HysteriaTransport.outbound(
                HysteriaTransport.parse(List.of(obfuscated)).get(0), "192.0.2.7", "eth0");
        assertEquals(Map.of("version", 2, "address", "192.0.2.7", "port", 443), outbound.get("settings"));
        Map<?, ?> stream = (Map<?, ?>) outbound.get("streamSettings");
        assertEquals(Map.of("serverName", "sni.example", "pinnedPeerCertSha256", "ab".repeat(32)), stream.get("tlsSettings"));
        assertEquals(Map.of("version", 2, "auth", "secret"), stream.get("hysteriaSettings"));
        // The obfs password ends up in a udp finalmask entry of type salamander.
        assertEquals(Map.of("udp", List.of(Map.of("type", "salamander", "settings", Map.of("password", "pw")))),
                stream.get("finalmask"));
        assertEquals(Map.of("interface", "eth0"), stream.get("sockopt"));
    }

    @Test
    void badEntriesAreDroppedAndAtMostEightKept() {
        Map<String, Object> missing = new HashMap<>(GOOD);
        missing.remove("auth");
        // In order: not a map, wrong protocol, no auth, a newline in auth, auth of 513 characters,
        // a space in the host, an underscore in the server name, a non-hex pin, ports 0 and 65536,
        // a port given as text, an unknown obfs, and salamander without a password.
        List<Object> input = new ArrayList<>(List.of("entry", with("protocol", "vless"), missing,
                with("auth", "a\nb"), with("auth", "x".repeat(513)), with("host", "h2 example"),
                with("serverName", "sni_example"), with("certificatePin", "zz".repeat(32)), with("port", 0L),
                with("port", 65536L), with("port", "443"), with("obfs", "other"), with("obfs", "salamander")));
        assertEquals(List.of(), HysteriaTransport.parse(input));
        // Input that is not a list yields an empty list instead of failing.
        assertEquals(List.of(), HysteriaTransport.parse("not a list"));
        input.addAll(Collections.nCopies(10, GOOD));
        List<Map<String, Object>> parsed = HysteriaTransport.parse(input);
        // All bad entries are dropped and the ten good ones are capped at eight; the kept port
        // reads back as the Integer 443.
        assertEquals(8, parsed.size());
        assertEquals(443, parsed.get(0).get("port"));
    }
}
