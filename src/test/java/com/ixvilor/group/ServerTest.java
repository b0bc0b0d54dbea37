package com.ixvilor.group;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** Base of the tests: the replacement server runs in-process and the app reaches it through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        serverInReach();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopDaemon() {
        IxvilorApp.app.netAgent.setFlag(false);
        serverInReach();
    }

    /** Points the app at a port where nothing listens, as when the server is out of reach; each test ends reachable again. */
    protected static void serverOutOfReach() {
        System.setProperty("http.proxyPort", "1");
    }

    /** Points the app at the replacement server again. */
    protected static void serverInReach() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Each answer cut off halfway, as a connection dropped mid-answer leaves it. */
    protected static final UnaryOperator<byte[]> CUT = whole -> Arrays.copyOf(whole, whole.length / 2);
    /** Each answer a second late, as on a slow network. */
    protected static final UnaryOperator<byte[]> SLOW = whole -> {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        return whole;
    };

    /** Runs the call with each of the server's answers changed on its way to the app. */
    protected static <T> T withAnswers(UnaryOperator<byte[]> change, java.util.concurrent.Callable<T> call) throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            HttpURLConnection real = (HttpURLConnection) exchange.getRequestURI().toURL()
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
            real.setRequestMethod(exchange.getRequestMethod());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                real.setDoOutput(true);
                real.getOutputStream().write(body);
            }
            byte[] answer = change.apply(real.getInputStream().readAllBytes());
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        cut.start();
        System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
        try {
            return call.call();
        } finally {
            serverInReach();
            cut.stop(0);
        }
    }

    /** True when, the screen gone, its loading animation posts no more frames to the handler. */
    protected static boolean framesStopped(android.os.Handler timerHandler) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(350);
        return !timerHandler.hasMessages(0);
    }

    /** Like waitFor, but lets the main looper's clock run too, for messages the code posts with a delay. */
    protected static boolean waitTicking(java.util.function.BooleanSupplier condition) {
        return waitFor(() -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds or the time runs out. */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
