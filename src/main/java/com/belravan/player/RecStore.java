/*
 * Stores recording items as one JSON array string in private SharedPreferences and schedules their
 * starts with AlarmManager. schedule builds an item and its target file path, saves it, arms an
 * alarm aimed at RecReceiver, and starts RecService directly when the start is due. RecService
 * reads the item with get and reports progress with update. list settles stale statuses before
 * returning the items with free space and the exact-alarm flag; delete stops, unarms and removes
 * an item; rearmAll re-arms or starts items whose window is still open. Each read-modify-save of
 * the array runs under LOCK, so threads in the process do not overwrite each other's changes.
 */
package com.belravan.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Úložiště nahrávek (JSON v SharedPreferences) + plánování přes
 *  AlarmManager. Samotný zápis streamu řídí RecService. */
public final class RecStore {

    private static final String PREFS = "recordings";
    private static final String KEY = "items";
    /**
     * Guards load-modify-save sequences; save uses apply, and SharedPreferences updates its
     * in-memory value at once, so the next load in this process already sees the change.
     */
    private static final Object LOCK = new Object();

    private RecStore() {}

    /** Složka Recordings v externím úložišti aplikace, jinak v interním. */
    public static File dir(Context ctx) {
        // Falls back to internal storage when external app storage is unavailable.
        File d = ctx.getExternalFilesDir("Recordings");
        if (d == null) d = new File(ctx.getFilesDir(), "Recordings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static long freeBytes(Context ctx) {
        try {
            // -1 signals that free space could not be read.
            return new StatFs(dir(ctx).getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) { return -1; }
    }

    static JSONArray load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key gives an empty array; unparsable stored text also gives an empty array,
        // which the next save then writes over the stored data.
        try { return new JSONArray(sp.getString(KEY, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    static void save(Context ctx, JSONArray a) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, a.toString()).apply();
    }

    /**
     * Returns a freshly parsed object, so changing it does not change stored data; returns null
     * when no item has the id.
     */
    public static JSONObject get(Context ctx, String id) {
        synchronized (LOCK) {
            JSONArray a = load(ctx);
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it != null && id.equals(it.optString("id"))) return it;
            }
            return null;
        }
    }

    /**
     * A null status keeps the current status and a negative size keeps the current size; e.g.
     * update(ctx, id, "recording", -1) changes only the status. Every item with a matching id is
     * changed, and the array is saved even when none matched.
     */
    public static void update(Context ctx, String id, String status, long size) {
        synchronized (LOCK) {
            JSONArray a = load(ctx);
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null || !id.equals(it.optString("id"))) continue;
                try {
                    if (status != null) it.put("status", status);
                    if (size >= 0) it.put("size", size);
                } catch (JSONException ignored) {}
            }
            save(ctx, a);
        }
    }

    /** JSON: položky + volné místo + možnost přesných alarmů. */
    public static String list(Context ctx) {
        synchronized (LOCK) {
            JSONArray a = load(ctx);
            JSONObject root = new JSONObject();
            long now = System.currentTimeMillis();
            boolean dirty = false;
            // plánované, jejichž okno už minulo → missed
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null) continue;
                String st = it.optString("status");
                long end = it.optLong("end");
                try {
                    // A scheduled item whose end has passed never started, so it becomes missed.
                    if ("scheduled".equals(st) && end < now) {
                        it.put("status", "missed"); dirty = true;
                    }
                    // Two minutes of grace after the end give a worker time to write its own final
                    // status before the item is settled from the file on disk.
                    if ("recording".equals(st)
                            && end + 120000 < now
                            && !RecService.isActive(it.optString("id"))) {
                        // stále 'recording', ale worker už neběží
                        File f = new File(it.optString("file"));
                        it.put("status", f.exists() && f.length() > 0 ? "done" : "failed");
                        it.put("size", f.exists() ? f.length() : 0);
                        dirty = true;
                    }
                    // průběžná velikost souboru
                    if ("recording".equals(st)) {
                        File f = new File(it.optString("file"));
                        if (f.exists()) it.put("size", f.length());
                    }
                } catch (JSONException ignored) {}
            }
            if (dirty) save(ctx, a);
            try {
                root.put("items", a);
                root.put("free", freeBytes(ctx));
                root.put("exact", canExact(ctx));
            } catch (JSONException ignored) {}
            return root.toString();
        }
    }

    public static String schedule(Context ctx, String name, String url,
                                  long start, long end) {
        // Base 36 of the current time in ms; e.g. 1000000 gives "lfls".
        String id = Long.toString(System.currentTimeMillis(), 36);
        // Keeps only letters, digits, space, underscore and hyphen, so "News: 24/7!" becomes "News
        // 247"; an empty result becomes rec and anything longer than 40 characters is cut to 40.
        String safe = name.replaceAll("[^\\p{L}\\p{N} _-]", "").trim();
        if (safe.isEmpty()) safe = "rec";
        if (safe.length() > 40) safe = safe.substring(0, 40);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
        // The file name joins the cleaned name, the start time as yyyy-MM-dd_HH-mm in the device
        // time zone, and the id.
        File f = new File(dir(ctx),
            safe + "_" + sdf.format(new Date(start)) + "_" + id + ".ts");
        JSONObject it = new JSONObject();
        try {
            it.put("id", id);
            it.put("name", name);
            it.put("url", url);
            it.put("start", start);
            it.put("end", end);
            it.put("status", "scheduled");
            it.put("file", f.getAbsolutePath());
            it.put("size", 0);
        } catch (JSONException ignored) {}
        synchronized (LOCK) {
            JSONArray a = load(ctx);
            a.put(it);
            save(ctx, a);
        }
        // The alarm is armed even when starting now; RecService ignores a start for an id that
        // already has a running worker.
        arm(ctx, id, start);
        // začátek už nastal nebo je do 5 s → spusť hned
        if (start <= System.currentTimeMillis() + 5000) {
            RecService.start(ctx, id);
        }
        return id;
    }

    public static void delete(Context ctx, String id, boolean deleteFile) {
        // Stopping and unarming happen before removal; the stop only sets a flag, so the worker
        // may still finish and call update, which then finds no item.
        RecService.stopOne(id);
        cancel(ctx, id);
        synchronized (LOCK) {
            JSONArray a = load(ctx);
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null) continue;
                if (id.equals(it.optString("id"))) {
                    if (deleteFile) {
                        // A failure to delete the file is ignored, and the item is removed anyway.
                        try { new File(it.optString("file")).delete(); }
                        catch (Exception ignored) {}
                    }
                } else out.put(it);
            }
            save(ctx, out);
        }
    }

    /** Znovu zaregistruje budoucí plány a spustí ty, jejichž okno
     *  právě běží. */
    public static void rearmAll(Context ctx) {
        JSONArray a;
        // Only the read is done under the lock; starting and arming then work on the loaded
        // snapshot.
        synchronized (LOCK) { a = load(ctx); }
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null) continue;
            String st = it.optString("status");
            String id = it.optString("id");
            long start = it.optLong("start");
            long end = it.optLong("end");
            // Items still marked recording are included so their open window is started again;
            // RecService skips ids already running, and a new worker appends to the existing file.
            if ("scheduled".equals(st) || "recording".equals(st)) {
                // Items whose window has closed are skipped here and left for list to settle.
                if (end <= now) continue;
                if (start <= now) RecService.start(ctx, id);
                else arm(ctx, id, start);
            }
        }
    }

    static boolean canExact(Context ctx) {
        // Before API 31 exact alarms need no permission check, so the result is true.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private static PendingIntent pi(Context ctx, String id) {
        Intent it = new Intent(ctx, RecReceiver.class)
            .setAction(RecReceiver.ACTION_START).putExtra("id", id);
        int flags = (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
            | PendingIntent.FLAG_UPDATE_CURRENT;
        // PendingIntent matching ignores extras, so the id's hash as request code keeps each
        // item's alarm separate and lets cancel rebuild the same PendingIntent.
        return PendingIntent.getBroadcast(ctx, id.hashCode(), it, flags);
    }

    static void arm(Context ctx, String id, long at) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent p = pi(ctx, id);
        try {
            // Uses an exact while-idle alarm when allowed, otherwise an inexact while-idle one
            // that may fire late; before API 23 it uses plain setExact.
            if (Build.VERSION.SDK_INT >= 23 && canExact(ctx))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            else if (Build.VERSION.SDK_INT >= 23)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            else am.setExact(AlarmManager.RTC_WAKEUP, at, p);
        } catch (SecurityException se) {
            // If an exact call is refused with a SecurityException, an inexact alarm is set
            // instead.
            am.set(AlarmManager.RTC_WAKEUP, at, p);
        }
    }

    static void cancel(Context ctx, String id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(ctx, id));
    }
}
