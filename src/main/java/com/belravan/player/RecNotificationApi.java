/*
 * Wraps the channel-bound notification builder, the notification channel and the foreground calls
 * that take flags or a service type, so RecService calls them only behind SDK_INT checks: 26 for
 * the builder and channel, 24 for stopping and 29 for starting.
 */
package com.belravan.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.content.Context;

/** Volání API novějších verzí Androidu ve vlastní třídě. */
final class RecNotificationApi {
    private RecNotificationApi() {}
    static Notification.Builder newBuilder(Context c, String ch) {
        return new Notification.Builder(c, ch);
    }
    static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
    static void stopForeground(Service s, int flag) { s.stopForeground(flag); }
    static void startForeground(Service s, int id, Notification n, int type) {
        s.startForeground(id, n, type);
    }
}
