package com.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background threads. The pool grows as needed, since tasks block on network requests,
 * and idle threads end after a minute.
 */
public class GBExecutionPool {

    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return mExecutor;
    }
}
