/*
 * The caller hands the watched shows to sync and toggles alerts with setEnabled, which stores the
 * switch and schedules or cancels a persisted periodic job. Each job run calls check on a
 * background thread. check fetches every show's episode list, keeps episodes released within the
 * window that lie past the stored reached mark and were not seen before, posts one notification
 * per show for the newest of them, and appends their keys to a capped seen list. All state lives
 * in one private SharedPreferences file under the keys on, shows and seen.
 */
package com.ixrotix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic job that checks Cinemeta for recently released episodes of the stored shows
 * and posts one notification per show with new episodes.
 */
public class EpisodeAlerts extends JobService {

  static final String PREFS = "epalerts", CHANNEL = "episodes";
  static final int JOB = 7101;
  /**
   * EVERY is 12 hours, which is 43,200,000 ms.
   */
  static final long EVERY = 12L * 60 * 60 * 1000;
  /**
   * WINDOW is 3 days, which is 259,200,000 ms.
   */
  static final long WINDOW = 3L * 24 * 3600 * 1000;
  static final int MAX_SEEN = 400, MAX_SHOWS = 60;
  // Where each show's meta is fetched: this + id + ".json".
  static volatile String metaUrl = "https://v3-cinemeta.strem.io/meta/series/";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean enabled(Context c) {
    return prefs(c).getBoolean("on", false);
  }

  /** Stores the shows to watch: id + name + highest reached S*1000+E. */
  static void sync(Context c, String json) {
    try {
      // A missing shows array stores an empty list. Malformed JSON throws, and the catch then
      // leaves the stored list untouched.
      JSONArray sh = new JSONObject(json).optJSONArray("shows");
      JSONArray kept = new JSONArray();
      // Only valid entries count toward the cap, so at most 60 shows are kept.
      for (int i = 0; sh != null && i < sh.length() && kept.length() < MAX_SHOWS; i++) {
        JSONObject s = sh.optJSONObject(i);
        if (s == null) continue;
        String id = s.optString("id", "");
        if (!id.matches("tt\\d{5,10}")) continue;      // IMDb series ids only
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", s.optString("name", ""));
        // reached encodes season*1000+episode, for example S2E5 becomes 2005.
        o.put("reached", s.optInt("reached", 0));
        kept.put(o);
      }
      prefs(c).edit().putString("shows", kept.toString()).apply();
    } catch (Exception ignored) {}
  }

