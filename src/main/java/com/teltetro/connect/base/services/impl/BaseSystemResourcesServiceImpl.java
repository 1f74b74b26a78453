/*
 * Creates and caches thread pools keyed by base URL string, in two separate maps: a default pool
 * sized from the subclass's getThreadsPerServer and a smaller fixed extra pool. Each getter builds
 * its pool on the first call for a URL and returns the same instance after that.
 * switchToSingleThreaded swaps the cached default pool for a one-thread pool, and
 * releaseSystemResources shuts down every cached pool in both maps.
 */
package com.teltetro.connect.base.services.impl;

import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.great.gadgets.common.util.Util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code for service that manages access to limited system resources (at the moment- only executor service)
 *
 */
public abstract class BaseSystemResourcesServiceImpl implements SystemResourcesService {
    private static final Logger log = LoggerFactory.getLogger(BaseSystemResourcesServiceImpl.class);

    /**
     * Default pools by base URL; switchToSingleThreaded can replace an entry in place.
     */
    private ConcurrentHashMap<String, ExecutorServiceWrapper> hashExecutorServices = new ConcurrentHashMap<>();
    /**
     * Extra pools by base URL; they are never replaced, only shut down on release.
     */
    private ConcurrentHashMap<String, ExecutorServiceWrapper> hashExtraExecutorServices = new ConcurrentHashMap<>();
    /**
     * Read only when a default pool is first created, so changing it later affects only URLs not
     * yet seen.
     */
    private boolean useFixedThreadPool = false;
    /**
     * Keep-alive handed to the dynamic pool; because core threads may time out, an idle pool can
     * shrink to no threads.
     */
    private long threadsKeepAlive = 300;

    /**
     * Synchronized because the get-then-put below is not atomic, and two first calls for one URL
     * could otherwise each build a pool.
     */
    @Override
    public synchronized ExecutorService getExecutorForJiraInstalation(String jiraBaseUrl) {
        ExecutorServiceWrapper execWrapper = hashExecutorServices.get(jiraBaseUrl);
        if (execWrapper == null) {
            // Floor of two threads, so a subclass returning 1 or 0 still gets 2.
            int threadsPerServer = Math.max(2, getThreadsPerServer());
            log.info("Initializing default executor service for {} with maximum number of {} threads",jiraBaseUrl, threadsPerServer );
            ExecutorService executorService;
            if (useFixedThreadPool) {
                log.info("Creating fixed thread pool for {} ", jiraBaseUrl  );
                executorService = Executors.newFixedThreadPool(threadsPerServer);
            } else {
                log.info("Creating dynamic thread pool for {}", jiraBaseUrl);
                // Core and maximum are both threadsPerServer; the cast below throws
                // ClassCastException unless this returns a ThreadPoolExecutor.
                executorService = Util.getDynamicThreadPoolExecutor(threadsPerServer, threadsPerServer, threadsKeepAlive, jiraBaseUrl);
                ((ThreadPoolExecutor)executorService).allowCoreThreadTimeOut(true);
            }
            execWrapper = new ExecutorServiceWrapper(executorService, false);
            hashExecutorServices.put(jiraBaseUrl, execWrapper);
        }
        return execWrapper.getExecutorService();
    }

    @Override
    public synchronized ExecutorService getExtraExecutorForJiraInstalation(String jiraBaseUrl) {
        ExecutorServiceWrapper execWrapper = hashExtraExecutorServices.get(jiraBaseUrl);
        if (execWrapper == null) {
            // A quarter of the default size by integer division, with a floor of one: 10 gives 2,
            // and 3 gives 0, which becomes 1.
            int threadsPerServer = Math.max(1, getThreadsPerServer() / 4);
            log.info("Initializing extra executor service for {} with {} threads",jiraBaseUrl, threadsPerServer );
            execWrapper = new ExecutorServiceWrapper(Executors.newFixedThreadPool(threadsPerServer), false);
            hashExtraExecutorServices.put(jiraBaseUrl, execWrapper);
        }
        return execWrapper.getExecutorService();
    }

    @Override
    public synchronized void switchToSingleThreaded(String jiraBaseUrl) {
        ExecutorServiceWrapper wrapper = hashExecutorServices.get(jiraBaseUrl);
        if (wrapper == null) {
            log.warn("Trying to replace null executor service wrapper for jiraBaseUrl:" + jiraBaseUrl);
            return;
        }
        if (wrapper.isSingleThreaded()) {//we already switched
            return;
        }

        // shutdown lets queued tasks finish but stops new ones, so callers holding the old
        // executor must fetch it again.
        shutdownExecutor(wrapper);
        wrapper = new ExecutorServiceWrapper(Executors.newSingleThreadExecutor(), true);
        hashExecutorServices.put(jiraBaseUrl, wrapper);
        log.info("Successfully switched to single threaded executor for jiraBaseUrl: " + jiraBaseUrl);
    }

    @Override
    public void releaseSystemResources(){
        releaseExecutorServices();
    }


    /**
     * Logs and absorbs any exception from shutdown so the caller can carry on, as
     * switchToSingleThreaded does when it installs the new pool.
     */
    protected void shutdownExecutor(ExecutorServiceWrapper wrapper) {
        if (wrapper == null) {
            log.warn("Trying to shutdown null executor wrapper");
            return;
        }
        try {
            wrapper.getExecutorService().shutdown();
        } catch (Exception e) {
            log.error("Error shutting down executor", e);
        }
    }

    protected void setUseFixedThreadPool(boolean useFixedThreadPool) {
        this.useFixedThreadPool = useFixedThreadPool;
    }

    public void setThreadsKeepAlive(long threadsKeepAlive) {
        this.threadsKeepAlive = threadsKeepAlive;
    }

    /**
     * Base size for both pools: the default pool uses at least 2, the extra pool a quarter with at
     * least 1.
     */
    protected abstract int getThreadsPerServer();

    /**
     * Uses shutdown, so running and queued tasks still complete; map entries stay, so later
     * getters return these shut-down executors.
     */
    protected void releaseExecutorServices() {
        log.info("Started releasing executor services ...");
        hashExecutorServices.values()
                .stream()
                .forEach(executorServiceWrapper -> executorServiceWrapper.getExecutorService().shutdown());
        log.info("finished releasing executor services");

        log.info("Started releasing EXTRA executor services ...");
        hashExtraExecutorServices.values()
                .stream()
                .forEach(executorServiceWrapper -> executorServiceWrapper.getExecutorService().shutdown());
        log.info("finished EXTRA releasing executor services");
    }
}
