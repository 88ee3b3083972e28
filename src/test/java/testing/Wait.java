/*
 * Polls a condition while it drives Robolectric's main looper, and finds free ports for test
 * servers.
 */
package testing;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock in step, until the background work the test waits for has shown its result. */
public final class Wait {

    private Wait() {
    }

    public static void until(BooleanSupplier done) {
        // The deadline is 20 seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass moves the main looper on by 10 ms before checking, so even a condition
            // that is already true returns only after one idle.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real 10 ms sleep gives background threads time for work the looper cannot
                // run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static int freePort() throws java.io.IOException {
        // Port 0 makes the system pick a free port, and the socket is closed before the number is
        // returned.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
