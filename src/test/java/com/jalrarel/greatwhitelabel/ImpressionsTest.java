/*
 * Tests the impression queue drain that the app runs when a connectivity broadcast arrives. A
 * local HTTP server on a free port records each request path and answers 404 for "/gone" and 200
 * for everything else. Each test fills the shared singleton queue with URLs, sends the broadcast,
 * and then waits for both the expected hits and the end of the drain before checking the server
 * and the queue. The cases covered are plain sends, a 404 mixed with a refused connection, and an
 * offline boot or empty queue.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AnalyticsTest.logs;
import static com.jalrarel.greatwhitelabel.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.*;
import com.sun.net.httpserver.HttpServer;
import impressions.core.queue.ImpressionQueue;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

/** A connectivity broadcast sends the queued impressions. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton's own queue, shared by every test, so setUp clears it after the server has
     * started.
     */
    final Queue<String> queue = ImpressionQueue.getInstance().getQueue();
    /**
     * A copy-on-write list, because the server's handler threads add paths while the test thread
     * reads them.
     */
    final List<String> hits = new CopyOnWriteArrayList<>();
    HttpServer adServer;
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, -1);
            exchange.close();
        });
        adServer.start();
        base = "http://127.0.0.1:" + adServer.getAddress().getPort();
        queue.clear();
    }

    @After
    public void tearDown() {
        adServer.stop(0);
    }

    @Test
    public void connectivityBroadcastSendsQueuedImpressions() {
        // The expected hits are in queue order, so this also checks that the drain sends in
        // insertion order.
        queue.addAll(List.of(base + "/imp/1", base + "/imp/2"));
        connect();
        drain(2);
        assertEquals(List.of("/imp/1", "/imp/2"), hits);
    }

    @Test
    public void refusedOrFailedSendIsLoggedAndTheRestGo() throws Exception {
        // Binding and then closing a socket gives a port with nothing listening, so that URL fails
        // with a connection error instead of an HTTP status.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        queue.addAll(List.of(base + "/gone", "http://127.0.0.1:" + closed.getLocalPort() + "/refused", base + "/imp/3"));
        // System.err is swapped for a buffer to capture the exception traces the drain logs, and
        // restored once the drain has finished.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        connect();
        drain(2);
        System.setErr(err);
        // "/gone" counts as reached even though it got a 404. Only the refused URL stays queued,
        // and "/imp/3" behind it is still sent.
        assertEquals(List.of("/gone", "/imp/3"), hits);
        // the one that never reached its server waits for the next connection
        assertEquals(List.of("http://127.0.0.1:" + closed.getLocalPort() + "/refused"), new ArrayList<>(queue));
        assertTrue(log.toString().contains("app.send.SendException"));
        assertTrue(log.toString().contains("java.net.ConnectException"));
    }

    @Test
    public void bootOfflineOrEmptyQueueSendsNothing() {
        queue.add(base + "/imp/4");
        // The current network is kept so it can be restored later. Setting it to null makes the
        // boot broadcast and the connectivity broadcast both see the device as offline, and the
        // queued URL must stay put.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        connect();
        assertEquals(List.of("Network not connected"), logs("Impressions"));
        assertEquals(1, queue.size());

        // Second half: the network is back but the queue is empty. The test waits for the "Network
        // connected" log and then expects no request at all.
        queue.clear();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        connect();
        idleUntil(() -> logs("Impressions").contains("Network connected"));
        assertTrue(hits.isEmpty());
    }

    /**
     * Sends the connectivity broadcast and runs the main looper so the registered receiver handles
     * it before returning.
     */
    void connect() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Waits out the drain, which holds the queue's lock from before its first send. */
    void drain(int sends) {
        // Waiting for the hits first means the drain has already taken the lock. Locking and
        // unlocking then blocks until the drain ends, so the queue read afterwards is final.
        // Locking earlier could take the lock before the drain does.
        idleUntil(() -> hits.size() == sends);
        ImpressionQueue.getInstance().getLock().lock();
        ImpressionQueue.getInstance().getLock().unlock();
    }
}
