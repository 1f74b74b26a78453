/*
 * Configures the shared base resources service to use a fixed thread pool sized from the processor
 * count, and makes switching to single-threaded mode a no-op.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.services.impl.BaseSystemResourcesServiceImpl;

import javax.inject.Named;

@Named("systemResourcesService")
public class GreatGadgetsServerSystemResourcesServiceImpl extends BaseSystemResourcesServiceImpl {

    public GreatGadgetsServerSystemResourcesServiceImpl() {
        super();
        setUseFixedThreadPool(true);
    }

    @Override
    protected int getThreadsPerServer() {
        int minNumberOfThreads = 2;
        // Half the processors, capped at 4 and raised to at least 2: 16 processors give 4, 6 give
        // 3, and 2 give 2.
        int maxThreads = Runtime.getRuntime().availableProcessors() / 2;

        if (maxThreads > 4) {
            maxThreads = 4;
        }

        return Math.max(minNumberOfThreads, maxThreads);
    }

    @Override
    public synchronized void switchToSingleThreaded(String baseUrl) {
    }

}
