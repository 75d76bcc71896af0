/*
 * Tests the update checks in UpdateTrust and AppUpdates: the signed feed, the download metadata a
 * manifest names, version order, checks on the downloaded file and the delays between failed
 * checks. A feed envelope is JSON holding the manifest bytes and a SHA256withRSA signature over
 * them, both base64, and AppUpdates.parse must refuse one signed by a key generated on the spot.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTrustTest {
    /**
     * 64 lowercase hex characters, the form of a SHA-256 digest; the same value in uppercase is
     * refused below.
     */
    private static final String SHA = "a".repeat(64);
    /**
     * A download URL that validate accepts: https, the feed's host, the /vpn/downloads/ path and a
     * file name carrying a three-part version; the metadata test changes one part at a time.
     */
    private static final String URL = "https://updates.example/vpn/downloads/Mess-VPN-PC-1.2.3.exe";

    @Test
    void manifestSignedByAnotherKeyIsRefused() throws Exception {
        byte[] manifest = ("{\"schema\":1,\"windows\":{\"version\":\"9.9.9\",\"url\":\"" + URL
                + "\",\"size\":10,\"sha256\":\"" + SHA + "\"}}").getBytes(StandardCharsets.UTF_8);
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        Signature signer = Signature.getInstance("SHA256withRSA");
        // The key pair is new on every run and is not the app's key, so parse must report the
        // signature as invalid.
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(manifest);
        Base64.Encoder base64 = Base64.getEncoder();
        String envelope = "{\"payload\":\"" + base64.encodeToString(manifest) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}";
        assertEquals("Invalid update signature",
                assertThrows(IOException.class, () -> AppUpdates.parse(envelope, "0.0.0")).getMessage());
        // An input of 48,001 characters is refused as too large even though the signature passed
        // is empty.
        assertEquals("Update manifest too large",
                assertThrows(IOException.class, () -> UpdateTrust.verify("A".repeat(48_001), "")).getMessage());
    }

    @Test
    void metadataMustNameTheFeedsOwnDownload() {
        assertDoesNotThrow(() -> UpdateTrust.validate(URL, "Mess-VPN-PC-1.2.3.exe", 10, SHA));
        // Naming the default https port 443 explicitly is still accepted.
        assertDoesNotThrow(() -> UpdateTrust.validate(URL.replace(".example/", ".example:443/"),
                "Mess-VPN-PC-1.2.3.exe", 10, SHA));
        // Each variant must fail: plain http, another host, a non-default port, a query, a
        // fragment, user info, a path outside /downloads/ and a URL with a space.
        for (String url : List.of(URL.replace("https", "http"), URL.replace("updates.example", "other.example"),
                URL.replace(".example/", ".example:8443/"), URL + "?x=1", URL + "#top",
                URL.replace("https://", "https://user@"), URL.replace("/downloads/", "/files/"), "https://updates.example/ bad")) {
            assertThrows(IOException.class, () -> UpdateTrust.validate(url, "Mess-VPN-PC-1.2.3.exe", 10, SHA), url);
        }
        // A two-part version is refused even when the file name matches the URL, and so is a file
        // name whose version differs from the URL.
        String twoParts = URL.replace("1.2.3", "1.2");
        assertThrows(IOException.class, () -> UpdateTrust.validate(twoParts, "Mess-VPN-PC-1.2.exe", 10, SHA));
        assertThrows(IOException.class, () -> UpdateTrust.validate(URL, "Mess-VPN-PC-1.2.4.exe", 10, SHA));
        // A size of 0 and one byte over MAX_PACKAGE_BYTES are both refused.
        assertThrows(IOException.class, () -> UpdateTrust.validate(URL, "Mess-VPN-PC-1.2.3.exe", 0, SHA));
        assertThrows(IOException.class, () -> UpdateTrust.validate(URL, "Mess-VPN-PC-1.2.3.exe",
                UpdateTrust.MAX_PACKAGE_BYTES + 1, SHA));
        assertThrows(IOException.class, () -> UpdateTrust.validate(URL, "Mess-VPN-PC-1.2.3.exe", 10, SHA.toUpperCase()));
    }

    @Test
    void versionsCompareByNumber() {
        // Parts compare as numbers, so 1.10.0 ranks above 1.9.9 although it sorts lower as text.
        assertTrue(UpdateTrust.compareVersions("1.10.0", "1.9.9") > 0);
        assertEquals(0, UpdateTrust.compareVersions("1.2.3", "1.2.3"));
        assertTrue(UpdateTrust.compareVersions("0.0.0", "0.0.1") < 0);
        assertTrue(UpdateTrust.compareVersions("12", "11.9.9") > 0);
        // The values tried here, a two-part version, a leading v, the bare "7" and a suffix, all
        // throw IllegalArgumentException.
        for (String bad : List.of("1.2", "v1.2.3", "7", "1.2.3-beta")) {
            assertThrows(IllegalArgumentException.class, () -> UpdateTrust.compareVersions(bad, "1.2.3"), bad);
        }
    }

    @Test
    void downloadedFileMustMatchSizeAndHash(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("setup.exe"), "abc").toFile();
        // The SHA-256 of the three bytes "abc", in lowercase hex.
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha, UpdateTrust.sha256(file));
        assertDoesNotThrow(() -> UpdateTrust.verifyFile(file, 3, sha));
        // A wrong size and a wrong hash each fail on their own, so both are checked.
        assertThrows(IOException.class, () -> UpdateTrust.verifyFile(file, 4, sha));
        assertThrows(IOException.class, () -> UpdateTrust.verifyFile(file, 3, SHA));
    }

    @Test
    void failedChecksBackOff() {
        // Arguments 0 and 1 give one minute, 2 gives five minutes, and from 3 on the wait stays at
        // fifteen minutes, as the value for 9 shows.
        assertEquals(List.of(60_000L, 60_000L, 300_000L, 900_000L, 900_000L), List.of(UpdateTrust.retryMillis(0),
                UpdateTrust.retryMillis(1), UpdateTrust.retryMillis(2), UpdateTrust.retryMillis(3), UpdateTrust.retryMillis(9)));
    }
}
