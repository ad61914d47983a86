package com.ixrotix.app;

import static android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE;
import static android.app.DownloadManager.PAUSED_QUEUED_FOR_WIFI;
import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

// The download jobs as the page (bridge) and Android (DlService) run them. Robolectric's ContextImpl
// lists one Movies folder; the shadow below adds a removable volume, `usb`, as index 1.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.Volumes.class)
public class DownloadsTest {
    static final String U = "https://cdn.example/f", T = "0123456789";
    static File usb;

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Volumes extends ShadowContextImpl {
        @Implementation protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), usb};
        }
    }

    MainActivity a; MainActivity.Bridge b; File dev; DownloadManager dm;

    @Before public void up() {
        usb = new File(ShadowEnvironment.addExternalDir("usb"), "Movies");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = TvExtrasTest.page(a);
        dev = a.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        dm = a.getSystemService(DownloadManager.class);
        for (File d : new File[]{dev, usb}) { ShadowEnvironment.setExternalStorageState(d, Environment.MEDIA_MOUNTED); free(d, 2000); }
    }

    @After public void down() throws Exception {
        for (int i = 0; DlService.running && i < 400; i++) { wake(); Thread.sleep(50); }
        DlService.live.clear();
        DlService.cancelled.clear();
    }

    static void free(File d, int mb) { ShadowStatFs.registerStats(d, 1 << 20, mb * 256, mb * 256); }

    static void wake() {   // cuts the worker's current wait short
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("ixrotix-dl")) t.interrupt();
    }

    static void serve() { Robolectric.buildService(DlService.class).create().startCommand(0, 1); }

    static void drain() throws Exception {   // until the worker has emptied the queue
        for (int i = 0; DlService.running && i < 400; i++) Thread.sleep(50);
        assertFalse(DlService.running);
    }

    String own(String url, String file, String more) throws Exception {
        Thread.sleep(2);   // ids are "u" + the time in ms
        return b.download("{\"url\":\"" + url + "\",\"vol\":1,\"file\":\"" + file + "\"" + more + "}");
    }

    String f(String id, String... keys) throws Exception {   // keys of the listed row, space-joined
        JSONArray l = new JSONArray(b.downloads());
        for (int i = 0; i < l.length(); i++) if (id.equals(l.getJSONObject(i).getString("id"))) {
            StringJoiner o = new StringJoiner(" ");
            for (String k : keys) o.add(l.getJSONObject(i).getString(k));
            return o.toString();
        }
        return null;
    }

    ShadowDownloadManager.ShadowRequest dmReq(String id) {
        return shadowOf(shadowOf(dm).getRequest(Long.parseLong(id)));
    }

    String paused(String id) throws Exception {   // the why of the first paused state seen
        for (int i = 0; i < 80 && !f(id, "state").equals("paused"); i++) Thread.sleep(50);
        return f(id, "err");
    }

    void net(int type) {
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static String text(File f) throws Exception {   // waits for a sidecar that is still being fetched
        for (int i = 0; i < 100 && f.length() == 0; i++) Thread.sleep(50);
        return PlayerActivityTest.read(f);
    }

    // D1 D3 D4 D5 D6: to the device through DownloadManager
    @Test public void deviceDownloadWithSidecarListsPlaysOfflineAndRemoves() throws Exception {
        try (Web w = new Web().routeHttps()) {
            w.on("/en.srt", "text/plain", "1\n00:00:01,000 --> 00:00:02,000\nHi");
            String id = b.download("{\"url\":\"https://cdn.example/f.mkv\",\"file\":\"Film.mkv\",\"wifiOnly\":false,"
                    + "\"subUrl\":\"https://subs.example/en.srt\",\"headers\":{\"Referer\":\"r\"},"
                    + "\"meta\":{\"name\":\"A<B\",\"season\":1,\"episode\":2}}");
            ShadowDownloadManager.ShadowRequest r = dmReq(id);   // what DownloadManager got
            File f = new File(dev, "Film.mkv"), sub = new File(dev, "Film.subs");
            assertEquals("https://cdn.example/f.mkv", r.getUri().toString());
            assertEquals(f.getPath(), r.getDestination().getPath());
            assertEquals("[Pair{Referer r}]", r.getRequestHeaders().toString());
            assertTrue(r.getAllowedOverMetered());
            assertTrue(text(sub).endsWith("Hi"));

            r.setStatus(STATUS_SUCCESSFUL);
            Files.write(f.toPath(), new byte[3]);
            assertEquals("done 3", f(id, "state", "size"));

            WebViewClient wc = shadowOf(a.web).getWebViewClient();
            wc.onReceivedError(a.web, IptvTest.get("https://videosite.example/", true), null);
            assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data
                    .contains("<a class=d href='mkdl:" + id + "'><b>A&lt;B</b><small>S1 · E2</small></a>"));
            assertTrue(wc.shouldOverrideUrlLoading(a.web, IptvTest.get("mkdl:" + id, true)));
            Intent p = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
            assertEquals(Uri.fromFile(f).toString(), p.getStringExtra("url"));
            assertEquals(sub.getAbsolutePath(), p.getStringExtra("subUrl"));
            assertEquals("A<B|S1 · E2 · Downloaded", p.getStringExtra("title") + "|" + p.getStringExtra("sub"));
            assertTrue(b.playDownload(id, 9000));
            assertEquals(9000, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("startMs", 0));

            assertTrue(b.removeDownload(id));
            assertNull(shadowOf(dm).getRequest(Long.parseLong(id)));
            assertFalse(f.exists() || sub.exists());
            assertEquals("[]", b.downloads());
            assertFalse(b.playDownload(id, 0));
        }
    }

    // D2: the bridge queues it, Android starts DlService, which resumes the partial file.
    @Test public void usbDownloadRunsInDlServiceAndResumesWith206() throws Exception {
        try (Web w = new Web()) {
            List<String> asked = new CopyOnWriteArrayList<>();
            w.paths.put("/v.mkv", x -> {
                String range = x.getRequestHeaders().getFirst("Range");
                asked.add(range + " " + x.getRequestHeaders().getFirst("Referer"));
                if (range == null) { Web.send(x, 200, null, T); return; }
                x.getResponseHeaders().set("Content-Range", "bytes 4-9/10");
                Web.send(x, 206, null, "456789");
            });
            String id = own(w.url("/v.mkv"), "V.mkv", ",\"headers\":{\"Referer\":\"r\"}");
            Intent start = shadowOf(a.getApplication()).getNextStartedService();
            assertEquals(DlService.class.getName(), start.getComponent().getClassName());
            assertEquals("queued", f(id, "state"));
            File v = new File(usb, "V.mkv");
            Files.write(v.toPath(), "0123".getBytes());

            Service s = Robolectric.buildService(DlService.class, start).create().startCommand(0, 1).get();
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
            drain();
            assertEquals("[bytes=4- r]", asked.toString());
            assertEquals(T, text(v));
            assertEquals("done 10", f(id, "state", "size"));
        }
    }

    @Test public void dlServiceAnswersRetriesAndSpace() throws Exception {
        try (Web w = new Web()) {
            int[] calls = new int[2];
            w.paths.put("/r", x -> { if (calls[0]++ == 0) Web.send(x, 503, null, "busy"); else Web.send(x, 200, null, T); });
            w.paths.put("/s", x -> {
                if (calls[1]++ == 0) { x.sendResponseHeaders(200, 10); x.getResponseBody().write("0123".getBytes()); x.close(); return; }
                if (!"bytes=4-".equals(x.getRequestHeaders().getFirst("Range"))) { Web.send(x, 400, null, "no range"); return; }
                x.getResponseHeaders().set("Content-Range", "bytes 4-9/10");
                Web.send(x, 206, null, "456789");
            });
            w.paths.put("/q", x -> Web.send(x, 416, null, ""));
            w.paths.put("/n", x -> Web.send(x, 404, null, "gone"));
            w.on("/i", null, T);   // ignores Range
            String r = own(w.url("/r"), "r", ""), sh = own(w.url("/s"), "s", ""), q = own(w.url("/q"), "q", ""),
                   n = own(w.url("/n"), "n", ""), ig = own(w.url("/i"), "i", "");
            Files.write(new File(usb, "q").toPath(), "0123".getBytes());
            Files.write(new File(usb, "i").toPath(), "XXXX".getBytes());
            serve();
            assertEquals("The connection dropped, trying again", paused(r));
            drain();
            for (String x : new String[]{"r", "s", "i"}) assertEquals(T, text(new File(usb, x)));
            assertEquals("done 4", f(q, "state", "size"));
            assertTrue(f(n, "state", "err").startsWith("failed the link stopped working (error 404)"));
            for (String id : new String[]{r, sh, ig}) assertEquals("done 10", f(id, "state", "got"));

            free(usb, 8);   // under the 32 MB slack and the 16 MB floor
            w.paths.put("/r", x -> Web.send(x, 500, null, "x"));
            String big = own(w.url("/i"), "big", ""), full = own(w.url("/r"), "full", "");
            serve();
            drain();
            assertEquals("not enough free space on the drive", f(big, "err"));
            assertEquals("the drive is full", f(full, "err"));
        }
    }

    @Test public void wifiOnlyWaitsWhileMeteredAndRemoveCancels() throws Exception {
        try (Web w = new Web()) {
            w.on("/w", null, T);
            net(ConnectivityManager.TYPE_MOBILE);
            String id = own(w.url("/w"), "w", ",\"wifiOnly\":true");
            serve();
            assertEquals("Waiting for Wi-Fi", paused(id));
            assertTrue(b.removeDownload(id));
            wake();
            drain();
            assertTrue(w.seen.isEmpty());
            assertNull(f(id));

            net(ConnectivityManager.TYPE_WIFI);
            id = own(w.url("/w"), "w", ",\"wifiOnly\":true");
            serve();
            drain();
            assertEquals("done", f(id, "state"));
        }
    }

    @Test public void listMergesDownloadManagerStatesLostEntriesAndUnpluggedDrive() throws Exception {
        int[] st = {STATUS_PENDING, STATUS_RUNNING, STATUS_PAUSED, STATUS_FAILED};
        String[] want = {"queued ", "running ", "paused Paused", "failed the download stopped"};
        for (int k = 0; k < st.length; k++) {
            String id = b.download("{\"url\":\"" + U + k + "\",\"file\":\"" + k + "\"}");
            dmReq(id).setStatus(st[k]); dmReq(id).setBytesSoFar(100); dmReq(id).setTotalSize(1000);
            assertEquals(want[k] + " 100 1000", f(id, "state", "err", "got", "size"));
        }
        assertEquals("Waiting for Wi-Fi", Downloads.pausedWhy(PAUSED_QUEUED_FOR_WIFI));
        assertEquals("not enough free space", Downloads.failedWhy(ERROR_INSUFFICIENT_SPACE));
        assertTrue(Downloads.failedWhy(403).contains("(error 403)"));

        String kept = b.download("{\"url\":\"" + U + "\",\"file\":\"k\"}");
        String lost = b.download("{\"url\":\"" + U + "\",\"file\":\"l\"}");
        dm.remove(Long.parseLong(kept), Long.parseLong(lost));
        Files.write(new File(dev, "k").toPath(), new byte[5]);
        assertEquals("done 5", f(kept, "state", "size"));
        assertTrue(Downloads.find(Downloads.load(a), kept).getBoolean("done"));
        assertEquals("failed the download was removed", f(lost, "state", "err"));

        String done = own(U, "d", ""), wait = own(U, "q", "");
        DlService.mark(a, done, "done", true, "size", 3);
        Files.write(new File(usb, "d").toPath(), new byte[3]);
        shadowOf(a.getApplication()).clearStartedServices();
        assertEquals("done 3", f(done, "state", "got"));
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());   // a queued row wakes DlService
        for (File f : usb.listFiles()) f.delete();
        usb.delete();
        assertEquals("paused On the USB drive: connect it to play", f(done, "state", "err"));
        assertEquals("paused Connect the USB drive to carry on", f(wait, "state", "err"));
    }

    // D7 and the checks and names of start()
    @Test public void spaceAndStartRules() throws Exception {
        free(usb, 1000);
        assertEquals("[{\"vol\":0,\"removable\":false,\"free\":2097152000,\"total\":4294967296},"
                + "{\"vol\":1,\"removable\":true,\"free\":1048576000,\"total\":4294967296}]", b.space());

        String dl = "{\"url\":\"" + U + "\",\"vol\":%d,\"size\":%d}";
        long mb = 1 << 20;
        assertEquals("error: it needs 0.7 GB and only 1.0 GB is free on the USB drive", b.download(String.format(dl, 1, 744 * mb + 1)));
        assertTrue(b.download(String.format(dl, 1, 744 * mb)).startsWith("u"));
        free(usb, 100);
        assertTrue(own(U, "f", "").startsWith("u"));   // no floor on a removable volume
        free(dev, 1499);
        assertEquals("error: less than 1.5 GB is free on this device", b.download(String.format(dl, 0, 0)));
        free(dev, 1500);
        assertFalse(b.download(String.format(dl, 0, 0)).startsWith("error"));
        assertEquals("error: this source can't be downloaded", b.download("{\"url\":\"ftp://h/f\"}"));
        assertEquals("error: the USB drive isn't connected", b.download(String.format(dl, 2, 0)));
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_REMOVED);
        assertEquals(1, new JSONArray(b.space()).length());
        assertEquals("error: the USB drive isn't connected", b.download(String.format(dl, 1, 0)));
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_MOUNTED);

        String x119 = new String(new char[119]).replace('\0', 'x');
        assertEquals("a b c d e f g h i j k l.mkv", f(own(U, "a/b\\\\c:d*e?f\\\"g<h>i|j\\u0001k \\t l.mkv", ""), "file"));
        assertEquals("IxroTix.mkv", f(own(U, " / ", ""), "file"));
        assertEquals(x119, f(own(U, x119 + " yz.mkv", ""), "file"));

        try (Web w = new Web().routeHttps()) {
            w.on("/s", "text/plain", "subs");
            Files.write(new File(usb, "Film.mkv").toPath(), new byte[1]);
            String id = own(U, "Film.mkv", ",\"subUrl\":\"https://subs.example/s\"");
            assertEquals("Film 2.mkv", f(id, "file"));
            File sub = new File(usb, "Film " + id + ".subs");
            assertEquals(sub.getAbsolutePath(), Downloads.find(Downloads.load(a), id).getString("sub"));
            assertEquals("subs", text(sub));
        }
    }
}
