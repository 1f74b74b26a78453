/*
 * Pairs a list of sprints with an isLast flag; both public fields are final and fixed at
 * construction.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureSprintDTO;

import java.util.List;

public class AzureSprintsResult {
    public final List<AzureSprintDTO> sprints;
    public final boolean isLast;

    public AzureSprintsResult(List<AzureSprintDTO> sprints, boolean isLast) {
        this.sprints = sprints;
        this.isLast = isLast;
    }
}
