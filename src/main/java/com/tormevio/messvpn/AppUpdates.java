/*
 * Keeps a signed update manifest cached on disk, offers a newer Windows build in a popup,
 * downloads and checks the installer, and passes it to the install callback or to a PowerShell
 * helper. One daemon worker thread runs the periodic check (first after 4 seconds, then 60 seconds
 * after each run ends), manual checks, state saves and downloads, so these run one at a time.
 * Swing fields (dialog, progress, status, primary) are changed through invokeLater. The state file
 * holds the ETag, the next refresh time, the failure count and per-version snooze times under
 * "later.<version>". refresh feeds check, check feeds `available`, offer shows it, and download
 * writes a .part file and renames it into place.
 */
package com.tormevio.messvpn;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** Проверка, загрузка и передача обновления установщику. */
final class AppUpdates implements AutoCloseable {
    /**
     * Feed fetched by refresh. Redirects are disabled on the client, so a 3xx answer is not
     * followed: refresh sees a status other than 200 or 304 and throws.
     */
    static final String FEED = "https://updates.example/vpn/updates/latest-v2.json";
    /**
     * Fifteen minutes (900,000 ms). This is the spacing between successful refreshes, and check
     * also uses it as the largest believable gap to a stored "next" time.
     */
    private static final long INTERVAL = 15 * 60 * 1000L;

    /**
     * size is in bytes and must equal the downloaded length exactly. sha256 is compared with
     * equals against UpdateTrust.sha256 output. notes are already cut to 1200 characters.
     */
    record Release(String version, String url, long size, String sha256, String notes) {}

