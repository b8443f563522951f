/*
 * Reads the packaged page as UTF-8 text and collects every NovaNative.name( call in it with a
 * regex. It compares those names with the @JavascriptInterface methods of MainActivity's nested
 * Bridge class, in both directions: the page calls nothing outside the bridge, and it calls every
 * bridge method except recExact. Last, it checks that the page assigns each window global the
 * shell invokes.
 */
package com.belravan.player;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the packaged page reaches only the bridge's calls and answers the shell's. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test public void pageUsesBridge() throws Exception {
        String page;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("www/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> bridge = new HashSet<>();
        // The nested class is looked up by its binary name with '$'. Only annotated methods count,
        // since only those are exposed to the page.
        for (Method m : Class.forName("com.belravan.player.MainActivity$Bridge").getDeclaredMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) bridge.add(m.getName());
        }
        Set<String> used = new HashSet<>();
        // The pattern needs the opening parenthesis, so a bare property read such as NovaNative.x
        // is not counted as a call.
        Matcher m = Pattern.compile("NovaNative\\.(\\w+)\\(").matcher(page);
        while (m.find()) used.add(m.group(1));
        // This check runs before recExact is removed, so a page call to recExact would still pass
        // it.
        assertTrue("not in the bridge: " + used, bridge.containsAll(used));
        bridge.remove("recExact");   // the page reads that flag from recList
        assertTrue("never called: " + bridge, used.containsAll(bridge));
        // Each global must be assigned with exactly 'window.name = ', one space on each side; any
        // other spelling fails.
        for (String f : new String[] {"__novaKey", "__novaResize", "NovaNativeEvent"}) {
            assertTrue(f, page.contains("window." + f + " = "));
        }
    }
}
