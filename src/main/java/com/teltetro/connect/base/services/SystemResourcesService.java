/*
 * Declares a main and an extra executor per base URL, switching a base URL to single-threaded use,
 * and releasing all held resources.
 */
package com.teltetro.connect.base.services;

import java.util.concurrent.ExecutorService;

public interface SystemResourcesService {

    ExecutorService getExecutorForJiraInstalation(String baseUrl);

    ExecutorService getExtraExecutorForJiraInstalation(String baseUrl);

    void switchToSingleThreaded(String baseUrl);

    void releaseSystemResources();
}