    private final JFrame owner;
    private final BiConsumer<Path, Release> install;
    /**
     * Falls back to the user's home directory when LOCALAPPDATA is unset. Holds state.properties,
     * manifest.json, installers, .part files and logs.
     */
    private final Path cache = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")),
            "MessVPN", "updates");
    /**
     * Single thread, so a scheduled check, a manual check and a download never run at the same
     * moment.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mess-updates");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by every transfer call. It only closes streams whose deadline has passed.
     */
    private static final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "update-deadline");
        t.setDaemon(true);
        return t;
    });
    private static final ExecutorService httpWorkers = Executors
            .newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "update-http");
                t.setDaemon(true);
                return t;
            });
    /**
     * Uses an 8-second connect timeout on the two daemon threads above. Whole-request limits come
     * from request and the per-request timeouts.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .executor(httpWorkers)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Keys in use: etag, next, failures and later.<version>. It is loaded once in the constructor
     * and written by save.
     */
    private final Properties state = new Properties();
    private volatile boolean closed;
    /**
     * Written by the worker and read by offer on the event thread. null means there is nothing
     * newer to offer.
     */
    private volatile Release available;
    private JDialog dialog;
    private JTextArea status;
    private JProgressBar progress;
    private JButton primary;
    /**
     * Set while a manual check is queued or running, and cleared on the event thread once its
     * result is delivered.
     */
    private final AtomicBoolean manualChecking = new AtomicBoolean();
    /**
     * Each download replaces this with a fresh flag and keeps its own reference. Closing the popup
     * therefore cancels only the download that was running then.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Cleared only on the event thread or in installFailed, so checkNow and download can read it
     * there without racing the worker.
     */
    private boolean downloading;
    private final javax.swing.Timer visibilityTimer;

    AppUpdates(JFrame owner, BiConsumer<Path, Release> install) {
        this.owner = owner;
        this.install = install;
        // A missing state file or directory error lands in the catch. The state then stays empty,
        // so every number() read returns 0 and the first check refreshes at once.
        try {
            Files.createDirectories(cache);
            try (java.io.Reader reader = Files.newBufferedReader(cache.resolve("state.properties"))) {
                state.load(reader);
            }
        } catch (IOException ignored) {
            // Первый запуск.
        }
        worker.scheduleWithFixedDelay(this::check, 4, 60, TimeUnit.SECONDS);
        // Retries offer every 30 seconds, so a popup skipped while the window was hidden or
        // minimized appears once it is visible again.
        visibilityTimer = new javax.swing.Timer(30000, event -> offer());
        visibilityTimer.start();
    }

    static String currentVersion() {
        // Runs outside a jpackage build report 0.0.0.
        return System.getProperty("jpackage.app-version", "0.0.0");
    }

    static Release parse(String envelopeJson, String currentVersion) throws Exception {
        // The outer JSON carries only payload and signature. The manifest is whatever text
        // UpdateTrust.verify returns for them, parsed as JSON.
        Map<?, ?> envelope = (Map<?, ?>) Json.parse(envelopeJson);
        Map<?, ?> manifest = (Map<?, ?>) Json.parse(UpdateTrust.verify(
                (String) envelope.get("payload"), (String) envelope.get("signature")));
        // Passes only when schema is a Long equal to 1. A missing field or any other number type
        // fails.
        if (!Long.valueOf(1).equals(manifest.get("schema"))) {
            throw new IOException("Invalid update schema");
        }
        Map<?, ?> artifact = (Map<?, ?>) manifest.get("windows");
        String version = (String) artifact.get("version");
        long size = (Long) artifact.get("size");
        String sha256 = (String) artifact.get("sha256");
        String url = (String) artifact.get("url");
        // The expected file name is built from the version, so version 2.3.1 must point at
        // Mess-VPN-PC-2.3.1.exe. A bad field throws before the version comparison.
        UpdateTrust.validate(url, "Mess-VPN-PC-" + version + ".exe", size, sha256);
        // A release that is not newer yields null, not an error. Callers treat null as up to date.
        if (UpdateTrust.compareVersions(version, currentVersion) <= 0) {
            return null;
        }
        // The note language is picked when parsing, so `available` is re-parsed on each check and
        // follows a language change.
        String notes = Objects.toString(artifact.get(UiText.english() ? "notesEn" : "notesRu"), "");
        return new Release(version, url, size, sha256, notes.substring(0, Math.min(1200, notes.length())));
    }

    private long number(String key) {
        try {
            // A missing or non-numeric value reads as 0. A "next" of 0 makes a refresh due, and a
            // "later" of 0 means not snoozed.
            return Long.parseLong(state.getProperty(key, "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    private void save() throws IOException {
        // Writes a sibling file and renames it atomically, so a crash leaves either the old state
        // file or the new one, never a half-written one.
        Path tmp = cache.resolve("state.properties.new");
        try (java.io.Writer writer = Files.newBufferedWriter(tmp)) {
            state.store(writer, null);
        }
        Files.move(tmp, cache.resolve("state.properties"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Release refresh() throws Exception {
        Path manifestPath = cache.resolve("manifest.json");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(FEED))
                .timeout(Duration.ofSeconds(20)).header("Cache-Control", "no-cache");
        String etag = state.getProperty("etag", "");
        // Sends a conditional request only when a cached manifest exists to fall back on, and only
        // for a non-blank ETag under 512 characters.
        if (Files.isRegularFile(manifestPath) && etag.length() < 512 && !etag.isBlank()) {
            request.header("If-None-Match", etag);
        }
        HttpResponse<InputStream> response = request(request.build());
        if (response.statusCode() == 200) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // The manifest is capped at 32 KiB and 20 seconds. For example, a 40,000-byte body
            // throws on the read that crosses 32,768.
            transfer(response.body(), out, 32 * 1024, 20000, null);
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            parse(json, currentVersion());  // validate signature and shape before commit
            Path pending = cache.resolve("manifest.json.new");
            Files.writeString(pending, json);
            Files.move(pending, manifestPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } else {
            response.body().close();
            // A 304 is only valid with a cached copy. Any other status, including redirects,
            // counts as a failure.
            if (response.statusCode() != 304 || !Files.isRegularFile(manifestPath)) {
                throw new IOException("Update HTTP " + response.statusCode());
            }
            parse(Files.readString(manifestPath), currentVersion());
        }
        // A response without an ETag stores an empty one, so the next request is sent without
        // If-None-Match.
        state.setProperty("etag", response.headers().firstValue("etag").orElse(""));
        state.setProperty("next", Long.toString(System.currentTimeMillis() + INTERVAL));
        state.setProperty("failures", "0");
        save();
        // Re-read from disk so the result always reflects the committed manifest. It returns null
        // when the cached version is not newer.
        available = parse(Files.readString(manifestPath), currentVersion());
        return available;
    }

    private void check() {
        if (closed) {
            return;
        }
        try {
            // Runs on every tick before the update logic, whether or not a refresh is due.
            AccessClient.registerDeviceIdentity();
        } catch (Exception ignored) {
            // Ошибка регистрации не должна мешать проверке обновления.
        }
        InstallationPresence.report(cache);
        long now = System.currentTimeMillis();
        long next = number("next");
        try {
            Path manifestPath = cache.resolve("manifest.json");
            // Refreshes when the due time has passed, or when it lies more than INTERVAL ahead.
            // For example, with now=1,000,000 and next=2,200,000 the gap is 1,200,000 > 900,000,
            // so the stored time is not trusted and a refresh runs.
            if (next - now <= 0 || next - now > INTERVAL) {
                refresh();
            }
            // When no refresh is due, the cached manifest is re-parsed so `available` follows the
            // current version and language.
            if (Files.isRegularFile(manifestPath)) {
                available = parse(Files.readString(manifestPath), currentVersion());
            }
        } catch (Exception ignored) {
            // The count stops at 3, and UpdateTrust.retryMillis(failures) sets how long until the
            // next attempt. `available` keeps its earlier value.
            int failures = (int) Math.min(3, number("failures") + 1);
            state.setProperty("failures", Integer.toString(failures));
            state.setProperty("next", Long.toString(now + UpdateTrust.retryMillis(failures)));
            try {
                save();
            } catch (IOException ignoredSave) {
                // Следующая проверка повторит состояние.
            }
        }
        // Posted even after a failure, so a release found earlier can still be shown.
        SwingUtilities.invokeLater(this::offer);
    }

    /** Принудительно проверяет обновление по явной команде пользователя. */
    void checkNow(java.util.function.Consumer<String> messenger) {
        // The messenger gets an English or Russian text, or null when an update was found. In that
        // case the popup is raised or opened instead.
        if (closed) {
            return;
        }
        // A running download takes priority: the open popup is raised and no new check starts.
        if (downloading) {
            if (dialog != null) {
                dialog.toFront();
            }
            messenger.accept(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                    "Downloading update"));
            return;
        }
        // Only one manual check at a time. The flag is cleared in the event-thread callback below.
        if (!manualChecking.compareAndSet(false, true)) {
            messenger.accept(tr("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0443\u0436\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f",
                    "Check already in progress"));
            return;
        }
        worker.execute(() -> {
            String message;
            try {
                // Calls refresh directly, ignoring the stored "next" time, so the network is
                // always contacted.
                Release release = refresh();
                if (release != null) {
                    // Clears any two-hour snooze for this version, so offer shows it right away.
                    state.remove("later." + release.version());
                    save();
                }
                // A null message means an update was found and the popup takes over.
                message = release == null
                        ? tr("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f",
                        "The app is up to date") : null;
            } catch (Exception error) {
                message = tr("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c?",
                        "Check failed. Retry?");
            }
            String result = message;
            SwingUtilities.invokeLater(() -> {
                manualChecking.set(false);
                if (closed) {
                    return;
                }
                messenger.accept(result);
                if (result == null) {
                    if (dialog != null) {
                        dialog.toFront();
                    } else {
                        offer();
                    }
                }
            });
        });
    }

    /** Ограничивает ожидание ответа 22 секундами и отменяет запрос по истечении. */
    static HttpResponse<InputStream> request(HttpRequest request) throws Exception {
        // The 22-second wait covers headers only. The body stream is limited separately by
        // transfer.
        CompletableFuture<HttpResponse<InputStream>> future =
                http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        try {
            return future.get(22, TimeUnit.SECONDS);
        } catch (Exception error) {
            // On a timeout, interrupt or failure the exchange is cancelled before the original
            // exception is rethrown, which may be an ExecutionException wrapping the real cause.
            future.cancel(true);
            throw error;
        }
    }

    /** Копирует с прерыванием по дедлайну: закрытие входа разбивает зависшее чтение. */
    static long transfer(InputStream input, OutputStream output, long tooLarge, long timeoutMillis,
            java.util.function.LongConsumer progress) throws Exception {
        // Returns the byte count copied. The scheduled close ends a read that blocks past the
        // deadline, and the nanoTime checks catch a stream that is slow but still moving.
        var timeout = deadlines.schedule(() -> {
            try {
                input.close();
            } catch (IOException ignored) {
                // Завершение соединения — штатный путь прерывания.
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        long total = 0;
        try (input) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
                    throw new InterruptedIOException("Update timed out");
                }
                total += read;
                // The limit is inclusive: a body of exactly tooLarge bytes passes, and one byte
                // more throws.
                if (total > tooLarge) {
                    throw new IOException("Update exceeds size limit");
                }
                output.write(buffer, 0, read);
                // The callback may throw, for example CancellationException, to abort the copy.
                // try-with-resources still closes the input.
                if (progress != null) {
                    progress.accept(total);
                }
            }
            if (System.nanoTime() > deadline) {
                throw new InterruptedIOException("Update timed out");
            }
            return total;
        } finally {
            // Cancels the pending close once the copy ends, so it cannot fire on a finished
            // stream.
            timeout.cancel(false);
        }
    }

    private void offer() {
        // Shows at most one popup, only for a known release and only while the owner window is
        // visible and not minimized.
        Release release = available;
        if (closed || release == null || dialog != null || !owner.isShowing()
                || (owner.getExtendedState() & JFrame.ICONIFIED) != 0) {
            return;
        }
        // Skips a version snoozed until a future time. The close button sets the time to two hours
        // ahead.
        if (number("later." + release.version()) > System.currentTimeMillis()) {
            return;
        }
        JDialog popup = new JDialog(owner, "Mess VPN", false);
        dialog = popup;
        popup.setUndecorated(true);
        // Width is content width minus 32, kept between 200 and 380. For example, 500 gives 380,
        // 300 gives 268 and 150 gives 200.
        int width = Math.max(200, Math.min(380, owner.getContentPane().getWidth() - 32));
        JPanel content = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                var g = MockupTheme.graphics(graphics);
                MockupTheme.background(g, getWidth(), getHeight());
                g.setColor(new Color(135, 189, 231, 80));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 28, 28);
                g.dispose();
            }
        };
        content.setBorder(BorderFactory.createEmptyBorder(8, 22, 22, 22));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        JButton close = new JButton() {
            @Override
            protected void paintComponent(Graphics graphics) {
                var g = MockupTheme.graphics(graphics);
                g.setColor(MockupTheme.MUTED);
                g.setStroke(new BasicStroke(1.6f));
                int x = getWidth() / 2;
                int y = getHeight() / 2;
                g.drawLine(x - 5, y - 5, x + 5, y + 5);
                g.drawLine(x + 5, y - 5, x - 5, y + 5);
                g.dispose();
            }
        };
        close.setPreferredSize(new Dimension(32, 32));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusPainted(false);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        close.setToolTipText(tr("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "Close"));
        close.getAccessibleContext().setAccessibleName(tr("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "Close"));
        close.addActionListener(event -> {
            // Marks any download from this popup as cancelled, so its finishing steps skip
            // installing.
            cancelled.set(true);
            // Откладываем предложение этой версии на два часа.
            state.setProperty("later." + release.version(),
                    Long.toString(System.currentTimeMillis() + 2 * 60 * 60 * 1000L));
            // Saving runs on the worker to keep file I/O off the event thread.
            worker.execute(() -> {
                try {
                    save();
                } catch (IOException ignored) {
                    // Закрытие диалога не должно требовать успешной записи временного состояния.
                }
            });
            popup.dispose();
        });
        header.add(close, BorderLayout.EAST);
        // Inserted at index 0 so the close button sits above all the centered rows.
        add(content, header, 0);
        JLabel title = label(tr("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
                "An update is available"), 24, MockupTheme.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        addCentered(content, title, 2);
        addCentered(content, label(tr("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430",
                "Your settings and subscription"), 16, new Color(198, 212, 232)), 14);
        addCentered(content, label(tr("\u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f", "are preserved"),
                16, new Color(198, 212, 232)), 2);
        // Locale.ROOT keeps a dot as the decimal mark. For example, 52,428,800 bytes shows as
        // "50.0 MB".
        addCentered(content, label(String.format(Locale.ROOT, "%.1f ",
                release.size() / (1024.0 * 1024)) + tr("\u041c\u0411", "MB"), 14, MockupTheme.MUTED), 10);
        progress = new JProgressBar(0, 100);
        progress.setForeground(MockupTheme.GREEN);
        progress.setBackground(new Color(38, 58, 79));
        progress.setBorderPainted(false);
        progress.setVisible(false);
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        addCentered(content, progress, 12);
        status = new JTextArea();
        status.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        status.setForeground(MockupTheme.MUTED);
        status.setOpaque(false);
        status.setEditable(false);
        status.setLineWrap(true);
        status.setWrapStyleWord(true);
        status.setRows(2);
        status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        status.setVisible(false);
        addCentered(content, status, 0);
        primary = button(tr("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", "Update"), true);
        // Downloads the release captured when the popup opened, even if `available` changes later.
        primary.addActionListener(event -> download(release));
        addCentered(content, primary, 16);
        popup.setContentPane(content);
        popup.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent event) {
                // Clears the field only if it still points at this popup, so a newer popup is not
                // forgotten. After that, offer may open a new one.
                if (dialog == popup) {
                    cancelled.set(true);
                    dialog = null;
                }
            }
        });
        popup.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        sizeDialog(popup, width);
        popup.setVisible(true);
    }

    private void sizeDialog(JDialog popup, int width) {
        // pack sets the height for the content, then the width is forced. The rounded shape is
        // only applied where per-pixel transparency is supported.
        popup.pack();
        popup.setSize(width, popup.getHeight());
        if (popup.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(
                GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            popup.setShape(new java.awt.geom.RoundRectangle2D.Float(0, 0, popup.getWidth(), popup.getHeight(), 28, 28));
        }
        popup.setLocationRelativeTo(owner);
    }

    private static void addCentered(JPanel panel, JComponent component, int gap) {
        // add sets left alignment, which is then replaced with centering. Labels get full width
        // with centered text, so BoxLayout does not left-align short text.
        add(panel, component, gap);
        component.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (component instanceof JLabel label) {
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setMaximumSize(new Dimension(Integer.MAX_VALUE, label.getPreferredSize().height));
        }
    }

    private static JLabel label(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    private static void add(JPanel panel, JComponent component, int gap) {
        // The gap is a fixed vertical strut before the component. Zero or negative adds nothing.
        if (gap > 0) {
            panel.add(Box.createVerticalStrut(gap));
        }
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(component);
    }

    private static JButton button(String text, boolean primary) {
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics graphics) {
                var g = MockupTheme.graphics(graphics);
                // The primary style paints a rounded gradient fill before super draws the text.
                // The other style draws text only.
                if (primary) {
                    g.setPaint(new GradientPaint(0, 0, new Color(49, 73, 94), getWidth(), 0,
                            new Color(39, 64, 85)));
                    g.fillRoundRect(0, 0, getWidth(), getHeight(), 24, 24);
                }
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        button.setForeground(primary ? new Color(214, 249, 223) : MockupTheme.MUTED);
        button.setFont(new Font("Segoe UI", Font.PLAIN, primary ? 17 : 14));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setPreferredSize(new Dimension(280, 46));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        return button;
    }

    private void download(Release snapshot) {
        // Ignores repeat clicks while a download is running. The flag is reset only in the
        // event-thread callbacks below.
        if (downloading) {
            return;
        }
        downloading = true;
        cancelled = new AtomicBoolean();
        AtomicBoolean token = cancelled;
        primary.setEnabled(false);
        primary.setText(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026", "Downloading\u2026"));
        progress.setValue(0);
        progress.setVisible(true);
        status.setVisible(true);
        // Resizes the popup because the progress bar and status text were hidden when it was first
        // packed.
        sizeDialog(dialog, dialog.getWidth());
        worker.execute(() -> {
            Path part = null;
            try {
                if (token.get()) {
                    throw new java.util.concurrent.CancellationException();
                }
                Path cachedFile = cache.resolve("Mess-VPN-PC-" + snapshot.version() + ".exe");
                // A cached installer that matches the snapshot's size and hash is reused without
                // touching the network. Otherwise refresh fetches the current manifest, which may
                // name a newer version than the popup shows.
                Release currentRelease = Files.isRegularFile(cachedFile) && !Files.isSymbolicLink(cachedFile)
                        && Files.size(cachedFile) == snapshot.size()
                        && UpdateTrust.sha256(cachedFile.toFile()).equals(snapshot.sha256()) ? snapshot : refresh();
                if (currentRelease == null) {
                    throw new IOException("No update available");
                }
                if (token.get()) {
                    throw new java.util.concurrent.CancellationException();
                }
                Path target = cache.resolve("Mess-VPN-PC-" + currentRelease.version() + ".exe");
                part = cache.resolve(target.getFileName() + ".part");
                // Downloads only when the target file is missing, is a symbolic link, or has the
                // wrong size or hash.
                if (!Files.isRegularFile(target) || Files.isSymbolicLink(target)
                        || Files.size(target) != currentRelease.size()
                        || !UpdateTrust.sha256(target.toFile()).equals(currentRelease.sha256())) {
                    HttpResponse<InputStream> response = request(HttpRequest.newBuilder(URI.create(currentRelease.url()))
                            .timeout(Duration.ofSeconds(25)).build());
                    if (response.statusCode() != 200) {
                        response.body().close();
                        throw new IOException("Update HTTP " + response.statusCode());
                    }
                    try (OutputStream output = Files.newOutputStream(part)) {
                        long[] lastPaint = {0};
                        // The expected size is the byte limit, so an oversized body fails, with a
                        // 15-minute deadline. The callback aborts on cancellation and repaints at
                        // most every 200 ms (200,000,000 ns); lastPaint is an array so the lambda
                        // can update it.
                        long copied = transfer(response.body(), output, currentRelease.size(), 15 * 60 * 1000L, written -> {
                            if (token.get()) {
                                throw new java.util.concurrent.CancellationException();
                            }
                            long now = System.nanoTime();
                            if (now - lastPaint[0] > 200_000_000L) {
                                lastPaint[0] = now;
                                SwingUtilities.invokeLater(() -> {
                                    if (dialog != null) {
                                        // Integer percent. For example, 26,214,400 of 52,428,800
                                        // bytes gives 50.
                                        progress.setValue((int) (100 * written / currentRelease.size()));
                                        status.setText(tr("\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e ", "Downloaded ")
                                                + (100 * written / currentRelease.size()) + "%");
                                    }
                                });
                            }
                        });
                        // A body that ends early fails here instead of reaching the hash check.
                        if (copied != currentRelease.size()) {
                            throw new java.io.EOFException("Incomplete update");
                        }
                    }
                    // Checked before the rename, so the final name only ever holds a file that
                    // passed. The target is checked again below because the cached path skips this
                    // block.
                    UpdateTrust.verifyFile(part.toFile(), currentRelease.size(), currentRelease.sha256());
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
                UpdateTrust.verifyFile(target.toFile(), currentRelease.size(), currentRelease.sha256());
                SwingUtilities.invokeLater(() -> {
                    downloading = false;
                    // Installs only if this download was not cancelled and the popup and window
                    // are still up. Otherwise the verified file stays cached for reuse.
                    if (token.get() || dialog == null || !owner.isShowing()) {
                        return;
                    }
                    primary.setText(tr("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430\u2026", "Installing\u2026"));
                    status.setText(tr("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430\u2026", "Installing\u2026"));
                    install.accept(target, currentRelease);
                });
            } catch (Exception error) {
                // Setting "next" to 0 makes the next check refresh the manifest.
                state.setProperty("next", "0");
                try {
                    save();
                    // The log is overwritten on each failure, and line breaks are replaced so the
                    // entry stays on one line.
                    Files.writeString(cache.resolve("download-error.log"),
                            Instant.now() + " " + error.getClass().getSimpleName() + ": "
                            + Objects.toString(error.getMessage(), "")
                                    .replace('\n', ' ').replace('\r', ' '));
                } catch (IOException ignored) {
                    // Диагностика локальна и не должна маскировать исходную ошибку.
                }
                SwingUtilities.invokeLater(() -> {
                    downloading = false;
                    if (dialog == null || token.get()) {
                        return;
                    }
                    primary.setEnabled(true);
                    primary.setText(tr("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", "Try again"));
                    status.setText(tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u0432\u044f\u0437\u044c \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435.",
                            "Could not update. Check your connection and retry."));
                });
            } finally {
                try {
                    if (part != null) {
                        // After a successful rename the .part file no longer exists, so this only
                        // removes leftovers from failed or cancelled downloads.
                        Files.deleteIfExists(part);
                    }
                } catch (IOException ignored) {
                    // Оставшийся .part будет перезаписан при следующей загрузке.
                }
            }
        });
    }

    void installFailed() {
        // Acts only while the popup is open, and re-enables the button so the user can try again.
        if (dialog == null) {
            return;
        }
        downloading = false;
        primary.setEnabled(true);
        primary.setText(tr("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", "Try again"));
        status.setText(tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443.",
                "Could not start installation."));
    }

    // Передаёт проверенный установщик скрипту tools/Update.ps1 рядом с упакованным приложением.
    static void handoff(Path installer, Release release, boolean reopen, boolean resumeVpn)
            throws Exception {
        // Works only in a packaged build: the install root is the parent directory of the app path
        // that jpackage reports.
        String appPath = System.getProperty("jpackage.app-path", "");
        if (appPath.isBlank()) {
            throw new IOException("Packaged application required");
        }
        Path root = Path.of(appPath).toAbsolutePath().getParent();
        Path helper = root.resolve("tools/Update.ps1");
        if (!Files.isRegularFile(helper)) {
            throw new IOException("Update helper not installed");
        }
        // The installer is re-checked just before launch, because it sat on disk since download.
        UpdateTrust.verifyFile(installer.toFile(), release.size(), release.sha256());
        // The process is started and not waited for. The current process id, installer, expected
        // hash, install directory, version and both flags go to the helper. Output and errors go
        // to install.log beside the installer.
        new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden",
                "-File", helper.toString(), "-ParentId", Long.toString(ProcessHandle.current().pid()),
                "-Installer", installer.toString(), "-ExpectedHash", release.sha256(),
                "-InstallDir", root.toString(), "-Version", release.version(),
                "-Reopen", reopen ? "1" : "0",
                "-ResumeVpn", resumeVpn ? "1" : "0")
                .redirectErrorStream(true)
                .redirectOutput(installer.getParent().resolve("install.log").toFile())
                .start();
    }

    private static String tr(String russian, String english) {
        // Reads the language on every call, so text follows the current setting.
        return UiText.english() ? english : russian;
    }

    @Override
    public void close() {
        // shutdownNow interrupts the worker, which transfer notices after its next read. The
        // shared static executors and HTTP client are left running as daemon threads.
        closed = true;
        cancelled.set(true);
        visibilityTimer.stop();
        if (dialog != null) {
            dialog.dispose();
        }
        worker.shutdownNow();
    }
}
