package net.galmerio.www.galmerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import taskboard.SiteServer;

/**
 * Runs the site replacement on a copy of its data file, sends all HTTP through it as a proxy and
 * puts the device online, as the widget and the screens need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteHostTest {
    Context context;
    SiteServer site;
    HttpServer otherSite;
    Path data;
    private Set<Thread> before;

    @Before
    public void startSite() throws IOException {
        context = RuntimeEnvironment.getApplication();
        data = Files.createTempFile("site-data", ".properties");
        Files.copy(Paths.get("stubs/site/taskboard/site-data.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        site = new SiteServer(data);
        int port = site.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        online(true);
        before = Thread.getAllStackTraces().keySet();
    }

    @After
    public void stopSite() throws IOException {
        site.stop();
        if (otherSite != null) {
            otherSite.stop(0);
        }
        Files.deleteIfExists(data);
    }

    void online(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Sends HTTP to a site that answers every request with this body, after delayMs on slowPath. */
    void siteAnswering(String body, String slowPath, long delayMs) throws IOException {
        otherSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherSite.createContext("/", exchange -> {
            try {
                Thread.sleep(exchange.getRequestURI().getPath().equals(slowPath) ? delayMs : 0);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (InterruptedException | IOException e) {
                // the app gave up waiting
            }
            exchange.close();
        });
        otherSite.start();
        System.setProperty("http.proxyPort", String.valueOf(otherSite.getAddress().getPort()));
    }

    /** Sets one value of the site's data file, as an operator editing it would. */
    void setData(String key, String value) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        lines.replaceAll(line -> line.startsWith(key + "=") ? key + "=" + value : line);
        Files.write(data, lines, StandardCharsets.UTF_8);
    }

    /** Waits for the threads the app started and runs what they posted to the main thread. */
    void finishThreads() throws InterruptedException {
        boolean joined;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().matches("Thread-\\d+") && thread != Thread.currentThread()) {
                    thread.join(30000);
                    joined = true;
                }
            }
            // a thread that ended before the scan may still have posted to the main thread
        } while (joined || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
