/*
 * A reusable gate: await blocks while unsignaled, signal opens it and wakes every waiter, and
 * reset closes it for later callers.
 */
package app.core;

public class SignalLatch {

    private final Object lock = new Object();

    private volatile boolean signaled = false;
    private volatile boolean aborted = false;

    public SignalLatch(boolean initiallySignaled) {
        signaled = initiallySignaled;
    }

    public void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notifyAll();
        }
    }

    public void await() throws InterruptedException {
        synchronized (lock) {
            // The loop rechecks the flag after each wake-up, so spurious wake-ups keep the caller
            // waiting.
            while (!signaled) {
                lock.wait();
                if (aborted) {
                    break;
                }
            }
            aborted = false;
        }
    }

    public void reset() {
        signaled = false;
    }
}
