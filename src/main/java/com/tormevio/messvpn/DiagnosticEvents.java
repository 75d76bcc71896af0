/*
 * Keeps a small diagnostic trail on disk in a directory the caller supplies. record appends
 * allowed events as tab-separated lines and updates a one-line status file, healthy marks the
 * status connected, and snapshot reads both back as recent events plus a status. Every read and
 * write runs inside locked. That holds the class monitor within the process and an exclusive lock
 * on remote-events.lock across processes, so a snapshot never meets a half-rotated log. Events,
 * codes and nodes are checked against the same rules on write and on read.
 */
package com.tormevio.messvpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

final class DiagnosticEvents {
    /**
     * Whitelist of event names: record drops any other name, and snapshot skips any line whose
     * second column is not in it.
     */
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
            "app_started","connection_attempt","connected","connection_attempt_failed","connection_worker_error",
            "waiting_for_network","network_returned","physical_network_available","physical_network_lost",
            "disconnect_requested","disconnected","health_failed","health_recovered_without_reconnect",
            "reconnect_health_failed","reconnect_network_changed","retry_wait","ordinary_routes_exhausted",
            "hot_switch_rejected","hot_api_unavailable","core_cleanup_failed","tun_cleanup_failed","profile_failed",
            "permission_missing","core_exited"));
    /**
     * errorCode produces six of these plus UNKNOWN, while record and snapshot accept any of the
     * ten.
     */
    private static final Set<String> CODES = new HashSet<>(Arrays.asList(
            "DNS","TIMEOUT","TLS","CONNECT","AUTH","CORE","NETWORK","HEALTH","CANCELLED","UNKNOWN"));

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs work under both locks. If the directory cannot be created, or opening the lock or the
     * work itself throws, the work is skipped or cut short without any error reaching the caller.
     */
    private static synchronized void locked(File dir, Work work) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(new File(dir, "remote-events.lock"), "rw");
                 FileLock ignored = file.getChannel().lock()) {
                work.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the cause chain at most 8 levels deep and returns the code of the first throwable that
     * matches. For example, an IOException caused by an UnknownHostException gives "DNS" on the
     * second step. A null failure, or a chain with no match, gives "UNKNOWN".
     */
    static String errorCode(Throwable failure) {
        for (int index = 0; failure != null && index < 8; index++, failure = failure.getCause()) {
            if (failure instanceof UnknownHostException) {
                return "DNS";
            }
            if (failure instanceof SocketTimeoutException || failure instanceof TimeoutException) {
                return "TIMEOUT";
            }
            if (failure instanceof SSLException) {
                return "TLS";
            }
            if (failure instanceof ConnectException) {
                return "CONNECT";
            }
            if (failure instanceof CancellationException || failure instanceof InterruptedException) {
                return "CANCELLED";
            }
            if (failure instanceof SecurityException) {
                return "AUTH";
            }
        }
        return "UNKNOWN";
    }

    /**
     * Writes one line "seconds<TAB>event<TAB>node<TAB>code" and may update the status. Unknown
     * events are dropped before the lock is taken. A node that is not 1–40 chars of lowercase
     * letters, digits, '_' or '-' is written as an empty column rather than rejecting the event,
     * and so is a code outside CODES.
     */
    static void record(File dir, String event, String node, String code) {
        if (!EVENTS.contains(event)) {
            return;
        }
        String safeNode = node != null && node.matches("[a-z0-9_-]{1,40}") ? node : "";
        String safeCode = CODES.contains(code) ? code : "";
        locked(dir, () -> {
            long now = System.currentTimeMillis() / 1000;
            File file = new File(dir, "remote-events.tsv");
            // Past 32 KiB the log becomes the single previous file, replacing any older one. If
            // the delete or the rename fails, the event is not written, so the live file stays
            // near 32 KiB and under the 64 KiB limit snapshot reads.
            if (file.length() > 32 * 1024) {
                File previous = new File(dir, "remote-events.previous.tsv");
                if (previous.exists() && !previous.delete()) {
                    return;
                }
                if (!file.renameTo(previous)) {
                    return;
                }
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(now + "\t" + event + "\t" + safeNode + "\t" + safeCode + "\n");
            }
            // "unknown" is not a status snapshot accepts, so after an attempt the snapshot reports
            // its default until a later status is written.
            if (event.equals("connection_attempt")) {
                writeState(dir, now, "unknown");
            }
            // Any event not listed here leaves the status file as it was.
            if (Arrays.asList("disconnect_requested", "disconnected").contains(event)) {
                writeState(dir, now, "disconnected");
            } else if (Arrays.asList("connection_attempt_failed", "connection_worker_error", "profile_failed",
                    "permission_missing", "core_exited", "health_failed", "waiting_for_network").contains(event)) {
                writeState(dir, now, "failed");
            }
        });
    }

    /**
     * Replaces the whole file with one line that has no trailing newline; snapshot reads only that
     * first line.
     */
    private static void writeState(File dir, long now, String status) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "remote-state.tsv")),
                StandardCharsets.UTF_8)) {
            writer.write(now + "\t" + status);
        }
    }

    /**
     * Because snapshot accepts a status only when it is at most 90 seconds old, "connected" is
     * reported only within 90 seconds of the latest call.
     */
    static void healthy(File dir, String address) {
        locked(dir, () -> writeState(dir, System.currentTimeMillis() / 1000, "connected"));
    }

    /**
     * The defaults "unknown" and 0 remain if the lock or any read fails. Events are read from the
     * previous file first and then the live file, so they end up in write order.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> snapshot(File dir) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> events = new ArrayList<>();
        result.put("events", events);
        result.put("status", "unknown");
        result.put("statusAt", 0L);
        locked(dir, () -> {
            long now = System.currentTimeMillis() / 1000;
            for (String name : Arrays.asList("remote-events.previous.tsv", "remote-events.tsv")) {
                File file = new File(dir, name);
                // A file over 64 KiB is skipped entirely rather than read in part.
                if (!file.isFile() || file.length() > 64 * 1024) {
                    continue;
                }
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The -1 limit keeps trailing empty columns, so a line with an empty node
                        // and code still has four columns.
                        String[] columns = line.split("\t", -1);
                        if (columns.length != 4 || !EVENTS.contains(columns[1])
                                || !columns[2].matches("[a-z0-9_-]{0,40}")
                                || !(columns[3].isEmpty() || CODES.contains(columns[3]))) {
                            continue;
                        }
                        long timestamp;
                        try {
                            timestamp = Long.parseLong(columns[0]);
                        } catch (NumberFormatException ignored) {
                            continue;
                        }
                        // Keeps events from the last 172,800 seconds (48 hours) and up to 300
                        // seconds ahead, for clocks slightly out of step.
                        if (timestamp < now - 172_800 || timestamp > now + 300) {
                            continue;
                        }
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("at", timestamp);
                        item.put("event", columns[1]);
                        item.put("node", columns[2]);
                        item.put("code", columns[3]);
                        events.add(item);
                        // Keeps only the newest 128 events: adding a 129th drops the oldest.
                        if (events.size() > 128) {
                            events.remove(0);
                        }
                    }
                }
            }
            File file = new File(dir, "remote-state.tsv");
            if (!file.isFile() || file.length() >= 100) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null) {
                    return;
                }
                String[] columns = line.split("\t");
                if (columns.length != 2) {
                    return;
                }
                // A non-numeric timestamp throws here, which locked swallows, leaving the default
                // status.
                long timestamp = Long.parseLong(columns[0]);
                // For example, a "connected" line written 120 seconds ago is too old and is
                // reported as "unknown" with statusAt 0.
                if (timestamp <= now + 300 && timestamp >= now - 90
                        && Arrays.asList("connected", "disconnected", "failed").contains(columns[1])) {
                    result.put("status", columns[1]);
                    result.put("statusAt", timestamp);
                }
            }
        });
        return result;
    }
}
