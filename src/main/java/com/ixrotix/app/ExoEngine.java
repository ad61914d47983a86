/*
 * Plays one URL through a Media3 ExoPlayer and turns player events into calls on the
 * Engine.Listener. open() builds the whole pipeline in one pass: an HTTP data source with the
 * caller's headers, extractors, renderers that wrap the video renderer in DvFallback, a track
 * selector, a load control and a media item carrying an optional sidecar subtitle. When wantAss is
 * set and Ass.hook returns a hook, that hook wraps the extractors, renderers and source factory
 * and is attached to the player. Playback state, errors, video size, cues and the first known
 * frame rate reach cb through one Player.Listener. The other methods act on the same player until
 * release() drops it.
 */
package com.ixrotix.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AndroidX Media3 ExoPlayer behind the Engine contract, with an optional
 * styled ASS overlay via Ass.Hook.
 */
class ExoEngine implements Engine {

    final Context ctx;
    final Engine.Listener cb;
    /**
     * Main-looper handler used for the delayed network retry and for reporting open failures after
     * open() returns; release() clears it.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    String url;
    File subs;
    boolean wantAss;
    /**
     * wantAss and slow are only read inside open(), so they must be set before it runs; slow
     * switches to the much longer buffer durations.
     */
    boolean slow;
    Ass.Hook ass;              // null when styled ASS rendering is not in use

    ExoPlayer player;
    MediaItem item;
    /**
     * Set by the first STATE_READY and never cleared; it separates startup failures (reported as
     * fatal) from later ones and gates buffering callbacks and retries.
     */
    boolean everReady;
    /**
     * Network retries since the last READY; the reset on READY allows up to two retries per stall
     * rather than two per session.
     */
    int retries;
    /**
     * Ensures cb.frameRate fires at most once per player.
     */
    boolean fpsSent;

    ExoEngine(Context ctx, Listener cb) { this.ctx = ctx; this.cb = cb; }

    @Override public String name() { return "exo"; }

    public View overlay() { return ass == null ? null : ass.view; }

    public boolean styledSubs() { return ass != null; }

    /**
     * Uses the large memory class in MB (256 if the lookup throws), takes a third, clamps it to
     * 48..160 MB and converts to bytes: 512 gives 160 MB, 256 gives 85 MB, 96 gives 48 MB.
     */
    long bufferBytes() {
        int heap = 256;
        try { heap = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass(); } catch (Exception ig) {}
        return Math.max(48, Math.min(160, heap / 3)) * 1024L * 1024L;
    }

