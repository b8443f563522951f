/*
 * Records streams inside a foreground service. RecStore calls start with an item id, and
 * onStartCommand reads that item back through RecStore. If the item's end time is still ahead, it
 * launches a Worker thread and keeps it in the static RUNNING map. Each Worker appends the HTTP
 * stream to the item's file, reconnecting after errors until its end time or a stop request, and
 * reports status and size through RecStore.update. When a worker ends it leaves RUNNING, and the
 * service either refreshes the notification with the remaining names or stops itself when none
 * remain.
 */
package com.belravan.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Zápis TS streamů na zařízení v popředí. Více nahrávek napříč různými
 *  kanály se drží najednou; každá ve vlastním vlákně. Po doběhnutí se
 *  služba sama zastaví. */
public class RecService extends Service {

    /**
     * A single notification id is reused, so each goForeground call replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIF = 4711;
    private static final String CH = "rec";
    /**
     * Static, so it outlives a service instance and RecStore.list can query it through isActive;
     * keyed by item id, it also keeps a second Worker from starting for an id that is already
     * recording.
     */
    private static final ConcurrentHashMap<String, Worker> RUNNING =
        new ConcurrentHashMap<>();

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public static boolean isActive(String id) { return RUNNING.containsKey(id); }

    /**
     * If the start request throws, the item is marked failed and its size is left alone, since -1
     * means no size update.
     */
    public static void start(Context ctx, String id) {
        Intent it = new Intent(ctx, RecService.class).putExtra("id", id);
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Exception e) {
            RecStore.update(ctx, id, "failed", -1);
        }
    }

    /**
     * Only sets a flag; the Worker notices it between reads or before reconnecting, so stopping
     * can wait for one blocked read (read timeout 20 s), and the worker still writes its final
     * status.
     */
    public static void stopOne(String id) {
        Worker w = RUNNING.get(id);
        if (w != null) w.stopNow = true;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Posts the notification at once, because a service started with startForegroundService
        // must enter the foreground promptly.
        goForeground("…");
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BelraVan:rec");
            // The timeout releases the wake lock after 13 hours even if the service is still
            // running; errors while acquiring it are ignored.
            wakeLock.acquire(13 * 60 * 60 * 1000L);
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
            // The high-performance Wi-Fi lock keeps the radio out of power saving while streaming.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                         "BelraVan:rec");
            wifiLock.acquire();
        } catch (Exception ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including ones that start nothing, so each
        // startForegroundService call is matched by a startForeground.
        goForeground(label());
        String id = intent != null ? intent.getStringExtra("id") : null;
        // A missing id, an id already in RUNNING, an unknown item or an item whose end has passed
        // starts no worker.
        if (id != null && !RUNNING.containsKey(id)) {
            JSONObject it = RecStore.get(this, id);
            if (it != null && it.optLong("end") > System.currentTimeMillis()) {
                Worker w = new Worker(it);
                RUNNING.put(id, w);
                w.start();
                // Refreshes the notification text so it includes the new recording's name.
                goForeground(label());
            }
        }
        // Stops the service when this request started nothing and no other worker is running.
        if (RUNNING.isEmpty()) stopSelfSafely();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Workers only receive the stop flag here; each exits on its own and still writes its
        // final status.
        for (Worker w : RUNNING.values()) w.stopNow = true;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
        catch (Exception ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Joins the worker names in map order; e.g. workers named News and Sport give "News · Sport",
     * and with none running the text falls back to an ellipsis.
     */
    private String label() {
        StringBuilder sb = new StringBuilder();
        for (Worker w : RUNNING.values()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(w.name);
        }
        return sb.length() > 0 ? sb.toString() : "…";
    }

    private void goForeground(String text) {
        NotificationManager nm = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(RecNotificationApi.newChannel(CH,
                "Recordings", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = (Build.VERSION.SDK_INT >= 26
                ? RecNotificationApi.newBuilder(this, CH) : new Notification.Builder(this))
            .setContentTitle("● Recording")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setContentIntent(pi)
            .build();
        try {
            // On API 29 and above the typed overload declares a data-sync foreground service type;
            // any failure to enter the foreground is swallowed.
            if (Build.VERSION.SDK_INT >= 29) {
                RecNotificationApi.startForeground(this, NOTIF, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else startForeground(NOTIF, n);
        } catch (Exception e) {}
    }

    /**
     * Removes the notification before stopping: API 24 and above use the flag form, older versions
     * the boolean form.
     */
    private void stopSelfSafely() {
        if (Build.VERSION.SDK_INT >= 24)
            RecNotificationApi.stopForeground(this, STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        stopSelf();
    }

    /**
     * Runs on the finishing Worker's thread; removing the id first means label() and the emptiness
     * check see only the workers still running.
     */
    private void finished(String id) {
        RUNNING.remove(id);
        if (RUNNING.isEmpty()) stopSelfSafely();
        else goForeground(label());
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * One recording. Its fields are copied from the stored item at construction, so later edits to
     * the stored item do not reach a running worker.
     */
    private class Worker extends Thread {
        final String id, name, url, path;
        final long end;
        /**
         * Volatile because it is set from other threads (stopOne, onDestroy) and read in both
         * loops of run.
         */
        volatile boolean stopNow = false;

        Worker(JSONObject it) {
            id = it.optString("id");
            name = it.optString("name");
            url = it.optString("url");
            path = it.optString("file");
            end = it.optLong("end");
        }

        @Override public void run() {
            RecStore.update(RecService.this, id, "recording", -1);
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // Starting from the existing length makes the progress count and the done/failed
            // decision include bytes an earlier run appended to the same file.
            long total = f.exists() ? f.length() : 0;
            // Zero makes the first received chunk save progress immediately.
            long lastWrote = 0;
            int fails = 0;

            while (!stopNow && System.currentTimeMillis() < end) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setInstanceFollowRedirects(true);
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18");
                    int code = c.getResponseCode();
                    // A 3xx status with a Location header is followed by hand once, resolving a
                    // relative location against the original URL.
                    if (code >= 300 && code < 400) {
                        String loc = c.getHeaderField("Location");
                        if (loc != null) {
                            c.disconnect();
                            c = (HttpURLConnection) new URL(new URL(url), loc)
                                .openConnection();
                            c.setConnectTimeout(15000);
                            c.setReadTimeout(20000);
                        }
                    }
                    // Append mode keeps the data already in the file across reconnects.
                    try (InputStream in = c.getInputStream();
                         FileOutputStream out = new FileOutputStream(f, true)) {
                        byte[] buf = new byte[65536];
                        int n;
                        // The copy loop also ends when read reports end of stream; the outer loop
                        // then reconnects if time remains.
                        while (!stopNow && System.currentTimeMillis() < end
                                && (n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            total += n;
                            // Any received data resets the failure count, so the next backoff
                            // starts again at its minimum.
                            fails = 0;
                            long now = System.currentTimeMillis();
                            // Saves progress when more than 10 s have passed since the last save;
                            // e.g. reads at 0 s, 4 s and 11 s save at 0 s and 11 s.
                            if (now - lastWrote > 10000) {
                                RecStore.update(RecService.this, id, null, total);
                                lastWrote = now;
                            }
                        }
                    }
                } catch (Exception e) {
                    // po chybě se zkusí znovu a soubor se dál doplňuje
                    fails++;
                } finally {
                    try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
                }
                // Skips the pause when the window has closed or a stop was requested.
                if (stopNow || System.currentTimeMillis() >= end) break;
                try {
                    // The pause grows by 1.5 s per consecutive failure and is capped at 15 s: 0 or
                    // 1 failures wait 1.5 s, 3 wait 4.5 s, and 10 or more wait 15 s. An interrupt
                    // only cuts the pause short.
                    Thread.sleep(Math.min(15000, 1500L * Math.max(1, fails)));
                } catch (InterruptedException ignored) {}
            }
            // The item is marked done when the counted total, earlier bytes included, is above
            // zero, and failed otherwise; finished then releases the id and may stop the service.
            RecStore.update(RecService.this, id,
                total > 0 ? "done" : "failed", total);
            finished(id);
        }
    }
}
