package com.ixrotix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Relays WebView sub-resource GETs for IPTV/HLS hosts natively: only hosts in
 * the saved allowlist (plus redirect/playlist hosts seen while relaying) are
 * fetched, answered with permissive CORS, and m3u8 playlists are rewritten so
 * every URI is absolute.
 */
final class Iptv {
    private Iptv() {}

    /**
     * Replaced whole, never changed in place, so readers see either the old set or the new one.
     * Hosts are stored lowercased.
     */
    static volatile Set<String> allowlist = Collections.emptySet();
    /**
     * Kept in insertion order so that remember evicts the oldest learned host first. It is cleared
     * whenever set replaces the allowlist.
     */
    static final Set<String> seen = Collections.synchronizedSet(new LinkedHashSet<String>());
    static final int MAX_HOSTS = 32;
    static final int MAX_SEEN = 96;
    // Fallback CORS origin for relayed responses when the request sends none.
    static volatile String origin = "https://videosite.example";

    static void load(Context ctx) {
        try {
            // A missing key reads as "[]", which gives an empty allowlist. set saved the hosts
            // it accepted, bare, so they are read back as they are.
            JSONArray a = new JSONArray(ctx.getSharedPreferences("mk", Context.MODE_PRIVATE)
                    .getString("iptvHosts", "[]"));
            Set<String> hosts = new HashSet<>();
            for (int i = 0; i < a.length(); i++) hosts.add(a.getString(i));
            allowlist = hosts;
        } catch (Exception ignored) {}
    }

    /** Set the relay allowlist; returns how many hosts were accepted. */
    static int set(Context ctx, String json) {
        // Invalid or blocked entries and duplicates are dropped, so the stored list and the
        // returned count hold only accepted hosts, at most 32.
        Set<String> hosts = parse(json);
        allowlist = hosts;
        // Hosts learned under the previous allowlist stop being relayed.
        seen.clear();
        ctx.getSharedPreferences("mk", Context.MODE_PRIVATE).edit()
                .putString("iptvHosts", new JSONArray(hosts).toString()).apply();
        return hosts.size();
    }

