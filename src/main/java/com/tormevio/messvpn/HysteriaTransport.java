/*
 * parse filters raw values from parsed JSON into at most eight immutable entry maps whose fields
 * have all been checked. outbound turns one such entry, plus an address and an interface name,
 * into an outbound map, and reads those fields without checking them again.
 */
package com.tormevio.messvpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates optional Hysteria2 transport entries and builds their outbound configuration.
 */
final class HysteriaTransport {
    static List<Map<String, Object>> parse(Object value) {
        List<Map<String, Object>> alternates = new ArrayList<>();
        // Anything other than a list yields an empty list rather than an error.
        if (!(value instanceof List<?> rawAlternates)) {
            return List.of();
        }
        for (Object rawAlternate : rawAlternates) {
            // The limit counts accepted entries, so invalid entries before the eighth valid one do
            // not use up slots.
            if (alternates.size() >= 8) {
                break;
            }
            if (!(rawAlternate instanceof Map<?, ?> alternate)) {
                continue;
            }
            try {
                if (!"hysteria2".equals(alternate.get("protocol"))) {
                    continue;
                }
                Map<String, Object> parsed = new LinkedHashMap<>();
                for (String key : List.of("host", "serverName", "auth", "certificatePin")) {
                    // Each of the four strings must be non-empty, at most 512 chars and free of
                    // control characters (below 32, or 127). A failure throws, and the catch below
                    // skips the entry.
                    if (!(alternate.get(key) instanceof String item)
                            || item.isEmpty() || item.length() > 512
                            || item.chars().anyMatch(character -> character < 32 || character == 127)) {
                        throw new IllegalArgumentException();
                    }
                    parsed.put(key, item);
                }
                // host and serverName allow only letters, digits, '.' and '-'. The pin must be 64
                // hex digits, matching the SHA-256 pin outbound sets. The port must be a number
                // from 1 to 65535, so a JSON value of 443.0 passes and is stored as 443.
                if (!((String) parsed.get("host")).matches("[A-Za-z0-9.-]{1,253}")
                        || !((String) parsed.get("serverName")).matches("[A-Za-z0-9.-]{1,253}")
                        || !((String) parsed.get("certificatePin")).matches("[a-fA-F0-9]{64}")
                        || !(alternate.get("port") instanceof Number port)
                        || port.longValue() < 1 || port.longValue() > 65535) {
                    continue;
                }
                parsed.put("port", port.intValue());
                parsed.put("protocol", "hysteria2");
                if (alternate.containsKey("obfs")) {
                    if (!"salamander".equals(alternate.get("obfs"))
                            || !(alternate.get("obfsPassword") instanceof String password)
                            || password.isEmpty() || password.length() > 512
                            || password.chars().anyMatch(item -> item < 32 || item == 127)) {
                        continue;
                    }
                    parsed.put("obfs", "salamander");
                    parsed.put("obfsPassword", password);
                }
                alternates.add(Map.copyOf(parsed));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(alternates);
    }

    /**
     * Builds a version 2 hysteria outbound tagged "proxy" that dials the given address, not the
     * entry's host, while TLS uses serverName and the certificate pin. sockopt ties it to
     * interfaceName, and because Map.of rejects nulls, a null address or interface name throws.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> outbound(Map<String, Object> alternate, String address, String interfaceName) {
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("network", "hysteria");
        stream.put("security", "tls");
        stream.put("tlsSettings", Map.of("serverName", alternate.get("serverName"),
                "pinnedPeerCertSha256", alternate.get("certificatePin")));
        stream.put("hysteriaSettings", Map.of("version", 2, "auth", alternate.get("auth")));
        stream.put("sockopt", Map.of("interface", interfaceName));
        // Salamander entries add a finalmask UDP layer that carries the obfs password.
        if ("salamander".equals(alternate.get("obfs"))) {
            stream.put("finalmask", Map.of("udp", List.of(Map.of("type", "salamander",
                    "settings", Map.of("password", alternate.get("obfsPassword"))))));
        }
        return Map.of("tag", "proxy", "protocol", "hysteria",
                "settings", Map.of("version", 2, "address", address,
                        "port", alternate.get("port")),
                "streamSettings", stream);
    }
}
