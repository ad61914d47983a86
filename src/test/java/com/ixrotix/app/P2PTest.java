/*
 * Checks the local torrent engine the page starts through the bridge: p2pStart looks for it in the
 * app's native library folder and returns a loopback HTTP base URL that serves the cache's p2p
 * folder. A second start while running gives back the same URL, and p2pStop shuts the server and
 * deletes that folder.
 */
package com.ixrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {

    @Test public void startsTheEngineReusesItAndStopsIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge page = TvExtrasTest.page(a);

        // An empty folder has no engine, so the start returns a message instead of a URL.
        a.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
        assertEquals("error: the torrent engine is not part of this app build", page.p2pStart());

        // The stubs folder, relative to the test's working directory, holds an engine to start.
        a.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        String base = page.p2pStart();
        assertTrue(base, base.startsWith("http://127.0.0.1:"));
        File cached = new File(a.getCacheDir(), "p2p/part.bin");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/p2p/part.bin").openConnection();
        assertEquals(200, c.getResponseCode());
        // A second start reuses the running engine.
        assertEquals(base, page.p2pStart());

        page.p2pStop();
        assertFalse(new File(a.getCacheDir(), "p2p").exists());
        try {
            new URL(base + "/").openConnection().getInputStream();
            fail("the engine still answers");
        } catch (IOException expected) {}
    }
}
