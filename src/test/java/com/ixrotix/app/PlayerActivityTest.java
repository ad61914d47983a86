/*
 * Tests PlayerActivity end to end under Robolectric: each test builds an Intent with the extras
 * MainActivity sends, starts the activity, creates its surface by hand and drives the main looper,
 * then reads the engine, the on-screen text and the result Bundle. Playback uses a local Web
 * server serving a generated WAV file for the ExoPlayer engine, or URLs registered with
 * ShadowMediaPlayer for the system engine. until polls a condition while giving both the looper
 * and background threads time, and close releases every activity and server a test opened, so
 * tests may leave them running.
 */
package com.ixrotix.app;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
import static android.view.KeyEvent.KEYCODE_MEDIA_PAUSE;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// PlayerActivity as MainActivity starts it: from its Intent, surface created, main looper run.
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One cue lasting nearly the whole three minutes, so it is on screen wherever a test pauses.
     */
    static final String SRT = "1\n00:00:00,000 --> 00:02:59,000\nHello\n";
    /**
     * Controllers and servers released in close after each test.
     */
    final List<ActivityController<PlayerActivity>> open = new ArrayList<>();
    final List<Web> webs = new ArrayList<>();

    @After public void close() {
        // An activity that finished itself may already be destroyed, and destroying it again is
        // skipped.
        for (ActivityController<PlayerActivity> c : open) if (!c.get().isDestroyed()) c.destroy();
        for (Web w : webs) w.close();
    }

    // /a.wav: 180 s of 8 kHz 16-bit mono whose samples hold their second. Robolectric's audio output
    // takes all it is given, so playing runs ahead as fast as the data loads: tests pause at once.
    Web web() throws Exception {
        Web w = new Web();
        webs.add(w);
        // 44-byte header plus 2,880,000 data bytes: 180 s × 8000 samples × 2 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2_880_000).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length less 8; the fmt chunk is PCM, 1 channel, 8000 Hz, 16000
        // bytes per second, 2-byte frames, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2_880_000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2_880_000);
        // Sample i holds i / 8000, so sample 40,000 holds 5, the second it plays in.
        for (int i = 0; i < 1_440_000; i++) b.putShort((short) (i / 8000));
        w.paths.put("/a.wav", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared up front and the whole buffer written at once.
            x.sendResponseHeaders(200, b.capacity());
            x.getResponseBody().write(b.array());
        });
        return w;
    }

    static Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", url);
    }

    // A source that Robolectric's MediaPlayer opens, 120 s long.
    static String media(String url) {
        // MediaInfo(120000, 0) gives a 120,000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
        return url;
    }

    static Intent system(String skips) {
        // The system engine is chosen by extra and the URL is registered as 120 s media; skips may
        // be null.
        return intent(media("http://127.0.0.1:9/v.mp4")).putExtra("engine", "system").putExtra("skips", skips);
    }

    PlayerActivity start(Intent i) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        open.add(c);
        // The surface callback is invoked directly, then idle(0) runs whatever it left on the main
        // looper.
        c.get().surfaceCreated(c.get().surface.getHolder());
        idle(0);
        return c.get();
    }

    // Ready, then paused at once so that the position stays where the test puts it.
    PlayerActivity ready(Intent i) throws Exception {
        PlayerActivity a = start(i);
        until(() -> a.prepared);
        key(a, KEYCODE_MEDIA_PAUSE);
        return a;
    }

    /**
     * Advances the main looper's clock by ms and runs each task due by then.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void until(BooleanSupplier c) throws Exception {
        // At most 1500 rounds: 15 s of looper time and at least 7.5 s of real time for loader
        // threads.
        for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) { idle(10); Thread.sleep(5); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Sends only a key down, with repeat count 0.
     */
    static void key(Activity a, int code) { a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code)); }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    static String s(android.widget.TextView v) { return v.getText().toString(); }

    /**
     * Asserts the activity is finishing with the given code before returning the result extras.
     */
    static Bundle result(Activity a, int code) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getExtras();
    }

    static void touch(View v, long t, int action, float x) {
        // Down time and event time are both t; y is fixed at 10 and meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    @Test public void p1PlaysWithHeadersStartPositionControlsAndReturnsTheResult() throws Exception {
        Web w = web();
        List<String> got = new ArrayList<>();
        Web.Answer wav = w.paths.get("/a.wav");
        // Wraps the stored /a.wav answer to record each request's X-Token and User-Agent before
        // serving it.
        w.paths.put("/a.wav", x -> {
            got.add(x.getRequestHeaders().getFirst("X-Token") + " " + x.getRequestHeaders().getFirst("User-Agent"));
            wav.answer(x);
        });
        int[] first = {-1};
        // d.length - 2 is the low byte of the last little-endian sample in a buffer; values below
        // 256 make it that sample's second.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> { if (first[0] < 0) first[0] = d[d.length - 2]; });
        PlayerActivity a = ready(intent(w.url("/a.wav"))
                .putExtra("headers", "{\"X-Token\":\"t1\",\"user-agent\":\"UA/1\"}").putExtra("startMs", 5000));
        assertTrue(a.eng instanceof ExoEngine);
        assertEquals("t1 UA/1", got.get(0));
        assertEquals(5, first[0]);   // the first sound played is from second 5
        idle(500);
        assertEquals("▶  Play", s(a.playBtn));
        a.playBtn.performClick();
        assertTrue(((ExoEngine) a.eng).player.getPlayWhenReady());
        key(a, KEYCODE_MEDIA_PAUSE);

        // Drag on the bar, keys, double tap on the right third.
        View sk = a.bar.getChildAt(2);
        long t = android.os.SystemClock.uptimeMillis();
        // A tap at a quarter of the seek bar's width maps to 45,000 ms of the 180,000 ms file.
        touch(sk, t, MotionEvent.ACTION_DOWN, sk.getWidth() / 4f);
        touch(sk, t + 50, MotionEvent.ACTION_UP, sk.getWidth() / 4f);
        assertEquals(45000, a.eng.pos());
        key(a, KEYCODE_DPAD_RIGHT);
        key(a, KEYCODE_DPAD_RIGHT);
        // Each right press adds 10 s to the pending target: 45 s + 2 × 10 s = 65 s, shown at once
        // as 1:05.
        assertEquals(65000, a.pendingSeek);
        assertEquals("1:05  /  3:00", s(a.time));
        // After 450 ms the collected target reaches the engine in one seek.
        idle(450);
        assertEquals(65000, a.eng.pos());
        for (int k = 0; k < 2; k++) {
            // Two taps 100 ms apart near the right edge count as a double tap and add 10 s.
            touch(a.root, t + 1000 + 100 * k, MotionEvent.ACTION_DOWN, a.root.getWidth() - 2);
            touch(a.root, t + 1050 + 100 * k, MotionEvent.ACTION_UP, a.root.getWidth() - 2);
        }
        assertEquals(75000, a.pendingSeek);

        key(a, KEYCODE_BACK);
        Bundle r = result(a, Activity.RESULT_OK);
        // The pending 75 s is reported even though its seek has not run yet.
        assertEquals(75000, r.getInt("pos"));
        assertEquals(180000, r.getInt("dur"));
        assertEquals("exo", r.getString("engine"));
        assertFalse(r.getBoolean("ended") || r.getBoolean("next") || r.containsKey("action"));
    }

    @Test public void p2SystemPlayerOnRequestAndAfterAFatalExoError() throws Exception {
        PlayerActivity a = ready(system(null).putExtra("startMs", 4000));
        assertTrue(a.eng instanceof MpEngine);
        // The system engine honours startMs to within 100 ms.
        assertEquals(4000, a.eng.pos(), 100);
        key(a, KEYCODE_BACK);
        assertEquals("system", result(a, Activity.RESULT_OK).getString("engine"));

        // ExoPlayer gets a 404 from the server, while the same URL is registered with
        // ShadowMediaPlayer, so only the fallback can play it.
        PlayerActivity b = ready(intent(media(web().url("/missing.mp4"))));   // 404 for ExoPlayer
        assertTrue(b.eng instanceof MpEngine);
        assertEquals("Playing with the basic player", s(b.note));
        key(b, KEYCODE_BACK);
        assertEquals("system", result(b, Activity.RESULT_OK).getString("engine"));
    }

    @Test public void p3SidecarSubtitlesReachTheEngineAtOpenOrOncePlaying() throws Exception {
        Web w = web();
        // Local subtitles must sit in the app's external Movies folder to be accepted.
        File vtt = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0], "a.vtt");
        Files.write(vtt.toPath(), "WEBVTT\n\n00:00.000 --> 02:59.000\n<i>Hello</i>\n".getBytes());
        PlayerActivity a = ready(intent(w.url("/a.wav")).putExtra("subUrl", vtt.getPath()));
        // The converted SRT file is handed to the engine when it opens.
        assertSame(a.subFile, ((ExoEngine) a.eng).subs);
        // Inline tags are stripped and a blank line closes the cue.
        assertEquals("1\n00:00:00,000 --> 00:02:59,000\nHello\n\n", read(a.subFile));
        until(() -> "Hello".equals(s(a.subLine)));

        // Subtitles still loading after the 3 s wait: the engine opens without them, then gets them.
        Web slow = new Web();
        webs.add(slow);
        CountDownLatch go = new CountDownLatch(1);
        slow.paths.put("/s.srt", x -> {
            // Holds the answer until the latch opens or 10 s pass.
            try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
            Web.send(x, 200, "text/plain", SRT);
        });
        PlayerActivity b = start(intent(w.url("/a.wav")).putExtra("subUrl", slow.url("/s.srt")));
        // Three seconds of looper time is the wait after which the engine opens without subtitles.
        idle(3000);
        until(() -> b.prepared);
        key(b, KEYCODE_MEDIA_PAUSE);
        assertNull(((ExoEngine) b.eng).subs);
        go.countDown();
        // Opening the latch lets the download finish; the file then goes to the already open
        // engine.
        until(() -> b.subFile != null);
        assertSame(b.subFile, ((ExoEngine) b.eng).subs);
        until(() -> "Hello".equals(s(b.subLine)));
    }

    @Test public void p4AudioAndSubtitlePickers() throws Exception {
        Web w = web().on("/s.srt", "text/plain", SRT);
        PlayerActivity a = ready(intent(w.url("/a.wav")).putExtra("subUrl", w.url("/s.srt")));
        key(a, KEYCODE_MENU);
        // MENU first shows a note naming the only audio track.
        assertEquals("This file has one audio track: Track 1  ·  PCM mono", s(a.note));

        key(a, KEYCODE_DPAD_DOWN);   // option row: Audio, Subtitles, ...
        // RIGHT moves to Subtitles and CENTER opens its picker.
        key(a, KEYCODE_DPAD_RIGHT);
        key(a, KEYCODE_DPAD_CENTER);
        assertEquals("     Off", s(a.pickRows.get(0)));
        assertEquals("✓  Downloaded  ·  SRT", s(a.pickRows.get(1)));
        // The downloaded track is checked and preselected.
        assertEquals(1, a.pickSel);
        key(a, KEYCODE_DPAD_UP);
        key(a, KEYCODE_DPAD_CENTER);
        assertEquals("Subtitles off", s(a.note));
        ExoPlayer p = ((ExoEngine) a.eng).player;
        // The player's track state is polled until no text track is selected.
        until(() -> !p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));

        // openTracks(true) opens the subtitle picker directly, which now has Off checked.
        a.openTracks(true);
        assertEquals("✓  Off", s(a.pickRows.get(0)));
        a.pickRows.get(1).performClick();
        assertEquals("Subtitles: Downloaded  ·  SRT", s(a.note));
        until(() -> p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
    }

    @Test public void p5SkipsRecapIntroEndingAndOffersTheNextEpisode() throws Exception {
        // Skip times are in seconds; startMs 2000 falls inside the recap, so autoSkip jumps to 8 s
        // at once.
        PlayerActivity a = ready(system("{\"recap\":[0,8],\"intro\":[10,40],\"ed\":[60,90],\"credits\":100}")
                .putExtra("startMs", 2000).putExtra("autoSkip", true).putExtra("hasNext", true));
        assertEquals(8000, a.eng.pos());
        assertEquals("Recap skipped automatically", s(a.note));
        key(a, KEYCODE_DPAD_RIGHT);   // 18 s, inside the intro
        // 850 ms of looper time lets the position check run and skip the intro to its end at 40 s.
        idle(850);
        assertEquals(40000, a.eng.pos());
        assertEquals("Intro skipped automatically", s(a.note));
        key(a, KEYCODE_DPAD_RIGHT);
        key(a, KEYCODE_DPAD_RIGHT);   // 60 s: the ending is only offered
        idle(850);
        assertEquals("Skip ending", s(a.skipBtn));
        // CENTER presses the offered button, seeking to the ending's end at 90 s.
        key(a, KEYCODE_DPAD_CENTER);
        idle(0);
        assertEquals(90000, a.eng.pos());
        assertEquals("Ending skipped", s(a.note));
        key(a, KEYCODE_DPAD_RIGHT);   // 100 s: credits
        idle(850);
        assertEquals("Next episode  ▶", s(a.skipBtn));
        a.skipBtn.performClick();
        // Choosing the next episode finishes with next true and the position at the credits.
        Bundle r = result(a, Activity.RESULT_OK);
        assertTrue(r.getBoolean("next"));
        assertEquals(100000, r.getInt("pos"));
    }

    static Display.Mode mode(int id, int w, int h, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(w).setHeight(h).setRefreshRate(hz).build();
    }

    // Current mode 0 at 60 Hz, plus 1: 50 Hz, 2: 24 Hz, 3: 47.952 Hz, 4: 100 Hz, 5: 72 Hz, and
    // 6: 23.976 Hz at another resolution.
    static void modes() {
        Display.Mode c = ShadowDisplay.getDefaultDisplay().getMode();
        int w = c.getPhysicalWidth(), h = c.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, c, mode(1, w, h, 50), mode(2, w, h, 24),
                mode(3, w, h, 47.952f), mode(4, w, h, 100), mode(5, w, h, 72), mode(6, w + 8, h, 23.976f));
    }

    @Test public void p6MatchesTheDisplayToTheVideoFrameRate() throws Exception {
        modes();
        android.media.MediaFormat f = android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        f.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 24);
        // The extractor reports 24 fps for the URL the system engine opens.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("http://127.0.0.1:9/v.mp4"), f, new byte[0]);
        PlayerActivity a = ready(system(null));
        // For 24 fps the test expects mode 3 at 47.952 Hz, the same pick the frame-rate test
        // lists.
        until(() -> a.getWindow().getAttributes().preferredDisplayModeId == 3);
        assertEquals("47.952 Hz", s(a.note));
    }

    @Test public void p7StyledSubtitlesAndTheCrashGuard() throws Exception {
        Web w = web().on("/s.ass", "text/plain", "[Script Info]\nScriptType: v4.00+\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Text\nDialogue: 0,0:00:00.00,0:02:59.00,Default,Styled\n");
        PlayerActivity a = ready(intent(w.url("/a.wav")).putExtra("subUrl", w.url("/s.ass")));
        ExoEngine e = (ExoEngine) a.eng;
        // An .ass subtitle URL makes the engine ask for styled rendering.
        assertTrue(e.wantAss);
        assertNull(e.overlay());   // no libass here: the ASS file plays as plain cues
        until(() -> "Styled".equals(s(a.subLine)));

        android.content.SharedPreferences sp = a.getSharedPreferences("mk", 0);
        sp.edit().putBoolean("assLive", true).commit();   // as if the app died with them on screen
        PlayerActivity b = ready(system(null));
        // A leftover assLive flag on the next start shows this note and clears the flag.
        assertEquals("Styled subtitles were turned off after a problem", s(b.note));
        assertFalse(sp.getBoolean("assLive", true));
        PlayerActivity c = ready(intent(w.url("/a.wav")));
        // From then on an Exo start no longer asks for styled subtitles.
        assertFalse(((ExoEngine) c.eng).wantAss);
    }

    @Test public void p8DolbyVisionProfile7BecomesItsHdr10BaseLayer() throws Exception {
        PlayerActivity a = ready(intent(web().url("/a.wav")));
        ExoPlayer p = ((ExoEngine) a.eng).player;
        DvFallback dv = null;
        // The DvFallback renderer is found among the player's renderers.
        for (int i = 0; i < p.getRendererCount(); i++)
            if (p.getRenderer(i) instanceof DvFallback) dv = (DvFallback) p.getRenderer(i);
        Format p7 = new Format.Builder().setSampleMimeType("video/dolby-vision").setCodecs("dvhe.07.06").build();
        // Profile 7 maps to plain HEVC with its codecs string cleared.
        Format out = dv.map(p7);
        assertEquals("video/hevc", out.sampleMimeType);
        assertNull(out.codecs);
        Format p8 = p7.buildUpon().setCodecs("dvhe.08.06").build();
        // Profile 8 comes back as the same Format object.
        assertSame(p8, dv.map(p8));
    }

    @Test public void p9RefusesLocationsOutsideHttpAndTheMoviesFolders() {
        // The main URL is https, but a subtitle path outside the Movies folders blocks the whole
        // start.
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
                intent("https://cdn.example/v.m3u8").putExtra("subUrl", "/etc/passwd")).setup().get();
        assertEquals("blocked", result(a, Activity.RESULT_CANCELED).getString("error"));
        // No engine is created before the refusal.
        assertNull(a.eng);
    }

    @Test public void subtitleTextIsCleanedAndWebVttBecomesSrt() throws Exception {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent("https://h/v.mp4")).setup().get();
        File f = new File(a.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0], "s.vtt");
        // BOM, header text, NOTE and STYLE blocks, a cue id, cue settings, inline tags, CRLF ends
        // and extra blank lines.
        Files.write(f.toPath(), ("\uFEFFWEBVTT - t\r\n\r\nNOTE x --\r\n\r\nSTYLE\r\n::cue {}\r\n \r\nid-1\r\n"
                + "01:02:03.004 --> 01:02:05.000 line:0 position:10%\r\n<b>a</b> <c.x>b</c>\r\nc\r\n\r\n\r\n"
                + "00:05.000 --> 00:06.500 align:start size:50%\r\nd\r\n").getBytes("UTF-8"));
        // loadSubs is called directly and writes subs.srt in the cache folder.
        a.subUrl = f.getPath();
        a.loadSubs();
        // Cues are renumbered from 1, times gain hours and a comma, settings and tags are dropped,
        // and each cue ends with a blank line: 00:05.000 becomes 00:00:05,000.
        assertEquals("1\n01:02:03,004 --> 01:02:05,000\na b\nc\n\n2\n00:00:05,000 --> 00:00:06,500\nd\n\n",
                read(new File(a.getCacheDir(), "subs.srt")));
        Files.write(f.toPath(), "\uFEFF1\r\n00:00:01,000 --> 00:00:02,000\r\n<i>x</i>\r\n".getBytes("UTF-8"));
        a.loadSubs();   // SRT stays as it is, less the BOM and CRs
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\n<i>x</i>\n", read(new File(a.getCacheDir(), "subs.srt")));
    }

    @Test public void readSkipsKeepsOnlyUsableRanges() {
        PlayerActivity a = new PlayerActivity();
        // Values are seconds, so [62.5,152] becomes 62,500 to 152,000 ms.
        a.readSkips("{\"recap\":[0,4.999],\"intro\":[62.5,152],\"ed\":[10,910.001],\"credits\":0}");
        // A recap spanning 4.999 s is dropped, as is an ending spanning 900.001 s, and credits at
        // 0 give -1.
        assertNull(a.segs[0]);
        assertArrayEquals(new long[]{62500, 152000}, a.segs[1]);
        assertNull(a.segs[2]);
        assertEquals(-1, a.creditsMs);
        // A range starting below zero and a one-number intro are rejected, the intro keeping the
        // range read before; an ending of exactly 900 s is kept.
        a.readSkips("{\"recap\":[-1,10],\"ed\":[10,910],\"intro\":[5],\"credits\":1320.5}");
        assertNull(a.segs[0]);
        assertArrayEquals(new long[]{62500, 152000}, a.segs[1]);
        assertArrayEquals(new long[]{10000, 910000}, a.segs[2]);
        assertEquals(1320500, a.creditsMs);
    }

    @Test public void marksPicksTheBandAndTheNextEpisodeOffer() throws Exception {
        PlayerActivity a = ready(system("{\"intro\":[10,40],\"ed\":[60,101],\"credits\":100}").putExtra("hasNext", true));
        // Pairs of position and expected band: 1 is the intro, 3 the next-episode offer, -1 none.
        // The intro band stops at 39 s, one second before its end, the offer runs from the 100 s
        // credits to 118 s of the 120 s file, and 70 s inside the ending gives none.
        long[][] want = {{9999, -1}, {10000, 1}, {38999, 1}, {39000, -1}, {70000, -1}, {100000, 3}, {118000, -1}, {117999, 3}};
        for (long[] w : want) {
            a.eng.seek(w[0]);
            idle(400);
            assertEquals("at " + w[0], w[1], a.segCur);
            // The skip button is visible exactly when a band is current.
            assertEquals(w[1] < 0 ? View.GONE : View.VISIBLE, a.skipBtn.getVisibility());
        }
        a.skipBtn.performClick();
        assertTrue(result(a, Activity.RESULT_OK).getBoolean("next"));
    }

    @Test public void skipsClampAddUpAndSeekOnce() throws Exception {
        PlayerActivity a = ready(system(null).putExtra("startMs", 4000));
        key(a, KEYCODE_DPAD_LEFT);
        // From 4 s, a 10 s step back clamps at 0.
        assertEquals(0, a.pendingSeek);
        // A repeat count of 1 marks a held key, which steps 30 s: 0 + 30 s.
        a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_RIGHT, 1));   // held: 30 s
        assertEquals(30000, a.pendingSeek);
        for (int k = 0; k < 4; k++) key(a, KEYCODE_MEDIA_FAST_FORWARD);
        // Four fast-forwards clamp at 119,000 ms, one second before the 120 s end.
        assertEquals(119000, a.pendingSeek);
        // At 449 ms the engine still sits at the start position; the single seek fires at 450 ms.
        idle(449);
        assertEquals(4000, a.eng.pos(), 100);
        idle(1);
        assertEquals(119000, a.eng.pos());
    }

    @Test public void frameRateMatchingPicksTheClosestMultipleAtThisResolution() {
        modes();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent("https://h/v.mp4")).setup().get();
        // Pairs of fps and expected mode: 25 fps takes mode 1 at 50 Hz, 23.976 fps takes mode 3 at
        // twice the rate since mode 6 has another width, and 12, 29.97 and 71 fps stay on mode 0.
        float[][] want = {{12, 0}, {29.97f, 0}, {24, 3}, {25, 1}, {23.976f, 3}, {71, 0}};
        for (float[] w : want) {
            // Reset before each case so every pick starts from the current mode.
            a.getWindow().getAttributes().preferredDisplayModeId = 0;
            a.frameRate(w[0]);
            idle(0);
            assertEquals("fps " + w[0], (int) w[1], a.getWindow().getAttributes().preferredDisplayModeId);
        }
        // With matching turned off, even 25 fps leaves mode 0.
        a.matchRate = false;
        a.frameRate(25);
        idle(0);
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test public void onlyHttpAndFilesInsideTheMoviesFoldersAreAllowed() throws Exception {
        // An upper-case HTTPS scheme is accepted, so the activity keeps running.
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent("HTTPS://h/v.mp4")).setup().get();
        assertFalse(a.isFinishing());
        String m = a.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0].getCanonicalPath();
        assertTrue(a.allowed(m + "/a/s.srt", true));
        assertTrue(a.allowed("file://" + m + "/v%20x.mp4", false));
        assertFalse(a.allowed(m + "/v.mp4", false));
        assertFalse(a.allowed("file://" + m + "/s.srt", true));
        // A path climbing out with .., a sibling folder whose name merely starts with the Movies
        // path, and the folder itself are all refused.
        assertFalse(a.allowed(m + "/../s.srt", true));
        assertFalse(a.allowed(m + "x/s.srt", true));
        assertFalse(a.allowed(m, true));
        assertFalse(a.allowed(null, false));
    }

    @Test public void timesAndTrackLabels() {
        // Hours appear only when present; negative times show as 0:00.
        assertEquals("1:02:05", PlayerActivity.fmt(3725000));
        assertEquals("1:05", PlayerActivity.fmt(65000));
        assertEquals("0:00", PlayerActivity.fmt(-5000));
        // Codes become language names, a title equal to the language is dropped, other titles go
        // in parentheses, and channel counts read 5.1, 7.1, stereo, mono or N ch.
        assertEquals("English  ·  TrueHD 5.1", Labels.track("eng", null, "audio/true-hd", 6, 1));
        assertEquals("English  ·  Atmos 7.1", Labels.track("en", "english", "audio/eac3-joc", 8, 2));
        assertEquals("German (Commentary)  ·  AC3 stereo", Labels.track("de", "Commentary", "audio/ac3", 2, 3));
        // Unknown language, empty title and no MIME fall back to the track number.
        assertEquals("Track 4", Labels.track("und", "", null, 0, 4));
        assertEquals("Signs  ·  picture", Labels.track(null, "Signs", "application/pgs", 0, 5));
        assertEquals("Track 6  ·  HEVC 3 ch", Labels.track(null, null, "video/hevc", 3, 6));
        assertEquals("French  ·  MP3 mono", Labels.track("fre", null, "audio/mpeg", 1, 7));
        // Any code for a language, in any case, yields all of its codes.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("de", "deu", "ger")), Labels.langCodes("DEU"));
    }

    @Test public void errorsEndPlaybackAfterTheNoteIsShown() throws Exception {
        // The URL is not registered with ShadowMediaPlayer, so opening fails.
        PlayerActivity a = start(intent("http://127.0.0.1:9/none.mp4").putExtra("engine", "system"));
        assertEquals("This source won’t play here", s(a.note));
        assertFalse(a.isFinishing());
        // The note stays up for 1800 ms before the activity finishes with the error.
        idle(1800);
        assertEquals("open:IllegalArgumentException", result(a, Activity.RESULT_CANCELED).getString("error"));

        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // An error scheduled 3 s into playback.
        info.scheduleErrorAtOffset(3000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/late.mp4"), info);
        PlayerActivity b = start(intent("http://127.0.0.1:9/late.mp4").putExtra("engine", "system"));
        idle(3000);
        assertEquals("This source won’t play here", s(b.note));
        assertFalse(b.isFinishing());
        idle(1800);
        // A failure after playing began finishes with RESULT_OK and the position reached.
        assertEquals(3000, result(b, Activity.RESULT_OK).getInt("pos"), 100);
    }
}
