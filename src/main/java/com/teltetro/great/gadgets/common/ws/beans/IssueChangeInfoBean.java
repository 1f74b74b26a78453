/*
 * Records one change to an issue: its key, the kind of change, when it happened, and the old and
 * new values. The time string is parsed into a Joda DateTime on construction. Only the two values
 * can change afterwards, and print and toString render the same "name = value; " text.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueChangeInfoBean {

    private static final Logger log = LoggerFactory.getLogger( IssueChangeInfoBean.class );

    String issueKey;
    DateTime changeTime;
    String oldValue;
    String newValue;
    IssueChangeType changeType;

    public IssueChangeInfoBean(String issueKey, String changeTime, String oldValue,String newValue,IssueChangeType changeType) {
        this.issueKey   = issueKey;
        // Joda's Object constructor parses an ISO-8601 string and throws IllegalArgumentException
        // on text it cannot parse; a null string yields the current time.
        this.changeTime = new DateTime(changeTime);
        this.oldValue   = oldValue;
        this.newValue   = newValue;
        this.changeType = changeType;
    }

    public DateTime getChangeTime() {
        return changeTime;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public IssueChangeType getChangeType() {
        return changeType;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void print () {

        String separator = "; ";
        String line = "";

        line += "key = "            + issueKey   + separator;
        line += "changeType = "     + changeType + separator;
        line += "changeTime = "     + changeTime + separator;
        line += "oldValue = "       + oldValue   + separator;
        line += "newValue = "       + newValue   + separator;

        // Logs at error level, so the line appears even when lower log levels are switched off.
        log.error(line);
    }

    @Override
    public String toString() {

        String separator = "; ";
        String line = "";

        line += "key = "            + issueKey + separator;
        line += "changeType = "     + changeType + separator;
        line += "changeTime = "     + changeTime + separator;
        line += "oldValue = "       + oldValue + separator;
        line += "newValue = "       + newValue + separator;

        return  line;
    }

}
