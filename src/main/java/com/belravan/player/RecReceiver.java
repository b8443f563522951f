/*
 * Handles broadcasts for scheduled recordings. A REC_START broadcast with an id starts RecService
 * for that recording; one without an id does nothing. Any other action re-arms all stored alarms
 * and then, unless the app was just updated, opens MainActivity when the autostart preference set
 * through the bridge is on.
 */
package com.belravan.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Zamanlı kayda alarm verilince (ya da cihaz açılınca / güncelleme sonrası)
 * bu uyanır. Başlama alarmında SERVİSİ kurar; açılış/güncelleme sonrasında
 * kayıtları yeniden kurar ve gerekiyorsa kabuğu açar.
 */
public class RecReceiver extends BroadcastReceiver {

    public static final String ACTION_START = "com.belravan.player.REC_START";

    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            String id = intent.getStringExtra("id");
            if (id != null) RecService.start(ctx, id);
            return;
        }

        // Açılış / güncelleme sonrası: alarmların yeniden kurulması şart.
        RecStore.rearmAll(ctx);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return; // güncelleme: sessiz

        // Otomatik başlat açıksa kabuğu başlat.
        boolean auto = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
                          .getBoolean("autostart", false);
        if (auto) {
            try {
                Intent i = new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // NEW_TASK is needed to start an activity from a receiver context; a failure
                // leaves the alarms already re-armed.
                ctx.startActivity(i);
            } catch (Exception ignored) { /* yeterli olmayabilir; kayıt yine de kurulu */ }
        }
    }
}
