/*
 * Keeps a single eagerly created instance and returns its queue and lock as they are, so every
 * caller in the process shares the same objects. The queue can be used from any thread without
 * blocking. The lock only orders the callers that take it.
 */
package impressions.core.queue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Process-wide queue of impression addresses and the lock held while draining it.
public class ImpressionQueue {
    private static final ImpressionQueue instance = new ImpressionQueue();
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private final Lock lock = new ReentrantLock();

    public static ImpressionQueue getInstance() {
        return instance;
    }

    public ConcurrentLinkedQueue<String> getQueue() {
        return queue;
    }

    public Lock getLock() {
        return lock;
    }
}
