package com.ixrotix.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

// Foreground service that works through the queued own downloads one at a
// time, behind a progress notification.
public class DlService extends android.app.Service {
  static final String CHANNEL = "downloads";
  static final int NOTE = 7301;
  /**
   * Volatile because onStartCommand sets it on the main thread and the worker thread clears it.
   */
  static volatile boolean running = false;
  // Live state per download id: [state, why]. The JSON only records the end
  // results; "queued / retrying" lives here.
  static final java.util.Map<String, String[]> live = new java.util.concurrent.ConcurrentHashMap<>();
  static final java.util.Set<String> cancelled = java.util.concurrent.ConcurrentHashMap.newKeySet();

  android.os.PowerManager.WakeLock wake;
  android.net.wifi.WifiManager.WifiLock wifi;
  long noteAt;

  // Idempotent kick: if a worker is already running it will pick up whatever was
  // just queued, otherwise start one.
  static void kick(Context c) {
    if (running) return;
    try {
      Intent i = new Intent(c, DlService.class);
      // From API 26 a background start has to use startForegroundService. If the start is refused,
      // entries wait for the next kick.
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    } catch (Exception ignored) {}
  }

  static void cancel(String id) {
    cancelled.add(id);
    live.remove(id);
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Post the notification before anything else - a foreground service has to
    // call startForeground within seconds of being started.
    note("Getting ready to download", "", 0, true);
    if (!running) {
      running = true;
      try {
        wake = ((android.os.PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "ixrotix:dl");
        // The 12-hour timeout bounds the lock, and loop() releases it earlier once the queue is
        // empty.
        wake.acquire(12L * 60 * 60 * 1000);
        wifi = ((android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
            .createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ixrotix:dl");
        wifi.acquire();
      } catch (Exception ignored) {}
      new Thread(this::loop, "ixrotix-dl").start();
    }
    return START_NOT_STICKY; // the next kick starts it again
  }

  void note(String title, String text, int pct, boolean indet) {
    try {
      android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      android.app.Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        if (nm.getNotificationChannel(CHANNEL) == null)
          nm.createNotificationChannel(new android.app.NotificationChannel(CHANNEL, "Downloads",
              android.app.NotificationManager.IMPORTANCE_LOW));
        b = new android.app.Notification.Builder(this, CHANNEL);
      } else b = new android.app.Notification.Builder(this);
      int icon = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
      b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download)
          .setContentTitle(title)
          .setContentText(text)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setProgress(100, pct, indet);
      android.app.Notification n = b.build();
      // From API 29 the dataSync type is passed, and it has to match a type declared for this
      // service.
      if (Build.VERSION.SDK_INT >= 29) startForeground(NOTE, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(NOTE, n);
    } catch (Exception ignored) {}
  }

  // Next own download that is still waiting. Synchronized with other writers
  // of the same JSON file. Returns the object itself so a worker can mark
  // progress back by id.
  static org.json.JSONObject next(Context c) {
    synchronized (Downloads.class) {
      org.json.JSONArray arr = Downloads.load(c);
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONObject d = arr.optJSONObject(i);
        if (d == null || !d.optBoolean("own") || d.optBoolean("done") || d.optBoolean("dead")) continue;
        if (cancelled.contains(d.optString("id"))) continue;
        return d;
      }
      return null;
    }
  }

  /**
   * Reloads the file and edits that fresh copy, so the object a worker holds is not what gets
   * saved. An id that was removed meanwhile is ignored.
   */
  static void mark(Context c, String id, String key, Object val, String extraKey, Object extraVal) {
    synchronized (Downloads.class) {
      org.json.JSONArray arr = Downloads.load(c);
      org.json.JSONObject d = Downloads.find(arr, id);
      if (d == null) return;
      try {
        d.put(key, val);
        if (extraKey != null) d.put(extraKey, extraVal);
      } catch (Exception ignored) {}
      Downloads.save(c, arr);
    }
  }

  void loop() {
    Context c = getApplicationContext();
    try {
      org.json.JSONObject d;
      while ((d = next(c)) != null) fetch(c, d);
    } finally {
      try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
      try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignored) {}
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      // Cleared after stopSelf, so a later kick starts a fresh service. An entry queued while the
      // flag was still set had its kick skipped, and is started here.
      running = false;
      if (next(c) != null) kick(c);
    }
  }

  static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

