/*
 * Exercises MainActivity's own jobs the way the page would, calling bridge methods through
 * Shell.call and dispatching key events. It checks the effects: scripts caught by the ScriptLog
 * shadow, views in the video layer, ExoPlayer state read by reflection, and intents the app
 * starts. Work on the main looper is run with idle or pump. The log is cleared before each test,
 * so indices into ScriptLog.ALL count only that test's scripts.
 */
package com.belravan.player;

import static com.belravan.player.Shell.ScriptLog;
import static com.belravan.player.Shell.call;
import static com.belravan.player.Shell.launch;
import static com.belravan.player.Shell.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 3 to 10: the shell's own jobs, through MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ShellTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void clearLog() { ScriptLog.ALL.clear(); }

    /**
     * The exact script sent for a key. The && guard makes a page without __novaKey ignore it.
     */
    private static String key(int code) { return "window.__novaKey&&__novaKey(" + code + ")"; }

    private static void press(MainActivity a, int keyCode, boolean up) {
        // A KeyEvent built from action and code alone has a repeat count of 0, a plain press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        if (up) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test public void remoteKeysReachPage() throws Exception {
        MainActivity a = launch().get();
        // Pairs of an Android key code and the number the page must receive for it.
        int[][] keys = {{KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_DOWN, 40},
                {KeyEvent.KEYCODE_BACK, 10009}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10252},
                {KeyEvent.KEYCODE_PROG_RED, 403}, {KeyEvent.KEYCODE_5, 53}};
        for (int[] k : keys) {
            press(a, k[0], true);
            // Checked after each press and release; the total after the loop shows that the
            // release adds no script.
            assertEquals(key(k[1]), ScriptLog.ALL.get(ScriptLog.ALL.size() - 1));
        }
        assertEquals("one script per key, on its press only", keys.length, ScriptLog.ALL.size());

        ScriptLog.ALL.clear();
        // A short OK press, down then up, sends 13.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertEquals(key(13), ScriptLog.ALL.get(0));
        // Down with no up, then 600 ms of looper time. With the repeat event and the release that
        // follow, a hold this long must add 10001 once and no 13.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // KeyEvent(downTime, eventTime, action, code, repeat) with repeat 1, as the system sends
        // while a key is held.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("held OK sends 10001 once and no 13", 2, ScriptLog.ALL.size());
        assertEquals(key(10001), ScriptLog.ALL.get(1));

        // While typing, arrows and OK are left to the system, but Back still reaches the page.
        call(a, "setTyping", true);
        ScriptLog.ALL.clear();
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, true);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertTrue("typing keys go to the system", ScriptLog.ALL.isEmpty());
        press(a, KeyEvent.KEYCODE_BACK, true);
        assertEquals(key(10009), ScriptLog.ALL.get(0));
    }

    @Test public void deviceInfoFollowsDevice() throws Exception {
        MainActivity phone = launch().get();
        assertEquals("android", call(phone, "platform"));
        assertEquals("phone", call(phone, "formFactor"));
        // viewDp is the decor view's width and height in px, each divided by density and rounded,
        // joined as 'width,height'.
        float d = phone.getResources().getDisplayMetrics().density;
        View view = phone.getWindow().getDecorView();   // Robolectric's WebView has no size
        assertEquals(Math.round(view.getWidth() / d) + "," + Math.round(view.getHeight() / d),
                call(phone, "viewDp"));
        // Laying out the root at a new size must make the shell send __novaResize() to the page.
        Shell.root(phone).layout(0, 0, 200, 300);
        assertTrue("resize reported", ScriptLog.has("__novaResize()"));

        // The qualifier takes effect for activities launched after it, so a new shell is launched
        // to read formFactor.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals("tablet", call(launch().get(), "formFactor"));

        // The sw600dp qualifier is still set here, so a result of tv shows that TV mode wins over
        // tablet.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("tv", call(launch().get(), "formFactor"));
    }

    @Test public void canvasScalesVideoRect() throws Exception {
        MainActivity a = launch().get();
        int width = a.getWindow().getDecorView().getWidth();   // Robolectric's WebView has no size
        // The canvas is four times the window width, with height width*9/4, so canvas values map
        // to a quarter on screen: the rect at 40,80 sized 400x200 becomes margins 10,20 and size
        // 100x50.
        call(a, "setCanvas", width * 4, width * 9 / 4);
        // The refused URL means no media loads, so only the layout is checked.
        call(a, "open", 1, Shell.refusedUrl(), 40, 80, 400, 200, 0.0, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        View surface = Shell.videoLayer(a).getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(100, lp.width);
        assertEquals(50, lp.height);
        // A rect covering the whole canvas maps to the full window width at margin 0.
        call(a, "setRect", 1, 0, 0, width * 4, width * 9 / 4);
        shadowOf(Looper.getMainLooper()).idle();
        lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(width, lp.width);
        assertEquals(0, lp.leftMargin);
    }

    private static ExoPlayer player(MainActivity a, int id) throws Exception {
        // Reads MainActivity's private slots map, then the player field of the slot for that id;
        // null means no slot holds that id.
        Field f = MainActivity.class.getDeclaredField("slots");
        f.setAccessible(true);
        Object slot = ((android.util.SparseArray<?>) f.get(a)).get(id);
        if (slot == null) return null;
        Field p = slot.getClass().getDeclaredField("player");
        p.setAccessible(true);
        return (ExoPlayer) p.get(slot);
    }

    /**
     * Prefix of a state event script. It has no closing parenthesis, so it matches whatever
     * arguments follow the state.
     */
    private static String state(int id, String st) { return "NovaNativeEvent(" + id + ",'state','" + st + "'"; }

    @Test public void playbackSendsEvents() throws Exception {
        AtomicInteger hits = new AtomicInteger();   // requests to the dead address, answered 404
        AtomicInteger flaky = new AtomicInteger();  // requests to the flaky address: 1 in 5 served, the rest 404
        byte[] wav = Shell.wav(4);
        HttpServer srv = Shell.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            // Only flaky paths advance the counter, and only counts 0, 5, 10 and so on are served;
            // every dead request gets a 404.
            boolean dead = path.contains("dead") || path.contains("flaky") && flaky.getAndIncrement() % 5 > 0;
            if (path.contains("dead")) hits.incrementAndGet();
            // Length -1 sends no body for a 404; a 200 declares the clip's full length.
            ex.sendResponseHeaders(dead ? 404 : 200, dead ? -1 : wav.length);
            try (OutputStream o = ex.getResponseBody()) { if (!dead) o.write(wav); }
        });
        try {
            MainActivity a = launch().get();
            // Paused before it is ready: Robolectric's audio output plays the whole clip at once.
            call(a, "open", 1, Shell.url(srv, "/a.wav"), 0, 0, 640, 360, 0.0, false, true);
            call(a, "pause", 1);
            // pump runs the main looper until the paused event shows up in the log.
            assertTrue(pump(() -> ScriptLog.has(state(1, "paused"))));
            // Opened with its last flag true, slot 1 adds no view to the video layer. Slot 2,
            // opened with it false below, does add one.
            assertEquals("audio only has no surface", 0, Shell.videoLayer(a).getChildCount());
            // seek takes seconds, so 2.5 must put the player at 2500 ms or later.
            call(a, "seek", 1, 2.5);
            call(a, "setMuted", 1, true);
            shadowOf(Looper.getMainLooper()).idle();
            ExoPlayer p = player(a, 1);
            assertTrue(p.getCurrentPosition() >= 2500);
            assertEquals(0f, p.getVolume(), 0f);
            call(a, "play", 1);
            assertTrue(pump(() -> ScriptLog.has(state(1, "playing"))));
            assertTrue(pump(() -> ScriptLog.has("NovaNativeEvent(1,'time',")));
            // The 4 s clip plays on to ended, reported after the playing and time events.
            assertTrue(pump(() -> ScriptLog.has(state(1, "ended"))));

            call(a, "open", 2, Shell.url(srv, "/a.wav"), 0, 0, 640, 360, 0.0, false, false);
            call(a, "open", 3, Shell.url(srv, "/dead"), 0, 0, 640, 360, 0.0, false, true);
            assertTrue(pump(() -> ScriptLog.has(state(3, "error"))));
            // Only slot 2 has a surface; slot 3 was opened audio-only and failed.
            assertEquals(1, Shell.videoLayer(a).getChildCount());
            call(a, "close", 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, Shell.videoLayer(a).getChildCount());
            assertNull(player(a, 2));

            // once is the number of requests one failed open makes, whatever retries the player
            // makes itself. With the next-to-last flag true, slot 4 must make four times that: the
            // first open and three more.
            int once = hits.get();
            call(a, "open", 4, Shell.url(srv, "/dead"), 0, 0, 640, 360, 0.0, true, true);
            assertTrue(pump(() -> ScriptLog.has(state(4, "error"))));
            assertEquals("a live stream is opened again 3 times", 4 * once, hits.get() - once);

            call(a, "open", 5, Shell.url(srv, "/flaky"), 0, 0, 640, 360, 0.0, true, true);
            // The wait ends after 15 flaky requests, several rounds of failures each followed by a
            // success, or on an error event. An error would mean the reopen count carried over
            // between recoveries.
            assertTrue(pump(() -> flaky.get() >= 15 || ScriptLog.has(state(5, "error"))));
            assertFalse("each recovery starts the count again", ScriptLog.has(state(5, "error")));
        } finally {
            srv.stop(0);
        }
    }

    @Test public void typingKeyboardAndExit() throws Exception {
        MainActivity a = launch().get();
        call(a, "showKeyboard");
        // The keyboard request is posted to the main looper, so the looper is idled before the
        // input manager is asked.
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call(a, "exit");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test public void startOnBoot() throws Exception {
        MainActivity a = launch().get();
        // The setting persists and is read back through the bridge.
        call(a, "setAutoStart", true);
        assertEquals(true, call(a, "getAutoStart"));
        // Even with auto-start on, the update broadcast must not open the shell; boot completed
        // must.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("an update only re-arms", shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // With auto-start off, boot starts nothing.
        call(a, "setAutoStart", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        call(a, "askStartOnBoot");
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
    }

    @Test public void externalLinksLeaveShell() throws Exception {
        MainActivity a = launch().get();
        // openUrl hands the link to the system as an ACTION_VIEW intent.
        call(a, "openUrl", "https://example.org/help");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        android.webkit.WebViewClient client = shadowOf(Shell.web(a)).getWebViewClient();
        // Pages inside the www assets stay in the WebView: false lets it load them, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(Shell.web(a), request("file:///android_asset/www/help.html")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The string starts with the www prefix, but '..' climbs out of www, so the link counts as
        // outside and goes to the system unchanged.
        assertTrue(client.shouldOverrideUrlLoading(Shell.web(a), request("file:///android_asset/www/../x.html")));
        assertEquals("file:///android_asset/www/../x.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy stands in for WebResourceRequest: getUrl returns the given URL and every
        // other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
