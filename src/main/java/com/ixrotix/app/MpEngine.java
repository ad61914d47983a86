/*
 * Adapts MediaPlayer to the Engine interface. open wires the listeners and prepares
 * asynchronously, and the prepared callback then picks the preferred audio track, seeks, starts,
 * attaches any queued sidecar subtitles, reports size and readiness, and starts a background
 * frame-rate read. The prepared flag guards most controls, which do nothing or return 0 until
 * preparation finishes. Track lists use MediaPlayer's raw track indexes as string ids, and select
 * parses them back. release drops queued main-thread posts and the player.
 */
package com.ixrotix.app;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Engine backed by Android's built-in MediaPlayer: frame rate is read via
 *  MediaExtractor, and sidecar SRT subtitles are added as timed text whose
 *  cues are passed to the listener. */
class MpEngine implements Engine {
    final Context ctx;
    final Listener l;
    final Handler h = new Handler(Looper.getMainLooper());
    MediaPlayer mp;
    boolean prepared;
    String url;
    Map<String, String> hdr;
    /**
     * Set by open or by addSubs before preparation; the prepared callback takes it once and clears
     * it.
     */
    File pendingSubs;   // sidecar attached before prepare completes

    MpEngine(Context ctx, Listener l) { this.ctx = ctx; this.l = l; }

    @Override public String name() { return "system"; }

