/*
 * Checks the app's TV extras through Robolectric. The first test sends JSON to the web page's
 * bridge and reads the in-memory TV provider to see Watch Next rows added, updated, opened and
 * removed. The second test gives the display a set of modes and checks which one the frame-rate
 * match selects.
 */
package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract.WatchNextPrograms;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class TvExtrasTest {

    /**
     * Gets the object the activity registered on its WebView under "IxroTix", so the tests call
     * the same bridge methods the page's script would.
     */
    static MainActivity.Bridge page(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("IxroTix");
    }

    @Test public void watchNextRowIsAddedUpdatedOpensTheAppAndGoesWhenFinished() throws Exception {
        // Registers TvRows under the "android.media.tv" authority, so the app's Watch Next writes
        // land in its map and can be read back here.
        TvRows tv = Robolectric.setupContentProvider(TvRows.class, "android.media.tv");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ep = "{\"id\":\"tt0903747\",\"type\":\"series\",\"name\":\"Show\",\"season\":2,\"episode\":6,"
                + "\"poster\":\"https://img.example/p.jpg\",\"durationMs\":3000000,\"positionMs\":";
        assertTrue(page(a).watchNext(ep + "60000}"));
        // The same id is sent a second time with a later position, and the table still holds a
        // single row. That means the second call updated the existing row rather than adding
        // another one.
        assertTrue(page(a).watchNext(ep + "120000}"));
        assertEquals(1, tv.rows.size());
        android.content.ContentValues row = tv.rows.values().iterator().next();
        assertEquals(WatchNextPrograms.TYPE_TV_EPISODE, (int) row.getAsInteger(WatchNextPrograms.COLUMN_TYPE));
        assertEquals("6", row.getAsString(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER));
        assertEquals(120000, (int) row.getAsInteger(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
        assertEquals(WatchNextPrograms.ASPECT_RATIO_2_3,
                (int) row.getAsInteger(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));

        // The row's link opens the app on that title.
        Intent open = Intent.parseUri(row.getAsString(WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        // Starts a second activity with the intent parsed from the row's URI. Its WebView is
        // expected to load the title page for that type and id.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://streamapp.example/#title?type=series&id=tt0903747", shadowOf(b.web).getLastLoadedUrl());

        // 2900000 of 3000000 ms is about 96.7 %, so the app deletes the row instead of updating
        // it.
        assertTrue(page(a).watchNext(ep + "2900000}"));   // past 92 %: finished
        assertTrue(tv.rows.isEmpty());
        // With no type field and no season or episode, the entry is stored as a movie.
        assertTrue(page(a).watchNext("{\"id\":\"tt1\",\"name\":\"Film\",\"background\":\"http://img.example/b.jpg\"}"));
        row = tv.rows.values().iterator().next();
        assertEquals(WatchNextPrograms.TYPE_MOVIE, (int) row.getAsInteger(WatchNextPrograms.COLUMN_TYPE));
        assertFalse(row.containsKey(WatchNextPrograms.COLUMN_POSTER_ART_URI));   // only https art
        assertTrue(page(a).removeWatchNext("tt1"));
        assertTrue(tv.rows.isEmpty());

        // An empty id is refused, and so is an id of 81 characters on the next line. Text that is
        // not JSON also returns false.
        assertFalse(page(a).watchNext("{\"id\":\"\"}"));
        assertFalse(page(a).watchNext("{\"id\":\"" + new String(new char[81]).replace('\0', 'x') + "\"}"));
        assertFalse(page(a).watchNext("not json"));
    }

    @Test public void frameRateMatchPicksTheClosestMultipleAtTheSameSize() {
        Display d = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindowManager().getDefaultDisplay();
        int w = d.getMode().getPhysicalWidth(), h = d.getMode().getPhysicalHeight();
        // Modes 0 to 3 share the current size. Mode 9 is twice as large and is the only 25 Hz
        // mode, so a request for 25 Hz must land on the 50 Hz mode with id 3.
        float[] hz = {60f, 23.976f, 24f, 50f};
        Display.Mode[] modes = new Display.Mode[hz.length + 1];
        for (int i = 0; i < hz.length; i++)
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i).setWidth(w).setHeight(h).setRefreshRate(hz[i]).build();
        modes[hz.length] = ShadowDisplayManager.ModeBuilder.modeBuilder(9).setWidth(w * 2).setHeight(h * 2).setRefreshRate(25f).build();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 23.976 matches mode 1 exactly.
        page(a).matchFrameRate(23.976f);
        assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(50f, TvExtras.matchFrameRate(a, 25f), 0.001f);   // 2 x 25, not the 25 Hz of another size
        assertEquals(3, a.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(60f, TvExtras.matchFrameRate(a, 30f), 0.001f);   // the current mode already fits
        assertEquals(3, a.getWindow().getAttributes().preferredDisplayModeId);
        // 17 Hz has no whole multiple among 60, 23.976, 24 and 50, so the call returns 0.
        assertEquals(0f, TvExtras.matchFrameRate(a, 17f), 0.001f);
        assertEquals(0f, TvExtras.matchFrameRate(a, 0f), 0.001f);     // back to the system default
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }
}
