/*
 * Shared test helpers. launch starts MainActivity from the launcher intent and lets one frame of
 * layout pass; root, web and videoLayer then reach into its content view by child index. call
 * invokes the page bridge by reflection, using the interface recorded by the WebView shadow. pump
 * advances the main looper in small steps, while waitFor only sleeps, for work on the app's own
 * threads. The rest builds local HTTP servers, URLs and silent audio.
 */
package com.belravan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the shell started as the launcher starts it, its bridge, and a local server. */
final class Shell {
    private Shell() {}

    /** Keeps every script the shell sends to the page (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static and shared across tests, so ShellTest clears it before each test. Copy-on-write
         * lets readers stream over it while it grows.
         */
        static final List<String> ALL = new CopyOnWriteArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            ALL.add(script);
            // Still calls the stock shadow, so its own record of the last script is kept as well.
            super.evaluateJavascript(script, cb);
        }
        /**
         * Counts by substring, so a fragment such as a function name matches however the script
         * goes on.
         */
        static long count(String part) { return ALL.stream().filter(s -> s.contains(part)).count(); }
        static boolean has(String part) { return count(part) > 0; }
    }

    /** Starts MainActivity through the package's launch intent, as the launcher does. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: layout done
        return c;
    }

    static ViewGroup root(MainActivity a) {
        // The content view's first child is the shell's root. Inside it, child 0 is the video
        // layer and child 1 the WebView, the order that web and videoLayer rely on.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) { return (WebView) root(a).getChildAt(1); }

    static ViewGroup videoLayer(MainActivity a) { return (ViewGroup) root(a).getChildAt(0); }

    /** Calls the bridge method of that name, as the page's NovaNative.name(...) does. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        // The same object the page sees as NovaNative, taken from the shadow's record of
        // addJavascriptInterface.
        Object b = shadowOf(web(a)).getJavascriptInterface("NovaNative");
        for (Method m : b.getClass().getDeclaredMethods()) {
            // Overloads are told apart only by parameter count. invoke unboxes and widens, so an
            // Integer passes for a long or double, but a Double never passes for an int or long.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lets the call through whatever the access level of the nested class.
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper in 20 ms steps until done, for at most 30 s of real time. */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, while each idleFor moves the looper's simulated clock
        // by 20 ms.
        long until = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short real sleep gives the app's background threads time to post their results.
            Thread.sleep(2);
        }
        return true;
    }

    /** Starts a server on 127.0.0.1 that answers every path with the handler. */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        // No executor is set, so handlers run one at a time on the thread start creates; a handler
        // that blocks delays later requests until it returns.
        s.start();
        return s;
    }

    /** Waits in real time, for at most 30 s, until done (for work on threads of the app's own). */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 polls of 50 ms make the 30 s limit. The looper is never advanced here, and the last
        // check runs done once more.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(50);
        return done.getAsBoolean();
    }

    static String url(HttpServer s, String path) {
        // Reads the bound port, because the server was created on port 0.
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    /** An address on this machine where nothing listens. */
    static String refusedUrl() throws Exception {
        // The socket takes a free port and closes before the URL is used, so nothing is listening
        // there.
        try (ServerSocket ss = new ServerSocket(0)) { return "http://127.0.0.1:" + ss.getLocalPort() + "/x"; }
    }

    /** A WAV file of silence: 8 kHz, 16 bit, mono. */
    static byte[] wav(int seconds) {
        // At 8000 samples a second and 2 bytes a sample, each second is 16000 bytes, so wav(4)
        // holds 64000 data bytes.
        int n = seconds * 16000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The 44-byte RIFF header: RIFF size 36 plus data, fmt size 16, PCM format 1, one channel,
        // 8000 Hz, byte rate 16000, block align 2, 16 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        // The samples stay as the buffer's zero bytes, which for 16-bit PCM is silence.
        return b.array();
    }
}
