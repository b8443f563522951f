/*
 * Drives scheduled recording end to end under Robolectric. Entries are made through the bridge or
 * RecStore, the alarm shadow fires the PendingIntent, and the started-service queue is turned into
 * a real RecService that records from a local HTTP server. Recording runs on the app's own
 * threads, so results are polled in real time with waitFor, while main-looper work is run with
 * idle(). Each test gets a fresh server and shell from setUp. tearDown releases any handler parked
 * on the stall path before it stops the server.
 */
package com.belravan.player;

import static com.belravan.player.Shell.call;
import static com.belravan.player.Shell.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 11 to 14: scheduled recordings, from the bridge through the alarm, receiver and service. */
@RunWith(RobolectricTestRunner.class)
public class RecTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's alarm service, used to read, count and fire the alarms the code under
     * test arms.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private HttpServer server;
    /**
     * Counted down in tearDown; the /stall handler waits on it, for at most 60 s, so a stalled
     * connection stays open for the whole test.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private MainActivity shell;

    /**
     * Serves 1000 bytes at /clip.ts, a stream of 1000 bytes every 50 ms at /live.ts, and at /moved
     * a 308 to /stall, which sends 1000 bytes and then nothing until the test ends.
     */
    @Before public void setUp() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Paths are matched by substring, so clip, live, moved and stall choose the behaviour
        // wherever they appear in the path.
        server = Shell.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            boolean live = path.contains("live");
            if (path.contains("moved")) ex.getResponseHeaders().add("Location", "/stall");
            // Only the clip declares a length (1000). A length of 0 means chunked encoding, so the
            // live and stall bodies have no length the client can know in advance.
            ex.sendResponseHeaders(path.contains("moved") ? 308 : 200, path.contains("clip") ? 1000 : 0);
            try (OutputStream o = ex.getResponseBody()) {
                // The body is always written at least once. Only live keeps going: 200 chunks of
                // 1000 bytes at 50 ms apart, about 10 s and 200000 bytes.
                for (int i = 0; i == 0 || live && i < 200; i++) {
                    o.write(new byte[1000]);
                    o.flush();
                    if (live) Thread.sleep(50);
                }
                // After its first 1000 bytes, stall holds the connection open, so the recorder has
                // to give up on its own.
                if (path.contains("stall")) ended.await(60, TimeUnit.SECONDS);
            } catch (Exception stopped) { /* the recorder hung up */ }
        });
        shell = Shell.launch().get();
        // Drops any service start that the launch itself made, so runStartedService sees only the
        // starts each test causes.
        shadowOf(app).clearStartedServices();
    }

    @After public void tearDown() {
        // Counted down before the server stops, so a /stall handler blocked in await returns
        // instead of holding its thread.
        ended.countDown();
        server.stop(0);
    }

    private String url(String path) { return Shell.url(server, path); }

    /**
     * Reads the stored entry; it is null once the entry is deleted, as listSettlesAndDeleteRemoves
     * checks.
     */
    private JSONObject item(String id) { return RecStore.get(app, id); }

    private String schedule(String name, String path, long start, long end) throws InterruptedException {
        // Pausing 2 ms keeps the ids of back-to-back calls distinct.
        Thread.sleep(2);   // an id is the time of scheduling in ms
        return RecStore.schedule(app, name, url(path), start, end);
    }

    /** Runs RecService for the start request that the app made, as the system would. */
    private String runStartedService() {
        // Takes the oldest start request off the shadow's queue. The app's start is only recorded
        // there, so the test builds the service with that same intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("RecService started", start);
        assertEquals(RecService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as a first start by the system would.
        Robolectric.buildService(RecService.class, start).create().startCommand(0, 1);
        return start.getStringExtra("id");
    }

    @Test public void scheduledRecordingIsWritten() throws Exception {
        long now = System.currentTimeMillis();
        // The start is 6 s away, beyond the 5 s within which the next test shows a recording
        // starts at once, so only an alarm is armed.
        String id = (String) call(shell, "recSchedule", url("/clip.ts"), "News: 24/7",
                (double) (now + 6000), (double) (now + 7000));
        JSONObject it = item(id);
        assertEquals("News: 24/7", it.getString("name"));
        assertEquals(url("/clip.ts"), it.getString("url"));
        File file = new File(it.getString("file"));
        assertEquals(RecStore.dir(app), file.getParentFile());
        // Characters such as ':' and '/' are dropped from the name ('News: 24/7' becomes 'News
        // 247'), which is then followed by a date-time stamp and the id.
        assertTrue(file.getName(), file.getName().matches("News 247_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d_" + id + "\\.ts"));
        assertNull("no start before the window", shadowOf(app).getNextStartedService());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 6000, alarm.triggerAtTime);
        // Sending the PendingIntent delivers the broadcast, and idling the main looper runs the
        // receiver, which asks for RecService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, runStartedService());
        assertTrue(RecService.isActive(id));
        assertTrue(waitFor(() -> "done".equals(item(id).optString("status"))));
        // The clip is only 1000 bytes and the window stays open, so 2000 or more bytes means the
        // recorder connected again at least once.
        assertTrue("reconnected after the clip ended", file.length() >= 2000);
        assertEquals(file.length(), item(id).getLong("size"));
        assertTrue("worker ends", waitFor(() -> !RecService.isActive(id)));   // it settles the item, then ends
    }

    @Test public void recordingStartsAtOnceOrFails() throws Exception {
        long now = System.currentTimeMillis();
        // refusedUrl gives a port with nothing listening. The start is 3 s away, so the recording
        // starts at once and fails to connect.
        String id = (String) call(shell, "recSchedule", Shell.refusedUrl(), "Dead", (double) (now + 3000),
                (double) (now + 3500));
        assertEquals("a start within 5 s starts at once", id, runStartedService());
        assertTrue(waitFor(() -> "failed".equals(item(id).optString("status"))));
        // A failed recording wrote nothing and keeps a size of 0.
        assertEquals(0, item(id).getLong("size"));

        long later = System.currentTimeMillis();
        // A start of now also starts at once. The 308 is followed to /stall, which sends 1000
        // bytes and then holds the line.
        String moved = (String) call(shell, "recSchedule", url("/moved"), "Moved", (double) later,
                (double) (later + 1000));
        assertEquals(moved, runStartedService());
        assertTrue("a stalled redirected stream times out", waitFor(() -> "done".equals(item(moved).optString("status"))));
        // Only the bytes received before the stall count toward the size.
        assertEquals(1000, item(moved).getLong("size"));
    }

    @Test public void listSettlesAndDeleteRemoves() throws Exception {
        long now = System.currentTimeMillis();
        // Registers stats for the recordings dir: 100 blocks in all, 50 free and 40 available.
        // recList's free must equal the available count times the block size.
        ShadowStatFs.registerStats(RecStore.dir(app), 100, 50, 40);
        // This window ended 30 s ago while the entry was still scheduled, so listing settles it as
        // missed.
        String missed = schedule("Past", "/clip.ts", now - 60000, now - 30000);
        String stale = schedule("Stale", "/clip.ts", now - 300000, now - 200000);
        // Marked recording with size -1, given a 123-byte file, with its window long over and no
        // worker behind it. Listing settles it as done and takes its size from the file.
        RecStore.update(app, stale, "recording", -1);
        try (FileOutputStream o = new FileOutputStream(item(stale).getString("file"))) { o.write(new byte[123]); }
        String future = schedule("Later", "/clip.ts", now + 60000, now + 120000);
        // This window is open now; its worker is started by hand below, so recList sees a
        // recording in progress.
        String live = schedule("Live", "/live.ts", now, now + 60000);
        // Clears any starts the scheduling made, so the only worker running is the one built next.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(RecService.class, new Intent(app, RecService.class).putExtra("id", live))
                .create().startCommand(0, 1);
        // Waiting for the first bytes on disk shows the worker is writing before the list is read.
        assertTrue(waitFor(() -> new File(item(live).optString("file")).length() > 0));

        JSONObject list = new JSONObject((String) call(shell, "recList"));
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, list.getLong("free"));
        // exact follows the exact-alarm permission set to true in setUp. It is the flag the page
        // reads in place of calling recExact.
        assertTrue(list.getBoolean("exact"));
        JSONArray items = list.getJSONArray("items");
        assertEquals(4, items.length());
        assertEquals("missed", item(missed).getString("status"));
        assertEquals("done", item(stale).getString("status"));
        assertEquals(123, item(stale).getLong("size"));
        assertEquals("recording", item(live).getString("status"));

        File staleFile = new File(item(stale).getString("file"));
        File liveFile = new File(item(live).getString("file"));
        // false keeps the file. The true calls below also remove the file, along with any armed
        // alarm or running worker.
        call(shell, "recDelete", stale, false);
        assertTrue("file kept when not asked", staleFile.exists());
        // Alarms are counted first, because alarms from earlier entries may still be armed.
        int armed = alarms.getScheduledAlarms().size();
        call(shell, "recDelete", future, true);
        assertEquals("alarm cancelled", armed - 1, alarms.getScheduledAlarms().size());
        call(shell, "recDelete", live, true);
        assertTrue("worker stopped", waitFor(() -> !RecService.isActive(live)));
        assertFalse(liveFile.exists());
        assertNull(item(live));
        // Of the four entries, only the missed one was never deleted.
        assertEquals(1, new JSONObject((String) call(shell, "recList")).getJSONArray("items").length());
    }

    @Test public void exactAlarmPermission() throws Exception {
        assertEquals(true, call(shell, "recExact"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The shadow flag changes the answer without a relaunch, so the bridge asks the
        // AlarmManager on each call.
        assertEquals(false, call(shell, "recExact"));
        call(shell, "recAskExact");
        // Running the main looper carries out any work the request posts before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, ask.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), ask.getData());
    }

    @Test public void rearmAfterUpdate() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray stored = new JSONArray();
        // Each row holds an id, a status, and start and end offsets in ms from now. Only future is
        // armed; open and resumed are inside their windows and start at once; ended and done get
        // neither an alarm nor a start.
        String[][] rows = {{"future", "scheduled", "60000", "90000"}, {"open", "scheduled", "-1000", "60000"},
                {"resumed", "recording", "-9000", "60000"}, {"ended", "scheduled", "-9000", "-1000"},
                {"done", "done", "-1000", "60000"}};
        for (String[] r : rows) {
            stored.put(new JSONObject().put("id", r[0]).put("status", r[1])
                    .put("start", now + Long.parseLong(r[2])).put("end", now + Long.parseLong(r[3])));
        }
        // Written straight to the 'recordings' preferences under 'items', so no scheduling code
        // runs first; commit writes it synchronously.
        app.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("items", stored.toString()).commit();
        // Clears the alarms from the launch in setUp, so the count afterwards holds only what the
        // update broadcast re-armed.
        alarms.getScheduledAlarms().clear();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60000, alarms.getNextScheduledAlarm().triggerAtTime);
        Set<String> started = new HashSet<>();
        // Drains the started-service queue into a Set, which ignores order and duplicates.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getStringExtra("id"));
        assertEquals(Set.of("open", "resumed"), started);
    }
}
