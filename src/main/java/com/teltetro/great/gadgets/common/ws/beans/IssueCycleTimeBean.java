/*
 * Holds an issue's cycle-time span: its type, the statuses at start and finish, and the two times.
 * The duration in seconds is computed on request from the times, optionally minus non-working
 * time. A value stored through setDurationOfCycleTimeInSeconds replaces that computation.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.Util;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueCycleTimeBean {

    private static final Logger log = LoggerFactory.getLogger( IssueCycleTimeBean.class );

    String issueKey;
    String typeName;

    JiraStatusBean startStatus;
    JiraStatusBean finishStatus;

    DateTime startTime;

    DateTime finishTime;
    /**
     * Null until set; once set, it is returned instead of any computed duration.
     */
    Long durationOfCycleTimeInSeconds=null;

    public IssueCycleTimeBean(String issueKey, String typeName, DateTime startTime, DateTime finishTime, JiraStatusBean startStatus, JiraStatusBean finishStatus){

        this.issueKey       = issueKey;
        this.typeName       = typeName;

        this.startTime      = startTime;
        this.finishTime     = finishTime;

        this.startStatus    = startStatus;
        this.finishStatus   = finishStatus;
    }

    public void print () {

        String separator = "; ";
        String line = "";

    }


    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public JiraStatusBean getStartStatus() {
        return startStatus;
    }

    public void setStartStatus(JiraStatusBean startStatus) {
        this.startStatus = startStatus;
    }

    public JiraStatusBean getFinishStatus() {
        return finishStatus;
    }

    public void setFinishStatus(JiraStatusBean finishStatus) {
        this.finishStatus = finishStatus;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(DateTime finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * A stored duration is returned whatever excludeWeekends is. Otherwise both times must be set,
     * or getMillis throws NullPointerException.
     */
    public long getCycleTimeDurationInSeconds(boolean excludeWeekends) {

        if (durationOfCycleTimeInSeconds != null){
            return durationOfCycleTimeInSeconds;
        }

        long totalMillis = finishTime.getMillis() - startTime.getMillis();
        
        if (!excludeWeekends) {
            // Integer division drops partial seconds, so 1999 ms gives 1. Example: 09:00 to 17:30
            // on the same day gives 30600.
            return totalMillis / 1000;
        }

        // Util supplies the non-working milliseconds between the two instants, and they are
        // removed before the conversion to seconds.
        long nonWorkingMillis = Util.getNumberOfNonWorkingMilliseconds(startTime, finishTime);
        return (totalMillis - nonWorkingMillis) / 1000;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setDurationOfCycleTimeInSeconds(Long durationOfCycleTimeInSeconds) {
        this.durationOfCycleTimeInSeconds = durationOfCycleTimeInSeconds;
    }
}