    static Set<String> parse(String json) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(json == null ? "[]" : json);
            // Only accepted distinct hosts count toward the 32 cap. Rejected entries do not use it
            // up.
            for (int i = 0; i < a.length() && out.size() < MAX_HOSTS; i++) {
                String h = hostOf(a.optString(i, ""));
                if (h != null) out.add(h);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Lowercased host of an http(s) URL, or null (never relay our own or GitHub domains). */
    static String hostOf(String u) {
        try {
            URI uri = new URI(u.trim());
            String s = uri.getScheme(), h = uri.getHost();
            if (s == null || h == null) return null;
            if (!s.equalsIgnoreCase("http") && !s.equalsIgnoreCase("https")) return null;
            h = h.toLowerCase(Locale.US);
            // 253 is the longest valid DNS name.
            if (h.isEmpty() || h.length() > 253) return null;
            // Our own and GitHub's domains are never relayed.
            for (String d : new String[]{
                    "videosite.example", "videoapp.example",
                    "github.com", "githubusercontent.com"}) {
                // The leading dot makes a subdomain match while a host such as xgithub.com does
                // not.
                if (h.equals(d) || h.endsWith("." + d)) return null;
            }
            return h;
        } catch (Exception e) { return null; }
    }

    static boolean allowed(String host) {
        if (host == null) return false;
        // Lowercased because both sets hold lowercased hosts only.
        host = host.toLowerCase(Locale.US);
        return allowlist.contains(host) || seen.contains(host);
    }

    /** Redirect hops may land on CDNs not in the playlist — allow them too (bounded). */
    static void remember(String host) {
        // The input is a bare host, so wrapping it reuses hostOf's checks and blocklist.
        // Allowlisted hosts are never copied into seen.
        host = hostOf("http://" + host);
        if (host == null || allowlist.contains(host)) return;
        // The size check, eviction and add must run as one step. Iterating a synchronized set also
        // needs this lock.
        synchronized (seen) {
            // Drops the first-inserted host so the set stays at 96 or fewer. A host added again
            // keeps its original position.
            if (seen.size() >= MAX_SEEN) {
                Iterator<String> it = seen.iterator();
                it.next();
                it.remove();
            }
            seen.add(host);
        }
    }

    static WebResourceResponse intercept(WebResourceRequest req) {
        try {
            // Returning null lets the WebView load the request itself. Main-frame navigations and
            // non-GET requests always do.
            if (req.isForMainFrame() || !"GET".equalsIgnoreCase(req.getMethod())) return null;
            Uri u = req.getUrl();
            String scheme = u.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) return null;
            if (!allowed(u.getHost())) return null;
            // accept starts as "" so the prefix checks work without the header. This local origin
            // hides the static field, hence Iptv.origin below.
            String accept = "", range = null, origin = null, ua = null;
            Map<String, String> rh = req.getRequestHeaders();
            if (rh != null) for (Map.Entry<String, String> e : rh.entrySet()) {
                String k = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.US);
                // A null header value becomes the text "null".
                if (k.equals("accept")) accept = String.valueOf(e.getValue()).toLowerCase(Locale.US);
                else if (k.equals("range")) range = e.getValue();
                else if (k.equals("origin")) origin = e.getValue();
                else if (k.equals("user-agent")) ua = e.getValue();
            }
            // Only plain fetches (no Range, no media Accept) are relayed, and only
            // when they carry no Origin or one of the app's own origins.
            if (range == null
                    && !accept.startsWith("image/")
                    && !accept.startsWith("video/")
                    && !accept.startsWith("audio/")) {
                // An Origin other than the app's own is never relayed.
                if (origin != null && !MainActivity.APP_ORIGINS.contains(origin)) return null;
                // The chosen origin is echoed as Access-Control-Allow-Origin.
                return fetch(u.toString(), ua, origin == null ? Iptv.origin : origin);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    static WebResourceResponse fetch(String url, String ua, String allowOrigin) throws IOException {
        HttpURLConnection c = null;
        String u = url;
        // At most 6 requests, so up to 5 redirects. A 6th 3xx reply fails below.
        for (int hop = 0; hop < 6; hop++) {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setInstanceFollowRedirects(false); // each hop's host is checked with hostOf
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            // A 3xx reply without Location is treated as the final response.
            if (code < 300 || code >= 400 || c.getHeaderField("Location") == null) break;
            // Location may be relative, so it is resolved against the current URL.
            u = new URL(new URL(u), c.getHeaderField("Location")).toString();
            c.disconnect();
            // A redirect to a non-http(s) or blocked host aborts the fetch. Any other host is
            // learned, so later requests to that CDN are relayed.
            String nh = hostOf(u);
            if (nh == null) throw new IOException("bad redirect");
            remember(nh);
        }
        final HttpURLConnection conn = c;
        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
            conn.disconnect();
            throw new IOException("too many redirects");
        }
        String mime = "application/octet-stream", enc = null;
        String ct = conn.getContentType();
        if (ct != null) {
            String[] parts = ct.split(";");
            // For example, "application/vnd.apple.mpegurl; charset=UTF-8" gives mime
            // "application/vnd.apple.mpegurl" and enc "UTF-8".
            mime = parts[0].trim().toLowerCase(Locale.US);
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) enc = p.substring(8).replace("\"", "");
            }
        }
        InputStream body = null;
        // 4xx/5xx bodies come from the error stream, which may be null, hence the empty fallback.
        try { body = code >= 400 ? conn.getErrorStream() : conn.getInputStream(); } catch (IOException ignored) {}
        if (body == null) body = new ByteArrayInputStream(new byte[0]);

