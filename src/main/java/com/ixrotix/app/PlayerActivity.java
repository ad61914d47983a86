/*
 * Plays one video full screen, driven by the launching intent. onCreate checks the video and
 * subtitle locations, reads headers, start position, skip ranges and flags, and builds the whole
 * view tree in code. maybeStart opens an engine only once two conditions hold: the surface exists,
 * and the subtitle download has finished or its 3 s wait has passed. The engine reports back
 * through the Listener methods, which drive fitting, overlays, notes and a single retry with
 * MpEngine. Two main-thread runnables share state with the key and touch handlers: tick refreshes
 * the bar and marks polls for skip segments. Every normal exit goes through finishWithResult,
 * which reports position, duration, engine and what the user chose.
 */
package com.ixrotix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

// Full-screen player. ExoEngine by default, MpEngine when asked for or when
// ExoEngine cannot be created or fails fatally. Sidecar subtitles are fetched,
// converted to SRT when they are WebVTT, and handed to the engine.
public class PlayerActivity extends Activity implements SurfaceHolder.Callback, Engine.Listener {

    /**
     * The active engine. It is null until maybeStart runs, while error swaps to MpEngine, and
     * after onDestroy, so callers check it or prepared first.
     */
    Engine eng;
    SurfaceView surface;
    FrameLayout root;
    LinearLayout bar, opts;
    TextView title, sub, time, note, playBtn;
    TextView skipBtn;
    /**
     * Styled-subtitle view taken from an ExoEngine, kept in root at index 1 just above the
     * surface; whether it is non-null decides if onPause and onResume touch the assLive flag.
     */
    View assView;
    ProgressBar seek;
    TextView subLine;
    android.widget.ImageView subImg;

    String url, subUrl, audioLang, engineName;

    /**
     * Filled from the JSON in the "headers" extra and passed to every open, including the MpEngine
     * retry.
     */
    final HashMap<String, String> hdr = new HashMap<>();
    /**
     * pendingSeek is a target in ms not yet sent to the engine, or -1 when there is none; tick,
     * skip and finishWithResult prefer it over the engine position so the display follows where
     * the user aimed.
     */
    int audioIdx = -1, pendingSeek = -1, startMs;
    /**
     * fellBack is set when MpEngine replaces ExoEngine, either at creation or after a fatal error,
     * and it blocks a second retry in error.
     */
    boolean fellBack, slow, matchRate, assOk, autoSkip;
    boolean assCrashed;
    float par = 1f;   // width:height of one pixel
    /**
     * Decoded video size from size(); fit does nothing while either value is 0.
     */
    int vw, vh;
    /**
     * ended and wantNext go back to the caller as the ended and next extras; hasNext only enables
     * the next-episode offer in marks.
     */
    boolean ended, wantNext, hasNext;
    String action;
    /**
     * surfaceReady and subsWaited are the two gates in maybeStart; prepared turns true in ready()
     * and is cleared when the engine is swapped, and most controls do nothing until it is set.
     */
    boolean surfaceReady, subsWaited, prepared;
    /**
     * All UI work and delayed tasks go through this main-thread handler; loadSubs posts its result
     * here from its worker thread, and onDestroy drops every pending task.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock ms at which tick hides the bar, 0 when no hide is due; a single tap reads a
     * visible bar with hideAt 0 as held up and shows it again rather than hiding it.
     */
    long hideAt;
    /**
     * touch is fixed once in onCreate and switches between gesture handling and remote-only
     * behaviour; hinted keeps the remote hint to one showing per activity.
     */
    boolean touch, hinted;

    // Skippable segments: recap, intro, ending.
    final String[] SEG = {"recap", "intro", "ed"};
    /**
     * segs[i] holds {start, end} in ms for SEG[i], or null when readSkips found no usable range.
     */
    final long[][] segs = new long[SEG.length][];
    /**
     * Marks a segment as already skipped, so auto-skip does not fire again if the user seeks back
     * into it.
     */
    final boolean[] segUsed = new boolean[SEG.length];
    /**
     * Credits position in ms, -1 until readSkips reads a positive value.
     */
    long creditsMs = -1;
    /**
     * When segCur last changed, used for the 8 s button timeout; doSkipSeg sets it to 0 so the
     * button cannot come back while the position is still inside the band.
     */
    long segShown;
    int segCur = -1;   // which band we sit in (0..2, 3 = end credits)

