package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic list wrapper for Azure DevOps responses that may return a payload under
 * different property names (e.g. {@code value}, {@code children}, {@code states}, {@code workItems}).
 * The token field on the wire is {@code continuationToken}.
 *
 * @param <T> element bean type
 */
public class AzureListResponseBean<T> {

    /**
     * Any of these property names fills the same list, so one bean reads several response shapes.
     * An explicit null becomes an empty list.
     */
    @JsonAlias({"value", "values", "children", "states", "workItems"})
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<T> value = new ArrayList<>();

    /**
     * Null or absent when no further page is offered.
     */
    private String continuationToken;

    public List<T> getItems() {
        return value;
    }

    public void setItems(List<T> value) {
        this.value = value;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
}
