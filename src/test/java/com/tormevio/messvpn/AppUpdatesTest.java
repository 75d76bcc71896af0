package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.junit.jupiter.api.Test;

class AppUpdatesTest {
    @Test
    void transferStopsAtItsSizeLimitAndDeadline() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(100, AppUpdates.transfer(new ByteArrayInputStream(new byte[100]), out, 100, 5000, null));
        assertEquals("Update exceeds size limit", assertThrows(IOException.class, () -> AppUpdates.transfer(
                new ByteArrayInputStream(new byte[101]), new ByteArrayOutputStream(), 100, 5000, null)).getMessage());
        InputStream slow = new InputStream() {
            @Override
            public int read() {
                return 1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                buffer[offset] = 1;
                return 1;
            }
        };
        assertThrows(InterruptedIOException.class, () -> AppUpdates.transfer(slow, new ByteArrayOutputStream(), 1000, 300, null));
    }
}