    /**
     * Runs every 400 ms on the main thread once ready() finds any segment or credits mark. It
     * picks the first segment the position lies in, counting only up to 1 s before the segment
     * end. Example: with an intro of 60000..150000 and pos 149500, no band is chosen, because
     * 149500 is not below 149000.
     */
    final Runnable marks = new Runnable() {
        public void run() {
            // Any exception from the engine is swallowed, and the loop still reposts itself below.
            if (prepared && eng != null && !isFinishing()) try {
                long pos = eng.pos(), dur = eng.dur();
                int s = -1;
                for (int i = 0; i < SEG.length; i++) {
                    // The ending only counts when it stops at least 20 s
                    // before the end of a file of known length.
                    if (segs[i] != null && (i != 2 || dur > 0 && segs[i][1] <= dur - 20000)
                            && pos >= segs[i][0] && pos < segs[i][1] - 1000) { s = i; break; }
                }
                // Past the credits mark with a next episode waiting: offer it.
                if (s < 0 && hasNext && creditsMs > 0 && pos >= creditsMs
                        && (dur <= 0 || pos < dur - 2000)) s = 3;
                // Acts only when the band changes, so the button is shown once per entry into a
                // band rather than on every poll.
                if (s != segCur) {
                    segCur = s;
                    segShown = System.currentTimeMillis();
                    if (s >= 0 && s < 3 && autoSkip && s != 2 && !segUsed[s]) {
                        // Recap and intro are skipped automatically once; the
                        // ending is only offered.
                        segUsed[s] = true;
                        doSkipSeg();
                    } else if (s >= 0) {
                        // The label array is indexed by segCur, including 3 for the next-episode
                        // offer.
                        skipBtn.setText(new String[]{"Skip recap", "Skip intro",
                                "Skip ending", "Next episode  ▶"}[s]);
                        skipBtn.setVisibility(View.VISIBLE);
                    } else skipBtn.setVisibility(View.GONE);
                } else if (s >= 0 && s < 3
                        && System.currentTimeMillis() - segShown > 8000) {
                    // A segment button goes away after 8 s.
                    skipBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) { /* engine not ready yet */ }
            // Reposts whether or not the engine was ready, so polling lasts until the activity
            // finishes; ready() removes any earlier copy before posting, which keeps a single
            // loop.
            if (!isFinishing()) h.postDelayed(this, 400);
        }
    };

    /**
     * Filled in optDef order, so sel is an index into this list.
     */
    final java.util.List<TextView> optBtns = new java.util.ArrayList<>();
    int sel = -1;   // remote focus on the option row, -1 = none

    /**
     * Builds everything before any engine exists; the engine is opened later from surfaceCreated,
     * the subtitle result or the 3 s timeout, whichever completes the gates last.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen awake and hides system bars for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        Intent i = getIntent();
        url = i.getStringExtra("url");
        subUrl = i.getStringExtra("subUrl");
        // A blocked video, or a non-empty blocked subtitle location, ends the activity at once
        // with RESULT_CANCELED and error "blocked", before any view or engine is made. The
        // subtitle may be a plain absolute path, while the video must be http(s) or a file: URI.
        if (!allowed(url, false) || !(subUrl == null || subUrl.isEmpty()
                || allowed(subUrl, true))) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "blocked"));
            finish();
            return;
        }
        try {
            String hj = i.getStringExtra("headers");
            // Each key of the object becomes a header, with optString turning non-string values
            // into text; malformed JSON throws before any key is added, so playback goes on with
            // no headers.
            if (hj != null && !hj.isEmpty()) {
                org.json.JSONObject o = new org.json.JSONObject(hj);
                java.util.Iterator<String> it = o.keys();
                while (it.hasNext()) { String k = it.next(); hdr.put(k, o.optString(k)); }
            }
        } catch (Exception ignored) {}
        audioLang = i.getStringExtra("audioLang");
        // Start position in ms handed to open, 0 when absent; the MpEngine retry in error uses the
        // same value.
        startMs = i.getIntExtra("startMs", 0);
        matchRate = i.getBooleanExtra("matchRate", true);
        engineName = i.getStringExtra("engine");
        // Only "system" selects MpEngine in maybeStart; every other value, including this default,
        // creates an ExoEngine.
        if (engineName == null || engineName.isEmpty()) engineName = "exo";
        slow = i.getBooleanExtra("slow", false);

        // "assLive" still set means the app died while styled subtitles were
        // on screen: turn them off for this version.
        SharedPreferences prefs = getSharedPreferences("mk", MODE_PRIVATE);
        // liveAss writes this flag with commit, so it is on disk while the overlay shows. Here it
        // is cleared, and assOff is set to the same string checked just below, so styled subtitles
        // stay off on later launches as well.
        if (prefs.getBoolean("assLive", false)) {
            prefs.edit().putString("assOff", "1.11.0")
                 .putBoolean("assLive", false).apply();
            assCrashed = true;
        }
        // Styled subtitles need both the "ass" extra, which defaults to true, and no matching
        // assOff entry.
        assOk = i.getBooleanExtra("ass", true)
                && !"1.11.0".equals(prefs.getString("assOff", ""));

        // Must run before ready(), which decides from segs and creditsMs whether to start marks.
        readSkips(i.getStringExtra("skips"));
        hasNext = i.getBooleanExtra("hasNext", false);
        autoSkip = i.getBooleanExtra("autoSkip", false);

        // Density factor used to turn every dp size below into pixels.
        float dp = getResources().getDisplayMetrics().density;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Added first, so it sits at index 0; addOverlay inserts the styled-subtitle view at index
        // 1 relying on this.
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // Text cues from the engine's text() callback; the bottom padding keeps them clear of the
        // screen edge.
        subLine = new TextView(this);
        subLine.setTextColor(Color.WHITE);
        subLine.setTextSize(26);
        subLine.setGravity(Gravity.CENTER);
        subLine.setShadowLayer(6, 0, 2, Color.BLACK);
        subLine.setPadding((int)(60*dp), 0, (int)(60*dp), (int)(36*dp));
        root.addView(subLine, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Bitmap subtitle cues.
        subImg = new android.widget.ImageView(this);
        // Hidden until text() delivers a bitmap cue.
        subImg.setAdjustViewBounds(true);
        subImg.setVisibility(View.GONE);
        root.addView(subImg, new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Control bar anchored to the bottom, shown and hidden as one unit by show() and tick.
        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding((int)(40*dp), (int)(60*dp), (int)(40*dp), (int)(30*dp));
        // The gradient runs from mostly opaque black at the bottom to fully clear at the top, so
        // the controls stay readable over bright video.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xe6000000, 0x00000000});
        bar.setBackground(g);

        title = text(22, 0xffffffff, Typeface.BOLD);
        sub = text(15, 0xffb9b9c0, Typeface.NORMAL);
        // Progress is in thousandths of the duration; tick converts the position into that scale.
        seek = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        seek.setMax(1000);
        seek.getProgressDrawable().setTint(0xffe9e6de);
        time = text(15, 0xffe9e6de, Typeface.NORMAL);
        note = text(15, 0xffcdb47e, Typeface.NORMAL);

        title.setText(i.getStringExtra("title"));
        sub.setText(i.getStringExtra("sub"));
        bar.addView(title);
        bar.addView(sub);
        // The 6 dp bar sits in a 30 dp frame, and the touch listener goes on this frame, which
        // gives a larger area to drag on.
        FrameLayout sk = new FrameLayout(this);
        sk.addView(seek, new FrameLayout.LayoutParams(-1, (int)(6*dp), Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int)(30*dp));
        lp.topMargin = (int)(4*dp);
        bar.addView(sk, lp);
        // Play button, time and status line.
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // Only shown on touch devices; tick keeps its label in step with play state.
        playBtn = text(15, 0xffffffff, Typeface.BOLD);
        playBtn.setPadding(0, (int)(6*dp), (int)(18*dp), (int)(6*dp));
        controls.addView(playBtn);
        controls.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(note);
        bar.addView(controls);

        // Option row; a remote reaches it with DOWN and walks it with LEFT/RIGHT.
        opts = new LinearLayout(this);
        opts.setOrientation(LinearLayout.HORIZONTAL);
        // Each entry is {tag, label}; the tag goes to runOpt, which handles audio and subs here
        // and returns any other tag to the caller as the action extra.
        String[][] optDef = {{"audio", "Audio"}, {"subs", "Subtitles"},
                {"sources", "Other sources"}, {"web", "Full player"}};
        for (String[] od : optDef) {
            TextView b2 = text(15, 0xffffffff, Typeface.BOLD);
            b2.setText(od[1]);
            b2.setTag(od[0]);
            b2.setPadding((int)(16*dp), (int)(8*dp), (int)(16*dp), (int)(8*dp));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    -2, -2);
            blp.rightMargin = (int)(10*dp);
            // A tap takes the same path as OK on the remote.
            b2.setOnClickListener(v2 -> runOpt((String) v2.getTag()));
            opts.addView(b2, blp);
            optBtns.add(b2);
        }
        // sel is still -1, so every button is painted unselected.
        paintOpts();
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-2, -2);
        olp.topMargin = (int)(12*dp);
        bar.addView(opts, olp);

        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Skip button, bottom right over the picture.
        skipBtn = text(17, 0xff0b0b0c, Typeface.BOLD);
        skipBtn.setPadding((int)(22*dp), (int)(11*dp), (int)(22*dp), (int)(11*dp));
        GradientDrawable pill = new GradientDrawable();
        // A radius far larger than the height rounds both ends whatever the text size.
        pill.setCornerRadius(999); pill.setColor(0xffe9e6de);
        skipBtn.setBackground(pill);
        skipBtn.setVisibility(View.GONE);
        skipBtn.setOnClickListener(v -> doSkipSeg());
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.END);
        slp.rightMargin = (int)(48*dp); slp.bottomMargin = (int)(150*dp);
        root.addView(skipBtn, slp);

        setContentView(root);

        // A device counts as touch only when it lacks the leanback feature and reports a
        // touchscreen; this fixes gestures, orientation and which labels appear.
        touch = !getPackageManager().hasSystemFeature("android.software.leanback")
                && getResources().getConfiguration().touchscreen
                    != android.content.res.Configuration.TOUCHSCREEN_NOTOUCH;
        if (touch) setupTouch(sk, dp);
        else playBtn.setVisibility(View.GONE);   // a remote already has OK

        note.setText("Loading…");
        // The video waits for the subtitles so the engine can open with the file already in hand.
        if (subUrl != null && !subUrl.isEmpty()) {
            new Thread(this::loadSubs).start();
            // Start playback after 3 s even if the subtitles are still loading.
            h.postDelayed(() -> { subsWaited = true; maybeStart(); }, 3000);
        } else subsWaited = true;
        // Starts the first tick; it stops on its own once the bar hides and show() restarts it.
        h.post(tick);
    }

    /**
     * Refreshes the seek bar, time and play label every 500 ms, but only reschedules while the bar
     * is visible. The product goes through long because p * 1000 as an int overflows past 2147483
     * ms; for example, p 90000 with d 3600000 gives 90000 * 1000 / 3600000 = 25 of 1000.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (prepared && eng != null) try {
                // A pending target is shown instead of the engine position, so skips show at once
                // before the seek lands.
                int p = pendingSeek >= 0 ? pendingSeek : (int) eng.pos();
                int d = (int) eng.dur();
                if (d > 0) seek.setProgress((int) ((long) p * 1000 / d));
                time.setText(fmt(p) + "  /  " + fmt(d)
                        + (eng.playing() || touch ? "" : "   Paused"));
                if (touch) playBtn.setText(eng.playing() ? "❚❚  Pause" : "▶  Play");
            } catch (Exception ignored) {}
            // Auto-hide the bar while playing.
            if (hideAt > 0 && System.currentTimeMillis() > hideAt
                    && eng != null && eng.playing()) {
                // The bar only hides while playing; when paused it stays up even after hideAt
                // passes.
                bar.setVisibility(View.GONE);
                hideAt = 0;
                // Hiding the bar also drops remote focus from the option row.
                if (sel >= 0) { sel = -1; paintOpts(); }
            }
            if (bar.getVisibility() == View.VISIBLE) h.postDelayed(this, 500);
        }
    };

    TextView text(int sp, int color, int style) {
        TextView v = new TextView(this);
        v.setTextSize(sp); v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", style));
        return v;
    }

    // Only http(s) URLs, or local files inside the app's Movies folders
    // (plain paths for subtitles, file: URIs for the video).
    boolean allowed(String u, boolean local) {
        // The scheme test uses a lowercased copy, while a local path comes from the original
        // string. Canonical paths resolve ".." and links before the prefix test. Appending the
        // separator to each Movies dir stops a sibling whose name only starts the same way from
        // matching, and any IO error counts as not allowed.
        if (u == null) return false;
        String s = u.toLowerCase(Locale.US);
        if (s.startsWith("https://") || s.startsWith("http://")) return true;
        // Subtitles (local true) must be absolute paths and the video (local false) a file: URI;
        // every other combination gives null and is refused.
        String path = local && u.startsWith("/") ? u
                : (!local && s.startsWith("file:")) ? Uri.parse(u).getPath() : null;
        if (path == null) return false;
        try {
            String c = new File(path).getCanonicalPath();
            // Entries can be null for storage that is not available, hence the check below.
            for (File d : getExternalFilesDirs(Environment.DIRECTORY_MOVIES))
                if (d != null && c.startsWith(d.getCanonicalPath()
                        + File.separator)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Wires gestures on the root view, the play button and the seek frame; only called on touch
     * devices.
     */
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    void setupTouch(final FrameLayout sk, final float dp) {
        // Touch devices play in landscape.
        setRequestedOrientation(android.content.pm.ActivityInfo
                .SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        final android.view.GestureDetector gd = new android.view.GestureDetector(this,
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    // Returning true on down lets the detector receive the rest of the gesture,
                    // which tap and double-tap need.
                    @Override public boolean onDown(android.view.MotionEvent e) { return true; }
                    // Confirmed taps arrive only after the double-tap window passes, so a double
                    // tap never also toggles the bar.
                    @Override public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
                        if (bar.getVisibility() == View.VISIBLE && hideAt != 0) {
                            bar.setVisibility(View.GONE); hideAt = 0;
                        } else show(4000);
                        return true;
                    }
                    @Override public boolean onDoubleTap(android.view.MotionEvent e) {
                        // The left and right thirds jump, the middle plays or pauses.
                        float w = root.getWidth();
                        // With a width of 1920, x below 640 jumps back 10 s, x above 1280 jumps
                        // ahead 10 s, and the middle toggles play.
                        if (e.getX() < w / 3) skip(-10000);
                        else if (e.getX() > w * 2 / 3) skip(10000);
                        else togglePlay();
                        return true;
                    }
                });
        root.setOnTouchListener((v, e) -> gd.onTouchEvent(e));

        playBtn.setOnClickListener(v -> togglePlay());

        // Every move sets pendingSeek from the finger position and redraws through tick, but the
        // engine seeks only on release or cancel. Example: x 250 on a 1000 px frame with a 3600000
        // ms duration targets 900000.
        sk.setOnTouchListener((v, e) -> {
            if (!prepared || eng == null) return true;
            int d = (int) eng.dur();
            if (d <= 0) return true;
            // The fraction is clamped to 0..1, and Math.max(1, width) avoids dividing by zero
            // before layout.
            float f = Math.max(0f, Math.min(1f, e.getX()
                    / Math.max(1, v.getWidth())));
            pendingSeek = (int) (f * d);
            show(4000);
            tick.run();
            // Rescheduling tick keeps a single 500 ms loop instead of adding another.
            h.removeCallbacks(tick); h.postDelayed(tick, 500);
            if (e.getAction() == android.view.MotionEvent.ACTION_UP
                    || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                // Drops any seek still queued from a key skip so the target is applied only once.
                h.removeCallbacks(doSeek);
                doSeek.run();   // let go on the frame you pointed at
            }
            return true;
        });
    }

