/*
 * Pairs an executor with a flag marking the single-threaded replacement pool and its creation
 * time, so a holder can tell which kind of pool it has and whether it is past the expiry window.
 */
package com.teltetro.connect.base.services.impl;

import java.util.concurrent.ExecutorService;

//
//represents executor service wrapped with expiration date
//
class ExecutorServiceWrapper {
    private ExecutorService executorService;
    private boolean isSingleThreaded;
    private long dateCreated;
    /**
     * Five days in milliseconds, 432,000,000, which fits in int before widening to long.
     */
    public static final long EXECUTOR_EXPIRATION_TIMEOUT = 5*24*60*60*1000;//5 days

    public ExecutorServiceWrapper(ExecutorService executorService, boolean isSingleThreaded) {
        this.executorService = executorService;
        this.isSingleThreaded = isSingleThreaded;
        this.dateCreated = System.currentTimeMillis();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public boolean isSingleThreaded() {
        return isSingleThreaded;
    }

    public boolean valid(){
        return System.currentTimeMillis() - dateCreated < EXECUTOR_EXPIRATION_TIMEOUT;
    }

}
