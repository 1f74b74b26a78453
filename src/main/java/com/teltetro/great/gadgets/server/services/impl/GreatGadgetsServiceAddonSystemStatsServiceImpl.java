/*
 * Satisfies the system statistics service without collecting anything. The increment and license
 * calls do nothing, and both statistics getters return empty maps, so callers never see any
 * recorded counts.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.beans.AddonLicense;
import com.teltetro.connect.base.services.beans.IAddonInstalationUsageStats;
import com.teltetro.connect.base.services.beans.IGadget;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Named;

@Named("systemStatsService")
public class GreatGadgetsServiceAddonSystemStatsServiceImpl implements SystemStatsService {

    @Override
    public void incrementRequestCounterForGadget(String baseUrl, IGadget gadget) {
    }

    @Override
    public void incrementErrorCounterForInstalation(String baseUrl) {
    }

    @Override
    public void setAddonLicenseInfo(String baseUrl, AddonLicense addonLicense) {
    }

    @Override
    public Map<String, AtomicInteger> getGadgetUsageStatistics() {
        // Collections.emptyMap is immutable, so a caller that tries to add entries to the returned
        // map gets UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, IAddonInstalationUsageStats> getGadgetStatsForInstalation() {
        return Collections.emptyMap();
    }

    @Override
    public void incrementWsRequestCounter(String baseUrl) {
    }

}
