package com.ixrotix.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Live recordings by download id. Downloads.list reads a running recording's bytes from here, and
// Downloads.remove stops it; a recording that is no longer in `jobs` has ended.
final class RecService {
    private RecService() {}

    static final Map<String, Job> jobs = new ConcurrentHashMap<>();

    static final class Job {
        volatile long bytes;   // written so far
    }

    static void stop(String id) {
        jobs.remove(id);
    }
}
