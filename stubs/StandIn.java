// Stand-in, for trying the app on this machine, for the three servers it calls over https:
// updates.example (the signed update feed), presence.example (installation presence reports) and
// access.example (the access-key service, which here refuses every registration). It signs the feed
// with a key pair of its own, made at start, which the app's pinned key refuses, as it must.
// Run by stubs/start as: java stubs/StandIn.java KEYSTORE PASSWORD MANIFEST
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[0]))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        PrivateKey signing = generator.generateKeyPair().getPrivate();
        Path manifest = Path.of(args[2]);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/vpn/updates/latest-v2.json", exchange -> {
            byte[] payload = Files.readAllBytes(manifest);
            String signature;
            try {
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(signing);
                signer.update(payload);
                signature = Base64.getEncoder().encodeToString(signer.sign());
            } catch (Exception error) {
                throw new IOException(error);
            }
            log("feed: served " + manifest);
            answer(exchange, 200, "{\"payload\":\"" + Base64.getEncoder().encodeToString(payload)
                    + "\",\"signature\":\"" + signature + "\"}");
        });
        server.createContext("/vpn/api/installations/seen", exchange -> {
            log("presence: " + device(exchange));
            answer(exchange, 200, "{}");
        });
        server.createContext("/vpn/api/devices/register", exchange -> {
            log("access: refused " + device(exchange));
            answer(exchange, 403, "{\"error\":\"access key refused\"}");
        });
        server.start();
        log("listening on 127.0.0.1:443");
    }

    /** The installationId, platform and version that a report or registration carries. */
    private static String device(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder fields = new StringBuilder();
        for (String name : new String[]{"installationId", "platform", "version"}) {
            Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            fields.append(name).append('=').append(match.find() ? match.group(1) : "").append(' ');
        }
        return fields.toString().trim();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static synchronized void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }
}