  boolean metered() {
    try { return ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).isActiveNetworkMetered(); }
    catch (Exception e) { return false; }
  }

  // Downloads one entry, resuming with a Range request and retrying dropped
  // connections. Progress notifications are posted at most every 2 s.
  void fetch(Context c, org.json.JSONObject d) {
    String id = d.optString("id");
    File out = new File(d.optString("path"));
    org.json.JSONObject meta = d.optJSONObject("meta");
    String label = meta != null ? meta.optString("name", out.getName()) : out.getName();
    int tries = 0;
    live.put(id, new String[]{"queued", ""});
    while (!cancelled.contains(id)) {
      // Waiting for Wi-Fi does not count as a retry. This polls every 15 s until the network is
      // unmetered or the download is cancelled.
      if (d.optBoolean("wifiOnly") && metered()) {
        live.put(id, new String[]{"paused", "Waiting for Wi-Fi"});
        note(label, "Waiting for Wi-Fi", 0, true);
        sleep(15000);
        continue;
      }
      long have = out.exists() ? out.length() : 0;
      java.net.HttpURLConnection conn = null;
      try {
        conn = (java.net.HttpURLConnection) new java.net.URL(d.optString("url")).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(45000);
        conn.setInstanceFollowRedirects(true);
        org.json.JSONObject h = d.optJSONObject("headers");
        if (h != null) for (java.util.Iterator<String> it = h.keys(); it.hasNext(); ) {
          String k = it.next();
          conn.setRequestProperty(k, h.optString(k));
        }
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        int code = conn.getResponseCode();
        // A 416 answer to a Range request is taken to mean the file on disk is already complete.
        if (code == 416 && have > 0) { mark(c, id, "done", true, "size", have); break; }
        if (code >= 500 || code == 408 || code == 429)
          throw new java.io.IOException("the server answered " + code); // retry-able
        if (code >= 400) { mark(c, id, "dead", true, "err", Downloads.failedWhy(code)); break; }
        boolean cont = have > 0 && code == 206;
        // A 200 answer means the server ignored Range. The file is then rewritten from the start,
        // since the stream opens without append.
        if (!cont) have = 0;
        long total = -1;
        if (code == 206) {
          // For "bytes 1000-4999/5000" total is 5000. An unknown total such as "*" leaves it at
          // -1.
          String cr = conn.getHeaderField("Content-Range"); // bytes a-b/total
          int sl = cr == null ? -1 : cr.lastIndexOf('/');
          try { if (sl > 0) total = Long.parseLong(cr.substring(sl + 1).trim()); } catch (Exception ignored) {}
        } else total = conn.getContentLengthLong();
        if (total > 0) { d.put("size", total); mark(c, id, "size", total, null, null); }
        // Free space is checked against what is still missing, plus 32 MB of
        // slack.
        File dir = out.getParentFile();
        // For example, a 2 GB file with 500 MB already on disk needs about 1.5 GB plus 32 MB free.
        if (total > 0 && dir != null
            && new android.os.StatFs(dir.getPath()).getAvailableBytes() < (total - have) + (32L << 20)) {
          mark(c, id, "dead", true, "err", "not enough free space on the drive");
          break;
        }
        live.put(id, new String[]{"running", ""});
        tries = 0; // a failure from here on starts the retry count over
        try (java.io.InputStream in = conn.getInputStream();
             java.io.FileOutputStream fos = new java.io.FileOutputStream(out, cont)) {
          byte[] buf = new byte[256 * 1024];
          int n;
          while ((n = in.read(buf)) > 0) {
            if (cancelled.contains(id)) break;
            fos.write(buf, 0, n);
            have += n;
            long now = System.currentTimeMillis();
            if (now - noteAt > 2000) {
              noteAt = now;
              // With 750 of 1000 bytes this shows 75%. An unknown total shows an indeterminate
              // bar.
              note(label, total > 0 ? (have * 100 / total) + "% · on the USB drive" : "Downloading to the USB drive",
                  total > 0 ? (int) (have * 100 / total) : 0, total <= 0);
            }
          }
        }
        if (cancelled.contains(id)) break;
        long got = out.length();
        // A short body goes to the retry path, which resumes from the bytes already written.
        if (total > 0 && got < total) throw new java.io.IOException("the connection ended early");
        mark(c, id, "done", true, "size", got);
        break; // done
      } catch (Exception e) {
        if (cancelled.contains(id)) break;
        // never let a dying USB drive turn into a retry loop
        File dir = out.getParentFile();
        if (dir != null) {
          // StatFs throws when the path is gone, and that is read as the drive having been
          // removed.
          try { if (new android.os.StatFs(dir.getPath()).getAvailableBytes() < (16L << 20)) {
            mark(c, id, "dead", true, "err", "the drive is full"); break; }
          } catch (Exception e2) { mark(c, id, "dead", true, "err", "the USB drive was removed"); break; }
        }
        tries++;
        // After 20 failures in a row the entry is given up. The count resets whenever a response
        // gets as far as streaming.
        if (tries > 20) { mark(c, id, "dead", true, "err", "the connection kept dropping. Download it again"); break; }
        live.put(id, new String[]{"paused", "The connection dropped, trying again"});
        note(label, "The connection dropped, trying again", 0, true);
        // The wait grows by 4 s per try (4 s, 8 s, ...) and is capped at 60 s from the 15th try.
        sleep(Math.min(60000, tries * 4000));
      } finally {
        if (conn != null) conn.disconnect();
      }
    }
    live.remove(id);
    if (cancelled.contains(id)) out.delete(); // a cancelled download leaves no partial file
  }
}
