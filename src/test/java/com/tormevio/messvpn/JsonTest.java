package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void writtenValuesReadBack() {
        Object value = Map.of("text", "a\"b\\c\n\u00e9", "list", List.of(1L, true, "x"), "empty", Map.of());
        assertEquals(value, Json.parse(HotRouting.json(value)));
        assertEquals("\"a\\\"b\\\\c\\u000a\"", Json.quote("a\"b\\c\n"));
        assertEquals(Arrays.asList("A/\t", false, null, -12L), Json.parse(" [\"\\u0041\\/\\t\", false, null, -12] "));
    }

    @Test
    void malformedInputIsRefused() {
        for (String bad : List.of("{\"a\":1} x", "{\"a\" 1}", "{a:1}", "[1 2]", "nope", "\"open")) {
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        }
    }
}
