/*
 * Covers the remote diagnostics event log in a temporary folder: which events record accepts, how
 * node and code values are screened, the status taken from the latest events, rotation of the
 * file, and how exceptions map to short error codes.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticEventsTest {
    @TempDir
    File dir;

    @Test
    void recordsKnownEventsAndTheRemoteState() throws Exception {
        // Seeds an app_started line at time 100; it is not among the two events that snapshot
        // returns below.
        Files.writeString(new File(dir, "remote-events.tsv").toPath(), "100\tapp_started\t\t\n");
        DiagnosticEvents.record(dir, "connection_attempt", "de-1", "DNS");
        // An unknown event name is dropped entirely, so only the two connection events are listed.
        DiagnosticEvents.record(dir, "made_up", "de-1", null);
        // Invalid node and code values are blanked instead of the event being dropped, as the
        // second expected entry shows.
        DiagnosticEvents.record(dir, "connection_attempt_failed", "Bad Node!", "NOPE");
        Map<String, Object> snapshot = DiagnosticEvents.snapshot(dir);
        List<?> events = (List<?>) snapshot.get("events");
        assertEquals(2, events.size());
        assertEquals(Map.of("event", "connection_attempt", "node", "de-1", "code", "DNS"), without("at", events.get(0)));
        assertEquals(Map.of("event", "connection_attempt_failed", "node", "", "code", ""), without("at", events.get(1)));
        // Status follows the last state change: a failed attempt gives failed, healthy for the
        // node gives connected, and a disconnected event gives disconnected.
        assertEquals("failed", snapshot.get("status"));
        DiagnosticEvents.healthy(dir, "de-1");
        assertEquals("connected", DiagnosticEvents.snapshot(dir).get("status"));
        DiagnosticEvents.record(dir, "disconnected", null, null);
        assertEquals("disconnected", DiagnosticEvents.snapshot(dir).get("status"));
    }

    @Test
    void rotatesPastThirtyTwoKilobytes() throws Exception {
        File events = new File(dir, "remote-events.tsv");
        // A 33 KiB file is over the 32 KiB limit, so the whole file moves to the previous file and
        // the new one holds only this line: a numeric time, the event, and empty node and code.
        Files.write(events.toPath(), new byte[33 * 1024]);
        DiagnosticEvents.record(dir, "app_started", null, null);
        assertEquals(33 * 1024, new File(dir, "remote-events.previous.tsv").length());
        assertTrue(Files.readString(events.toPath()).matches("[0-9]+\tapp_started\t\t\n"));
    }

    @Test
    void errorCodesFollowTheCauseChain() {
        // The cause chain is searched, so an UnknownHostException wrapped in an IOException still
        // maps to DNS; an exception with no recognised type anywhere in its chain maps to UNKNOWN.
        assertEquals("DNS", DiagnosticEvents.errorCode(new IOException(new UnknownHostException())));
        assertEquals("TIMEOUT", DiagnosticEvents.errorCode(new SocketTimeoutException()));
        assertEquals("TLS", DiagnosticEvents.errorCode(new IOException(new SSLHandshakeException("x"))));
        assertEquals("CONNECT", DiagnosticEvents.errorCode(new ConnectException()));
        assertEquals("CANCELLED", DiagnosticEvents.errorCode(new CancellationException()));
        assertEquals("AUTH", DiagnosticEvents.errorCode(new SecurityException()));
        assertEquals("UNKNOWN", DiagnosticEvents.errorCode(new IOException()));
    }

    /**
     * Drops the varying timestamp so that entries can be compared with fixed maps.
     */
    private static Map<?, ?> without(String key, Object item) {
        Map<?, ?> copy = new HashMap<>((Map<?, ?>) item);
        copy.remove(key);
        return copy;
    }
}