    MediaItem build() {
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(url));
        // Matches ".m3u8" anywhere in the URL, query string included, case-insensitively; the
        // explicit MIME type makes the source factory treat it as HLS without relying on the
        // extension.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        // The file becomes SSA or SubRip according to Ass.isAss and is flagged default so it is
        // picked automatically; tracks() recognises the label set here and shows it as
        // "Downloaded".
        if (subs != null) {
            b.setSubtitleConfigurations(Collections.singletonList(
                new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subs))
                    .setMimeType(Ass.isAss(subs) ? MimeTypes.TEXT_SSA : MimeTypes.APPLICATION_SUBRIP)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setLabel("IxroTix").build()));
        }
        return b.build();
    }

    @Override
    public void open(String u, Map<String, String> hdr, File subFile, String audioLang, int resumeMs, SurfaceHolder holder) {
        // Stored before anything can throw, because build() and addSubs() reuse them later.
        url = u; subs = subFile;
        // Any Throwable while building is posted to the main thread as a fatal "exo-open:" error,
        // so cb never hears of it during this call.
        try {
            // HTTP stack
            Map<String, String> h2 = new HashMap<>(hdr == null ? Collections.<String, String>emptyMap() : hdr);
            String ua = null;
            // Iterating a copy of the keys allows removal mid-loop; the user-agent goes through
            // setUserAgent instead of as a request property, and if several keys differ only by
            // case the last one iterated wins.
            for (String k : new ArrayList<>(h2.keySet())) if ("user-agent".equalsIgnoreCase(k)) ua = h2.remove(k);
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(ua != null ? ua : "IxroTix/1.11.0 (Linux; Android) ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(30000)
                .setDefaultRequestProperties(h2);
            // Lets the extractors seek in files that lack a seek index by assuming a constant
            // bitrate.
            ExtractorsFactory ext = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

            RenderersFactory rf = new DefaultRenderersFactory(ctx) {
                // Wrap the video renderer in DvFallback; use the default renderers if that fails.
                @Override protected void buildVideoRenderers(Context c, int ep,
                        MediaCodecSelector ms, boolean df, Handler eh,
                        VideoRendererEventListener el,
                        long j, ArrayList<Renderer> out) {
                    try {
                        MediaCodecVideoRenderer.Builder base = new MediaCodecVideoRenderer.Builder(c)
                            .setCodecAdapterFactory(getCodecAdapterFactory()).setMediaCodecSelector(ms)
                            .setAllowedJoiningTimeMs(j).setEnableDecoderFallback(df).setEventHandler(eh)
                            .setEventListener(el).setMaxDroppedFramesToNotify(50);
                        out.add(new DvFallback(c, base));
                    } catch (Throwable t) {
                        super.buildVideoRenderers(c, ep, ms, df, eh, el, j, out);
                    }
                }
            }.setEnableDecoderFallback(true);
            // If Ass.hook returns null, ass stays null and the default pipeline is used; the
            // wrapping happens before msf and the player are built because they take ext and rf.
            if (wantAss) {
                ass = Ass.hook(ctx);
                if (ass != null) { ext = ass.extractors(ext); rf = ass.renderers(rf); }
            }
            DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(ctx, http), ext);
            if (ass != null) ass.sources(msf);

            DefaultTrackSelector ts = new DefaultTrackSelector(ctx);
            DefaultTrackSelector.Parameters.Builder tp = ts.buildUponParameters();
            // Empty or "any" leaves audio language choice to the selector defaults.
            if (audioLang != null && !audioLang.isEmpty() && !"any".equals(audioLang)) tp.setPreferredAudioLanguage(audioLang);
            ts.setParameters(tp.build());

            // Durations are min buffer, max buffer, needed to start and needed after a rebuffer:
            // 60/240/10/20 s when slow, otherwise 15/50/2.5/5 s. With time not prioritised,
            // reaching the byte target can stop loading before the minimum duration.
            @SuppressWarnings("deprecation")
            DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(slow ? 60000 : 15000, slow ? 240000 : 50000, slow ? 10000 : 2500, slow ? 20000 : 5000)
                .setTargetBufferBytes((int) bufferBytes())
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

            player = new ExoPlayer.Builder(ctx, rf).setTrackSelector(ts).setLoadControl(lc).setMediaSourceFactory(msf).build();
            // The true argument makes the player handle audio focus itself.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int st) {
                    // Buffering before the first READY is the initial load and is not reported;
                    // READY always clears buffering and resets retries.
                    if (st == Player.STATE_READY) { retries = 0; if (!everReady) { everReady = true; cb.ready(); } cb.buffering(false); }
                    else if (st == Player.STATE_BUFFERING) { if (everReady) cb.buffering(true); }
                    else if (st == Player.STATE_ENDED) cb.ended();
                }
                @Override public void onPlayerError(PlaybackException e) {
                    // Network errors (2xxx) after the first ready state are retried a couple of times
                    boolean net = e.errorCode >= 2000 && e.errorCode < 3000;
                    // Codes 2000-2999 are Media3 IO errors; a retry re-prepares after 1.5 s, so
                    // the third failure in a stall falls through to cb.error with fatal false.
                    if (everReady && net && retries < 2) {
                        retries++; cb.buffering(true);
                        h.postDelayed(() -> { if (player != null) player.prepare(); }, 1500);
                    } else cb.error("exo:" + e.getErrorCodeName(), !everReady);
                }
                @Override public void onVideoSizeChanged(VideoSize s) { cb.size(s.width, s.height, s.pixelWidthHeightRatio); }
                // Non-empty text cues are joined with newlines, for example "A" and "B" give
                // "A\nB". Only the first bitmap cue is kept, with its size; an empty group sends
                // an empty builder and clears the display.
                @Override public void onCues(CueGroup g) {
                    StringBuilder sb = new StringBuilder();
                    Bitmap bmp = null; float bl = 0f;
                    for (Cue c : g.cues) {
                        if (c.bitmap != null) { if (bmp == null) { bmp = c.bitmap; bl = c.size; } }
                        else if (c.text != null && c.text.length() > 0) {
                            if (sb.length() > 0) sb.append('\n');
                            sb.append(c.text);
                        }
                    }
                    cb.text(sb, bmp, bl);
                }
                // Only the first selected video track is checked; if its frame rate is unknown
                // (not positive) fpsSent stays false so a later track change can try again.
                @Override public void onTracksChanged(Tracks tracks) {
                    if (fpsSent) return;
                    for (Tracks.Group g : tracks.getGroups()) {
                        if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                        for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) {
                            Format f = g.getTrackFormat(i);
                            if (f.frameRate > 0) { fpsSent = true; cb.frameRate(f.frameRate); }
                            return;
                        }
                    }
                }
            });
            // A failed attach drops the hook, so overlay() returns null and styledSubs() false,
            // though the already wrapped factories stay in use.
            if (ass != null && !ass.attach(player)) ass = null;
            if (holder != null) player.setVideoSurfaceHolder(holder);
            item = build();
            // A negative resume position is clamped to the start.
            player.setMediaItem(item, Math.max(0, resumeMs));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Throwable t) { h.post(() -> cb.error("exo-open:" + t.getClass().getSimpleName(), true)); }
    }

    @Override public void surface(SurfaceHolder hd) {
        if (player == null) return;
        if (hd == null) player.clearVideoSurface(); else player.setVideoSurfaceHolder(hd);
    }

    @Override public boolean playing() { return player != null && player.isPlaying(); }
    /**
     * Once playback has ended, play() restarts from 0 instead of doing nothing.
     */
    @Override public void play() { if (player != null) { if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0); player.play(); } }
    @Override public void pause() { if (player != null) player.pause(); }
    @Override public long pos() { return player == null ? 0 : Math.max(0, player.getCurrentPosition()); }
    /**
     * C.TIME_UNSET, an unknown duration, is reported as 0.
     */
    @Override public long dur() { if (player == null) return 0; long d = player.getDuration(); return d == C.TIME_UNSET ? 0 : d; }
    @Override public void seek(long pos) { if (player != null) player.seekTo(pos); }

    @Override public List<Engine.Track> tracks(boolean subtitle) {
        List<Engine.Track> out = new ArrayList<>();
        if (player == null) return out;
        List<Tracks.Group> gs = player.getCurrentTracks().getGroups();
        int n = 1;
        for (int gi = 0; gi < gs.size(); gi++) {
            Tracks.Group g = gs.get(gi);
            // Only supported tracks are listed; audio entries pass their channel count and
            // subtitles pass 0.
            if (g.getType() != (subtitle ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO)) continue;
            for (int i = 0; i < g.length; i++) if (g.isTrackSupported(i)) {
                Format f = g.getTrackFormat(i);
                String lbl = "IxroTix".equals(f.label) ? "Downloaded" : f.label;
                // The id "groupIndex:trackIndex" refers to the current track list. It may no
                // longer match once the tracks change, for example after addSubs. n numbers only
                // supported tracks and runs across groups. Subtitles parsed while loading carry
                // the media3 cues type, with their own type moved to codecs.
                out.add(new Engine.Track(gi + ":" + i,
                    Labels.track(f.language, lbl, MimeTypes.APPLICATION_MEDIA3_CUES.equals(f.sampleMimeType)
                        ? f.codecs : f.sampleMimeType, subtitle ? 0 : f.channelCount, n++),
                    g.isTrackSelected(i)));
            }
        }
        return out;
    }

    @Override public boolean select(boolean subtitle, String id) {
        try {
            // id is "groupIndex:trackIndex" as produced by tracks()
            String[] p = id.split(":");
            List<Tracks.Group> gs = player.getCurrentTracks().getGroups();
            Tracks.Group g = gs.get(Integer.parseInt(p[0]));
            int type = subtitle ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
            // The override replaces any earlier one for that track type, and re-enabling the type
            // undoes subsOff(). A null player, malformed id or stale index throws and returns
            // false.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), Integer.parseInt(p[1])))
                .setTrackTypeDisabled(type, false).build());
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Disables text tracks and clears any shown cue with empty text; cb.text runs even without a
     * player.
     */
    @Override public void subsOff() {
        if (player != null) player.setTrackSelectionParameters(
            player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        cb.text("", null, 0);
    }

    /**
     * Before open() the file is only stored, and build() there will include it.
     */
    @Override public void addSubs(File f) {
        // Rebuild the MediaItem with the new subtitle file, keeping position and play state.
        if (player == null) { subs = f; return; }
        subs = f;
        // Position and play-when-ready are read before setMediaItem resets them; the new item
        // changes the track list, so earlier ids may no longer match.
        long p = pos(); boolean pl = player.getPlayWhenReady();
        item = build();
        player.setMediaItem(item, p);
        player.prepare(); player.setPlayWhenReady(pl);
    }

    @Override public void release() {
        // Pending retries are removed first so none can prepare a released player; afterwards
        // player is null, so most methods become no-ops, and ass is null, so overlay() returns
        // null.
        h.removeCallbacksAndMessages(null);
        if (player != null) { try { player.release(); } catch (Exception ig) {} player = null; }
        ass = null;
    }
}
