package com.Renrivo.android.utils.thread;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's background work.
 */
public final class TaskExecutor {

    /**
     * A cached pool reuses idle threads and creates new ones without an upper limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    /**
     * Starts the task on the thread pool, so that tasks run side by side rather than one after another.
     */
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        // Uses AsyncTask's shared pool, not the EXECUTOR above.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Runs the work on a background thread and returns at once.
     */
    public static void executeAsynchronous(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs the work on the calling thread and returns when it is done.
     */
    public static void executeSynchronous(Runnable runnable) {
        // Exceptions thrown by the work reach the caller directly.
        runnable.run();
    }
}