    /**
     * While paused the bar stays up; Long.MAX_VALUE / 4 leaves room for show() to add the current
     * time without overflowing to a negative hideAt.
     */
    void togglePlay() {
        if (!prepared || eng == null) return;
        if (eng.playing()) { eng.pause(); show(Long.MAX_VALUE / 4); }
        else { eng.play(); show(2500); }
    }

    /**
     * The first creation may start the engine; later ones, after the surface was destroyed and
     * rebuilt, reattach it to the existing engine.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (eng == null) maybeStart(); else eng.surface(holder);
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int hgt) {}
    /**
     * Detaches the surface from the engine while it does not exist.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (eng != null) eng.surface(null);
    }

    /**
     * Runs from surfaceCreated, the subtitle result and the 3 s timeout, and only the call that
     * finds every gate open does anything. Later calls return at once because eng is set.
     */
    void maybeStart() {
        if (eng != null || !surfaceReady || !subsWaited || isFinishing()) return;
        try {
            eng = "system".equals(engineName)
                    ? new MpEngine(this, this)
                    : new ExoEngine(this, this);
            // The flags have to be set before open, which comes next.
            if (eng instanceof ExoEngine) {
                ((ExoEngine) eng).slow = slow;
                ((ExoEngine) eng).wantAss = assOk;
            }
        } catch (Throwable t) {
            // Catching Throwable also covers Errors raised while building ExoEngine, not just
            // exceptions; ready() then shows the basic-player note.
            fellBack = true;
            eng = new MpEngine(this, this);
        }
        // Cleared before open; ready() reads it afterwards to decide on the HDR10 note.
        DvFallback.used = false;
        // subFile is still null when subtitles are loading or failed; loadSubs later passes the
        // file with addSubs instead.
        eng.open(url, hdr, subFile, audioLang, startMs, surface.getHolder());
        // Called again from ready(); the identity check in addOverlay makes a repeat call with the
        // same view do nothing.
        addOverlay();
    }

