package com.ixrotix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Offline downloads: a shelf of files kept per device, stored as a JSON list in shared preferences.
//
// Two paths:
//  • SYSTEM (id numeric): `DownloadManager` fetches the file into the app's own Movies folder on the device.
//  • OWN (id prefixed "u"): DlService writes the bytes into a picked removable volume (vol > 0), which
//    DownloadManager cannot reach.
//
// Recordings (RecService) live on the same list, marked "rec".
final class Downloads {

    static final String PREFS = "downloads";
    /**
     * That is 1500 MiB, about 1.46 GiB, which gb() prints as "1.5 GB".
     */
    static final long MIN_FREE = 1500L * 1024 * 1024;   // refuse to start on the device under this

    // The app's own Movies folder on shared storage; needs no permission.
    static File dir(Context c) {
        File d = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (d != null && !d.exists()) d.mkdirs();
        return d;
    }

    // A chosen volume: 0 is the device, >0 is that index of getExternalFilesDirs().
    // Returns null when the volume is missing or not mounted.
    static File dir(Context c, int vol) {
        if (vol <= 0) return dir(c);
        File[] all = c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        // An index past the array, a null slot or an unmounted volume all return null, so callers
        // cannot tell them apart.
        if (vol >= all.length || all[vol] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(all[vol]))) return null;
        if (!all[vol].exists()) all[vol].mkdirs();
        return all[vol];
    }

    // Free and total bytes for every mounted volume, as a JSON array.
    static String space(Context c) {
        JSONArray a = new JSONArray();
        try {
            File[] all = c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            for (int i = 0; i < all.length; i++) {
                if (all[i] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(all[i]))) continue;
                if (!all[i].exists()) all[i].mkdirs();
                StatFs fs = new StatFs(all[i].getPath());
                // Index 0 is the device; every higher index counts as removable.
                a.put(new JSONObject().put("vol", i).put("removable", i > 0).put("free", fs.getAvailableBytes()).put("total", fs.getTotalBytes()));
            }
        } catch (Exception ignored) {}
        return a.toString();
    }

    static JSONArray load(Context c) {
        // A missing or unreadable list reads as empty, and the next save replaces it.
        try { return new JSONArray(c.getSharedPreferences(PREFS, 0).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    static void save(Context c, JSONArray a) {
        c.getSharedPreferences(PREFS, 0).edit().putString("list", a.toString()).apply();
    }

    // Strip path separators and control characters so a file name stays inside the target directory,
    // collapse whitespace and cap the length.
    static String safe(String s) {
        // Characters that are invalid in file names become spaces, and runs of whitespace collapse
        // to one space.
        String n = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
        // Trimmed again because the cut can end on a space.
        if (n.length() > 120) n = n.substring(0, 120).trim();
        // A name left empty after cleaning falls back to the default.
        return n.isEmpty() ? "IxroTix.mkv" : n;
    }

    static JSONObject find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d != null && id.equals(d.optString("id"))) return d;
        }
        return null;
    }

    // Start a download. `data` is one JSON object. Returns the id, or "error: ..." if it never started.
    // Only a download that got an id is saved to the shelf.
    synchronized static String start(Context c, String data) {
        try {
            JSONObject o = new JSONObject(data);
            String url = o.getString("url");
            // Only http and https links can go to either writer.
            if (!url.startsWith("https://") && !url.startsWith("http://")) return "error: this source can't be downloaded";

            int vol = o.optInt("vol", 0);   // 0 the device, >0 a removable volume
            File base = dir(c, vol);
            if (base == null) return vol > 0 ? "error: the USB drive isn't connected" : "error: storage isn't available right now";
            StatFs fs = new StatFs(base.getPath());
            long free = fs.getAvailableBytes();
            long size = o.optLong("size", 0);   // 0 = unknown
            // A known size must fit with 256 MB to spare: a 4 GB file needs at least 4.25 GB free.
            if (size > 0 && free < size + 256L * 1024 * 1024) return "error: it needs " + gb(size) + " and only " + gb(free) + " is free" + (vol > 0 ? " on the USB drive" : "");
            // The 1.5 GB floor applies only to the device; a removable volume is checked only
            // against a known size.
            if (vol == 0 && free < MIN_FREE) return "error: less than 1.5 GB is free on this device";

            String file = safe(o.optString("file", "IxroTix.mkv"));
            // A collision gets a distinct name rather than overwriting an existing file.
            int dot = file.lastIndexOf('.');
            // A dot at index 0 is not treated as an extension, so ".mkv" stays the whole stem.
            // "Film.2024.mkv" splits into "Film.2024" and ".mkv".
            String stem = dot > 0 ? file.substring(0, dot) : file, ext = dot > 0 ? file.substring(dot) : "";
            File out = new File(base, file);
            // Tries "Film 2.mkv" up to "Film 99.mkv" and keeps the first name that is not taken.
            for (int n = 2; out.exists() && n < 100; n++) out = new File(base, stem + " " + n + ext);

            JSONObject meta = o.optJSONObject("meta");
            if (meta == null) meta = new JSONObject();
            String title = meta.optString("name", "IxroTix");
            // An episode makes the title "Name · S1 E3"; an episode of 0 is used when it is
            // absent.
            if (meta.has("season") && !meta.isNull("season")) title += " · S" + meta.optInt("season") + " E" + meta.optInt("episode");

            // A removable volume is written by DlService, not DownloadManager.
            if (vol > 0) {
                // The "u" prefix keeps these ids apart from DownloadManager's numeric ids on the
                // same list.
                String id = "u" + System.currentTimeMillis();
                JSONObject d = new JSONObject()
                    .put("id", id).put("own", true).put("vol", vol).put("url", url).put("headers", o.optJSONObject("headers") == null ? new JSONObject() : o.optJSONObject("headers"))
                    .put("wifiOnly", o.optBoolean("wifiOnly", false))
                    .put("file", out.getName()).put("path", out.getAbsolutePath())
                    .put("meta", meta).put("created", System.currentTimeMillis());
                if (size > 0) d.put("size", size);
                // Runs before the row is saved so that the "sub" path is stored with it.
                subs(o, base, stem, out, file, id, d);
                // The row is saved before the service is woken, so the service can find it.
                JSONArray a = load(c); a.put(d); save(c, a);
                DlService.kick(c);
                return id;
            }

            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title).setDescription("IxroTix · plays offline in the app")
                .setDestinationInExternalFilesDir(c, Environment.DIRECTORY_MOVIES, out.getName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(!o.optBoolean("wifiOnly", false))
                .setAllowedOverRoaming(false);
            JSONObject h = o.optJSONObject("headers");
            if (h != null) for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                String k = it.next(); r.addRequestHeader(k, h.optString(k));
            }
            long id = dm.enqueue(r);

            JSONObject d = new JSONObject()
                .put("id", String.valueOf(id)).put("file", out.getName()).put("path", out.getAbsolutePath())
                .put("meta", meta).put("created", System.currentTimeMillis());
            subs(o, base, stem, out, file, String.valueOf(id), d);
            JSONArray a = load(c); a.put(d); save(c, a);
            return String.valueOf(id);
        } catch (Exception e) { return "error: " + (e.getMessage() == null ? "the download did not start" : e.getMessage()); }
    }

    // Subtitles (https only) are fetched in the background into a ".subs" sidecar next to the file,
    // and the row records where it goes.
    static void subs(JSONObject o, File base, String stem, File out, String file, String id, JSONObject d) throws Exception {
        final String u = o.optString("subUrl", "");
        if (!u.startsWith("https://")) return;
        // The stem comes from the requested name, so a renamed file would otherwise share a
        // sidecar with the file it avoided. When renamed, the id is added: "Film.mkv" taken and id
        // "u17" gives "Film u17.subs"; otherwise it is "Film.subs".
        final File sub = new File(base, stem + (out.getName().equals(file) ? "" : " " + id) + ".subs");
        d.put("sub", sub.getAbsolutePath());
        // The fetch outlives this call, so the row is saved before the sidecar exists; playIntent
        // treats a missing or empty sidecar as no subtitles.
        new Thread(() -> fetchSubs(u, sub)).start();
    }

    /**
     * Binary gigabytes to one decimal: 1610612736 bytes gives "1.5 GB".
     */
    static String gb(long b) { return String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024)); }

    // A failure only costs the subtitles: the partial file is removed. Reading stops at 8 MB.
    static void fetchSubs(String u, File out) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16384]; int n; long t = 0;
                while ((n = in.read(buf)) > 0 && (t += n) < 8 * 1024 * 1024) fos.write(buf, 0, n);
            }
        } catch (Exception e) { out.delete(); }
    }

    // Why a download is paused.
    static String pausedWhy(int r) {
        switch (r) {
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK: return "Waiting for a connection";
            case DownloadManager.PAUSED_WAITING_TO_RETRY:    return "The connection dropped, trying again";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:     return "Waiting for Wi-Fi";
            default:                                         return "Paused";
        }
    }

    static String failedWhy(int r) {
        switch (r) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:    return "not enough free space";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:      return "storage isn't available";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:   return "a file with that name already exists";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_CANNOT_RESUME:         return "the connection broke and the link can't resume";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:    return "the link redirected too many times";
            default:
                // For an HTTP failure the reason is the status code itself, so 400–599 is shown as
                // a number.
                if (r >= 400 && r < 600) return "the link stopped working (error " + r + "). Debrid links expire: download it again";
                return "the download stopped";
        }
    }

    // Every row, merged with live status from DownloadManager, DlService or RecService.
    // Rows found finished are marked done and saved; an own download with no worker wakes DlService.
    synchronized static String list(Context c) {
        JSONArray a = load(c), out = new JSONArray();
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean dirty = false, kick = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d == null) continue;
            try {
                JSONObject row = new JSONObject().put("id", d.optString("id")).put("meta", d.optJSONObject("meta"))
                    .put("file", d.optString("file")).put("created", d.optLong("created")).put("vol", d.optInt("vol", 0));
                if (d.optBoolean("rec")) row.put("rec", true).put("url", d.optString("url")).put("stopAt", d.optLong("stopAt")).put("note", d.optString("note"));
                // A size of -1 means unknown.
                String state, err = ""; long got = 0, size = d.optLong("size", -1);
                File f = new File(d.optString("path"));
                if (d.optBoolean("done")) {
                    state = f.exists() ? "done" : "failed";
                    err = f.exists() ? "" : "the file was deleted outside IxroTix";
                    // A done row with no stored size reports -1 as both got and size.
                    got = size;
                    // A missing file on a detached volume is unplugged, not deleted.
                    if (!f.exists() && d.optInt("vol", 0) > 0 && (f.getParentFile() == null || !f.getParentFile().exists())) {
                        state = "paused"; err = "On the USB drive: connect it to play";
                    }
                } else if (d.optBoolean("rec")) {
                    // A recording: RecService keeps live ones in `jobs`; the file on disk tells the size.
                    got = f.exists() ? f.length() : 0;
                    RecService.Job j = RecService.jobs.get(d.optString("id"));
                    if (j != null) { state = "running"; got = Math.max(got, j.bytes); }
                    else if (d.optBoolean("dead")) { state = "failed"; err = d.optString("err", "the recording stopped"); }
                    else if (got > 0) {
                        // No job but bytes on disk: the app was closed mid-recording, keep what was written.
                        state = "done"; d.put("done", true).put("size", got).put("note", "the app was closed while it recorded");
                        size = got; dirty = true;
                    } else { state = "failed"; err = "the app was closed before anything was recorded"; }
                } else if (d.optBoolean("own")) {
                    // Written by DlService: progress is the file's length, status comes from `live`.
                    got = f.exists() ? f.length() : 0;
                    if (d.optBoolean("dead")) { state = "failed"; err = d.optString("err", "the download stopped"); }
                    else {
                        String[] live = DlService.live.get(d.optString("id"));
                        state = live != null ? live[0] : "queued";
                        err   = live != null ? live[1] : "";
                        // A row with no live entry is shown as queued, and the service is woken
                        // only if it is not already running.
                        if (live == null && !DlService.running) kick = true;
                        // This check comes last so that an unplugged drive overrides whatever
                        // status `live` reported.
                        if (!f.getParentFile().exists()) { state = "paused"; err = "Connect the USB drive to carry on"; }
                    }
                } else {
                    // A non-numeric id throws here. The per-row catch then leaves that row out of
                    // the result, but it stays saved.
                    Cursor cur = dm.query(new DownloadManager.Query().setFilterById(Long.parseLong(d.optString("id"))));
                    try {
                        if (cur != null && cur.moveToFirst()) {
                            int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            int why = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            got  = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            size = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            if (st == DownloadManager.STATUS_SUCCESSFUL) {
                                state = "done";
                                // The length on disk wins over DownloadManager's reported total.
                                if (f.exists()) size = f.length();
                                d.put("done", true).put("size", size);
                                got = size; dirty = true;
                            } else if (st == DownloadManager.STATUS_RUNNING) {
                                state = "running";
                            } else if (st == DownloadManager.STATUS_PAUSED) {
                                state = "paused";
                                err   = pausedWhy(why);
                            } else if (st == DownloadManager.STATUS_PENDING) {
                                state = "queued";
                            } else {
                                state = "failed";
                                err   = failedWhy(why);
                            }
                        } else if (f.exists() && f.length() > 0) {
                            // DownloadManager lost the entry but the file is there: keep it as done.
                            got = f.length();
                            // Kept as done, but the note tells that DownloadManager no longer
                            // tracks it.
                            state = "done"; d.put("done", true).put("size", got); size = got; dirty = true;
                            err = "the download was removed";
                        } else {
                            state = "failed"; got = 0; err = "the download was removed";
                        }
                    } finally { if (cur != null) cur.close(); }
                }
                row.put("state", state).put("got", got).put("size", size).put("err", err);
                out.put(row);
            } catch (Exception ignored) {}
        }
        // Rows are changed in place in `a`, so saving `a` keeps the "done" and "size" updates. It
        // is written only when something changed.
        if (dirty) save(c, a);
        // Called once after the loop, however many own rows lack a worker.
        if (kick) DlService.kick(c);
        return out.toString();
    }

    // Remove one download: stop its writer, delete the file and its subtitles, and drop the row.
    // Returns true if the row was found.
    synchronized static boolean remove(Context c, String id) {
        boolean had = false;
        JSONArray a = load(c), keep = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d == null) continue;
            if (id.equals(d.optString("id"))) {
                // The writer is stopped before the file is deleted, so it does not keep writing to
                // a removed path.
                if (d.optBoolean("rec"))      RecService.stop(id);
                else if (d.optBoolean("own")) DlService.cancel(id);
                else {
                    try { ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).remove(Long.parseLong(id)); }
                    catch (Exception ignore) {}
                }
                File f = new File(d.optString("path"));
                f.delete();
                if (d.has("sub")) new File(d.optString("sub")).delete();
                had = true;
            } else keep.put(d);
        }
        // Saved even when nothing matched; rows that are not objects are dropped from the saved
        // list.
        save(c, keep);
        return had;
    }

    // An intent that plays a downloaded file, or null when the row or its file is gone.
    static Intent playIntent(Context c, String id, int startMs) {
        JSONObject d = find(load(c), id);
        if (d == null) return null;
        File f = new File(d.optString("path"));
        if (!f.exists()) return null;   // deleted outside the app: nothing to play

        JSONObject m = d.optJSONObject("meta"); if (m == null) m = new JSONObject();
        String sub = m.has("season") && !m.isNull("season")
            ? "S" + m.optInt("season") + " · E" + m.optInt("episode") + (m.optString("epName").isEmpty() ? "" : " · " + m.optString("epName"))
            : m.optString("year", "");

        // A missing or empty `.subs` sidecar is passed as no subtitles.
        File sidecar = d.has("sub") ? new File(d.optString("sub")) : null;
        return new Intent(c, PlayerActivity.class)
            .putExtra("url", Uri.fromFile(f).toString()).putExtra("title", m.optString("name", f.getName()))
            .putExtra("sub", sub + " · Downloaded").putExtra("startMs", Math.max(0, startMs))
            .putExtra("subUrl", sidecar != null && sidecar.length() > 0 ? sidecar.getAbsolutePath() : "")
            .putExtra("matchRate", false).putExtra("headers", "");
    }

    // HTML links for finished downloads only, newest first. Titles are escaped with html().
    static String offlineList(Context c) {
        StringBuilder b = new StringBuilder();
        try {
            JSONArray all = new JSONArray(list(c));
            // Rows are appended in start order, so walking backwards lists the newest first.
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject d = all.optJSONObject(i);
                if (d == null || !"done".equals(d.optString("state"))) continue;
                JSONObject m = d.optJSONObject("meta");
                String show = m != null ? m.optString("name", d.optString("file")) : d.optString("file");
                String s = m != null && m.has("season") && !m.isNull("season")
                    ? "S" + m.optInt("season") + " · E" + m.optInt("episode") : (m != null ? m.optString("year","") : "");
                // The id is URI-encoded inside the single-quoted href; the title and subtitle go
                // through html().
                b.append("<a class=d href='mkdl:").append(Uri.encode(d.optString("id"))).append("'><b>").append(html(show))
                 .append("</b><small>").append(html(s)).append("</small></a>");
            }
        } catch (Exception ignored) {}
        return b.toString();
    }

    /**
     * "&" must be replaced first, or the entities added after it would be escaped again.
     */
    static String html(String s) { return s == null ? "" : s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;").replace("\"","&quot;"); }
}
