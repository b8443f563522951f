/*
 * Shows a full-screen WebView UI over a layer of ExoPlayer-backed SurfaceViews, with page scripts
 * driving playback through the NovaNative bridge. Bridge calls are posted to the ui Handler, which
 * creates, moves and releases one Slot per JS-chosen id in slots. Player state changes and a 500
 * ms position ticker flow back to the page through NovaNativeEvent, and remote keys are turned
 * into numeric codes and sent to __novaKey. Video rectangles arrive in virtual-canvas pixels and
 * are multiplied by scale, so scale must be current (from layout or setCanvas) before rectangles
 * are placed. Recording calls are handed to RecStore.
 */
package com.belravan.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/**
 * Kabuk: tam ekran UI (WebView) + video (SurfaceView üstünde ExoPlayer).
 * UI <-> native köprüsü NovaNative adlı bir JavaScriptInterface üzerinden akar.
 */
public class MainActivity extends Activity {

    /**
     * Carries both the UI and every native-to-JS message, so emit and sendKey assume onCreate has
     * already run.
     */
    private WebView web;
    /**
     * Added to root before the WebView, so it sits underneath; video shows only where the page
     * leaves itself transparent.
     */
    private FrameLayout videoLayer;

    // --- Sanal tuval ------------------------------------------------------
    // UI canvasW genişliğinde sanal bir tuvalde yerleşir; video dikdörtgenleri
    // gerçek genişlik / canvasW oranıyla ölçeklenir.
    private float scale = 1.0f;    // tuval px -> ekran px
    /**
     * Example: a 1280 px wide view gives scale 1280 / 1920 = 0.667, so a 960 px wide canvas
     * rectangle becomes 640 screen px.
     */
    private float canvasW = 1920f; // sanal tuval genişliği (px), JS setCanvas ile değişir
    /**
     * Volatile because setTyping runs on the bridge thread while dispatchKeyEvent reads the flag
     * on the main thread.
     */
    private volatile boolean typing = false; // metin girişi açıkken tuşlar JS'e çevrilmez

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one Slot per id, because open releases any existing slot with the same id
     * before adding its new one.
     */
    private final SparseArray<Slot> slots = new SparseArray<>();

    // DPAD orta: tek tık = "ok" (13), basılı tut = uzun basış (10001)
    private boolean okDown = false, okLongSent = false;
    /**
     * Runs 600 ms after the first DOWN; setting okLongSent makes the later UP send nothing, so a
     * hold yields 10001 and never also 13.
     */
    private final Runnable okLong = () -> {
        if (okDown && !okLongSent) { okLongSent = true; sendKey(10001); }
    };

    /**
     * Per-id playback state; surface stays null for audio-only slots.
     */
    private static class Slot {
        ExoPlayer player;
        SurfaceView surface;
        /**
         * Raised by restart, reset to 0 on READY; the error handler stops restarting once it
         * reaches 3.
         */
        int retries = 0;          // canlıda otomatik yeniden bağlanma sayacı
        String url; boolean live; // kaynak adresi ve canlı yayın mı
        /**
         * Cache that lets emitState drop repeats of the same state.
         */
        String state = "idle";    // son bildirilen durum (tekrar yazma)
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during playback and hides the status bar on every device type.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Telefon/tablette sistem çubuklarını gizle.
        isTv = detectTv();
        // Phones and tablets only; onWindowFocusChanged applies it again whenever focus returns.
        if (!isTv) immersive();

        FrameLayout root = new FrameLayout(this);
        // Opaque black base, seen wherever neither a video nor the page draws anything.
        root.setBackgroundColor(0xFF000000);

