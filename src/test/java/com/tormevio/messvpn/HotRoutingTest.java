/*
 * Checks how HotRouting rewrites a routing config so that proxied traffic passes through a
 * balancer while each node keeps its own probe path. Also checks how a profile is cut down to a
 * single outbound.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HotRoutingTest {
    @Test
    void configureRoutesProbesAndProxyTrafficThroughTheBalancer() {
        String baseline = "{\"inbounds\":[{\"tag\":\"socks\"}],\"routing\":{\"rules\":["
                + "{\"type\":\"field\",\"domain\":[\"a.example\"],\"outboundTag\":\"proxy\"},"
                + "{\"type\":\"field\",\"outboundTag\":\"direct\"}]}}";
        // 10085 is the API port; 10086 is the probe port of node de, whose outbound is proxy-de.
        Map<?, ?> root = (Map<?, ?>) Json.parse(HotRouting.configure(baseline, 10085,
                List.of(new HotRouting.Node("de", "proxy-de", 10086))));
        assertEquals("127.0.0.1:10085", ((Map<?, ?>) root.get("api")).get("listen"));
        // The probe inbound is appended after the existing socks inbound, and numbers come back
        // from Json.parse as Long.
        Map<?, ?> probe = (Map<?, ?>) ((List<?>) root.get("inbounds")).get(1);
        assertEquals(List.of("mess-probe-de", 10086L, "socks"), List.of(probe.get("tag"), probe.get("port"), probe.get("protocol")));
        Map<?, ?> routing = (Map<?, ?>) root.get("routing");
        List<?> rules = (List<?>) routing.get("rules");
        // There are four rules: the probe rule first, then the two original rules with proxy
        // replaced by the balancer and direct kept, then a catch-all that sends tcp and udp to the
        // balancer.
        assertEquals(4, rules.size());
        assertEquals("proxy-de", ((Map<?, ?>) rules.get(0)).get("outboundTag"));
        assertEquals(Map.of("type", "field", "domain", List.of("a.example"), "balancerTag", HotRouting.BALANCER), rules.get(1));
        assertEquals("direct", ((Map<?, ?>) rules.get(2)).get("outboundTag"));
        assertEquals(Map.of("type", "field", "network", "tcp,udp", "balancerTag", HotRouting.BALANCER), rules.get(3));
        Map<?, ?> balancer = (Map<?, ?>) ((List<?>) routing.get("balancers")).get(0);
        assertEquals(List.of("proxy"), balancer.get("selector"));
    }

    @Test
    void outboundKeepsOnlyTheFirstOneRetagged() {
        String profile = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\"},{\"tag\":\"direct\"}]}";
        // Only the first outbound survives; its tag is replaced and its other fields are kept.
        assertEquals("{\"outbounds\":[{\"tag\":\"proxy-de\",\"protocol\":\"vless\"}]}",
                HotRouting.outbound(profile, "proxy-de"));
    }
}
