/*
 * Deserialization target for one batch of revision results: a list of values plus paging data,
 * namely a continuation token and a last-batch flag.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

public class AzureRevResponseBean<T> {

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private final List<T> values = new ArrayList<>();

    @JsonAlias("nextLink")
    private String nextLink;

    @JsonAlias("continuationToken")
    private String continuationToken;

    @JsonAlias("isLastBatch")
    private Boolean isLastBatch;

    public List<T> getValues() {
        return values;
    }

    /**
     * Boxed, so it stays null when the response omits the flag; callers must handle null as well
     * as true and false.
     */
    public Boolean getIsLastBatch() {
        return isLastBatch;
    }

    public String getContinuationToken() {
        return continuationToken;
    }
}
