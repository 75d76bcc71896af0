/*
 * Checks that NetworkCleanup.run lets a cleanup action finish even after the calling thread is
 * interrupted, then rethrows the action's own exception and leaves the caller's interrupt flag
 * set; an Error thrown by the action must also come out unchanged.
 */
package com.tormevio.messvpn;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class NetworkCleanupTest {
    @Test
    void cleanupFinishesThroughAnInterruptAndRethrows() throws Exception {
        Thread caller = Thread.currentThread();
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean finished = new AtomicBoolean();
        IOException failure = new IOException("route delete failed");
        new Thread(() -> {
            try {
                started.await();
            } catch (InterruptedException ignored) {
            }
            caller.interrupt();
        }).start();
        assertSame(failure, assertThrows(IOException.class, () -> NetworkCleanup.run(() -> {
            started.countDown();
            // The 300 ms sleep keeps the action running while the helper thread, released by the
            // latch, interrupts the caller.
            Thread.sleep(300);
            finished.set(true);
            throw failure;
        })));
        assertTrue(finished.get());
        // Thread.interrupted() also clears the flag, so the second run starts without a pending
        // interrupt.
        assertTrue(Thread.interrupted());
        assertThrows(AssertionError.class, () -> NetworkCleanup.run(() -> {
            throw new AssertionError();
        }));
    }
}
