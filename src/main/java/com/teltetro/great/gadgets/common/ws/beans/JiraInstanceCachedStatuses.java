/*
 * Pairs a list of statuses with the time it was recorded, so callers can judge how old the list
 * is. It keeps the references it is given, and the setters replace either value on its own.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

import org.joda.time.DateTime;

public class JiraInstanceCachedStatuses {

    private DateTime timeWasUpdated = null;
    private List<JiraStatusBean> allStatuses = null;

    public JiraInstanceCachedStatuses(DateTime timeWasUpdated, List<JiraStatusBean> allStatuses) {
        this.timeWasUpdated = timeWasUpdated;
        this.allStatuses = allStatuses;
    }

    public DateTime getTimeWasUpdated() {
        return this.timeWasUpdated;
    }

    public void setTimeWasUpdated(DateTime timeWasUpdated) {
        this.timeWasUpdated = timeWasUpdated;
    }

    public List<JiraStatusBean> getAllStatuses() {
        return this.allStatuses;
    }

    public void setAllStatuses(List<JiraStatusBean> allStatuses) {
        this.allStatuses = allStatuses;
    }
}
