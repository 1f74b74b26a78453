/*
 * Accumulates time per status name in one map, summing repeated entries for the same status.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.HashMap;
import java.util.Map;

public class IssueTimeInStatusInfoBean {

    private final Map<String, Long> mapStatusTime = new HashMap<>();

    public void addStatusTime(String status, long timeSpent){
        // Adds to any existing total: adding 5 and then 3 for "Done" stores 8.
        mapStatusTime.put(status, mapStatusTime.getOrDefault(status, 0L)+timeSpent);
    }

    public Long getTimeSpentInStatus(String status){
        // An unknown status gives 0, never null.
        return mapStatusTime.getOrDefault(status, 0L);
    }

    public Map<String, Long> getMapStatusTime() {
        return mapStatusTime;
    }
}
