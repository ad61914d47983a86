/*
 * Drives MainActivity through Robolectric: start-up loads the site, the bridge's play call starts
 * PlayerActivity for a result, and that result goes back to the page as a JavaScript call. Further
 * checks cover a VIEW intent while running, a rotation, and the offline page shown when the main
 * frame fails to load. TvExtrasTest.page supplies the bridge object the page would call.
 */
package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsLoadsThePageAndThePlayerResultGoesBackToThePage() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(34, a.getApplicationInfo().targetSdkVersion);   // read from the app's manifest
        ShadowWebView web = shadowOf(a.web);
        assertEquals("https://videosite.example/", web.getLastLoadedUrl());

        // Every key is set except ass, so the extras can be checked one by one against the JSON.
        TvExtrasTest.page(a).play("{\"url\":\"https://cdn.example/a.m3u8\","
                + "\"startMs\":5000,\"headers\":{\"Referer\":\"r\"},\"matchRate\":false,\"engine\":\"system\"}");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent i = started.intent;
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://cdn.example/a.m3u8", i.getStringExtra("url"));
        assertEquals(5000, i.getIntExtra("startMs", 0));
        // Headers travel to the player as a JSON string, not as a Bundle.
        assertEquals("{\"Referer\":\"r\"}", i.getStringExtra("headers"));
        assertEquals("system", i.getStringExtra("engine"));
        assertFalse(i.getBooleanExtra("matchRate", true));
        assertFalse(i.hasExtra("ass"));   // absent keys keep the player's defaults

        // The extras PlayerActivity returns; MainActivity is expected to fold them into one JSON
        // object with ok true.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("pos", 61000)
                .putExtra("dur", 5400000).putExtra("engine", "exo").putExtra("ended", false)
                .putExtra("next", true).putExtra("action", "sources"));
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.onPlayerResult && onPlayerResult({"));
        // The object is cut from the first '{' to the last '}' of the call, so any nested braces
        // stay inside it.
        org.json.JSONObject r = new org.json.JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertTrue(r.getBoolean("ok") && r.getBoolean("next"));
        assertEquals(61000, r.getInt("pos"));
        assertEquals("sources", r.getString("action"));
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, new Intent().putExtra("error", "blocked"));
        // A cancel carries only ok false and the error text, in that order.
        assertTrue(web.getLastEvaluatedJavascript().endsWith("({\"ok\":false,\"error\":\"blocked\"})"));

        // A link from a notification reaches the running app.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.example/#open?id=tt1")));
        assertEquals("https://player.example/#open?id=tt1", web.getLastLoadedUrl());

        // Turning the device keeps the activity and its page.
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(turned);
        // The same instance after the change shows the activity handled it itself instead of being
        // recreated.
        assertSame(a, c.get());
        assertFalse(a.isDestroyed());
        assertEquals("https://player.example/#open?id=tt1", web.getLastLoadedUrl());
    }

    @Test public void withoutNetworkThePageIsTheOfflineList() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(a.web);
        // No error object is passed, so only the request itself decides the outcome.
        web.getWebViewClient().onReceivedError(a.web, IptvTest.get("https://videosite.example/a.js", false), null);
        assertEquals(null, web.getLastLoadDataWithBaseURL());   // a failed sub-resource keeps the page
        web.getWebViewClient().onReceivedError(a.web, IptvTest.get("https://videosite.example/", true), null);
        // Only a main-frame failure swaps the page for inline HTML loaded with a base URL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h3>Offline</h3>"));
    }
}