    /**
     * MpEngine yields no overlay, so any old view is removed and the assLive flag cleared.
     */
    void addOverlay() {
        View v = eng instanceof ExoEngine
                ? ((ExoEngine) eng).overlay() : null;
        if (v == assView) return;
        if (assView != null) { root.removeView(assView); assView = null; }
        if (v == null) { liveAss(false); return; }
        assView = v;
        // Right above the SurfaceView, which is at index 0.
        root.addView(v, 1, new FrameLayout.LayoutParams(surface.getLayoutParams()));
        liveAss(true);
    }

    /**
     * commit writes synchronously, so if the process dies while the flag is true, the next
     * onCreate sees it and turns styled subtitles off.
     */
    void liveAss(boolean on) {
        getSharedPreferences("mk", MODE_PRIVATE).edit()
                .putBoolean("assLive", on).commit();
    }

    /**
     * Set on the main thread once loadSubs has written the cache file; both the first open and the
     * MpEngine retry pass it.
     */
    File subFile;
    /**
     * Pending tasks are dropped before release so no queued runnable reaches the engine
     * afterwards; clearing assLive means a normal exit is not taken for a crash.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        h.removeCallbacksAndMessages(null);
        if (eng != null) { eng.release(); eng = null; }
        liveAss(false);
    }
    /**
     * Pausing only when prepared and playing avoids calls on an engine that is still opening.
     */
    @Override protected void onPause() {
        super.onPause();
        if (eng != null && prepared && eng.playing()) eng.pause();
        // The styled-subtitle flag only counts while we are in front.
        if (assView != null) liveAss(false);
    }
    /**
     * Sets the crash flag again when the overlay comes back to the front.
     */
    @Override protected void onResume() {
        super.onResume();
        if (assView != null) liveAss(true);
    }