        Map<String, String> headers = new HashMap<>();
        // The header echoes the request's origin, so caches must key on Origin.
        headers.put("Access-Control-Allow-Origin", allowOrigin);
        headers.put("Cache-Control", "no-store");
        headers.put("Vary", "Origin");
        String cl = conn.getHeaderField("Content-Length");
        boolean isM3U = mime.contains("mpegurl") || u.toLowerCase(Locale.US).matches("^[^?#]*\\.m3u8(\\?.*|#.*)?$");
        // A playlist without a large declared length is read whole (capped) so
        // its URIs can be rewritten; everything else is streamed through.
        if (isM3U && ((cl == null || cl.length() < 8))) {
            // Serve a real m3u8 with every URI made absolute against the final URL.
            byte[] blob = readCapped(body, 4 * 1024 * 1024);
            // Decoded as UTF-8 whatever charset the server declared.
            String txt = new String(blob, StandardCharsets.UTF_8);
            if (txt.startsWith("#EXTM3U")) {
                txt = absolute(txt, u);
                // No Content-Length is set here because rewriting changes the length.
                body = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));
                enc = "utf-8";
            } else {
                body = new ByteArrayInputStream(blob); // not a playlist after all: pass the bytes on
            }
        } else if (cl != null) {
            // Known length: stream straight through with that exact length.
            headers.put("Content-Length", cl);
        }
        // Else (unknown length, not a playlist): stream end-to-end with no Content-Length.
        String reason = conn.getResponseMessage();
        // WebResourceResponse rejects an empty reason phrase. A 3xx code never reaches this point.
        if (reason == null || reason.trim().isEmpty()) reason = code < 400 ? "OK" : "Error";
        if (code < 100 || code > 599) code = 502;
        // Tie the socket to the body so it closes when the player's read ends.
        InputStream stream = new FilterInputStream(body) {
            @Override public void close() throws IOException {
                // The disconnect runs in finally so the connection is released even if closing the
                // body throws.
                try { super.close(); } finally { conn.disconnect(); }
            }
        };
        return new WebResourceResponse(mime, enc, code, reason, headers, stream);
    }

    /** Read at most `max` bytes (caps a runaway/never-ending response). */
    static byte[] readCapped(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try {
            int n;
            // The loop stops on end of stream (-1) and also on a 0-byte read.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // Checked after each write, so up to max + 16383 bytes may be held before failing.
                // The exception reaches intercept, which then returns null.
                if (bo.size() > max) throw new IOException("playlist too large");
            }
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        return bo.toByteArray();
    }

    /** Rewrite every URI in an m3u8 to an absolute URL against {@code base}. */
    static String absolute(String m3u8, String base) {
        StringBuilder out = new StringBuilder(m3u8.length() + 256);
        // CRLF and LF are both accepted, and every line is written back with LF.
        for (String line : m3u8.split("\r?\n", -1)) {
            String t = line.trim();
            // Blank lines are kept untrimmed.
            if (t.isEmpty()) { out.append(line).append('\n'); continue; }
            // A non-tag line is a segment or variant-playlist URI.
            if (!t.startsWith("#")) { out.append(resolve(base, t)).append('\n'); continue; }
            // Only the first URI="..." attribute of a tag is rewritten, for example in #EXT-X-KEY
            // or #EXT-X-MEDIA. Tag lines are written back trimmed.
            int i = t.indexOf("URI=\"");
            if (i >= 0) {
                int s = i + 5;
                int e = t.indexOf('"', s);
                // With no closing quote indexOf gives -1 and the line stays unchanged.
                if (e > i) { t = t.substring(0, s) + resolve(base, t.substring(s, e)) + t.substring(e); }
            }
            out.append(t).append('\n');
        }
        return out.toString();
    }

    /**
     * Every resolved host is learned so its segment and key fetches get relayed. A reference that
     * fails to parse is returned as given.
     */
    static String resolve(String base, String ref) {
        try {
            String abs = new URL(new URL(base), ref).toString();
            String nh = hostOf(abs);
            if (nh != null) remember(nh);
            return abs;
        } catch (Exception e) {
            return ref;
        }
    }
}
