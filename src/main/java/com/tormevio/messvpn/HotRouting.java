/*
 * Turns a baseline proxy configuration into one that sends traffic through a named balancer and
 * opens a control API on loopback. It also turns a profile's first outbound into a separately
 * tagged outbound document. configure adds one loopback SOCKS inbound per Node, plus a rule
 * pinning that inbound to the node's outbound tag, so each node can be probed on its own port.
 * json serializes the edited maps and lists back to text.
 */
package com.tormevio.messvpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HotRouting {
    static final String BALANCER = "mess-live-exit";
    /**
     * key names the probe inbound "mess-probe-<key>", tag is the outbound its traffic is pinned
     * to, and probePort is the inbound's loopback port.
     */
    record Node(String key, String tag, int probePort) {
    }

    @SuppressWarnings("unchecked")
    static String configure(String baseline, int apiPort, List<Node> nodes) {
        // The baseline must hold an "inbounds" list and a "routing" object with a "rules" list;
        // otherwise a cast or a null access throws here or below.
        Map<Object, Object> root = (Map<Object, Object>) Json.parse(baseline);
        root.put("api", Map.of("tag", "mess-local-api", "listen", "127.0.0.1:" + apiPort,
                "services", List.of("HandlerService", "RoutingService")));
        List<Object> inbounds = (List<Object>) root.get("inbounds");
        for (Node node : nodes) {
            inbounds.add(Map.of("tag", "mess-probe-" + node.key(), "listen", "127.0.0.1",
                    "port", node.probePort(), "protocol", "socks", "settings", Map.of("auth", "noauth")));
        }
        Map<Object, Object> routing = (Map<Object, Object>) root.get("routing");
        // Probe rules come first in the list, ahead of every baseline rule and the balancer rules.
        List<Object> rules = new ArrayList<>();
        for (Node node : nodes) {
            rules.add(Map.of("type", "field", "inboundTag", List.of("mess-probe-" + node.key()),
                    "outboundTag", node.tag()));
        }
        for (Object item : (List<Object>) routing.get("rules")) {
            // Each rule is copied before its "proxy" target is swapped for the balancer.
            Map<Object, Object> rule = new LinkedHashMap<>((Map<Object, Object>) item);
            if ("proxy".equals(rule.get("outboundTag"))) {
                rule.remove("outboundTag");
                rule.put("balancerTag", BALANCER);
            }
            rules.add(rule);
        }
        // Catch-all rule: remaining TCP and UDP traffic goes through the balancer.
        rules.add(Map.of("type", "field", "network", "tcp,udp", "balancerTag", BALANCER));
        routing.put("rules", rules);
        routing.put("balancers", List.of(Map.of("tag", BALANCER, "selector", List.of("proxy"),
                "strategy", Map.of("type", "random"))));
        return json(root);
    }

    static String outbound(String profile, String tag) {
        Map<?, ?> parsed = (Map<?, ?>) Json.parse(profile);
        Object first = ((List<?>) parsed.get("outbounds")).get(0);
        Map<Object, Object> outbound = new LinkedHashMap<>((Map<Object, Object>) first);
        outbound.put("tag", tag);
        return json(Map.of("outbounds", List.of(outbound)));
    }

    /**
     * Serializes String, Map and List recursively. Any other value goes through String.valueOf, so
     * numbers and booleans print as literals and null as null. Map keys must be Strings, or the
     * cast throws.
     */
    @SuppressWarnings("unchecked")
    static String json(Object value) {
        if (value instanceof String text) {
            return Json.quote(text);
        }
        if (value instanceof Map<?, ?> map) {
            List<String> values = new ArrayList<>();
            map.forEach((key, item) -> values.add(Json.quote((String) key) + ":" + json(item)));
            return "{" + String.join(",", values) + "}";
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(HotRouting::json).toList()) + "]";
        }
        return String.valueOf(value);
    }
}
