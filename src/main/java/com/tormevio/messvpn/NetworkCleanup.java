/*
 * The action's outcome comes back through the latch and the atomic reference. countDown runs in
 * finally, so the caller is released whether the action returns or throws.
 */
package com.tormevio.messvpn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a cleanup action on its own thread and waits for it to finish, even when
 * interrupted, then rethrows whatever the action failed with.
 */
final class NetworkCleanup {
    @FunctionalInterface
    interface Action {
        void run() throws Exception;
    }

    static void run(Action action) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread cleanup = new Thread(() -> {
            try {
                action.run();
            } catch (Throwable exception) {
                failure.set(exception);
            } finally {
                finished.countDown();
            }
        }, "vpn-network-cleanup");
        // Clears any pending interrupt first, or await would throw at once. The flag is remembered
        // and set again in the finally block.
        boolean interrupted = Thread.interrupted();
        try {
            cleanup.start();
            while (true) {
                try {
                    finished.await();
                    break;
                } catch (InterruptedException ignored) {
                    // Further interrupts are recorded and the wait resumes, so the caller never
                    // moves on before the cleanup finishes.
                    interrupted = true;
                }
            }
            Throwable exception = failure.get();
            if (exception instanceof Exception expected) {
                throw expected;
            }
            if (exception instanceof Error error) {
                throw error;
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
