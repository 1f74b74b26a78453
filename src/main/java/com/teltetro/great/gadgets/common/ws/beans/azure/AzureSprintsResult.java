package com.teltetro.great.gadgets.common.ws.beans.azure;

import java.util.List;

/**
 * Page of sprints plus a flag telling callers whether more pages remain.
 */
public class AzureSprintsResult {
    public final List<AzureSprintBean> sprints;
    public final boolean isLast;

    public AzureSprintsResult(List<AzureSprintBean> sprints, boolean isLast) {
        this.sprints = sprints;
        this.isLast = isLast;
    }
}
