package com.teltetro.great.gadgets.common.ws.beans.azure;

import java.util.HashMap;
import java.util.Map;

/**
 * A column of an Azure DevOps board: its name, WIP limit, type ("incoming", "inProgress" or
 * "outgoing") and the state each work item type has in it.
 */
public class AzureInternalBoardColumn {

    private String name;
    /**
     * Integer, so a column without a WIP limit has null here.
     */
    private Integer itemLimit;
    private String columnType;
    /**
     * Starts empty, so a column whose JSON has no stateMappings gives an empty map. The getter
     * hands out this live map.
     */
    private Map<String, String> stateMappings = new HashMap<>();

    public String getName() {
        return name;
    }

    public Integer getItemLimit() {
        return itemLimit;
    }

    public String getColumnType() {
        return columnType;
    }

    public Map<String, String> getStateMappings() {
        return stateMappings;
    }
}
