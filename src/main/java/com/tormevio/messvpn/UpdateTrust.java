/*
 * Provides the integrity checks for application updates. verify checks an RSA SHA-256 signature
 * over a Base64 manifest with the embedded key and returns the manifest text. validate checks the
 * form of a download's URL, file name, size and hash. verifyFile checks a downloaded file against
 * the expected size and the sha256 hex digest. compareVersions orders version strings, and
 * retryMillis gives back-off delays.
 */
package com.tormevio.messvpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class UpdateTrust {
    /**
     * Base64 X.509 SubjectPublicKeyInfo encoding of the RSA key that verify checks every signature
     * against.
     */
    private static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2N8oKyccuMxH+ECn3vAihOUn"
            + "PVfw9j6qeaYNUrcwo5BY9Q6alrNH6ya5979JRs4pkdkRVBhSB/m8gl7HJ1qV3N4CSl2t"
            + "PLKxAFuN6zWFnjp9IivwP6DeHXeqmyYxrDz6hLE4YgywnQBxHqwM0VFXl2oR/X0Uvc2Y"
            + "n7HM3GNwNDVkZw7hUdGVtkq68UtkieNXvUtuL343nkigFHzKRgyh/yrYhw1wrYIXoVxK"
            + "ANWxDHNAsf/9uIa4eHMhzyVFpDxEYDS+EVqGX3vCqPYq85dBZuPI7OLvQ45d0dNfzOrT"
            + "uB3wEidGdy9bXvVZ6oXd54uik7qpdyweTvmeMLfR85aVoeNhjqNvjOrF6d1vLvh9Qg7n"
            + "CYgJC+xIuNUlvPn34vSZyY0bw/kdlt1LLPOok+wWhydGmW5yvTQgf41KDMvGln4dI7Ni"
            + "zI2q+18+FqsOyDkXaXbZoB+rnA2JsfnAvQbc0y8rqBv3P/G2+HXgbbIRGsfx30lpJYqi"
            + "8NBdyin0y7VzAgMBAAE=";
    /**
     * 256 MiB (268,435,456 bytes), the largest declared package size that validate accepts.
     */
    static final long MAX_PACKAGE_BYTES = 256L * 1024L * 1024L;

    static String verify(String manifest, String signature) throws Exception {
        // The length caps apply before decoding: 48,000 Base64 characters decode to at most 36,000
        // bytes. Malformed Base64 makes the decoder throw IllegalArgumentException.
        if (manifest.length() > 48_000 || signature.length() > 1024) throw new java.io.IOException("Update manifest too large");
        byte[] bytes = Base64.getDecoder().decode(manifest);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        // The signature covers the decoded bytes, not the Base64 text, and the text is returned
        // only after verification passes.
        verifier.update(bytes);
        if (!verifier.verify(Base64.getDecoder().decode(signature))) throw new java.io.IOException("Invalid update signature");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void validate(String url, String fileName, long size, String sha256) throws IOException {
        URI uri;
        try { uri = URI.create(url); } catch (Exception e) { throw new IOException("Invalid update URL", e); }
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getFragment() != null
                || !fileName.matches("Mess-VPN-(Android-[0-9]+\\.apk|"
                + "PC-(?:[1-9][0-9]{1,4}|[0-9]+\\.[0-9]+\\.[0-9]+)\\.exe)")
                || !("/vpn/downloads/" + fileName).equals(uri.getRawPath())
                || size <= 0 || size > MAX_PACKAGE_BYTES || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid update metadata");
        }
    }

    static int compareVersions(String left, String right) {
        // A version is either a 2–5 digit number without a leading zero or three dot-separated
        // numbers. A single number counts as major with zero minor and patch, so "12" versus
        // "1.2.3" compares 12 with 1 and is positive. Comparison is numeric, so "1.2.10" is
        // greater than "1.2.9".
        String p = "(?:[1-9][0-9]{1,4}|[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5})";
        if (!left.matches(p) || !right.matches(p)) throw new IllegalArgumentException("Invalid version");
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        try (InputStream in = new FileInputStream(file)) {
            // Reads in 64 KiB chunks so the whole file is never held in memory.
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte: the byte -1 becomes "ff", and 32 bytes become 64
        // characters, the form validate requires.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    static void verifyFile(File file, long expectedSize, String expectedSha256) throws Exception {
        // The size check short-circuits before hashing. The hash comparison is case-sensitive, so
        // the expected value must be lowercase.
        if (!file.isFile() || file.length() != expectedSize || !sha256(file).equals(expectedSha256))
            throw new IOException("Update file verification failed");
    }

    static long retryMillis(int failures) {
        long[] delays = {60_000L, 300_000L, 900_000L};
        // One failure waits 60 s, two wait 300 s, and three or more wait 900 s. A value of zero or
        // below clamps to 60 s. For example, 5 gives index min(2, 4) = 2, which is 900,000 ms.
        return delays[Math.max(0, Math.min(2, failures - 1))];
    }
}
