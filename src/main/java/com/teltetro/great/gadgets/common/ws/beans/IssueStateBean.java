/*
 * Snapshot of one issue's state at a numbered interval: its estimate, remaining and spent time,
 * sprint membership, status and type codes, and an optional extra field value. Three constructors
 * fill progressively more fields, and any field a constructor does not take keeps its default.
 * After construction only timeSpent can change, through its setter.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueStateBean {

    private static final Logger log = LoggerFactory.getLogger( IssueStateBean.class );

    String issueKey;

    /**
     * Stored as given; this class attaches no meaning to the numbers.
     */
    int status;
    int type;

    double primaryEstimationField=0;

    /**
     * Both stay 0 when the five-argument constructor is used.
     */
    double timeRemaining = 0;
    double timeSpent = 0;

    /**
     * Only the nine-argument constructor sets it; otherwise it stays null and getCustomValue falls
     * back to a placeholder.
     */
    String extraField;

    public void setTimeSpent(double timeSpent) {
        this.timeSpent = timeSpent;
    }
        
    boolean isInSprint = false;

    /**
     * Index of the interval this state belongs to; the class only stores and returns it.
     */
    int intervalWhenItHappened=0;

    /**
     * Leaves timeRemaining, timeSpent and type at 0 and extraField null.
     */
    public IssueStateBean(String issueKey, int intervalWhenItHappened, double primaryEstimationField, boolean isInSprint,int status) {
        this.issueKey                   = issueKey;
        this.primaryEstimationField     = primaryEstimationField;
        this.isInSprint                 = isInSprint;
        this.intervalWhenItHappened     = intervalWhenItHappened;
        this.status=status;

    }

    /**
     * Adds remaining and spent time; type stays 0 and extraField null.
     */
    public IssueStateBean(String issueKey, int intervalWhenItHappened, double primaryEstimationField, double timeRemaining, double timeSpent, boolean isInSprint,int status ) {
        this.issueKey                   = issueKey;
        this.primaryEstimationField     = primaryEstimationField;
        this.isInSprint                 = isInSprint;
        this.intervalWhenItHappened     = intervalWhenItHappened;
        this.status=status;
        this.timeRemaining=timeRemaining;
        this.timeSpent=timeSpent;
    }

    public IssueStateBean(String issueKey, int intervalWhenItHappened, double primaryEstimationField, double timeRemaining, double timeSpent, boolean isInSprint,int status,int type, String customFieldValue ) {
        this.issueKey                   = issueKey;
        this.primaryEstimationField     = primaryEstimationField;
        this.isInSprint                 = isInSprint;
        this.intervalWhenItHappened     = intervalWhenItHappened;
        this.status                     = status;
        this.type                       = type;
        this.timeRemaining              = timeRemaining;
        this.timeSpent                  = timeSpent;
        this.extraField                 = customFieldValue;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public double getPrimaryEstimationField() {
        return primaryEstimationField;
    }

    public double getTimeRemaining() { return timeRemaining; }

    public double getTimeSpent() { return timeSpent; }

    public int getIntervalWhenItHappened() {
        return intervalWhenItHappened;
    }

    public boolean isInSprint() {
        return isInSprint;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getCustomValue(String extraFieldId) {

        // Blank covers null, empty and whitespace-only, so a bean without an extra value returns
        // JiraUtil's empty-value text for the given field id instead.
        return StringUtils.isBlank(extraField) ? JiraUtil.getEmptyValueStringForIssueField(extraFieldId) : extraField;
    }

    @Override
    public String toString() {

        String separator = "; ";
        String line = "";

        // Every field ends with "; ", and an unset extraField is printed as null.
        line += "issueKey = "        + issueKey                 + separator;
        line += "intervalWhenItHappened = " + intervalWhenItHappened   + separator;
        line += "primaryEstimationField = " + primaryEstimationField   + separator;
        line += "timeRemaining = "   + timeRemaining       + separator;
        line += "timeSpent = "       + timeSpent           + separator;
        line += "isInSprint = "      + isInSprint          + separator;
        line += "status = "      + status          + separator;
        line += "type = "      + type          + separator;
        line += "extraField = "      + extraField          + separator;

        return  line;
    }
}