        // Alt katman: videolar (her kanal için bir SurfaceView)
        videoLayer = new FrameLayout(this);
        root.addView(videoLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Üst katman: WebView (arayüz)
        web = new WebView(this);
        // Color 0 is fully transparent, which is what lets the SurfaceViews underneath appear
        // through the page.
        web.setBackgroundColor(0);
        web.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page start media without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);                                  // sistem metin büyüklüğünden bağımsız
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Remote DevTools inspection is switched on only for builds flagged debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest req) {
                Uri u = req.getUrl();
                // Packaged pages stay in the WebView; any other URL goes to an external app
                // through ACTION_VIEW, and the in-app navigation is cancelled even when no app can
                // handle it.
                if (isAppAsset(u)) return false;
                // Paket dışı adresler varsayılan uygulamada açılır.
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, u)); }
                catch (Exception ignored) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Page scripts must call window.NovaNative; only Bridge methods marked
        // @JavascriptInterface are reachable.
        web.addJavascriptInterface(new Bridge(), "NovaNative");

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Tam yerleşimden (layout) SONRA gerçek boyutla ölçeği hesapla.
        root.addOnLayoutChangeListener((vv, l, t, r, b, ol, ot, orr, ob) -> {
            // Layout changes that only move the root are ignored, so scale is recomputed only when
            // width or height really changes.
            if ((r - l) == (orr - ol) && (b - t) == (ob - ot)) return;
            // The page's __novaResize runs only on non-TV devices and only when the old width
            // differs from the old left edge, which is false on the very first layout, where old
            // bounds are all 0.
            updateScale();
            // Telefon/tablette ilk yerleşimden sonraki boyut değişimini JS'e bildir.
            if (!isTv && ol != orr) web.evaluateJavascript("window.__novaResize&&__novaResize()", null);
        });
        // Posted so it runs after the first layout, when web.getWidth() is real; scale is
        // therefore set before the page can call open.
        root.post(() -> {
            updateScale();
            // Yalnızca paketlenmiş varlık.
            web.loadUrl("file:///android_asset/www/index.html");
            web.requestFocus();
        });

        // The ticker posts itself again every 500 ms; only onDestroy stops it.
        ui.postDelayed(ticker, 500);

        // Kalıcı saklanan zamanlı kayıtların alarmlarını arka planda yeniden kur.
        new Thread(() -> RecStore.rearmAll(getApplicationContext())).start();
    }

    /**
     * Replaced with the result of detectTv at the start of onCreate.
     */
    private boolean isTv = true;

    private static boolean isAppAsset(Uri u) {
        if (u == null || !"file".equalsIgnoreCase(u.getScheme())) return false;
        String path = u.getPath();
        return path != null && path.startsWith("/android_asset/www/") && !path.contains("..");
    }

    /**
     * TV when the UI mode is television, else when leanback is present, else when there is no
     * touchscreen; a touchscreen phone without leanback gets false.
     */
    private boolean detectTv() {
        try {
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Exception ignored) {}
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /** WebView'in (= tam ekranın) canvasW sabit tuvale göre ölçeği. */
    private void updateScale() {
        // The WebView is 0 wide before its first layout, so the decor view width is used instead.
        int w = (web != null && web.getWidth() > 0) ? web.getWidth()
                : getWindow().getDecorView().getWidth();
        // Example: 3840 / 1920 gives scale 2.0; if no width is known yet, the previous scale is
        // kept.
        if (w > 0 && canvasW > 0) scale = w / canvasW;
        if (scale <= 0) scale = 1.0f;
    }

    private void immersive() {
        // The sticky immersive flag hides the bars again after a swipe reveals them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has && !isTv) immersive();
    }

    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onPause() {
        if (web != null) web.onPause();
        // Players are paused but kept, and onResume does not restart them, so the page must call
        // play after returning.
        for (int i = 0; i < slots.size(); i++) { Slot sl = slots.valueAt(i); if (sl.player != null) sl.player.pause(); }
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Dropping every pending callback first stops the ticker and any queued okLong, restart or
        // bridge task from touching released players or a destroyed WebView.
        ui.removeCallbacksAndMessages(null);
        // Walks backwards because release removes entries from slots, which shifts later indices.
        for (int i = slots.size() - 1; i >= 0; i--) release(slots.keyAt(i));
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ------------------------ Kumanda (D-pad) -> JS ------------------------

    private void sendKey(int code) {
        // If the page has not yet defined __novaKey, the key is silently dropped.
        web.evaluateJavascript("window.__novaKey&&__novaKey(" + code + ")", null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // While typing, every key except BACK takes the default path so the input method receives
        // it; BACK still reaches the page as 10009.
        int code = e.getKeyCode();
        // Metin yazılırken back disi tuslari kendi akisina birakir
        if (typing && code != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);

        // DPAD orta / Enter: tek tık = ok, basılı tut = uzun basış
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Auto-repeat DOWN events are skipped so holding the key does not restart the timer.
            // Example: a 200 ms tap cancels okLong on UP and sends 13; an 800 ms hold sends 10001
            // at 600 ms and nothing on UP.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                okDown = true; okLongSent = false;
                ui.postDelayed(okLong, 600);
            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                ui.removeCallbacks(okLong);
                if (okDown && !okLongSent) sendKey(13);
                okDown = false;
            }
            // Both actions are consumed, so the system never sees these keys.
            return true;
        }
        int nova = mapKey(code);
        // Unmapped keys, such as volume keys, keep their default system handling.
        if (nova == 0) return super.dispatchKeyEvent(e);
        // Only DOWN sends a code; a held key repeats through auto-repeat DOWN events, and UP is
        // consumed silently.
        if (e.getAction() == KeyEvent.ACTION_DOWN) sendKey(nova);
        return true;
    }

    /** DPAD/medya tuşu eşlemesi (KEYCODE → VK). */
    private static int mapKey(int k) {
        // Several keys share a code, so the page cannot tell them apart: GUIDE, INFO and YELLOW
        // all give 405, BOOKMARK and GREEN 404, MENU and BLUE 406.
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP:    return 38;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return 40;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return 37;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 13;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:     return 10009;
            case KeyEvent.KEYCODE_MENU:       return 406;
            case KeyEvent.KEYCODE_GUIDE:      return 405;
            case KeyEvent.KEYCODE_BOOKMARK:   return 404;
            case KeyEvent.KEYCODE_INFO:       return 405;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:    return 427;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:  return 428;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return 10252;
            case KeyEvent.KEYCODE_MEDIA_PLAY: return 415;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:return 19;
            case KeyEvent.KEYCODE_MEDIA_STOP: return 413;
            case KeyEvent.KEYCODE_MEDIA_REWIND: return 412;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return 417;
            // renkli tuslar
            case KeyEvent.KEYCODE_PROG_RED:    return 403;
            case KeyEvent.KEYCODE_PROG_GREEN:  return 404;
            case KeyEvent.KEYCODE_PROG_YELLOW: return 405;
            case KeyEvent.KEYCODE_PROG_BLUE:   return 406;
            default:
                // KEYCODE_0 is 7, so 7 + 41 = 48, and KEYCODE_9 (16) gives 57.
                if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) return k + 41; // 48..57 sayılar
                return 0; // eşlenmedi → sistem işlesin
        }
    }

    // ------------------------ Video katmanı --------------------------------

    private void emit(final int id, final String event, final String a, final String b) {
        // a and b are pasted in as raw JS, so callers pass numbers or already-quoted text.
        // Example: emit(2, "state", "'playing'", "0") runs NovaNativeEvent(2,'state','playing',0).
        final String js = "window.NovaNativeEvent&&NovaNativeEvent(" + id
                + ",'" + event + "'," + a + "," + b + ")";
        web.evaluateJavascript(js, null);
    }

    private void emitState(int id, Slot sl, String st) {
        // A state equal to the last one sent is dropped, so repeated player callbacks reach the
        // page only once.
        if (st.equals(sl.state)) return;
        sl.state = st;
        emit(id, "state", "'" + st + "'", "0");
    }

    /**
     * Sends each slot's position in seconds; duration is 0 for live or unknown lengths. Example:
     * 12345 ms gives "12.345".
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            for (int i = 0; i < slots.size(); i++) {
                int id = slots.keyAt(i);
                Slot sl = slots.valueAt(i);
                if (sl.player == null) continue;
                long pos = sl.player.getCurrentPosition();
                long dur = sl.player.getDuration();
                double d = (dur == C.TIME_UNSET || sl.live) ? 0.0 : dur / 1000.0;
                emit(id, "time", String.valueOf(pos / 1000.0), String.valueOf(d));
            }
            // Reschedules itself even when slots is empty.
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Scales canvas coordinates to screen pixels and keeps the size at least 1 px. Example: at
     * scale 0.667, x = 300 becomes a margin of 200, and w = 0 becomes a width of 1.
     */
    private FrameLayout.LayoutParams rect(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
        lp.leftMargin = Math.round(x * scale);
        lp.topMargin = Math.round(y * scale);
        return lp;
    }

    /**
     * Unknown ids are a no-op; an exception from the player's release is swallowed so the view and
     * the map entry are still removed.
     */
    private void release(int id) {
        Slot sl = slots.get(id);
        if (sl == null) return;
        if (sl.player != null) {
            try { sl.player.release(); } catch (Exception ignored) {}
            sl.player = null;
        }
        if (sl.surface != null) videoLayer.removeView(sl.surface);
        slots.remove(id);
    }

    private void open(final int id, String url, int x, int y, int w, int h,
                      double seek, boolean live, boolean audioOnly) {
        // Reopening an id replaces its player instead of adding a second one.
        release(id);
        final Slot sl = new Slot();
        sl.url = url; sl.live = live;
        slots.put(id, sl);

        // Akış isteklerinde VLC kullanıcı kimliği kullanılır.
        final String VLC_UA = "VLC/3.0.18 LibVLC/3.0.18";

        // Allows 15 s to connect and 20 s per read, and follows redirects that switch between http
        // and https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(VLC_UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        // Wrapping the HTTP factory keeps file, asset and content URIs playable while every
        // http(s) request goes out with the custom agent.
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(this, http);

        ExoPlayer p = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data))
                .build();
        sl.player = p;

        if (audioOnly) {
            // Yalnızca ses: video izini kapat, yüzey oluşturma.
            p.setTrackSelectionParameters(p.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .build());
        } else {
            sl.surface = new SurfaceView(this);
            // Placed at the current scale; setRect can move it later.
            videoLayer.addView(sl.surface, rect(x, y, w, h));
            p.setVideoSurfaceView(sl.surface);
        }

        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int st) {
                if (st == Player.STATE_BUFFERING) emitState(id, sl, "buffering");
                else if (st == Player.STATE_ENDED) {
                    // A live stream that ends is reported as buffering and restarted, so the page
                    // never sees "ended" for live.
                    emitState(id, sl, sl.live ? "buffering" : "ended");
                    // Canlı yayın bittiyse yeniden bağlan.
                    if (sl.live) restart(id, sl);
                }
                else if (st == Player.STATE_READY) {
                    // Each successful start gives the next stall a fresh set of 3 retries.
                    sl.retries = 0;
                    emitState(id, sl, p.getPlayWhenReady() ? "playing" : "paused");
                }
            }
            // "paused" is sent only when the player is ready and no longer wants to play, so a
            // stop caused by buffering does not show as paused.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) emitState(id, sl, "playing");
                else if (p.getPlaybackState() == Player.STATE_READY && !p.getPlayWhenReady())
                    emitState(id, sl, "paused");
            }
            @Override public void onPlayerError(PlaybackException er) {
                // Live streams get up to 3 restarts; because restart raises retries first, the
                // fourth error is reported. Non-live errors are reported at once.
                if (sl.live && sl.retries < 3) restart(id, sl);
                else emitState(id, sl, "error");
            }
        });

        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(url));
        String low = url.toLowerCase();
        // The match is case-insensitive and can fall anywhere, even in a query string, so
        // "play?f=x.M3U8&t=1" is still treated as HLS.
        if (low.contains(".m3u8")) b.setMimeType("application/x-mpegURL");
        // Seconds become ms, e.g. 90.5 gives 90500; 0 or less starts from the default position.
        p.setMediaItem(b.build(), seek > 0 ? (long) (seek * 1000) : C.TIME_UNSET);
        p.setPlayWhenReady(true);
        p.prepare();
        // Resetting to idle guarantees the following "buffering" reaches the page.
        sl.state = "idle";
        emitState(id, sl, "buffering");
    }

    /** Donan canlı yayını 1,5 sn sonra aynı öğeden yeniden kur. */
    private void restart(final int id, final Slot sl) {
        // Counted when scheduled, not when the delayed task runs.
        sl.retries++;
        ui.postDelayed(() -> {
            // Skipped if the id was closed or reopened within the 1.5 s; the identity check spots
            // a replacement Slot.
            if (slots.get(id) != sl || sl.player == null) return;
            sl.player.seekToDefaultPosition();
            sl.player.prepare();
            sl.player.setPlayWhenReady(true);
        }, 1500);
    }

    /** Köprü nesnesi — WebView içindeki JS bunu window.NovaNative üzerinden çağırır. */
    private class Bridge {

        @JavascriptInterface public String platform() { return "android"; }

        /** "tv" | "tablet" | "phone" — gerçek cihaza göre düzen seçilsin. */
        @JavascriptInterface public String formFactor() {
            // TV is decided first; otherwise a smallest width of 600 dp gives tablet and 411 dp
            // gives phone.
            if (isTv) return "tv";
            // En küçük genişlik 600dp ve üstü -> tablet; altı -> telefon.
            int swdp = getResources().getConfiguration().smallestScreenWidthDp;
            return swdp >= 600 ? "tablet" : "phone";
        }
        /** WebView'in gerçek dp cinsinden boyutu (düzen/geometri için). */
        @JavascriptInterface public String viewDp() {
            // Runs on the bridge thread. Example: 1920x1080 px at density 2.0 returns "960,540".
            float d = getResources().getDisplayMetrics().density;
            int w = web.getWidth(), h = web.getHeight();
            if (w <= 0 || h <= 0) { w = getWindow().getDecorView().getWidth();
                                    h = getWindow().getDecorView().getHeight(); }
            return Math.round(w / d) + "," + Math.round(h / d);
        }

        /** Sanal tuval genişliğini ayarla; video ölçeği buna göre hesaplanır. */
        @JavascriptInterface public void setCanvas(final int w, final int h) {
            // h is not used and w of 0 or less is ignored; existing surfaces keep their size until
            // setRect is called again.
            ui.post(() -> { if (w > 0) { canvasW = w; updateScale(); } });
        }

        /** Metin girişi açıkken true; tuşlar JS'e çevrilmeden sisteme gider. */
        @JavascriptInterface public void setTyping(boolean on) { typing = on; }

        @JavascriptInterface public void open(final int id, final String url, final int x, final int y,
                                              final int w, final int h, final double seek,
                                              final boolean live, final boolean audioOnly) {
            // Returns before the player exists; the page learns progress only through state
            // events.
            ui.post(() -> MainActivity.this.open(id, url, x, y, w, h, seek, live, audioOnly));
        }

        @JavascriptInterface public void close(final int id) {
            ui.post(() -> release(id));
        }

        @JavascriptInterface public void play(final int id) {
            // play, pause, seek and setMuted all do nothing for ids that are not open.
            ui.post(() -> { Slot s = slots.get(id); if (s != null && s.player != null) s.player.play(); });
        }

        @JavascriptInterface public void pause(final int id) {
            ui.post(() -> { Slot s = slots.get(id); if (s != null && s.player != null) s.player.pause(); });
        }

        @JavascriptInterface public void seek(final int id, final double sec) {
            // The long cast drops parts of a millisecond, e.g. 12.3456 s gives 12345 ms.
            ui.post(() -> { Slot s = slots.get(id); if (s != null && s.player != null) s.player.seekTo((long) (sec * 1000)); });
        }

        @JavascriptInterface public void setMuted(final int id, final boolean muted) {
            // Volume is set to 0 or 1, so unmuting always restores full volume, not an earlier
            // level.
            ui.post(() -> { Slot s = slots.get(id); if (s != null && s.player != null) s.player.setVolume(muted ? 0f : 1f); });
        }

        @JavascriptInterface public void setRect(final int id, final int x, final int y, final int w, final int h) {
            // Audio-only slots have no surface, so the call has no effect for them.
            ui.post(() -> { Slot s = slots.get(id); if (s != null && s.surface != null) s.surface.setLayoutParams(rect(x, y, w, h)); });
        }

        /** Yerleşik klavyeyi göster. */
        @JavascriptInterface public void showKeyboard() {
            ui.post(() -> {
                // Focus first so the input method attaches to the WebView.
                web.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        /**
         * finish leads to onDestroy, which releases every slot.
         */
        @JavascriptInterface public void exit() { ui.post(MainActivity.this::finish); }

        /** Cihaz açılınca otomatik başlatma tercihi. Tercih yerel saklı. */
        @JavascriptInterface public boolean getAutoStart() {
            // Same preference file and key that RecReceiver reads at boot.
            return getSharedPreferences("app", MODE_PRIVATE).getBoolean("autostart", false);
        }
        /** Otomatik başlat tercihini yaz. */
        @JavascriptInterface public void setAutoStart(boolean on) {
            getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("autostart", on).apply();
        }
        /** Cihaz AÇILINCA başlatma için "diğer uygulamalar üzerinde göster" izni var mı. */
        @JavascriptInterface public boolean canStartOnBoot() {
            // Below API 29 the answer is always true without checking the overlay permission.
            return Build.VERSION.SDK_INT < 29 || android.provider.Settings.canDrawOverlays(MainActivity.this);
        }
        /** İzin sayfasını aç (otomatik açılışın çalışması için tek seferlik). */
        @JavascriptInterface public void askStartOnBoot() {
            // Tries the overlay permission screen first and falls back to the app details page if
            // that screen cannot be opened.
            if (Build.VERSION.SDK_INT < 23) return;
            ui.post(() -> {
                try {
                    startActivity(new android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try {
                        startActivity(new android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignored) {}
                }
            });
        }
        /** Verilen URL'yi varsayılan uygulamada aç. */
        @JavascriptInterface public void openUrl(final String url) {
            // Opening is posted to the main thread; failures, including no matching app, are
            // ignored.
            ui.post(() -> {
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url))); } catch (Exception ignored) {}
            });
        }

        // ---- Zamanlı kayıt (alarm + servis); liste yerelde saklanır ----------
        @JavascriptInterface public String recList() { return RecStore.list(MainActivity.this); }
        @JavascriptInterface public String recSchedule(String url, String ch, double s, double e) {
            // RecStore.schedule receives the channel before the URL, the reverse of this method's
            // order, and s and e lose any fraction in the long cast.
            return RecStore.schedule(MainActivity.this, ch, url, (long) s, (long) e);
        }
        @JavascriptInterface public void recDelete(String id, boolean cancel) {
            RecStore.delete(MainActivity.this, id, cancel);
        }
        /** Tam zamanlı alarm izni var mı — yoksa ayarlara yönlendirmek için. */
        @JavascriptInterface public boolean recExact() { return RecStore.canExact(MainActivity.this); }
        /** Tam zamanlı alarm ayarını aç (Android 12+). */
        @JavascriptInterface public void recAskExact() {
            // Below API 31 there is no screen to open, so nothing happens.
            if (Build.VERSION.SDK_INT < 31) return;
            ui.post(() -> {
                try { startActivity(new android.content.Intent(
                        android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName()))); }
                catch (Exception ignored) {}
            });
        }
    }
}
