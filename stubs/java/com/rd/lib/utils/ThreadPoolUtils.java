// Stand-in for the maker's com.rd.lib.utils.ThreadPoolUtils library class (a replacement written
// for this project, not the original): runs tasks on a shared pool of background threads.
package com.rd.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
