/*
 * Jackson fills id, name and the nested Attributes from one iteration, and toSprintInfoBean maps
 * them onto a SprintInfoBean; Attributes has no getters, so only this class reads its fields.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An iteration of an Azure DevOps team (teamsettings/iterations).
 */
public class AzureSprintDTO {

    @JsonProperty
    private String id;
    @JsonProperty
    private String name;
    @JsonProperty
    private Attributes attributes;

    /**
     * Dates become MM/dd/yyyy; the time frame (past, current, future) becomes the sprint state, and
     * a past iteration completes on its finish date. An iteration without dates gives null.
     */
    public SprintInfoBean toSprintInfoBean() {
        if (attributes == null || attributes.startDate == null || attributes.finishDate == null) {
            return null;
        }

        // Both dates are printed in UTC, so the day shown does not depend on the server's default
        // time zone.
        String startDate = new DateTime(attributes.startDate, DateTimeZone.UTC).toString("MM/dd/yyyy");
        String endDate = new DateTime(attributes.finishDate, DateTimeZone.UTC).toString("MM/dd/yyyy");
        SprintState state;

        if ("current".equals(attributes.timeFrame)) {
            state = SprintState.ACTIVE;
        } else if ("past".equals(attributes.timeFrame)) {
            state = SprintState.CLOSED;
        } else if ("future".equals(attributes.timeFrame)) {
            state = SprintState.FUTURE;
        } else {
            // A missing or unrecognised time frame falls back to UNKNOWN instead of failing.
            state = SprintState.UNKNOWN;
        }

        // The numeric id is derived from the id text by Util.convertStringToInt, while the text is
        // also passed on unchanged; the last argument is the end date only for CLOSED sprints.
        return new SprintInfoBean(Util.convertStringToInt(id), id, state.toString(), name, startDate, endDate,
                                  state == SprintState.CLOSED ? endDate : null);
    }

    public static class Attributes {
        @JsonProperty
        private String startDate;
        @JsonProperty
        private String finishDate;
        @JsonProperty
        private String timeFrame;
    }
}
