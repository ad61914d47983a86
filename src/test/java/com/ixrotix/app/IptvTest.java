/*
 * Tests the relay that MainActivity's WebView client uses to fetch allow-listed hosts itself and
 * answer with CORS headers. A local Web server plays the remote site, get builds the
 * WebResourceRequest objects the client is handed, and body reads a relayed answer back through
 * Iptv.readCapped. The tests share Iptv's static allowlist and its seen set of learned hosts, so
 * each test first sets the list it needs, through the page bridge or through Iptv.set.
 */
package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IptvTest {

    // A request as the WebView hands it to its client.
    static WebResourceRequest get(String url, boolean mainFrame, String... headers) {
        Map<String, String> h = new HashMap<>();
        // Headers come as name, value pairs; a trailing name with no value is dropped because the
        // loop stops once i + 1 reaches the length.
        for (int i = 0; i + 1 < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
        // Every request built here is a plain GET that is neither a redirect nor from a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return h; }
        };
    }

    static String body(WebResourceResponse r) throws Exception {
        // Caps the read at 1 << 20, that is 1,048,576 bytes, then decodes it as UTF-8.
        return new String(Iptv.readCapped(r.getData(), 1 << 20), StandardCharsets.UTF_8);
    }

    @Test public void allowedHostsAreRelayedWithCorsRedirectsLearnedAndPlaylistsMadeAbsolute() throws Exception {
        try (Web web = new Web()) {
            // The same server under a second host name, so the redirect and the absolute playlist
            // line lead to a host the allowlist was not given.
            String local = web.url("/").replace("127.0.0.1", "localhost");
            // CRLF line ends, a relative key URI inside a tag, a relative segment, a blank line
            // and an absolute URL cover each rewrite case.
            web.on("/live/index.m3u8", "application/vnd.apple.mpegurl",
                    "#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\r\n#EXTINF:4,\r\nseg1.ts\r\n\r\n" + local + "abs.ts\r\n");
            web.paths.put("/go", x -> {
                x.getResponseHeaders().set("Location", local + "seg.ts");
                Web.send(x, 302, null, "");
            });
            web.on("/seg.ts", "video/mp2t", "TS");

            ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity.Bridge page = TvExtrasTest.page(start.get());
            // Of the four entries (the local server, an https site, an ftp URL and a number), the
            // call is expected to report 1.
            assertEquals(1, page.setIptvHosts("[\"" + web.url("/x") + "\",\"https://videoapp.example/\",\"ftp://f.example/\",7]"));
            start.pause().stop().destroy();

            // A new start reads the saved allowlist.
            WebView v = Robolectric.buildActivity(MainActivity.class).setup().get().web;
            WebViewClient client = shadowOf(v).getWebViewClient();
            WebResourceResponse r = client.shouldInterceptRequest(v, get(web.url("/go"), false));
            // With no Origin header the relayed answer is still opened to the app's own page
            // origin.
            assertEquals("https://videosite.example", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("TS", body(r));
            // The length matches the two body bytes of the redirect target, so the redirect was
            // followed before answering.
            assertEquals("2", r.getResponseHeaders().get("Content-Length"));
            assertTrue(Iptv.allowed("LOCALHOST"));   // learned from the redirect

            r = client.shouldInterceptRequest(v, get(web.url("/live/index.m3u8"), false,
                    "Origin", "https://videoapp.example"));
            assertEquals(200, r.getStatusCode());
            assertEquals("https://videoapp.example", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            String base = web.url("/live/");
            // Relative references resolve against the playlist's folder, CRLF becomes LF, and the
            // empty piece after the last CRLF comes out as a second final newline.
            assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key.bin\"\n#EXTINF:4,\n" + base
                    + "seg1.ts\n\n" + local + "abs.ts\n\n", body(r));

            // Left to the WebView: other origins, media and ranged fetches, main frames, other hosts.
            assertNull(client.shouldInterceptRequest(v, get(web.url("/go"), false, "Origin", "https://evil.example")));
            assertNull(client.shouldInterceptRequest(v, get(web.url("/seg.ts"), false, "Range", "bytes=0-")));
            assertNull(client.shouldInterceptRequest(v, get(web.url("/seg.ts"), false, "Accept", "video/*")));
            assertNull(client.shouldInterceptRequest(v, get(web.url("/seg.ts"), true)));
            assertNull(client.shouldInterceptRequest(v, get("https://other.example/a.m3u8", false)));
        }
    }

    @Test public void ownAndGithubHostsAreNeverRelayedAndLearnedHostsAreBounded() {
        assertNull(Iptv.hostOf("https://cdn.videosite.example/a"));
        assertNull(Iptv.hostOf("https://raw.githubusercontent.com/a"));
        // Input is trimmed and lower-cased, and a host that merely ends in github.com is still
        // accepted.
        assertEquals("xgithub.com", Iptv.hostOf(" HTTPS://XGitHub.com/a "));
        Iptv.set(RuntimeEnvironment.getApplication(), "[]");
        // MAX_SEEN + 1 hosts go in, so the oldest, h0, must be dropped to keep the set at its
        // bound.
        for (int i = 0; i <= Iptv.MAX_SEEN; i++) Iptv.remember("h" + i + ".example");
        assertEquals(Iptv.MAX_SEEN, Iptv.seen.size());
        assertTrue(!Iptv.allowed("h0.example") && Iptv.allowed("h1.example"));
        StringBuilder hosts = new StringBuilder("[");
        for (int i = 0; i < 40; i++) hosts.append(i > 0 ? "," : "").append("\"https://s").append(i).append(".example\"");
        // Forty entries are cut to MAX_HOSTS, and setting a list also forgets every learned host.
        assertEquals(Iptv.MAX_HOSTS, Iptv.set(RuntimeEnvironment.getApplication(), hosts + "]"));
        assertTrue(Iptv.seen.isEmpty());
    }

    @Test public void oversizedPlaylistIsLeftToTheWebView() throws Exception {
        try (Web web = new Web()) {
            // new char[5 << 20] holds 5,242,880 zero chars, each replaced by '#', well past the 1
            // << 20 cap used by body.
            web.on("/big.m3u8", "application/x-mpegurl", "#EXTM3U\n" + new String(new char[5 << 20]).replace('\0', '#'));
            Iptv.set(RuntimeEnvironment.getApplication(), "[\"" + web.url("/") + "\"]");
            // For a playlist this large intercept is expected to return null, leaving the fetch to
            // the WebView.
            assertNull(Iptv.intercept(get(web.url("/big.m3u8"), false)));
        }
    }
}