    // Segment ranges in seconds; spans under 5 s or over 15 min are ignored.
    // The credits mark is kept apart from the rest.
    void readSkips(String json) {
        // Values arrive in seconds and are kept in ms. Example: "intro": [62.5, 152] becomes
        // 62500..152000, a span of 89500 that is kept, while [10, 12] spans 2000 and is dropped.
        // Arrays with fewer than two entries are skipped, a JSON error keeps the ranges already
        // read, and credits at 0 or below are ignored.
        if (json == null || json.isEmpty()) return;
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            for (int i = 0; i < SEG.length; i++) {
                org.json.JSONArray a = o.optJSONArray(SEG[i]);
                if (a == null || a.length() < 2) continue;
                long s = (long) (a.getDouble(0) * 1000);
                long e = (long) (a.getDouble(1) * 1000);
                if (s >= 0 && e - s >= 5_000 && e - s <= 900_000) segs[i] = new long[]{s, e};
            }
            double c = o.optDouble("credits", -1);
            if (c > 0) creditsMs = (long) (c * 1000);
        } catch (Exception ignored) {}
    }

    /**
     * Acts on whatever band marks last set; band 3 leaves with the next flag instead of seeking.
     */
    void doSkipSeg() {
        int s = segCur;
        skipBtn.setVisibility(View.GONE);
        if (s < 0 || eng == null) return;
        if (s == 3) { wantNext = true; finishWithResult(); return; }
        segUsed[s] = true;
        segShown = 0;
        // The seek target is the segment end in ms.
        eng.seek(segs[s][1]);
        note.setText(new String[]{"Recap skipped", "Intro skipped", "Ending skipped"}[s]
                + (autoSkip && s != 2 ? " automatically" : ""));
        show(2000);
        // The note is cleared after 2 s only if it still shows a skip message, so a newer note
        // survives.
        h.postDelayed(() -> { if (note.getText().toString().endsWith("skipped")
                || note.getText().toString().endsWith("automatically")) note.setText(""); }, 2000);
    }
    // ---- Engine.Listener ------------------------------------------------

    @Override public void ready() {
        // Can fire again for the MpEngine retry, so each step here is written to tolerate a
        // repeat.
        prepared = true;
        fit();
        addOverlay();
        // Removing first keeps a single marks loop when ready() runs a second time.
        h.removeCallbacks(marks);
        if (segs[0] != null || segs[1] != null || segs[2] != null || creditsMs > 0)
            h.post(marks);
        // On remote devices the hint shows once; hinted blocks it after that.
        note.setText(touch || hinted ? "" : "Press ▼ for audio, subtitles and sources");
        hinted = true;
        show(touch ? 4000 : 6000);
        // Only one notice is shown, in the order fallback, HDR10, styled-subtitle crash, and each
        // replaces the hint and later clears only its own text.
        if (fellBack) {
            note.setText("Playing with the basic player");
            h.postDelayed(() -> { if (note.getText().toString().startsWith("Playing with"))
                note.setText(""); }, 4000);
        } else if (DvFallback.used) {
            note.setText("HDR10 (this TV can’t show this Dolby Vision)");
            h.postDelayed(() -> { if (note.getText().toString().startsWith("HDR10"))
                note.setText(""); }, 5000);
        } else if (assCrashed) {
            note.setText("Styled subtitles were turned off after a problem");
            h.postDelayed(() -> { if (note.getText().toString().startsWith("Styled"))
                note.setText(""); }, 5000);
        }
    }

    /**
     * aspect is the pixel ratio; 0 or less is treated as square pixels.
     */
    @Override public void size(int w, int h, float aspect) {
        vw = w; vh = h;
        par = aspect > 0 ? aspect : 1f;   // anamorphic fits need the ratio
        fit();
    }

    /**
     * Finishes at once with ended true; the caller decides what plays next.
     */
    @Override public void ended() {
        ended = true;
        finishWithResult();
    }

    /**
     * Clearing checks the prefix, so a different note set meanwhile is kept.
     */
    @Override public void buffering(boolean on) {
        if (on) note.setText("Buffering…");
        else if (note.getText().toString().startsWith("Buffering")) note.setText("");
    }

    /**
     * Text and bitmap cues are independent: null text clears the line, and a null bitmap hides the
     * image and frees its drawable.
     */
    @Override public void text(CharSequence text, android.graphics.Bitmap pic, float frac) {
        subLine.setText(text == null ? "" : text);
        if (pic == null) { subImg.setVisibility(View.GONE); subImg.setImageDrawable(null); return; }
        subImg.setImageBitmap(pic);
        // The cue width comes as a fraction of the screen width.
        int w = (root.getWidth() > 0 && frac > 0 && frac <= 1)
                ? (int) (root.getWidth() * frac) : -2;
        // frac is the cue width as a share of the screen; 0.5 on a 1920 px root gives 960 px,
        // while a bad frac or an unlaid root falls back to wrap content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (24 * getResources().getDisplayMetrics().density);
        subImg.setLayoutParams(lp);
        subImg.setVisibility(View.VISIBLE);
    }

    /**
     * Only acts when the matchRate extra, true by default, allowed it.
     */
    @Override public void frameRate(float fps) {
        if (matchRate) matchFrameRate(fps);
    }

    @Override public void error(String message, boolean fatal) {
        // A fatal ExoEngine error gets one retry with MpEngine.
        if (fatal && eng instanceof ExoEngine && !fellBack && !isFinishing()) {
            // The old engine is released and prepared cleared before MpEngine opens, so controls
            // stay inert until its ready(). It opens from the original startMs, not from where
            // playback had got to.
            fellBack = true;
            eng.release();
            eng = null;
            prepared = false;
            note.setText("Trying the basic player…");
            eng = new MpEngine(this, this);
            eng.open(url, hdr, subFile, audioLang, startMs, surface.getHolder());
            addOverlay();
            return;
        }
        note.setText("This source won’t play here");
        // A non-fatal error after playback began exits normally with position; anything else
        // returns RESULT_CANCELED with the message. Both wait 1.8 s so the note can be read.
        if (!fatal && prepared) {
            h.postDelayed(this::finishWithResult, 1800);
            return;
        }
        h.postDelayed(() -> {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
            finish();
        }, 1800);
    }

    // ---- fitting, rate, subtitles ---------------------------------------

    void fit() {
        // Scales the video, with its width multiplied by the pixel ratio, to the largest size that
        // fits the root. Example: 1440x1080 with par 4/3 gives 1920x1080, which on a 1920x1080
        // root scales by 1.
        if (vw == 0 || vh == 0) return;
        int W = root.getWidth(), H = root.getHeight();
        // A root not yet laid out reports 0; fit retries after layout.
        if (W == 0 || H == 0) { root.post(this::fit); return; }
        float w = vw * par;
        float h = vh;
        float s = Math.min(W / w, H / h);
        int fw = (int) (w * s), fh = (int) (h * s);
        surface.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, Gravity.CENTER));
        if (assView != null)
            assView.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, Gravity.CENTER));
    }

    // Ask for a display mode at the current resolution whose refresh rate is
    // a whole multiple of the frame rate; 24 fps is treated as 23.976.
    void matchFrameRate(float fps) {
        // Rates outside 20..70 fps are ignored.
        if (fps < 20 || fps > 70) return;
        // Example: 24.0 lies within 0.6 of 24 and becomes 23.976, while 25 stays 25.
        float want = Math.abs(fps - 24f) < 0.6 ? 23.976f : fps;
        // Posted to the handler, so it runs on the main thread even when called from a callback.
        h.post(() -> {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode cur = d.getMode();
            android.view.Display.Mode best = null;
            // err starts above any accepted error, since only errors below 0.01 survive the loop.
            float err = 1f;
            for (android.view.Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float ratio = m.getRefreshRate() / want;
                float e = Math.abs(ratio - Math.round(ratio));
                // With want 23.976, a 47.952 Hz mode gives ratio 2.0 and error 0 and is accepted,
                // while 60 Hz gives 2.5025 and error near 0.5 and is skipped.
                if (Math.round(ratio) < 1 || e >= 0.01f) continue;
                // Among equally close matches, the lower refresh rate wins.
                if (best == null || e < err || (e == err
                        && m.getRefreshRate() < best.getRefreshRate())) {
                    best = m; err = e;
                }
            }
            // The window is only changed when a better mode differs from the current one, and the
            // chosen rate shows for 3 s.
            if (best != null && best.getModeId() != cur.getModeId()) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(lp);
                note.setText(String.format(Locale.US, "%.3f Hz", best.getRefreshRate()));
                h.postDelayed(() -> { if (note.getText().toString().equals("")
                    || note.getText().toString().endsWith("Hz")) note.setText(""); }, 3000);
            }
        });
    }

    // ---- subtitles: fetch, make SRT, hand over --------------------------

    void loadSubs() {
        // Runs on the worker thread started in onCreate and touches no views; its result reaches
        // the main thread through h.
        try {
            java.io.InputStream in;
            // onCreate already limited a path starting with "/" to the Movies folders; anything
            // else is fetched over HTTP with 8 s connect and 12 s read timeouts.
            if (subUrl.startsWith("/")) {
                in = new java.io.FileInputStream(subUrl);
            } else {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(subUrl).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                in = c.getInputStream();
            }
            // readLine drops each line ending, and every line gets '\n', so CRLF input comes out
            // as LF, which vttToSrt's splitting relies on.
            StringBuilder sb = new StringBuilder();
            try (java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
                String l; while ((l = r.readLine()) != null) sb.append(l).append('\n');
            }
            String text = sb.toString();
            // Removes every U+FEFF, so a byte-order mark does not hide the WEBVTT header.
            text = text.replace("\uFEFF", "");
            if (text.trim().startsWith("WEBVTT")) text = vttToSrt(text);

            // Always the same cache file, overwritten on each load.
            File out = new File(getCacheDir(), "subs.srt");
            try (java.io.FileOutputStream fo = new java.io.FileOutputStream(out)) {
                fo.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // If the engine already runs, the file is added to it; otherwise this completes the
            // subtitle gate, so the engine opens with subFile set.
            h.post(() -> { subFile = out;
                if (eng != null) eng.addSubs(out);
                else { subsWaited = true; maybeStart(); } });
        } catch (Exception e) {
            // No subtitles is no reason to hold up the picture.
            h.post(() -> { subsWaited = true; maybeStart(); });
        }
    }

    /**
     * Turns WebVTT into numbered SRT cues. Blocks without a "-->" line, such as the header or NOTE
     * and STYLE blocks, are dropped, along with any cue id before the timing line. Example:
     * "01:02.500 --> 01:05.000 align:start" becomes "00:01:02,500 --> 00:01:05,000".
     */
    private static String vttToSrt(String t) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        // Blocks split on blank lines, including lines holding only whitespace.
        for (String block : t.split("\n\\s*\n")) {
            String[] lines = block.split("\n");
            int ti = -1;
            for (int i = 0; i < lines.length; i++) if (lines[i].contains("-->")) { ti = i; break; }
            if (ti < 0) continue;
            // Milliseconds get a comma, cue settings are removed, and a mm:ss,mmm time at the
            // start or after whitespace gets an hour part; a full hh:mm:ss,mmm does not match that
            // last step, since a colon and not whitespace precedes its minutes.
            String time = lines[ti].replaceAll("(\\d)\\.(\\d{3})", "$1,$2")
                    .replaceAll("\\s+(align|line|position|size|vertical):\\S+", "")
                    .replaceAll("(^|\\s)(\\d{2}:\\d{2},\\d{3})", "$100:$2");
            out.append(++n).append('\n').append(time.trim()).append('\n');
            // Markup tags are removed from the cue text.
            for (int i = ti + 1; i < lines.length; i++) out.append(lines[i].replaceAll("<[^>]+>", "")).append('\n');
            out.append('\n');
        }
        return out.toString();
    }

    // ---- menus: audio/subs ----------------------------------------------

    // What the option row's buttons do.
    void runOpt(String o) {
        // Audio and subs open the picker here; any other tag ends playback with that action.
        if ("audio".equals(o)) openTracks(false);
        else if ("subs".equals(o)) openTracks(true);
        else { action = o; finishWithResult(); }  // anything else goes back to the caller
    }

    /**
     * pickRows and pickActs are parallel lists, and pickSel indexes both.
     */
    LinearLayout picker;
    final java.util.List<TextView> pickRows = new java.util.ArrayList<>();
    final java.util.List<Runnable> pickActs = new java.util.ArrayList<>();
    int pickSel;

    /**
     * Builds a track list overlay; audio needs at least two tracks to be worth a picker, and an
     * empty subtitle list only shows a note.
     */
    void openTracks(final boolean subs) {
        if (!prepared || eng == null) return;
        java.util.List<Engine.Track> list;
        try { list = eng.tracks(subs); } catch (Exception e) {
            note.setText("Tracks can’t be read on this source");
            show(2500); return;
        }
        if (!subs && list.size() < 2) {
            note.setText(list.isEmpty() ? "No audio tracks reported"
                    : "This file has one audio track: " + list.get(0).label);
            show(3500);
            return;
        }
        if (subs && list.isEmpty()) {
            note.setText("No subtitles in this file. Full player can search for more");
            show(4000);
            return;
        }
        // "Off" is marked when no track is on.
        boolean any = false;
        // any decides whether "Off" gets the check mark.
        for (Engine.Track t : list) any |= t.on;

        closePicker();
        float dp = getResources().getDisplayMetrics().density;
        picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        picker.setPadding((int) (14 * dp), (int) (14 * dp), (int) (14 * dp), (int) (14 * dp));
        GradientDrawable pb = new GradientDrawable();
        pb.setColor(0xf0141417);
        pb.setCornerRadius(16 * dp);
        pb.setStroke((int) Math.max(1, dp), 0x26ffffff);
        picker.setBackground(pb);

        TextView head = text(13, 0xffb9b9c0, Typeface.BOLD);
        head.setText(subs ? "SUBTITLES" : "AUDIO");
        head.setPadding((int) (12 * dp), 0, 0, (int) (8 * dp));
        picker.addView(head);

        // Subtitles get an "Off" row first, so track rows start at index 1 and pickSel counts it.
        pickRows.clear(); pickActs.clear();
        pickSel = 0;
        if (subs) addPick("Off", !any, () -> {
            eng.subsOff(); subLine.setText(""); subImg.setVisibility(View.GONE);
            note.setText("Subtitles off");
        });
        for (final Engine.Track t : list) {
            // The cursor starts on the active track, the last one if several report on, else on
            // row 0.
            if (t.on) pickSel = pickRows.size();
            addPick(t.label, t.on, () -> {
                // select reports whether the engine could switch; the note tells the user either
                // way.
                boolean ok = eng.select(subs, t.id);
                note.setText(ok ? (subs ? "Subtitles: " : "Audio: ") + t.label
                        : subs ? "That subtitle can’t be shown here"
                               : "That audio track can’t be played here");
            });
        }

        // The ScrollView holds long lists; closePicker removes this wrapper through picker's
        // parent.
        ScrollView sc = new ScrollView(this);
        sc.addView(picker);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                (int) (360 * dp), -2, Gravity.CENTER_VERTICAL | Gravity.END);
        plp.rightMargin = (int) (40 * dp);
        root.addView(sc, plp);
        paintPick();
        // The bar stays hidden while the picker is open.
        bar.setVisibility(View.GONE);
        // With hideAt 0, tick does not bring the bar back while the picker is open.
        hideAt = 0;
    }

    void addPick(String label, boolean on, Runnable act) {
        float dp = getResources().getDisplayMetrics().density;
        TextView row = text(16, 0xffffffff, Typeface.NORMAL);
        row.setText((on ? "✓  " : "     ") + label);
        row.setPadding((int) (12 * dp), (int) (10 * dp), (int) (12 * dp), (int) (10 * dp));
        // The row index is captured so a tap selects the same row that OK would.
        final int idx = pickRows.size();
        row.setOnClickListener(v -> { pickSel = idx; choosePick(); });
        picker.addView(row, new LinearLayout.LayoutParams(-1, -2));
        pickRows.add(row); pickActs.add(act);
    }

    /**
     * Repaints every row, filled for the cursor row and clear for the others.
     */
    void paintPick() {
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < pickRows.size(); i++) {
            boolean on = i == pickSel;
            GradientDrawable b = new GradientDrawable();
            b.setCornerRadius(10 * dp);
            b.setColor(on ? 0xffe9e6de : 0x00000000);
            pickRows.get(i).setBackground(b);
            pickRows.get(i).setTextColor(on ? 0xff0b0b0c : 0xffffffff);
        }
    }

    /**
     * The action is taken before closing and runs after, so its note shows with the bar that
     * show() brings up.
     */
    void choosePick() {
        Runnable a = pickActs.get(pickSel);
        closePicker();
        a.run();
        show(3000);
    }

    /**
     * Safe to call when no picker is open; it then does nothing.
     */
    void closePicker() {
        if (picker != null) { root.removeView((View) picker.getParent()); picker = null; }
    }

    // Highlights the option under the remote cursor.
    void paintOpts() {
        // Filled for the selected button, outlined for the rest.
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < optBtns.size(); i++) {
            boolean on = i == sel;
            GradientDrawable b = new GradientDrawable();
            b.setCornerRadius(999);
            b.setColor(on ? 0xffe9e6de : 0x33ffffff);
            if (!on) b.setStroke((int) Math.max(1, dp), 0x40ffffff);
            optBtns.get(i).setBackground(b);
            optBtns.get(i).setTextColor(on ? 0xff0b0b0c : 0xffffffff);
        }
    }

    // ---- small helpers --------------------------------------------------

    @android.annotation.SuppressLint("DefaultLocale")
    static String fmt(int ms) {
        // Example: 3725000 ms is 3725 s and gives "1:02:05", 65000 gives "1:05", and negative
        // input gives "0:00".
        int s = Math.max(0, ms / 1000);
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                         : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Each call resets the hide deadline, so the latest call wins even when it is shorter.
     */
    void show(long ms) {
        boolean was = bar.getVisibility() == View.VISIBLE;
        bar.setVisibility(View.VISIBLE);
        hideAt = System.currentTimeMillis() + ms;
        if (!was) { h.removeCallbacks(tick); h.post(tick); }   // timer sleeps behind a hidden bar
    }

    /**
     * Adds onto any target still pending, so quick presses accumulate: two RIGHT presses from
     * 100000 give 120000 and one seek 450 ms later.
     */
    void skip(int d) {
        if (!prepared) return;
        int pos = pendingSeek >= 0 ? pendingSeek : (int) eng.pos();
        int dur = (int) eng.dur();
        // The target is clamped to 0..duration minus 1 s; with an unknown duration there is no
        // upper limit.
        pendingSeek = Math.max(0, Math.min(dur > 0 ? dur - 1000 : Integer.MAX_VALUE, pos + d));
        // Coalesce repeated skips into one seek.
        h.removeCallbacks(doSeek); h.postDelayed(doSeek, 450);
        // tick runs at once so the new target shows before the seek happens.
        show(3500);
        tick.run();
        h.removeCallbacks(tick); h.postDelayed(tick, 500);
    }

    /**
     * Sends the pending target to the engine and clears it; an exception from seek is ignored and
     * the target is still cleared.
     */
    final Runnable doSeek = () -> {
        if (pendingSeek >= 0 && eng != null) {
            try {
                eng.seek(pendingSeek);
            } catch (Exception ignored) {}
            pendingSeek = -1;
        }
    };

    // Remote keys.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down is handled, and a repeat count above 0 marks a held key. The checks run in
        // order: picker, option row, skip button, DOWN to the row, then the plain playback keys.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int code = e.getKeyCode();
        boolean held = e.getRepeatCount() > 0;

        // Track picker open: UP/DOWN move, OK picks, LEFT/BACK close it.
        if (picker != null) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    pickSel = Math.max(0, pickSel - 1); paintPick(); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    pickSel = Math.min(pickRows.size() - 1, pickSel + 1); paintPick(); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    choosePick(); return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                    closePicker(); show(8000); return true;
                // RIGHT is swallowed so it does not skip while the picker is open; other keys fall
                // through to the checks below.
                case KeyEvent.KEYCODE_DPAD_RIGHT: return true;
            }
        }
        // Cursor on the option row: LEFT/RIGHT walk it, OK runs the option,
        // UP and BACK leave it.
        if (sel >= 0) {
            // With the cursor on the row, BACK only leaves the row and does not exit playback.
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                sel = -1; paintOpts(); show(3000); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                sel = -1; paintOpts(); show(3000); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                show(8000); return true;   // nothing below the row
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                sel = Math.max(0, sel - 1); paintOpts(); show(8000); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                sel = Math.min(optBtns.size() - 1, sel + 1); paintOpts(); show(8000); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                runOpt((String) optBtns.get(sel).getTag()); return true;
            }
        }

        // OK on a visible skip button skips.
        if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                && skipShown()) { doSkipSeg(); return true; }

        // DOWN puts the cursor on the option row.
        if (sel < 0 && prepared && code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DOWN takes focus only after ready(), and it removes the hint once the user has
            // followed it.
            sel = 0; paintOpts(); show(8000);
            if (note.getText().toString().startsWith("Press")) note.setText("");
            return true;
        }

        // BACK with nothing open leaves through finishWithResult, so the caller still gets the
        // position.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            finishWithResult(); return true;
        }

        // Asks the caller for the next item with no check on hasNext.
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) { wantNext = true; finishWithResult(); return true; }
        // MENU opens the audio picker directly.
        if (code == KeyEvent.KEYCODE_MENU) { openTracks(false); return true; }

        // OK toggles play only when no picker, option row or skip button claimed it above.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_SPACE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlay();
            return true;
        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (prepared) eng.play();
            show(2500);
            return true;
        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (prepared) eng.pause();
            show(Long.MAX_VALUE / 4);   // stay up while paused
            return true;
        } else if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            skip(-30_000); return true;
        } else if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            skip(30_000); return true;
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            // A held key jumps 30 s per repeat instead of 10 s.
            skip(held ? -30_000 : -10_000); return true;
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            skip(held ? 30_000 : 10_000); return true;
        } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
            show(4000); return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ---- result ---------------------------------------------------------

    boolean skipShown() {
        // The null check covers key events that arrive before onCreate made the button.
        return skipBtn != null && skipBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * Position and duration are only included once prepared; a pending seek target is reported as
     * the position.
     */
    void finishWithResult() {
        Intent r = new Intent();
        try {
            if (prepared && eng != null) {
                int p = pendingSeek >= 0 ? pendingSeek : (int) eng.pos();
                r.putExtra("pos", p);
                r.putExtra("dur", (int) eng.dur());
            }
        } catch (Exception ignored) {}
        // Report the engine that actually played.
        r.putExtra("engine", eng != null ? eng.name() : engineName);
        // ended, next and action tell the caller why playback stopped.
        r.putExtra("ended", ended);
        r.putExtra("next", wantNext);
        if (action != null) r.putExtra("action", action);
        setResult(RESULT_OK, r);
        finish();
    }
}
