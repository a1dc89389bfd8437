package em.app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;

import impressions.core.queue.ImpressionQueue;
import impressions.core.send.ImpressionSender;
import impressions.core.log.AppLogger;
import app.send.SendException;

/**
 * Listens for network connectivity changes and sends the queued impressions once connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
       
    	int status = NetworkStatus.getConnectionState(context);
    	// Boot-completed broadcasts are ignored here; only connectivity changes trigger a send.
    	if (! Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) ) {
        if (status == 0) {
            AppLogger.warn("Network not connected");
        } else {
            // The send runs on its own thread because network I/O is not allowed on the main
            // thread that delivers onReceive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.info("Network connected");
                    ImpressionSender sender = new ImpressionSender();
                    ConcurrentLinkedQueue<String> queue = ImpressionQueue.getInstance().getQueue();

                    Lock lock = ImpressionQueue.getInstance().getLock();
                    // The lock is held for the whole drain, so other holders of this queue lock
                    // wait until it ends.
                    lock.lock();

                    ArrayList<String> unsent = new ArrayList<>();
                    try {
                        String impression;
                        // Each impression is removed by poll before it is sent; an IOException is
                        // logged and the loop goes on. One that the server refused is dropped;
                        // any other failure goes back on the queue after the drain.
                        while((impression = queue.poll()) != null) {
                            try {
                                AppLogger.info("Send impression to EM" + impression);
                                sender.send(impression);
                            } catch (SendException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                                unsent.add(impression);
                            }
                        }
                        queue.addAll(unsent);
                    } finally {
                        // Unlocking in finally releases the lock even if a runtime exception ends
                        // the drain.
                        lock.unlock();
                    }
                }
            }).start();
        }
    	}
    }}
