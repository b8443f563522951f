/*
 * Seeds one stored recording due in a minute, then launches the shell the way the launcher does.
 * It prints the loaded page and the device answers to the test output. It then checks startup:
 * index.html is loaded, the NovaNative bridge is registered, and the video layer and WebView fill
 * the screen. Last, it waits for the launch to re-arm the stored recording's alarm at its start
 * time.
 */
package com.belravan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the shell as the launcher starts it; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void startsShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis() + 60000;
        app.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("items",
                "[{\"id\":\"r1\",\"status\":\"scheduled\",\"start\":" + start + ",\"end\":" + (start + 1) + "}]").commit();

        MainActivity a = Shell.launch().get();
        WebView web = Shell.web(a);
        String page = shadowOf(web).getLastLoadedUrl();
        System.out.println("page: " + page);
        System.out.println("platform: " + Shell.call(a, "platform"));
        System.out.println("formFactor: " + Shell.call(a, "formFactor"));
        System.out.println("viewDp: " + Shell.call(a, "viewDp"));
        assertEquals("file:///android_asset/www/index.html", page);
        assertNotNull(shadowOf(web).getJavascriptInterface("NovaNative"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, Shell.videoLayer(a).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Polls in real time for up to 30 s. Its result is not checked, and the next line fails on
        // a null if no alarm was armed.
        Shell.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        assertEquals("stored recording re-armed", start, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }
}
