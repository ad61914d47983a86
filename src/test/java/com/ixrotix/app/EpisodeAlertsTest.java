/*
 * Checks the episode alerts through the bridge and the job service. Syncing shows stores them in
 * prefs. Turning alerts on asks for notification permission and schedules a persisted periodic
 * job, and turning them off cancels it. A job run, pointed at a local Web server by swapping
 * EpisodeAlerts.metaUrl, fetches each show's metadata and posts at most one notification per show.
 * A second run stays silent. The tests also cover the show cap, bad JSON and the release-date
 * formats that parse accepts.
 */
package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeAlertsTest {

    /**
     * Formats a UTC timestamp `ago` days before now with millisecond precision; a negative value
     * such as day(-2) gives a date two days in the future.
     */
    static String day(long ago) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() - ago * 24 * 3600 * 1000L));
    }

    /**
     * Builds one video entry whose name is "Ep" plus the episode number, in the shape the metadata
     * JSON uses.
     */
    static String ep(int s, int e, String released) {
        return "{\"season\":" + s + ",\"episode\":" + e + ",\"name\":\"Ep" + e + "\",\"released\":\"" + released + "\"}";
    }

    @Test public void showsAreSyncedAndAlertsSwitchThePeriodicJob() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge page = TvExtrasTest.page(a);
        // Of the two shows synced, only the one with the tt id survives, and its reached value of
        // 2005 is kept.
        page.syncShows("{\"shows\":[{\"id\":\"tt0903747\",\"name\":\"Show\",\"reached\":2005},"
                + "{\"id\":\"nm123456\",\"name\":\"Not a show\"}]}");
        JSONArray shows = new JSONArray(EpisodeAlerts.prefs(c).getString("shows", ""));
        assertEquals(1, shows.length());
        assertEquals(2005, shows.getJSONObject(0).getInt("reached"));

        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        page.setAlerts(true);
        assertTrue(page.alertsEnabled());
        // This passes only when the test runs on SDK 33 or later, since setAlerts asks for the
        // permission only there.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);   // Android 13+ asks
        JobInfo job = shadowOf(js).getPendingJob(EpisodeAlerts.JOB);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(EpisodeAlerts.EVERY, job.getIntervalMillis());
        page.setAlerts(false);
        assertFalse(page.alertsEnabled());
        assertNull(shadowOf(js).getPendingJob(EpisodeAlerts.JOB));
    }

    @Test public void theJobNotifiesNewEpisodesOncePerShow() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MainActivity.Bridge page = TvExtrasTest.page(Robolectric.buildActivity(MainActivity.class).setup().get());
        page.setAlerts(true);
        page.syncShows("{\"shows\":[{\"id\":\"tt0903747\",\"name\":\"Show\",\"reached\":2005},"
                + "{\"id\":\"tt0000002\",\"name\":\"Quiet\"}]}");
        String was = EpisodeAlerts.metaUrl;
        try (Web web = new Web()) {
            // Both shows are fetched from the local server; metaUrl is restored in the finally
            // block so that later tests see the real value.
            EpisodeAlerts.metaUrl = web.url("/meta/series/");
            web.on("/meta/series/tt0903747.json", "application/json", "{\"meta\":{\"name\":\"The Show\",\"videos\":["
                    + ep(2, 5, day(1)) + "," + ep(2, 6, day(2)) + "," + ep(2, 7, day(1)) + ","
                    + ep(2, 8, day(-2)) + "," + ep(2, 4, day(10)) + "," + ep(0, 9, day(1)) + "]}}");
            web.on("/meta/series/tt0000002.json", "application/json",
                    "{\"meta\":{\"videos\":[" + ep(1, 1, day(30)) + "]}}");
            runJob();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> all = shadowOf(nm).getAllNotifications();
            assertEquals(1, all.size());
            Notification n = all.get(0);
            assertEquals("New episode: The Show", n.extras.getString(Notification.EXTRA_TITLE));
            // The expected text names S2 E7 with one more counted, although the list also holds a
            // future E8, a season 0 entry and an E4 from ten days ago; the Quiet show's single
            // 30-day-old episode posts nothing.
            assertEquals("S2 \u00b7 E7 \u00b7 Ep7  (+1 more)", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(2, web.seen.size());

            // The alert opens the app on that episode.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // A fresh MainActivity started with the notification's intent loads its data URI. The
            // video id joins show, season and episode with colons, encoded as %3A.
            MainActivity b = Robolectric.buildActivity(MainActivity.class, open).setup().get();
            assertEquals("https://player.example/#open?type=series&id=tt0903747&video=tt0903747%3A2%3A7",
                    shadowOf(b.web).getLastLoadedUrl());

            // Episodes already seen don't notify again.
            nm.cancelAll();
            runJob();
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
            // After the first run, two entries are stored under seen, and these are what keep the
            // second run silent.
            assertEquals(2, new JSONArray(EpisodeAlerts.prefs(c).getString("seen", "")).length());
        } finally {
            EpisodeAlerts.metaUrl = was;
        }
    }

    /**
     * onStartJob returning true means the work continues off this thread, so the loop polls for
     * jobFinished for up to 200 × 25 ms, about 5 s.
     */
    static void runJob() throws InterruptedException {
        EpisodeAlerts s = Robolectric.buildService(EpisodeAlerts.class).create().get();
        assertTrue(s.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(s).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadowOf(s).getIsJobFinished());
    }

    @Test public void syncKeepsSeriesIdsUpToTheCapAndBadJsonKeepsTheList() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StringBuilder many = new StringBuilder("{\"shows\":[");
        for (int i = 0; i < 70; i++) many.append(i > 0 ? "," : "").append("{\"id\":\"tt").append(1000000 + i).append("\"}");
        // Seventy-one ids are sent, but only MAX_SHOWS are stored, and a show sent without reached
        // is stored with 0.
        EpisodeAlerts.sync(c, many + ",{\"id\":\"tt12\"}]}");
        JSONArray kept = new JSONArray(EpisodeAlerts.prefs(c).getString("shows", ""));
        assertEquals(EpisodeAlerts.MAX_SHOWS, kept.length());
        assertEquals(0, kept.getJSONObject(0).getInt("reached"));
        // Truncated JSON leaves the stored list as it was.
        EpisodeAlerts.sync(c, "{\"shows\":");
        assertEquals(EpisodeAlerts.MAX_SHOWS, new JSONArray(EpisodeAlerts.prefs(c).getString("shows", "")).length());
    }

    @Test public void releaseDatesParseInEachShapeAsUtc() {
        assertEquals(1700000000123L, EpisodeAlerts.parse("2023-11-14T22:13:20.123Z"));
        assertEquals(1700000000000L, EpisodeAlerts.parse("2023-11-14T22:13:20Z"));
        // A date with no time parses as UTC midnight: 1700000000000 minus 22:13:20 (80000 s) gives
        // 1699920000000.
        assertEquals(1699920000000L, EpisodeAlerts.parse("2023-11-14"));
        // Other formats and null both give 0 rather than throwing.
        assertEquals(0, EpisodeAlerts.parse("14/11/2023"));
        assertEquals(0, EpisodeAlerts.parse(null));
    }
}