  static void setEnabled(Context c, boolean on) {
    // The flag is saved before the scheduler lookup, so enabled() reflects the setting even when
    // no scheduler is available.
    prefs(c).edit().putBoolean("on", on).apply();
    JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    if (!on) { js.cancel(JOB); return; }
    js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, EpisodeAlerts.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(EVERY)
        .setPersisted(true)
        .build());
  }

  @Override
  public boolean onStartJob(JobParameters p) {
    Context c = getApplicationContext();
    if (!enabled(c)) return false;
    // onStartJob runs on the main thread, so the network work moves to its own thread.
    new Thread(() -> {
      try { check(c); } catch (Throwable ignored) {}
      // Runs even when check throws, with no reschedule of this run. The periodic schedule
      // continues.
      jobFinished(p, false);
    }).start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters p) {
    // Asks for a reschedule; the worker thread itself is not interrupted here.
    return true;
  }

  static void check(Context c) throws Exception {
    SharedPreferences sp = prefs(c);
    JSONArray shows = new JSONArray(sp.getString("shows", "[]"));
    JSONArray seenA = new JSONArray(sp.getString("seen", "[]"));
    java.util.HashSet<String> seen = new java.util.HashSet<>();
    for (int i = 0; i < seenA.length(); i++) seen.add(seenA.optString(i));
    long now = System.currentTimeMillis();
    // Keys found in this run, in discovery order, appended to the persisted list at the end.
    java.util.ArrayList<String> newKeys = new java.util.ArrayList<>();

    for (int s = 0; s < shows.length(); s++) {
      JSONObject show = shows.optJSONObject(s);
      if (show == null) continue;
      String id = show.optString("id");
      int reached = show.optInt("reached", 0);
      JSONObject meta;
      try {
        // A failed fetch or parse skips only this show.
        meta = new JSONObject(get(metaUrl + id + ".json"))
            .optJSONObject("meta");
      } catch (Exception e) { continue; }
      if (meta == null) continue;
      JSONArray vids = meta.optJSONArray("videos");
      if (vids == null) continue;
      JSONObject newest = null;
      long newestT = 0;
      int count = 0;
      for (int i = 0; i < vids.length(); i++) {
        JSONObject v = vids.optJSONObject(i);
        if (v == null) continue;
        int season = v.optInt("season", 0);
        int epi = v.optInt("episode", v.optInt("number", 0));
        long t = parse(v.optString("released", v.optString("firstAired", "")));
        // Keeps episodes from season 1 or later whose release time parsed and falls within the
        // last WINDOW, excluding future dates.
        if (season <= 0 || t <= 0 || t > now || now - t > WINDOW) continue;
        // With reached=2005, S2E5 (2005) is skipped and S2E6 (2006) is kept. A reached value of 0
        // disables this filter.
        if (reached > 0 && season * 1000 + epi <= reached) continue;
        String key = v.optString("id", id + ":" + season + ":" + epi);
        if (seen.contains(key)) continue;
        // Added at once, so a duplicate key in the same response is counted only once.
        seen.add(key);
        newKeys.add(key);
        count++;
        // The >= comparison lets a later entry win a tie in release time.
        if (t >= newestT) { newestT = t; newest = v; }
      }
      if (newest != null) notify(c, id, meta.optString("name", show.optString("name")), newest, count);
    }
    if (!newKeys.isEmpty()) {
      JSONArray out = new JSONArray();
      java.util.ArrayList<String> all = new java.util.ArrayList<>();
      for (int i = 0; i < seenA.length(); i++) all.add(seenA.optString(i));
      all.addAll(newKeys);
      // Keeps only the newest MAX_SEEN keys. For example, 395 old keys plus 10 new ones gives 405,
      // so copying starts at index 5.
      for (int i = Math.max(0, all.size() - MAX_SEEN); i < all.size(); i++) out.put(all.get(i));
      sp.edit().putString("seen", out.toString()).apply();
    }
  }

  static void notify(Context c, String id, String name, JSONObject v, int count) {
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (Build.VERSION.SDK_INT >= 26
        && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(
          CHANNEL, "New episodes", NotificationManager.IMPORTANCE_DEFAULT));
    }
    // Missing season or episode values default to 0.
    int season = v.optInt("season"), epi = v.optInt("episode", v.optInt("number"));
    String epid = v.optString("id", id + ":" + season + ":" + epi);
    String title = v.optString("name", v.optString("title", ""));
    // For example, "S2 · E6 · Pilot  (+1 more)" when two episodes were new.
    String line = "S" + season + " \u00b7 E" + epi + (title.isEmpty() ? "" : " \u00b7 " + title)
        + (count > 1 ? "  (+" + (count - 1) + " more)" : "");
    // The deep link carries the series type, the show id and the episode key, each URL-encoded.
    Uri uri = Uri.parse("https://player.example/#open?type=series"
        + "&id=" + Uri.encode(id) + "&video=" + Uri.encode(epid));
    Intent it = new Intent(Intent.ACTION_VIEW, uri, c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Both the request code and the notification id are id.hashCode(), so a newer alert for the
    // same show replaces the earlier one.
    PendingIntent pi = PendingIntent.getActivity(c, id.hashCode(), it,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    // Looks up the icon by name at runtime and uses a platform icon when it is absent.
    int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
    b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
        .setContentTitle("New episode: " + name)
        .setContentText(line)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .setColor(0xFFC9A96E)
        .setCategory(Notification.CATEGORY_RECOMMENDATION);
    // A SecurityException from posting is swallowed, but the episodes stay marked as seen.
    try { nm.notify(id.hashCode(), b.build()); } catch (SecurityException ignored) {}
  }

  /** Parses the ISO date shapes Cinemeta uses; 0 if none fits. */
  static long parse(String s) {
    // Fewer than 10 characters cannot hold yyyy-MM-dd.
    if (s == null || s.length() < 10) return 0;
    // Tried from most to least specific. parse(String) may stop before the end of the text, so the
    // date-only pattern also accepts longer strings with other time shapes.
    String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
    for (String p : pats) {
      try {
        SimpleDateFormat f = new SimpleDateFormat(p, java.util.Locale.US);
        // UTC, so a plain date maps to UTC midnight.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Date d = f.parse(s);
        if (d != null) return d.getTime();
      } catch (Exception ignored) {}
    }
    return 0;
  }

  static String get(String url) throws Exception { // body read stops once past ~4 MB, decoded as UTF-8
    HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
    cn.setConnectTimeout(15000);
    cn.setReadTimeout(20000);
    cn.setRequestProperty("User-Agent", "IxroTixAndroid/1.11.0");
    try {
      // A non-200 status throws, and check then skips that show.
      if (cn.getResponseCode() != 200) throw new Exception("HTTP " + cn.getResponseCode());
      try (java.io.InputStream is = cn.getInputStream();
          java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream()) {
        byte[] b = new byte[16384];
        for (int n; (n = is.read(b)) > 0; ) {
          o.write(b, 0, n);
          if (o.size() > 4000000) break;
        }
        return o.toString("UTF-8");
      }
    } finally {
      // Runs on the error path too, so the connection is always released.
      cn.disconnect();
    }
  }
}
