package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsLoadsThePageAndThePageStartsThePlayer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(34, a.getApplicationInfo().targetSdkVersion);   // read from the app's manifest
        ShadowWebView web = shadowOf((WebView) a.web);
        assertEquals("https://videosite.example/", web.getLastLoadedUrl());

        ((MainActivity.Bridge) web.getJavascriptInterface("IxroTix")).play(
                "{\"url\":\"https://cdn.example/a.m3u8\",\"startMs\":5000,\"headers\":{\"Referer\":\"r\"},\"matchRate\":false}");
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://cdn.example/a.m3u8", i.getStringExtra("url"));
        assertEquals(5000, i.getIntExtra("startMs", 0));
        assertEquals("{\"Referer\":\"r\"}", i.getStringExtra("headers"));
        assertFalse(i.getBooleanExtra("matchRate", true));
    }
}
