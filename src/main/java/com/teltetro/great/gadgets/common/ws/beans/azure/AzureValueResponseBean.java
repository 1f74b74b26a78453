package com.teltetro.great.gadgets.common.ws.beans.azure;

/**
 * An Azure DevOps entry that carries a single "value" (e.g. a team field value).
 */
public class AzureValueResponseBean<T> {

    /**
     * Not checked against T; it holds whatever the JSON "value" was read as.
     */
    private T value;

    public T getValue() {
        return value;
    }
}
