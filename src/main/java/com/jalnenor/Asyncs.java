package com.jalnenor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Background task types of the framework.
 */
public class Asyncs {

    /**
     * Cancellable task submitted to an executor
     */
    public static class Future<V> extends FutureTask<V> {

        public Future(Callable<V> callable) {
            super(callable);
        }

        public Future(Runnable runnable) {
            super(runnable, null);
        }
    }
}
