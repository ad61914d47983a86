/*
 * Runs the whole app inside one WebView. onCreate routes every request through Iptv.intercept,
 * turns mkdl: links into local playback, and shows an offline list of downloads when the main page
 * fails to load. The page calls Bridge methods from JavaScript, and most of them hand their
 * arguments straight to the Downloads, EpisodeAlerts, Iptv, TvExtras and P2P helpers. Playback
 * launched through play or playDownload uses request code PLAY, so its result comes back through
 * onActivityResult and reaches the page's onPlayerResult function.
 */
package com.ixrotix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

// The app's start: the web front end in a full-screen WebView, with a bridge ("IxroTix") through
// which the page reaches playback, downloads, alerts, the IPTV relay, TV extras and P2P.
public class MainActivity extends Activity {

    static final Set<String> APP_ORIGINS = new HashSet<>(Arrays.asList(
            "https://videosite.example", "https://videoapp.example"));
    /**
     * Loaded at startup when the launching intent carries no data URI.
     */
    static final String HOME = "https://videosite.example/";
    /**
     * Request codes: PLAY marks player launches whose result goes back to the page, and NOTIFY
     * marks the notification permission request.
     */
    static final int PLAY = 1, NOTIFY = 2;

    WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Iptv.load(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "IxroTix");
        web.setWebViewClient(new WebViewClient() {
            // WebView calls this off the UI thread for every resource, and a null return lets it
            // fetch the request normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return Iptv.intercept(r);
            }
            // mkdl:<id> links, as Downloads.offlineList writes them, play that download.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false for any other scheme lets WebView follow the link itself; for
                // mkdl:u123 the scheme-specific part passed on is u123.
                if (!"mkdl".equals(u.getScheme())) return false;
                playDownload(u.getSchemeSpecificPart(), 0);
                return true;
            }
            // No network: the finished downloads still play from a plain local page.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failed main-frame load replaces the page, so a failed image or script
                // leaves the current page in place.
                if (r.isForMainFrame()) v.loadDataWithBaseURL(null, "<!doctype html><meta name=viewport"
                        + " content='width=device-width'><style>a{display:block;padding:12px}</style>"
                        + "<h3>Offline</h3>" + Downloads.offlineList(MainActivity.this),
                        "text/html", "utf-8", null);
            }
        });
        setContentView(web);
        Uri link = getIntent().getData();
        // A deep link from the launching intent wins over HOME, which is how notification intents
        // open a given URL.
        web.loadUrl(link != null ? link.toString() : HOME);
    }

    // Links from notifications and Watch Next rows.
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent makes later getIntent calls see this link instead of the
        // launch one.
        setIntent(i);
        if (i.getData() != null) web.loadUrl(i.getData().toString());
    }

    /**
     * Returns false and starts nothing when Downloads.playIntent has no intent for the id. The
     * launch is posted to the UI thread because bridge calls arrive on WebView's own thread.
     */
    boolean playDownload(String id, int startMs) {
        Intent i = Downloads.playIntent(this, id, startMs);
        if (i == null) return false;
        runOnUiThread(() -> startActivityForResult(i, PLAY));
        return true;
    }

    // PlayerActivity's result goes back to the page as one object: ok, then its extras.
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Other request codes, such as a player not started with PLAY, are ignored.
        if (req != PLAY) return;
        JSONObject o = new JSONObject();
        try {
            o.put("ok", res == RESULT_OK);
            Bundle x = data == null ? null : data.getExtras();
            // Each extra is wrapped by its key, so RESULT_OK with an int extra pos of 5000 gives
            // {"ok":true,"pos":5000}.
            if (x != null) for (String k : x.keySet()) o.put(k, JSONObject.wrap(x.get(k)));
        } catch (Exception ignored) {}
        // The guard avoids a script error when the page has not defined onPlayerResult, and the
        // page still gets "ok" even if copying an extra failed.
        web.evaluateJavascript("window.onPlayerResult && onPlayerResult(" + o + ")", null);
    }

    @Override protected void onDestroy() {
        // P2P is stopped before the WebView is destroyed.
        P2P.stop(this);
        web.destroy();
        super.onDestroy();
    }

    // Called by the page; JSON arguments are handed on as they come.
    class Bridge {
        /**
         * Malformed JSON throws before anything starts. optString copies a nested value such as a
         * headers object as its JSON text, and absent keys are simply left out of the intent.
         */
        @JavascriptInterface public void play(String json) throws Exception {
            JSONObject o = new JSONObject(json);
            Intent i = new Intent(MainActivity.this, PlayerActivity.class);
            for (String k : new String[]{"url", "title", "sub", "headers", "skips", "subUrl", "audioLang", "engine"})
                if (o.has(k)) i.putExtra(k, o.optString(k));
            if (o.has("startMs")) i.putExtra("startMs", o.optInt("startMs"));
            for (String k : new String[]{"matchRate", "slow", "ass", "hasNext", "autoSkip"})
                if (o.has(k)) i.putExtra(k, o.optBoolean(k));
            runOnUiThread(() -> startActivityForResult(i, PLAY));
        }
        @JavascriptInterface public boolean playDownload(String id, int startMs) {
            return MainActivity.this.playDownload(id, startMs);
        }
        @JavascriptInterface public String download(String json) { return Downloads.start(MainActivity.this, json); }
        @JavascriptInterface public String downloads() { return Downloads.list(MainActivity.this); }
        @JavascriptInterface public boolean removeDownload(String id) { return Downloads.remove(MainActivity.this, id); }
        @JavascriptInterface public String space() { return Downloads.space(MainActivity.this); }
        @JavascriptInterface public String offlineList() { return Downloads.offlineList(MainActivity.this); }
        @JavascriptInterface public void syncShows(String json) { EpisodeAlerts.sync(MainActivity.this, json); }
        // From Android 13 alerts only show once the user allows notifications.
        @JavascriptInterface public void setAlerts(boolean on) {
            EpisodeAlerts.setEnabled(MainActivity.this, on);
            // The permission prompt is asked for only when alerts are turned on and only on API 33
            // and up.
            if (on && Build.VERSION.SDK_INT >= 33) runOnUiThread(() ->
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY));
        }
        @JavascriptInterface public boolean alertsEnabled() { return EpisodeAlerts.enabled(MainActivity.this); }
        @JavascriptInterface public int setIptvHosts(String json) { return Iptv.set(MainActivity.this, json); }
        @JavascriptInterface public boolean watchNext(String json) { return TvExtras.watchNext(MainActivity.this, json); }
        @JavascriptInterface public boolean removeWatchNext(String id) { return TvExtras.removeWatchNext(MainActivity.this, id); }
        /**
         * Runs on the UI thread because TvExtras.matchFrameRate gets the activity to work with.
         */
        @JavascriptInterface public void matchFrameRate(float fps) {
            runOnUiThread(() -> TvExtras.matchFrameRate(MainActivity.this, fps));
        }
        @JavascriptInterface public String p2pStart() { return P2P.start(MainActivity.this); }
        @JavascriptInterface public void p2pStop() { P2P.stop(MainActivity.this); }
    }
}
