/*
 * Holds one shared single-thread executor: tasks run in submission order, so a blocking task
 * delays every later one.
 */
package com.obretor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background tasks one after another on one thread.
 */
public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
