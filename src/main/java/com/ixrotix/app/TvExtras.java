/*
 * Two TV helpers with no shared state. matchFrameRate asks the window for a display mode at the
 * current resolution whose refresh rate is close to 1x, 2x or 3x the movie frame rate, or clears
 * that request when the rate is zero or negative. watchNext reads a JSON progress record and
 * removes the Watch Next entry once playback passes 92%. Otherwise it builds a row and updates the
 * entry found by its internal provider id or inserts a new one. find does that lookup for both
 * watchNext and removeWatchNext, and both return false below API 26 or on any exception.
 */
package com.ixrotix.app;

import android.content.Context;

/**
 * TV extras: exact refresh-rate switching (Match Frame-Rate) and the Android TV "Watch Next"
 * row (TvContract). No androidx dependency.
 */
final class TvExtras {
    private TvExtras() {
    }

    /**
     * Matches the display mode to the movie frame rate.
     * fps <= 0 -> restore system default. Returns effective fps or 0.
     *
     * @param fps frame rate of the movie; the mode is requested through
     *            preferredDisplayModeId (0 means system default)
     */
    static float matchFrameRate(android.app.Activity a, float fps) {
        // With no activity there is no window to change, so 0 is returned.
        if (a == null) return 0f;
        android.view.Window w = a.getWindow();
        android.view.Display d = a.getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = w.getAttributes();
        // Attributes are written only when a mode was actually requested before.
        if (fps <= 0f) {
            if (lp.preferredDisplayModeId != 0) {
                lp.preferredDisplayModeId = 0;
                w.setAttributes(lp);
            }
            return 0f;
        }
        android.view.Display.Mode cur = d.getMode();
        android.view.Display.Mode[] supported = d.getSupportedModes();
        android.view.Display.Mode pick = null;
        // Penalty is the distance from the exact multiple plus 0.5 for each multiplier step above
        // 1.
        float bestPenalty = Float.MAX_VALUE;
        for (android.view.Display.Mode m : supported) {
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue; // only same resolution
            float mfps = m.getRefreshRate();
            // Example for 23.976 fps: a 24 Hz mode gives diff 0.024 and penalty 0.024. A 47.952 Hz
            // mode matches at mult 2 with penalty 0.5. A 60 Hz mode matches no multiple.
            for (int mult = 1; mult <= 3; mult++) {
                float diff = Math.abs(mfps - fps * mult);
                // A tolerance of 0.06 Hz lets 24 Hz match 23.976 fps.
                if (diff < 0.06f) { // refresh rate is (almost) an exact multiple of the movie fps
                    // Closest wins; lower multipliers are preferred.
                    float penalty = diff + (mult - 1) * 0.5f;
                    // Strict comparison keeps the first mode seen when two penalties tie.
                    if (penalty < bestPenalty) {
                        bestPenalty = penalty;
                        pick = m;
                    }
                }
            }
        }
        // The window is changed only when the best mode differs from the current one.
        if (pick != null && pick.getModeId() != cur.getModeId()) {
            lp.preferredDisplayModeId = pick.getModeId();
            w.setAttributes(lp);
            return pick.getRefreshRate();
        }
        // A best mode that is already current still reports its rate; no match reports 0.
        return pick != null ? pick.getRefreshRate() : 0f;
    }

    /** Watch Next update/removal; returns false below API 26 or on failure. */
    static boolean watchNext(Context ctx, String json) {
        if (android.os.Build.VERSION.SDK_INT < 26) return false;
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            String id = o.optString("id", "");
            String type = o.optString("type", "movie");
            // An id is required and must be at most 80 characters.
            if (id.isEmpty() || id.length() > 80) return false;
            long pos = o.optLong("positionMs");
            long dur = o.optLong("durationMs");
            // Example: with a duration of 6,000,000 ms, any position above 5,520,000 ms counts as
            // ended.
            boolean ended = dur > 0 && pos > dur * 0.92;

            if (ended) return removeWatchNext(ctx, id);

            android.content.ContentValues cv = new android.content.ContentValues();
            // Type "series" without an "episode" key is stored as a movie.
            boolean series = "series".equals(type) && o.has("episode");
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_TYPE, series ? android.media.tv.TvContract.WatchNextPrograms.TYPE_TV_EPISODE : android.media.tv.TvContract.WatchNextPrograms.TYPE_MOVIE);
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, android.media.tv.TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_TITLE, o.optString("name", "IxroTix"));
            if (series) {
                // optInt yields 0 for a missing season or episode, so "0" is stored.
                cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(o.optInt("season")));
                cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(o.optInt("episode")));
                String et = o.optString("episodeTitle", "");
                if (!et.isEmpty()) cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_EPISODE_TITLE, et);
            }
            // The background image is preferred, and the poster is used only when there is no
            // background.
            String bg = o.optString("background", "");
            if (bg.isEmpty()) bg = o.optString("poster", "");
            // Only https URLs are stored; otherwise the row has no poster art.
            if (bg.startsWith("https://")) {
                // If the chosen URL equals the poster, the ratio is 2:3; otherwise it is 16:9.
                cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, bg);
                // Portrait poster (2:3) or 16:9 background
                cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                    bg.equals(o.optString("poster"))
                        ? android.media.tv.TvContract.WatchNextPrograms.ASPECT_RATIO_2_3
                        : android.media.tv.TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
            }
            // Values are capped at Integer.MAX_VALUE before being stored as int.
            if (pos > 0) cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (int) Math.min(pos, Integer.MAX_VALUE));
            if (dur > 0) cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, (int) Math.min(dur, Integer.MAX_VALUE));
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
            // This id is the key find matches on, so one title maps to one row.
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            // Opens the title page in the app
            android.net.Uri link = android.net.Uri.parse("https://streamapp.example/#title?type=" + android.net.Uri.encode(type) + "&id=" + android.net.Uri.encode(id));
            android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_VIEW, link, ctx, MainActivity.class);
            // The launch intent is stored as an intent: URI string that opens MainActivity with
            // the title link.
            cv.put(android.media.tv.TvContract.WatchNextPrograms.COLUMN_INTENT_URI, it.toUri(android.content.Intent.URI_INTENT_SCHEME));

            android.content.ContentResolver cr = ctx.getContentResolver();
            // Updating an existing row avoids duplicate entries for the same id.
            long existing = find(cr, id);
            if (existing >= 0) {
                cr.update(android.content.ContentUris.withAppendedId(android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI, existing), cv, null, null);
            } else {
                cr.insert(android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI, cv);
            }
            return true;
        } catch (Exception e) {
            // JSON parse errors and provider failures both end up here.
            return false;
        }
    }

    static boolean removeWatchNext(Context ctx, String id) {
        if (android.os.Build.VERSION.SDK_INT < 26) return false;
        try {
            android.content.ContentResolver cr = ctx.getContentResolver();
            long existing = find(cr, id);
            if (existing >= 0) {
                cr.delete(android.content.ContentUris.withAppendedId(android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI, existing), null, null);
            }
            // Returns true also when no row matched the id.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queries every Watch Next row with no selection and compares provider ids in Java. Returns
     * the first matching _ID, or -1.
     */
    private static long find(android.content.ContentResolver cr, String id) {
        android.database.Cursor c = cr.query(android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI,
            new String[]{android.media.tv.TvContract.WatchNextPrograms._ID, android.media.tv.TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID},
            null, null, null);
        try {
            // A null cursor is treated as no match.
            if (c == null) return -1;
            while (c.moveToNext()) {
                if (id.equals(c.getString(1))) return c.getLong(0);
            }
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }
}