    @Override
    public void open(String url, Map<String, String> hdr, File sidecarSubs,
                     String preferAudio, int startMs, SurfaceHolder surface) {
        // url and hdr are kept so readFps can open the same source with the same headers.
        this.url = url; this.hdr = hdr; this.pendingSubs = sidecarSubs;
        mp = new MediaPlayer();
        try {
            mp.setDataSource(ctx, Uri.parse(url), hdr);
            mp.setDisplay(surface);
            mp.setScreenOnWhilePlaying(true);
            // Audio selection and the seek come before start so playback begins on the chosen
            // track and position; prepared is set first so the addSubs call below attaches the
            // file instead of queueing it again.
            mp.setOnPreparedListener(p -> {
                prepared = true;
                pickAudio(preferAudio);
                if (startMs > 0) p.seekTo(startMs);
                p.start();
                if (pendingSubs != null) { // sidecar subs selected on open
                    File s = pendingSubs; pendingSubs = null;
                    addSubs(s);
                }
                l.size(p.getVideoWidth(), p.getVideoHeight(), 1f);
                l.ready();
                // MediaExtractor opens the source a second time, so this runs on its own thread.
                new Thread(this::readFps).start();
            });
            mp.setOnVideoSizeChangedListener((p, width, height) -> l.size(width, height, 1f));
            mp.setOnCompletionListener(p -> l.ended());
            mp.setOnErrorListener((p, what, extra) -> {
                // The second argument is true only for failures before preparation finished;
                // returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                l.error("mp:" + what + ":" + extra, !prepared);
                return true;
            });
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) l.buffering(true);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) l.buffering(false);
                return false;
            });
            // A null cue is passed as an empty string, which the listener receives as cleared
            // text.
            mp.setOnTimedTextListener((p, text) -> l.text(
                    text == null ? "" : text.getText(), null, 0));
            mp.prepareAsync();
        } catch (Exception e) {
            // Reported asynchronously so the listener is never re-entered from open().
            h.post(() -> l.error("open:" + e.getClass().getSimpleName(), true));
        }
    }

    /** Frame rate from the video track (OFF the UI thread — remote media
     *  opens are network reads), reported to the listener when known. */
    void readFps() {
        MediaExtractor ex = new MediaExtractor();
        float fps = 0;
        try {
            ex.setDataSource(url, hdr);
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("video/") && f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    try {
                        // The frame rate may be stored as an int or as a float such as 23.976;
                        // getInteger throws on a float entry, and the catch reads it as a float
                        // instead.
                        fps = f.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (Exception ignored) {
                        fps = f.getFloat(MediaFormat.KEY_FRAME_RATE);
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            ex.release();
        }
        // Posted so the listener runs on the main thread. release removes the post if it is still
        // queued, and one posted after release finds mp cleared and is dropped.
        if (fps > 0) { final float f = fps; h.post(() -> { if (mp != null) l.frameRate(f); }); }
    }

    @Override
    public void surface(SurfaceHolder s) {
        if (mp != null) try { mp.setDisplay(s); } catch (Exception ignored) {}
    }

    @Override public boolean playing() { try { return prepared && mp.isPlaying(); } catch (Exception e) { return false; } }
    @Override public void play() { if (prepared) mp.start(); }
    @Override public void pause() { if (prepared) try { mp.pause(); } catch (Exception ignored) {} }
    /**
     * Returns 0 before preparation, and also after release, which resets prepared.
     */
    @Override public long pos() { try { return prepared ? mp.getCurrentPosition() : 0; } catch (Exception e) { return 0; } }
    @Override public long dur() { try { return prepared ? mp.getDuration() : 0; } catch (Exception e) { return 0; } }
    @Override public void seek(long p) { if (prepared) try { mp.seekTo((int) p); } catch (Exception ignored) {} }

    /**
     * langCodes widens the wanted code to its other spellings, so "en" also matches a track tagged
     * "eng"; the first matching audio track wins, and no match keeps the default.
     */
    void pickAudio(String lang) {
        if (lang == null || lang.isEmpty() || "any".equals(lang)) return;
        try {
            Set<String> want = Labels.langCodes(lang);
            TrackInfo[] tt = mp.getTrackInfo();
            int first = -1;
            for (int i = 0; i < tt.length; i++) {
                if (tt[i].getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
                if (first < 0) first = i;
                String tl = tt[i].getLanguage();
                if (tl != null && want.contains(tl.toLowerCase(Locale.ROOT))) {
                    // The first audio track is the default — only a real switch
                    // needs selectTrack.
                    if (i != first) mp.selectTrack(i);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public List<Track> tracks(boolean text) {
        List<Track> out = new ArrayList<>();
        if (!prepared) return out;
        TrackInfo[] tt = mp.getTrackInfo();
        // -1 and -2 equal no track index, so if the audio query fails no audio entry is marked
        // selected; the text branch does not use this value.
        int selAudio = text ? -2 : -1;
        if (!text) try { selAudio = mp.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO); } catch (Exception ignored) {}
        // n counts only listed tracks, so with video, audio, audio the ids are "1" and "2" but the
        // fallback names are "Track 1" and "Track 2".
        for (int i = 0, n = 1; i < tt.length; i++) {
            int type = tt[i].getTrackType();
            if (text ? (type == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || type == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                     : (type == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                boolean sel;
                if (text) {
                    int st = type == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                            ? TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                            : TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
                    // Timed-text and subtitle tracks are queried by their own type, so either kind
                    // can show as selected.
                    try { sel = mp.getSelectedTrack(st) == i; } catch (Exception e) { sel = false; }
                } else sel = selAudio == i;
                String codec = null;
                int ch = 0;
                try {
                    MediaFormat f = tt[i].getFormat();
                    if (f != null) {
                        codec = f.getString(MediaFormat.KEY_MIME);
                        if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } catch (Exception ignored) {}
                // The id is the raw MediaPlayer index, which select and subsOff parse back with
                // Integer.parseInt.
                out.add(new Track(String.valueOf(i),
                        Labels.track(tt[i].getLanguage(), null, codec, ch, n++), sel));
            }
        }
        return out;
    }

    @Override
    public boolean select(boolean text, String id) {
        try {
            int i = Integer.parseInt(id);
            if (text) {
                // Only ONE text track may be live — turn the rest off.
                for (Track t : tracks(true)) if (t.on && !t.id.equals(id))
                    mp.deselectTrack(Integer.parseInt(t.id));
            }
            // An invalid index or an unsupported switch throws, and select then returns false.
            mp.selectTrack(i);
            return true;
        } catch (Exception e) { return false; } // not supported by this stream
    }

    @Override
    public void subsOff() {
        // After deselecting, an empty cue is sent so any subtitle already on screen is cleared.
        for (Track t : tracks(true)) if (t.on) try { mp.deselectTrack(Integer.parseInt(t.id)); } catch (Exception ignored) {}
        l.text("", null, 0);
    }

    @Override
    public void addSubs(File srt) {
        // Only the latest file is kept; a second call before preparation replaces the first.
        if (!prepared) { pendingSubs = srt; return; } // promoted in onPrepared
        try {
            mp.addTimedTextSource(srt.getAbsolutePath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            TrackInfo[] tt = mp.getTrackInfo();
            // The scan runs from the end, taking the last timed-text track to be the source just
            // added.
            for (int i = tt.length - 1; i >= 0; i--) {
                if (tt[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mp.selectTrack(i);
                    break;
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void release() {
        // Clears queued frame-rate and open-error posts before the player is dropped.
        h.removeCallbacksAndMessages(null);
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        // Resetting prepared turns play, pause and seek into no-ops and makes pos, dur and tracks
        // return empty values.
        prepared = false;
    }
}
