/*
 * Each call creates a new daemon thread, so running tasks do not keep the JVM alive.
 */
package com.util.Helper;

public class Helper_ThreadPool {

    /**
     * Runs the task on a background (daemon) thread of its own.
     */
    public static void ThreadPool_StartSingle(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
