/*
 * Starts an external torrent engine executable from the app's native library directory as a child
 * process and returns the local base URL it prints as its first stdout line, or a string starting
 * with "error". The process, its stdin and the URL are static state shared by start and stop, both
 * synchronized on the class. start reuses a live engine that already has a URL; otherwise it calls
 * stop first and launches a new one. stop closes the engine's stdin, gives it three seconds to
 * exit before destroying it, and deletes the p2p cache directory.
 */
package com.ixrotix.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Torrent streaming through the standalone mkp2p engine.
 * The engine runs as a subprocess and prints its local HTTP base URL
 * (http://127.0.0.1:PORT) as the first line on stdout; the stream is then
 * served from that URL.
 */
final class P2P {
    private static Process proc;
    private static OutputStream stdin;
    /**
     * Empty means no usable URL; stop clears it, so start's reuse check fails after any shutdown.
     */
    private static String base = "";

    /** Stream URL (http://127.0.0.1:PORT), or "error: ...". */
    static synchronized String start(Context ctx) {
        // Reuse needs all three: a process, still running, with a URL already read.
        if (proc != null && proc.isAlive() && !base.isEmpty()) return base;
        // Clears any stale or dead engine and its cache before a new launch.
        stop(ctx);
        // The engine executable is shipped in nativeLibraryDir.
        File exe = new File(ctx.getApplicationInfo().nativeLibraryDir, "libmkp2p.so");
        if (!exe.exists()) return "error: the torrent engine is not part of this app build";
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    exe.getPath(),
                    "-dir", ctx.getCacheDir().getPath(),
                    "-keep", "1", "-reserve-mb", "600", "-conns", "30");
            // The engine's stderr is discarded.
            pb.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
            proc = pb.start();
            // Kept so stop can close it, which is the first shutdown signal sent to the engine.
            stdin = proc.getOutputStream();
            final BufferedReader stdout = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            // Capacity one: the reader thread hands over exactly one result, either the first line
            // or an error.
            final java.util.concurrent.ArrayBlockingQueue<String> first =
                    new java.util.concurrent.ArrayBlockingQueue<>(1);
            Thread t = new Thread(() -> {
                try {
                    String line = stdout.readLine();
                    first.offer(line == null ? "error: the torrent engine stopped" : line);
                    // Reading continues so the engine never blocks on a full stdout pipe.
                    while (stdout.readLine() != null) { /* keep draining: no backpressure */ }
                } catch (Exception e) {
                    first.offer("error: " + e.getMessage());
                }
            }, "mkp2p-out");
            // Daemon, so the reader thread never keeps the process alive on its own.
            t.setDaemon(true);
            t.start();
            // poll returns null after 15 seconds with no line.
            String line = first.poll(15, java.util.concurrent.TimeUnit.SECONDS);
            if (line == null) { stop(ctx); return "error: the torrent engine did not start in time"; }
            // Any other first line is a failure, for example "bind failed" becomes "error: bind
            // failed".
            if (!line.startsWith("http://127.0.0.1:")) {
                stop(ctx);
                return line.startsWith("error") ? line : "error: " + line;
            }
            // trim drops trailing whitespace such as a carriage return.
            base = line.trim();
            return base;
        } catch (Exception e) {
            Log.w("IxroTix", "p2p start", e);
            stop(ctx);
            return "error: " + e.getMessage();
        }
    }

    static synchronized void stop(Context ctx) {
        base = "";
        if (stdin != null) {
            try {
                stdin.close();
            } catch (Exception ignored) {
            }
            stdin = null;
        }
        if (proc != null) {
            try {
                // Gives the engine three seconds to exit after stdin is closed; on timeout or
                // interruption it is destroyed.
                if (!proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) proc.destroy();
            } catch (Exception e) {
                proc.destroy();
            }
            proc = null;
        }
        rm(new File(ctx.getCacheDir(), "p2p")); // removes the p2p cache directory
    }

    /**
     * Deletes depth-first; listFiles returns null for a plain file or a missing path, which ends
     * the recursion. Failed deletes are ignored.
     */
    private static void rm(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rm(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
