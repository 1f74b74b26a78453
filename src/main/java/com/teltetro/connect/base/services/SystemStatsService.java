/*
 * Declares counters keyed by base URL for gadget requests, errors and web service requests, plus
 * license info and two read views of the stats.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.services.beans.AddonLicense;
import com.teltetro.connect.base.services.beans.IAddonInstalationUsageStats;
import com.teltetro.connect.base.services.beans.IGadget;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public interface SystemStatsService {

    void incrementRequestCounterForGadget(String baseUrl, IGadget gadget);

    void incrementErrorCounterForInstalation(String baseUrl);

    void setAddonLicenseInfo(String baseUrl, AddonLicense addonLicense);

    /**
     * Values are AtomicInteger counters keyed by String rather than plain int totals.
     */
    Map<String, AtomicInteger> getGadgetUsageStatistics();

    Map<String, IAddonInstalationUsageStats> getGadgetStatsForInstalation();

    /**
     * Use this method to increment the web service request count
     */
    void incrementWsRequestCounter(String baseUrl);
}
